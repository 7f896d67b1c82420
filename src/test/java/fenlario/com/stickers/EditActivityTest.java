/*
 * Robolectric tests that drive the sticker editor end to end: they add layers through the tool row
 * and faked activity results, save into a pack on disk, and check both the written files and the
 * next screen opened. Helpers build a test PNG, start the editor, reach tools and canvas layers,
 * and check a file's WebP header for the animation flag. Several tests poll with a wait helper
 * because saving finishes off the main thread. Other tests cover the naming dialog when no pack is
 * given, undo, the back and full-pack prompts, the GIF and decor tools with their one-time
 * showcase, the notification route through the cut-out screen, and freehand tracing.
 */
package fenlario.com.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.github.gabrielbb.cutout.CutOutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ocpsoft.prettytime.FreeHandImageView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import fenlario.com.stickers.decor.DecorActivity;
import me.toptas.fancyshowcase.FancyShowCaseView;
import runnableapps.animatedstickers.R;
import tenor.gif.TenorGifActivity;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    /**
     * The Robolectric application; its cache and files directories hold the test images and pack
     * folders.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A 300x200 PNG: a red disc on transparent. */
    private File image() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(bmp).drawCircle(150, 100, 90, red);
        // nanoTime in the name gives each call its own file, so two layers added in one test never
        // overwrite each other's source image.
        File file = new File(app.getCacheDir(), "photo" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private EditActivity editor(Intent intent) {
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window so views can be clicked and dialogs shown.
        return Robolectric.buildActivity(EditActivity.class, intent).setup().visible().get();
    }

    private View tool(Activity a, int position) {
        // Only holders already bound by a layout pass can be found, so this depends on the tool
        // row having been laid out by visible().
        return ((RecyclerView) a.findViewById(R.id.tools)).findViewHolderForAdapterPosition(position).itemView;
    }

    private int layers(Activity a) {
        // Each layer is one child of the canvas frame, so the child count is the layer count.
        return ((FrameLayout) a.findViewById(R.id.canvas)).getChildCount();
    }

    /** The Add tool, answered by RecentActivity with an image Uri. */
    private void addImageLayer(EditActivity a) throws Exception {
        tool(a, 0).performClick();
        // Add must start its picker for a result; the test then answers OK with a file Uri of a
        // fresh PNG, as if the picker had returned it.
        ShadowActivity.IntentForResult recent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(342, recent.requestCode);
        shadowOf(a).receiveResult(recent.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image())));
    }

    private static void assertAnimatedWebp(File file) throws Exception {
        // 21 bytes reach the VP8X flags byte at offset 20: "RIFF" sits at 0-3, the file size at
        // 4-7, "WEBP" at 8-11, the chunk tag at 12-15 and the chunk size at 16-19.
        byte[] head = new byte[21];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.readFully(head);
        }
        assertEquals("RIFF", new String(head, 0, 4, "US-ASCII"));
        assertEquals("VP8X", new String(head, 12, 4, "US-ASCII"));
        // Bit value 2 of the VP8X flags byte is the WebP animation flag; the next line also caps
        // the file below 500000 bytes.
        assertTrue("animation flag", (head[20] & 2) != 0);
        assertTrue(file.length() < 500000);
    }

    private static File onlyWebp(File dir) {
        // Fails unless the folder holds exactly one .webp; listFiles returns null for a missing
        // folder, and that makes this line throw rather than assert.
        File[] webps = dir.listFiles((d, n) -> n.endsWith(".webp"));
        assertEquals(1, webps.length);
        return webps[0];
    }

    @Test
    public void imageLayerSavedIntoPackAsAnimatedWebpThenPackOpens() throws Exception {
        StickerPack pack = StickerPack.create(app, "mine");
        File dir = new File(app.getFilesDir(), "mine");
        // files under every name x0.webp ... x999.webp stay as they are
        for (int i = 0; i < 1000; i++) {
            // Each placeholder holds exactly the three bytes "old", which lets the later length
            // filter tell them apart from the saved sticker.
            Files.write(new File(dir, "x" + i + ".webp").toPath(), "old".getBytes());
        }
        EditActivity a = editor(new Intent(app, EditActivity.class).putExtra("stickerPack", pack));
        addImageLayer(a);
        assertEquals(1, layers(a));

        // The save starts from the button, so the menu click that follows arrives while that save
        // is still running.
        a.findViewById(R.id.save_st).performClick();
        // the menu's save while the first save runs starts no second one
        shadowOf(a).clickMenuItem(R.id.action_save);
        TestSupport.waitFor(a::isFinishing);
        // The pool is read by reflection from the private executor field of BillingStore; waiting
        // until it has no active tasks lets background work after the save finish before toasts
        // and preferences are checked.
        ThreadPoolExecutor executor = ReflectionHelpers.getField(BillingStore.getInstance(), "executor");
        TestSupport.waitFor(() -> executor.getActiveCount() == 0);
        assertEquals(0, ShadowToast.shownToastCount());
        // getInt falls back to 1 when the pack has no entry, so reading 2 shows that the save
        // stored a version for "mine".
        assertEquals(2, app.getSharedPreferences("imageDataVersion", 0).getInt("mine", 1));

        // Longer than 3 bytes means the file is not a placeholder. Exactly one such file, with
        // 1001 .webp files in total, means the sticker took a fresh name and no placeholder was
        // replaced.
        File[] webps = dir.listFiles((d, n) -> n.endsWith(".webp") && new File(d, n).length() > 3);
        assertEquals(1, webps.length);
        assertEquals(1001, dir.listFiles((d, n) -> n.endsWith(".webp")).length);
        File sticker = webps[0];
        assertAnimatedWebp(sticker);
        Bitmap first = BitmapFactory.decodeFile(sticker.getPath());
        // the first frame shows the layer: the red disc at the centre, transparent in a corner
        int centre = first.getPixel(256, 256);
        // The hex pixel becomes the failure message; the thresholds leave room for lossy colour
        // shifts around pure red.
        assertTrue(Integer.toHexString(centre), Color.alpha(centre) == 255 && Color.red(centre) > 200 && Color.green(centre) < 50 && Color.blue(centre) < 50);
        assertEquals(0, Color.alpha(first.getPixel(2, 2)));
        assertTrue(new File(dir, "tray.png").length() > 0);
        // After the save, the editor opens the pack's view screen and passes the pack id.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewPackActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("mine", open.getStringExtra("id"));
    }

    @Test
    public void withoutPackBlankNameCreatesSuggestedPack() throws Exception {
        EditActivity a = editor(new Intent(app, EditActivity.class));
        addImageLayer(a);
        // With no pack given, saving asks for a name in a dialog prefilled with a suggested name.
        a.findViewById(R.id.save_st).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = findEditText(dialog.getWindow().getDecorView());
        // Kept before the field is blanked, because the expected folder and display name are both
        // this suggestion.
        String suggested = name.getText().toString();
        name.setText("  ");
        // A name of only spaces still succeeds: the sticker lands in a folder named by the
        // suggestion, which also becomes the display name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(a::isFinishing);

        assertAnimatedWebp(onlyWebp(new File(app.getFilesDir(), suggested)));
        assertEquals(suggested, new PackNamePrefs(app).getDisplayName(suggested));
    }

    /**
     * Depth-first search of a view tree that returns the first EditText it meets, or null when
     * there is none.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void emptySaveToastsUndoRemovesLastLayerBackAsksFirstFullPackRefused() throws Exception {
        EditActivity a = editor(new Intent(app, EditActivity.class).putExtra("stickerPack", StickerPack.create(app, "rules")));
        // With no layers, saving only shows the "empty" toast.
        a.findViewById(R.id.save_st).performClick();
        assertEquals("empty", ShadowToast.getTextOfLatestToast());

        addImageLayer(a);
        addImageLayer(a);
        // Held so the test can prove that undo removes the newest layer and leaves the first one
        // in place.
        View first = ((FrameLayout) a.findViewById(R.id.canvas)).getChildAt(0);
        shadowOf(a).clickMenuItem(R.id.action_undo_edit);
        assertEquals(1, layers(a));
        assertEquals(first, ((FrameLayout) a.findViewById(R.id.canvas)).getChildAt(0));

        // Back with unsaved layers asks first; the activity finishes only after the positive
        // button is pressed.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(a::isFinishing);

        File full = new File(app.getFilesDir(), "full");
        full.mkdirs();
        // Thirty copies of a bundled animated sticker make a pack that the editor treats as full
        // as soon as it opens; the positive button of that dialog closes the editor.
        for (int i = 0; i < 30; i++) {
            galvorio.FileUtils.writeStreamToFile(app.getAssets().open("animated/hi/1.webp"), new File(full, i + ".webp"));
        }
        EditActivity f = editor(new Intent(app, EditActivity.class).putExtra("stickerPack", StickerPack.create(app, "full")));
        AlertDialog isFull = (AlertDialog) ShadowDialog.getLatestDialog();
        isFull.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(f::isFinishing);
    }

    @Test
    public void gifToolShowcaseShowsOnceAndGifLayerSavesAnimated() throws Exception {
        EditActivity a = editor(new Intent(app, EditActivity.class).putExtra("stickerPack", StickerPack.create(app, "gifs")));
        // The showcase appears for the first editor only; a second editor opened afterwards shows
        // none, so the once-only state outlives the activity.
        assertTrue(hasShowcase(a));
        assertFalse(hasShowcase(editor(new Intent(app, EditActivity.class))));

        // Tool 1 starts the GIF search screen with a plain start, while tool 3 starts the decor
        // screen for a result.
        tool(a, 1).performClick();
        assertEquals(TenorGifActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tool(a, 3).performClick();
        ShadowActivity.IntentForResult decor = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DecorActivity.class.getName(), decor.intent.getComponent().getClassName());
        File gif = new File(app.getCacheDir(), "decor.gif");
        galvorio.FileUtils.writeStreamToFile(app.getAssets().open("giftra7.gif"), gif);
        // The decor screen answers with the absolute path of a GIF under the "filename" extra, and
        // that adds one layer.
        shadowOf(a).receiveResult(decor.intent, Activity.RESULT_OK, new Intent().putExtra("filename", gif.getAbsolutePath()));
        assertEquals(1, layers(a));

        // Saving from the menu must write one animated WebP into the "gifs" pack folder.
        shadowOf(a).clickMenuItem(R.id.action_save);
        TestSupport.waitFor(a::isFinishing);
        assertAnimatedWebp(onlyWebp(new File(app.getFilesDir(), "gifs")));
    }

    private static boolean hasShowcase(Activity a) {
        // Checks only the direct children of the window's decor view.
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof FancyShowCaseView) return true;
        }
        return false;
    }

    @Test
    public void notificationOpensEditorThroughCutOutIntoGeneratedPack() throws Exception {
        // An editor posts a notification for the PNG; the intent saved in that notification's
        // PendingIntent is then opened as a new editor.
        editor(new Intent(app, EditActivity.class)).showNotification(image());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("notification_sticker", false));

        EditActivity a = editor(open);
        // Opened from the notification, the editor at once starts the cut-out screen for a result.
        // That screen is really run, and its result code and intent are passed back.
        ShadowActivity.IntentForResult cut = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CutOutActivity.class.getName(), cut.intent.getComponent().getClassName());
        CutOutActivity c = Robolectric.buildActivity(CutOutActivity.class, cut.intent).setup().get();
        shadowOf(a).receiveResult(cut.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());

        assertEquals(1, layers(a));
        // The cut-out result becomes one layer, and a pack folder named Generated1 is created for
        // it.
        assertTrue(new File(app.getFilesDir(), "Generated1").isDirectory());
    }

    /** A finger dragged over the freehand view with zoom off: the trace is kept and drawn in red. */
    @Test
    public void freehandTraceIsRecordedAndDrawn() {
        FreeHandImageView view = new FreeHandImageView(Robolectric.buildActivity(Activity.class).setup().get()) { };
        view.setZoomEnabled(false);
        view.setFreeHandListener(bitmap -> { });
        Bitmap white = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // The white background makes the red stroke pixels easy to count afterwards.
        white.eraseColor(Color.WHITE);
        view.setImage(ImageSource.bitmap(white));
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        Bitmap shown = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));

        int[][] moves = {{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 150}};
        // MotionEvent.obtain takes (downTime, eventTime, action, x, y, metaState). The finger goes
        // down at (50, 50) and moves to (100, 100) and then (150, 150), and these three events are
        // expected to leave four recorded points.
        for (int[] m : moves) view.onTouchEvent(MotionEvent.obtain(0, 0, m[0], m[1], m[1], 0));
        assertEquals(4, view.getPoints().size());
        view.draw(new Canvas(shown));
        int red = 0;
        // Scans all 40000 pixels row by row (x = p % 200, y = p / 200) and counts the strongly red
        // ones; more than 50 shows that a stroke was drawn.
        for (int p = 0; p < 200 * 200; p++) {
            int c = shown.getPixel(p % 200, p / 200);
            if (Color.red(c) > 200 && Color.green(c) < 100) red++;
        }
        assertTrue(red > 50);
    }
}
