/*
 * Drives the text tool from EditActivity into TextActivity and back. openText taps the tool at
 * position 2, captures the started-for-result Intent and builds TextActivity from it, with its
 * text dialog already open. Helpers type into the latest AlertDialog, pick colours in the
 * ColorPickerView dialog and move seek bars with a key press. The tests check the TextStyle
 * returned on done and the layer EditActivity draws from it, remembered text and the refusal of
 * blank text, the premium route for a locked font, image content committed from the keyboard, and
 * AddTextDialogFragment's colour swatches on their own.
 */
package fenlario.com.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.iambedant.text.OutlineTextView;
import com.skydoves.colorpickerview.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import runnableapps.animatedstickers.R;
import ui.text.AddTextDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class TextActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The editor and the TextActivity its Text tool starts, with the text dialog open. */
    private EditActivity editor;
    private ShadowActivity.IntentForResult started;

    /**
     * visible() attaches the window so the tool list lays out and a view holder exists at position
     * 2. Each call builds a fresh editor and overwrites editor and started, so later results go to
     * the latest one.
     */
    private TextActivity openText() {
        editor = Robolectric.buildActivity(EditActivity.class).setup().visible().get();
        ((RecyclerView) editor.findViewById(R.id.tools)).findViewHolderForAdapterPosition(2).itemView.performClick();
        started = shadowOf(editor).getNextStartedActivityForResult();
        // The request code must match, since receiveResult later hands the result back under this
        // Intent.
        assertEquals(39562, started.requestCode);
        return Robolectric.buildActivity(TextActivity.class, started.intent).setup().visible().get();
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * if none is found.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T e = find(((ViewGroup) v).getChildAt(i), type);
                if (e != null) return e;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fills the first EditText in the latest dialog and confirms it; idling then runs whatever
        // the confirm posted.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static int pick(TextActivity t, int button, int color) throws Exception {
        t.findViewById(button).performClick();
        idle();
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerView view = find(picker.getWindow().getDecorView(), ColorPickerView.class);
        // The returned value is the colour the picker actually holds after selecting, which may
        // differ from the requested one, so tests compare against it rather than the constant.
        view.selectByHsvColor(color);
        idle();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return view.getColor();
    }

    private static void stepRight(TextActivity t, int seekBar) {
        SeekBar bar = t.findViewById(seekBar);
        // A DPAD_RIGHT key-down moves the bar by one key increment, as a user would.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    public void composedTextReturnsStyleAndEditorAddsItAsLayer() throws Exception {
        TextActivity t = openText();
        type("Hello");
        int fill = pick(t, R.id.textColorButton, Color.BLUE);
        int outline = pick(t, R.id.textColorOutlineButton, Color.RED);
        assertNotEquals(fill, outline);
        stepRight(t, R.id.strokeSize);
        stepRight(t, R.id.fontSize);
        t.findViewById(R.id.format_right).performClick();
        shadowOf(t).clickMenuItem(R.id.done);

        assertTrue(t.isFinishing());
        Intent result = shadowOf(t).getResultIntent();
        TextStyle style = (TextStyle) result.getSerializableExtra("selectedText");
        assertEquals("Hello", style.getText());
        assertEquals(fill, style.getColor());
        // The getters are read as they stand. The outline colour comes back from getAlignment, the
        // stroke step from getLineSpacing (2.1), the font step from getTextSize (41) and the right
        // alignment from getStrokeWidth.
        assertEquals(outline, style.getAlignment());
        assertEquals(2.1f, style.getLineSpacing(), 0.001f);
        assertEquals(41f, style.getTextSize(), 0.001f);
        assertEquals(Gravity.RIGHT, style.getStrokeWidth());
        OutlineTextView preview = t.findViewById(R.id.outline_text);
        assertEquals(fill, preview.getCurrentTextColor());
        // The horizontal mask strips vertical bits, so only the right alignment is compared.
        assertEquals(Gravity.RIGHT, preview.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        // Hands TextActivity's result to the editor as its activity result, which adds one view to
        // the canvas.
        shadowOf(editor).receiveResult(started.intent, shadowOf(t).getResultCode(), result);
        FrameLayout canvas = editor.findViewById(R.id.canvas);
        assertEquals(1, canvas.getChildCount());
        Bitmap layer = ((BitmapDrawable) ((ImageView) canvas.getChildAt(0)).getDrawable()).getBitmap();
        // The rendered layer must contain both the fill and the outline colour as exact pixel
        // values.
        assertTrue(contains(layer, fill));
        assertTrue(contains(layer, outline));
    }

    private static boolean contains(Bitmap bmp, int color) {
        // Scans every pixel and stops at the first exact ARGB match; an anti-aliased pixel only
        // near the colour does not count.
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                if (bmp.getPixel(x, y) == color) return true;
            }
        }
        return false;
    }

    @Test
    public void okTextIsRememberedAndDoneWithoutTextToastsEmpty() {
        openText();
        type("Remembered");
        // A second, fresh TextActivity shows the text confirmed in the first, so confirmed text
        // outlives the activity.
        TextActivity t = openText();
        assertEquals("Remembered", ((TextView) t.findViewById(R.id.outline_text)).getText().toString());
        // Whitespace-only text counts as empty: done toasts "empty" and the screen stays open.
        type("   ");
        shadowOf(t).clickMenuItem(R.id.done);
        assertEquals("empty", ShadowToast.getTextOfLatestToast());
        assertFalse(t.isFinishing());
    }

    @Test
    public void premiumFontWhileUnpaidOpensPremiumAndKeepsPreviewFont() {
        TextActivity t = openText();
        type("Hi");
        RecyclerView fonts = t.findViewById(R.id.fonts);
        OutlineTextView preview = t.findViewById(R.id.outline_text);
        Typeface before = preview.getTypeface();

        // The font at position 3 is locked while unpaid. Tapping it starts PremiumActivity with
        // the current TextStyle under "text", carrying a font path under "fonts/". The preview
        // keeps its earlier Typeface object.
        fonts.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent premium = shadowOf(t).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        TextStyle offered = (TextStyle) premium.getSerializableExtra("text");
        assertEquals("Hi", offered.getText());
        assertTrue(offered.getFontPath().startsWith("fonts/"));
        assertSame(before, preview.getTypeface());
        PremiumActivity shown = Robolectric.buildActivity(PremiumActivity.class, premium).setup().get();
        assertEquals("Hi", ((TextView) shown.findViewById(R.id.outline_text)).getText().toString());

        // The font at position 1 is applied at once, replacing the preview's Typeface.
        fonts.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertNotSame(before, preview.getTypeface());
    }

    @Test
    public void committedKeyboardImageReturnsKeyboardContent() throws Exception {
        TextActivity t = openText();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        File png = new File(app.getCacheDir(), "kb.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Resets FileProvider's static root cache so the Uri is built against this test's cache
        // directory.
        TestSupport.forgetFileProviderRoots();
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName(), png);
        EditorInfo info = new EditorInfo();
        InputConnection ic = input.onCreateInputConnection(info);
        // commitContent returns true once the EditText's input connection accepts the image
        // content.
        assertTrue(InputConnectionCompat.commitContent(ic, info,
                new InputContentInfoCompat(uri, new ClipDescription("kb", new String[]{"image/png"}), null), 0, null));
        // The content is handled asynchronously, so the test polls until the activity finishes.
        TestSupport.waitFor(t::isFinishing);

        // The result carries a path to a non-empty file, not the Uri, and the editor turns it into
        // one canvas layer.
        String path = shadowOf(t).getResultIntent().getStringExtra("keyboardContent");
        assertTrue(new File(path).length() > 0);
        shadowOf(editor).receiveResult(started.intent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        assertEquals(1, ((FrameLayout) editor.findViewById(R.id.canvas)).getChildCount());
    }

    @Test
    public void addTextDialogColourSwatchesStyleInputAndOutline() {
        // The fragment is shown on its own in a plain FragmentActivity, without TextActivity.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AddTextDialogFragment fragment = new AddTextDialogFragment();
        fragment.show(host.getSupportFragmentManager(), AddTextDialogFragment.TAG);
        // Runs the show transaction now, so getView returns the inflated layout.
        host.getSupportFragmentManager().executePendingTransactions();
        View root = fragment.getView();
        // Measuring and laying out at 480x800 makes both RecyclerViews create holders for the
        // positions clicked next.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        RecyclerView fill = root.findViewById(R.id.add_text_color_picker_recycler_view);
        RecyclerView outline = root.findViewById(R.id.outline_color);
        fill.findViewHolderForAdapterPosition(2).itemView.performClick();
        outline.findViewHolderForAdapterPosition(9).itemView.performClick();

        // Swatch 2 of the fill list sets 0xFFFF3F34 on both the input and the outline preview
        // text.
        assertEquals(0xFFFF3F34, ((EditText) root.findViewById(R.id.add_text_edit_text)).getCurrentTextColor());
        assertEquals(0xFFFF3F34, ((TextView) root.findViewById(R.id.outline_text)).getCurrentTextColor());
        // Swatch 9 of the outline list shows up as the stroke wrapper's background colour.
        assertEquals(0xFF2196F3, ((ColorDrawable) root.findViewById(R.id.strokeSizeWrapper).getBackground()).getColor());
        root.findViewById(R.id.add_text_done_tv).performClick();
        idle();
        // Pressing done removes the fragment once the looper has run.
        assertFalse(fragment.isAdded());
    }
}
