package editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.iambedant.text.OutlineTextView;

import java.io.File;

import fenlario.com.stickers.TextActivity;
import fenlario.com.stickers.TextStyle;
import fenlario.com.stickers.decor.DecorActivity;
import fenlario.com.stickers.recent.RecentActivity;
import runnableapps.animatedstickers.R;
import tenor.gif.TenorGifActivity;
import ui.tools.ToolType;
import ui.tools.ToolsAdapter;

/**
 * The editor screen's base: the square canvas with its layers (photoEditor), the tool row and the
 * results of the tools' screens, each of which becomes a new layer.
 */
public class EditorBaseActivity extends org.ocpsoft.prettytime.StickerBaseActivity implements ToolsAdapter.OnToolSelectedListener {

    /**
     * onActivityResult tells the results apart only by these codes, so they must stay distinct.
     */
    public static final int REQUEST_RECENT = 342;
    public static final int REQUEST_TEXT = 39562;
    public static final int REQUEST_DECOR = 4512;

    protected StickerEditor photoEditor;
    private FrameLayout canvas;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        canvas = findViewById(R.id.canvas);
        photoEditor = new StickerEditor(this, canvas);

        RecyclerView tools = findViewById(R.id.tools);
        tools.setAdapter(new ToolsAdapter(this, this));
    }

    @Override
    public void onToolSelected(ToolType toolType) {
        switch (toolType) {
            case ADD:
                RecentActivity.launch(this);
                break;
            case GIF:
                // Started without a request code, so its result never reaches onActivityResult.
                startActivity(new Intent(this, TenorGifActivity.class));
                break;
            case TEXT:
                TextActivity.start2(this);
                break;
            case EMOJI:
                startActivityForResult(new Intent(this, DecorActivity.class), REQUEST_DECOR);
                break;
            default:
                break;
        }
    }

    /**
     * The default size of a new layer in canvas pixels: half the canvas width, 256 while the
     * canvas is not laid out.
     */
    public int getDecorSize() {
        // Before layout the width is 0 and 256 is used. A 1080-pixel-wide canvas gives 540.
        if (canvas == null || canvas.getWidth() <= 0) {
            return 256;
        }
        return canvas.getWidth() / 2;
    }

    /**
     * Called after every layer the tools add.
     */
    public void onLayerAdded() {
        invalidateOptionsMenu();
    }

    /**
     * Adds the image file (GIF or still) as a layer of the default size.
     */
    public void addLayer(String path) {
        if (photoEditor == null || path == null) return;
        // Success is judged by the layer count, because addImage returns nothing and adds no layer
        // for an unreadable file.
        int before = photoEditor.addedViewsCount();
        photoEditor.addImage(path, getDecorSize());
        if (photoEditor.addedViewsCount() > before) {
            onLayerAdded();
        } else {
            toastTryAgain();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty answers are dropped for every request.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_RECENT) {
            onRecentResult(data);
        } else if (requestCode == REQUEST_TEXT) {
            onTextResult(data);
        } else if (requestCode == REQUEST_DECOR) {
            // A missing extra yields null, which addLayer ignores.
            addLayer(data.getStringExtra("filename"));
        }
    }

    /**
     * RecentActivity answers an image Uri as the data or a file (GIF or image) as "filename".
     */
    private void onRecentResult(Intent data) {
        String filename = data.getStringExtra("filename");
        // A file path takes precedence over the data Uri when both are present.
        if (filename != null) {
            addLayer(filename);
            return;
        }
        Uri uri = data.getData();
        if (uri == null) return;
        addBitmapLayer(readBitmap(uri), "layer_");
    }

    private void addBitmapLayer(Bitmap bitmap, String name) {
        if (bitmap == null) {
            toastTryAgain();
            return;
        }
        // The time stamp keeps each layer file distinct in the cache dir, so earlier layer files
        // are not overwritten.
        File file = new File(getCacheDir(), name + System.currentTimeMillis() + ".png");
        bitmapToPng(bitmap, file, 100);
        // Recycled once written; addLayer decodes the layer's own bitmap from the file.
        bitmap.recycle();
        addLayer(file.getAbsolutePath());
    }

    /**
     * TextActivity answers a TextStyle as "selectedText" or a keyboard image file as
     * "keyboardContent".
     */
    private void onTextResult(Intent data) {
        String keyboardContent = data.getStringExtra("keyboardContent");
        // A keyboard image takes precedence over a TextStyle.
        if (keyboardContent != null) {
            addLayer(keyboardContent);
            return;
        }
        Object extra = data.getSerializableExtra("selectedText");
        // Anything else under "selectedText", null included, is ignored without a message.
        if (!(extra instanceof TextStyle)) return;
        TextStyle style = (TextStyle) extra;
        if (style.getText() == null || style.getText().isEmpty()) {
            toast(getString(R.string.empty));
            return;
        }
        addBitmapLayer(renderText(style), "text_layer_");
    }

    /**
     * Draws the text as TextActivity's preview shows it (an OutlineTextView with the style's
     * field pairing), scaled up so that its larger side is about 512 pixels.
     */
    protected Bitmap renderText(TextStyle style) {
        OutlineTextView view = new OutlineTextView(this);
        view.setText(style.getText());
        view.setTypeface(readTypeface(style.getFontPath()));
        view.setTextColor(style.getColor());
        // The mismatched names follow TextStyle's field pairing: alignment is the outline colour,
        // lineSpacing the outline width and strokeWidth the gravity.
        view.setStrokeColor(style.getAlignment());
        view.setStrokeWidth(style.getLineSpacing());
        view.setGravity(style.getStrokeWidth());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getTextSize());
        // Padding grows with the outline width. A width of 2.0 gives ceil(2.0) + 2 = 4 px on each
        // side.
        int pad = (int) Math.ceil(style.getLineSpacing()) + 2;
        view.setPadding(pad, pad, pad, pad);

        int maxWidth = getResources().getDisplayMetrics().widthPixels;
        if (maxWidth <= 0) maxWidth = 1080;
        // The width is at most the screen width, so long text wraps; the height is unbounded.
        view.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        // A view with nothing to measure gives null, which addBitmapLayer turns into a try-again
        // toast.
        if (w <= 0 || h <= 0) return null;
        view.layout(0, 0, w, h);

        // The scale is clamped to 1..4. A 200x100 view gives 512/200 = 2.56. A 100x50 view would
        // give 5.12 but is capped at 4. A view over 512 on its larger side stays at 1 and is never
        // shrunk.
        float scale = Math.max(1f, Math.min(4f, 512f / Math.max(w, h)));
        Bitmap bitmap = Bitmap.createBitmap(Math.round(w * scale), Math.round(h * scale), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        // The view draws in its own pixels, and the canvas scale enlarges that drawing into the
        // larger bitmap.
        c.scale(scale, scale);
        view.draw(c);
        return bitmap;
    }
}
