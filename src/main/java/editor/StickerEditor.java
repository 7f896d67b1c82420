package editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ja.burhanrashid52.photoeditor.Anim;
import ja.burhanrashid52.photoeditor.PhotoEditorResult;

/**
 * The editor's canvas: every layer is an ImageView child of the canvas FrameLayout, centred when
 * added and dragged by the user. createResult maps the canvas onto the 512x512 sticker.
 */
public class StickerEditor {

    public static final String TAG = "StickerEditor";
    public static final int STICKER_SIZE = 512;
    private static final int MAX_DECODE_SIZE = 1024;

    private final Context context;
    private final FrameLayout canvas;
    private final List<Layer> layers = new ArrayList<>();

    /**
     * One layer: its view, its source file and the still picture drawn into the result (the
     * first frame for a GIF, as BitmapFactory decodes it).
     */
    private static class Layer {
        final ImageView view;
        final String path;
        final boolean gif;
        final Bitmap bitmap;
        final int width;
        final int height;

        Layer(ImageView view, String path, boolean gif, Bitmap bitmap, int width, int height) {
            this.view = view;
            this.path = path;
            this.gif = gif;
            this.bitmap = bitmap;
            this.width = width;
            this.height = height;
        }
    }

    public StickerEditor(Context context, FrameLayout canvas) {
        this.context = context;
        this.canvas = canvas;
    }

    /**
     * Adds the image file (GIF or still picture) as a new top layer fitted into size x size
     * canvas pixels and centred on the canvas. A file that cannot be read adds nothing.
     */
    public void addImage(String path, int size) {
        if (path == null) return;
        File file = new File(path);
        if (!file.exists()) {
            Log.w(TAG, "no such file " + path);
            return;
        }
        // The GIF check reads the file header, not the extension.
        boolean gif = isGif(file);
        Bitmap bitmap = decodeSampled(file);
        if (bitmap == null) {
            Log.w(TAG, "cannot decode " + path);
            return;
        }
        // A non-positive size falls back to 256, half the sticker.
        if (size <= 0) size = STICKER_SIZE / 2;
        // Fits the longer side to size while keeping the aspect ratio, enlarging small images too.
        // For example, 800x400 into 256 gives fit 0.32 and 256x128.
        float fit = Math.min((float) size / bitmap.getWidth(), (float) size / bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * fit));
        int h = Math.max(1, Math.round(bitmap.getHeight() * fit));

        ImageView view = new ImageView(context);
        // FIT_XY fills the w x h box exactly, as drawLayer does with the same box, so the screen
        // and the result agree.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageBitmap(bitmap);
        // Centred by gravity. Dragging changes only the translation, which layerLeft and layerTop
        // add to the centred position.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);
        canvas.addView(view, params);
        if (gif) {
            try {
                // Glide animates the GIF and shows the decoded first frame meanwhile. If Glide
                // fails, the still frame stays and the layer is added all the same.
                Glide.with(context).asGif().load(file)
                        .placeholder(new BitmapDrawable(context.getResources(), bitmap))
                        .into(view);
            } catch (Exception e) {
                Log.w(TAG, "gif preview", e);
            }
        }
        enableDrag(view);
        // Layers are kept in add order. That order is the drawing order from bottom to top, and
        // undo removes from its end.
        layers.add(new Layer(view, path, gif, bitmap, w, h));
    }

    public int addedViewsCount() {
        return layers.size();
    }

    /**
     * Removes the last added layer.
     */
    public void undo() {
        if (layers.isEmpty()) return;
        Layer layer = layers.remove(layers.size() - 1);
        try {
            // Stops any GIF load into the view before the view is removed.
            Glide.with(context).clear(layer.view);
        } catch (Exception e) {
            // the view goes away anyway
        }
        canvas.removeView(layer.view);
    }

    /**
     * The sticker made of the layers: a 512x512 bitmap of all of them (GIFs by their first
     * frame) and, when a GIF layer exists, the ffmpeg inputs bottom first: a 512x512 PNG of the
     * still layers under the first GIF at (0, 0), then each GIF at its place, with the still
     * layers lying above a GIF composited into one more 512x512 PNG after it. Null when it fails.
     */
    public PhotoEditorResult createResult() {
        try {
            // Converts canvas pixels to sticker pixels by the width alone, and the same factor
            // serves both axes. A 1080-wide canvas gives 512/1080, about 0.474.
            float scale = (float) STICKER_SIZE / getCanvasWidth();
            Bitmap all = Bitmap.createBitmap(STICKER_SIZE, STICKER_SIZE, Bitmap.Config.ARGB_8888);
            Canvas allCanvas = new Canvas(all);
            boolean animated = false;
            for (Layer layer : layers) {
                drawLayer(allCanvas, layer, scale);
                // A single GIF layer makes the whole result animated.
                animated |= layer.gif;
            }
            List<Anim> anims = new ArrayList<>();
            if (animated) {
                Bitmap still = Bitmap.createBitmap(STICKER_SIZE, STICKER_SIZE, Bitmap.Config.ARGB_8888);
                boolean stillPending = true; // the first input is always a still picture
                for (Layer layer : layers) {
                    if (layer.gif) {
                        // A group of still layers ends at each GIF. Before the first GIF it is
                        // written even when empty, so the inputs always begin with a full-size
                        // still.
                        if (stillPending) {
                            anims.add(saveStill(still, anims.size()));
                            // Cleared so the layers above this GIF start on a transparent sheet
                            // and none is written twice.
                            still.eraseColor(0);
                            stillPending = false;
                        }
                        anims.add(gifAnim(layer, scale));
                    } else {
                        // A fresh Canvas over the same bitmap lets one group's still layers pile
                        // up.
                        drawLayer(new Canvas(still), layer, scale);
                        stillPending = true;
                    }
                }
                // Still layers above the last GIF form the final input. Nothing is written when a
                // GIF is on top.
                if (stillPending) {
                    anims.add(saveStill(still, anims.size()));
                }
                // Only the scratch bitmap is recycled; "all" is handed to the result.
                still.recycle();
            }
            return new PhotoEditorResult(all, anims, animated);
        } catch (Exception e) {
            Log.e(TAG, "createResult", e);
            return null;
        }
    }

    /**
     * The canvas width in pixels, or 512 while the canvas is not laid out.
     */
    private int getCanvasWidth() {
        int w = canvas.getWidth();
        return w > 0 ? w : STICKER_SIZE;
    }

    private int getCanvasHeight() {
        int h = canvas.getHeight();
        // Falls back to the width, so a canvas that is not laid out counts as square.
        return h > 0 ? h : getCanvasWidth();
    }

    /**
     * The layer's left edge in canvas pixels: centred, then moved by the user.
     */
    private float layerLeft(Layer layer) {
        // A 1080-wide canvas with a 540-wide layer dragged 100 to the right gives 270 + 100 = 370.
        return (getCanvasWidth() - layer.width) / 2f + layer.view.getTranslationX();
    }

    private float layerTop(Layer layer) {
        return (getCanvasHeight() - layer.height) / 2f + layer.view.getTranslationY();
    }

    private void drawLayer(Canvas target, Layer layer, float scale) {
        float left = layerLeft(layer) * scale;
        float top = layerTop(layer) * scale;
        RectF dst = new RectF(left, top, left + layer.width * scale, top + layer.height * scale);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        target.drawBitmap(layer.bitmap, null, dst, paint);
    }

    private Anim gifAnim(Layer layer, float scale) {
        // At least 2 so that a tiny GIF still gets a size. A 540-wide layer at scale 512/1080
        // gives 256.
        int w = Math.max(2, even(layer.width * scale));
        int h = Math.max(2, even(layer.height * scale));
        // May be negative or past 512 when the layer is dragged partly off the canvas.
        int x = even(layerLeft(layer) * scale);
        int y = even(layerTop(layer) * scale);
        return new Anim(layer.path, w, h, new Point(x, y));
    }

    /**
     * The nearest even number (ffmpeg's scaler and overlay prefer even values).
     */
    private static int even(float value) {
        // Halves are rounded to the nearest whole number: 255.4 gives 256, 254.9 gives 254.
        return Math.round(value / 2f) * 2;
    }

    private Anim saveStill(Bitmap still, int index) throws Exception {
        // The time stamp plus the index keeps file names apart within one result and across
        // results.
        File file = new File(context.getCacheDir(), "layer_still_" + System.currentTimeMillis() + "_" + index + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!still.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new Exception("cannot write " + file);
            }
        } finally {
            // Closed even when compress fails; the exception then ends createResult.
            out.close();
        }
        return new Anim(file.getAbsolutePath(), STICKER_SIZE, STICKER_SIZE, new Point(0, 0));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void enableDrag(final View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;
            private float startX;
            private float startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the view moves under the finger,
                        // which would shift its own local coordinates.
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = v.getTranslationX();
                        startY = v.getTranslationY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        v.setTranslationX(startX + event.getRawX() - downX);
                        v.setTranslationY(startY + event.getRawY() - downY);
                        return true;
                    default:
                        // Every event is consumed, so touches on a layer never reach the views
                        // below it.
                        return true;
                }
            }
        });
    }

    /**
     * True when the file starts with "GIF8".
     */
    private static boolean isGif(File file) {
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            int n = 0;
            // read may return fewer bytes than asked, so it loops until 4 bytes or end of file. A
            // file shorter than 4 bytes is not a GIF.
            while (n < 4) {
                int r = in.read(head, n, 4 - n);
                if (r < 0) break;
                n += r;
            }
            return n == 4 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8';
        } catch (Exception e) {
            // An unreadable file counts as not a GIF; decodeSampled then decides whether a layer
            // is added.
            return false;
        }
    }

    /**
     * Decodes the file (a GIF by its first frame), halving its size while a side is over 1024
     * pixels.
     */
    private static Bitmap decodeSampled(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decodeStream(file, bounds);
        int sample = 1;
        // 4000x3000 gives sample 2 and a 2000x1500 bitmap. Halving stops once it would bring both
        // sides below 1024, so decoded sides stay under 2048. A failed bounds pass leaves the
        // sample at 1, and the second decode decides.
        while (bounds.outWidth / (sample * 2) >= MAX_DECODE_SIZE || bounds.outHeight / (sample * 2) >= MAX_DECODE_SIZE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return decodeStream(file, options);
    }

    private static Bitmap decodeStream(File file, BitmapFactory.Options options) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            Log.w(TAG, "decode " + file, e);
            return null;
        }
    }
}
