/*
 * Robolectric tests of RecentActivity, which picks recent media. A fake MediaStore provider,
 * registered under the media authority, serves rows backed by files the tests create with Bitmap
 * or FFmpeg. Each test adds rows, opens the screen, answers its permission request and lays the
 * grid out so cells exist. It then clicks and reads the result intent, the started activities or
 * the dialogs. Cases cover the grid order, the GIF dialog and its background-cleared output,
 * turning a picked video into a GIF through VideoActivity, a denied permission, and the one-time
 * faces folder.
 */
package fenlario.com.stickers.recent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.FFmpeg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import fenlario.com.stickers.PremiumActivity;
import fenlario.com.stickers.TestSupport;
import fenlario.com.stickers.video.VideoActivity;
import galvorio.FileUtils;
import galvorio.GifDecoder;
import runnableapps.animatedstickers.R;
import tenor.gif.GifDialog;

@RunWith(RobolectricTestRunner.class)
public class RecentActivityTest {

    /** The system's MediaStore: rows of images and videos, newest first, served from files. */
    public static class Media extends ContentProvider {
        /**
         * Static so add() can fill it before the provider is created; setUp clears it between
         * tests.
         */
        static final List<Object[]> rows = new ArrayList<>(); // uri, mime, file

        static Uri add(boolean video, String mime, File file) {
            Uri base = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // The id is the row count after adding, so ids run 1, 2, 3 across images and videos
            // alike.
            Uri uri = ContentUris.withAppendedId(base, rows.size() + 1);
            rows.add(new Object[]{uri, mime, file});
            return uri;
        }

        private Object[] row(Uri uri) {
            for (Object[] r : rows) if (r[0].equals(uri)) return r;
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            // Walking from the last row added gives a newest-first cursor; the path-prefix test
            // keeps an images query to image rows and a video query to video rows.
            for (int i = rows.size() - 1; i >= 0; i--) {
                Uri u = (Uri) rows.get(i)[0];
                if (!u.getPath().startsWith(uri.getPath())) continue;
                Object[] values = new Object[projection.length];
                for (int k = 0; k < projection.length; k++) {
                    // _id is the row id, and date_added is 1000 plus the id, so it grows in
                    // insertion order; every other requested column gets the mime type.
                    values[k] = projection[k].equals("_id") ? ContentUris.parseId(u)
                            : projection[k].equals("date_added") ? 1000L + ContentUris.parseId(u) : rows.get(i)[1];
                }
                c.addRow(values);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return (String) row(uri)[1];
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Opened read-only; an unknown URI or a file that can't be opened ends in the
                // catch and returns null.
                return ParcelFileDescriptor.open((File) row(uri)[2], ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                return null;
            }
        }

        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private File dir;

    @Before
    public void setUp() {
        TestSupport.startStubServer();
        // The rows are static, so each test starts with none.
        Media.rows.clear();
        // Registered under the media authority, so the app's MediaStore queries reach this
        // provider.
        Robolectric.setupContentProvider(Media.class, "media");
        dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /** A white 200x200 PNG with a 100x120 "face" of the given colour. */
    private Uri image(String name, int faceColor) throws Exception {
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Canvas c = new Canvas(b);
        // The clip confines drawColor to x 40 to 140 and y 30 to 150, which is the 100x120 face on
        // white.
        c.clipRect(40, 30, 140, 150);
        c.drawColor(faceColor);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Media.add(false, "image/png", f);
    }

    private File ffmpeg(String name, String args) {
        File f = new File(dir, name);
        // -y overwrites an earlier file of the same name and -v error limits output to errors; a
        // nonzero return code fails the test at once.
        assertEquals(0, FFmpeg.execute("-v error -y " + args + " '" + f.getAbsolutePath() + "'"));
        return f;
    }

    private Uri video() {
        // The lavfi testsrc makes a 2-second 160x120 clip at 10 fps in yuv420p.
        return Media.add(true, "video/mp4", ffmpeg("v.mp4", "-f lavfi -i testsrc=d=2:s=160x120:r=10 -pix_fmt yuv420p"));
    }

    /** A white 120x120 GIF of three frames with a red 50x50 square moving right. */
    private File squareGif() {
        // d=0.3 at r=10 gives three frames, and x=20+t*100 puts the square at x 20, 30 and 40 in
        // them, at y 30.
        return ffmpeg("square.gif", "-f lavfi -i color=c=white:s=120x120:r=10:d=0.3 -f lavfi -i color=c=red:s=50x50:r=10:d=0.3 -filter_complex [0][1]overlay=x=20+t*100:y=30");
    }

    /** Opens the screen, answers its permission request and waits for the laid out grid. */
    private RecentActivity grant() throws Exception {
        return laidOut(granted());
    }

    private RecentActivity granted() {
        RecentActivity activity = Robolectric.buildActivity(RecentActivity.class).setup().get();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        String[] permissions = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Answers request code 846 with two grants, for the names the permission intent carried.
        activity.onRequestPermissionsResult(846, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        return activity;
    }

    private RecentActivity laidOut(RecentActivity activity) throws Exception {
        // progress turns INVISIBLE once loading has ended.
        TestSupport.waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.INVISIBLE);
        View root = activity.getWindow().getDecorView();
        // An exact 480x800 measure and layout makes the RecyclerView create its child views, which
        // cell() reads by index.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return activity;
    }

    private static View cell(Activity activity, int i) {
        // getChildAt counts attached children, so this works only after laidOut.
        return ((RecyclerView) activity.findViewById(R.id.rvEmoji)).getChildAt(i);
    }

    @Test
    public void gridMixesVideosGifsAndImagesAndAnImageReturnsItsUri() throws Exception {
        image("a.png", Color.BLUE);
        Media.add(false, "image/gif", squareGif());
        Uri newest = image("b.png", Color.GREEN);
        video();
        RecentActivity activity = granted();
        RecyclerView.Adapter<?> grid = ((RecyclerView) activity.findViewById(R.id.rvEmoji)).getAdapter();
        // the grid takes the loaded list on the main thread only
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end && grid.getItemCount() == 0; ) {
            Thread.sleep(10);
        }
        // Without idling the main looper, a second of sleeping leaves the count at 0.
        assertEquals(0, grid.getItemCount());
        laidOut(activity);
        // After laidOut, all four rows are in.
        assertEquals(4, grid.getItemCount());
        // video, gif, then the images newest first
        assertEquals(View.VISIBLE, cell(activity, 0).findViewById(R.id.play_icon).getVisibility());
        assertEquals(View.GONE, cell(activity, 1).findViewById(R.id.play_icon).getVisibility());
        // Cell 2 is b.png, the newer image; tapping it finishes with its content URI as the data.
        cell(activity, 2).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(newest, shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void gifDialogReturnsTheGifOrWritesItWithoutBackground() throws Exception {
        File source = squareGif();
        Media.add(false, "image/gif", source);
        image("a.png", Color.BLUE);
        RecentActivity activity = grant();
        cell(activity, 0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's buttons appear once background removal has run.
        TestSupport.waitFor(() -> dialog.findViewById(R.id.buttons).getVisibility() == View.VISIBLE);

        // the preview kept for the premium screen: the first frame with its background cleared.
        // Raw ARGB_8888 buffers are RGBA on devices but BGRA under Robolectric's native graphics
        // (robolectric#10700), so the square is compared with the original, not with red.
        Bitmap preview = BitmapFactory.decodeFile(activity.getTmpBitmapFile().getPath());
        // option1 shows the original first frame, whose square pixel the cleared preview must
        // keep.
        Bitmap original = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.option1)).getDrawable()).getBitmap();
        // The white corner at (0,0) is cleared, while (45,55) lies in frame 0's square (x 20 to
        // 70, y 30 to 80) and stays opaque.
        assertEquals(0, Color.alpha(preview.getPixel(0, 0)));
        assertEquals(255, Color.alpha(preview.getPixel(45, 55)));
        assertEquals(original.getPixel(45, 55), preview.getPixel(45, 55));

        // unpaid: the cleared GIF goes to the premium screen
        dialog.findViewById(R.id.option2).performClick();
        // Without a purchase, option2 leads to PremiumActivity once the cleared GIF is written,
        // with that GIF as its file extra.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent premium = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        GifDecoder decoder = new GifDecoder((File) premium.getSerializableExtra("file"));
        decoder.open();
        // Each frame's pixel ints are copied into one bitmap so its alpha can be read.
        Bitmap frame = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);
        int frames = 0;
        for (int[] pixels; (pixels = decoder.readNextFrame()) != null; frames++) {
            frame.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
            assertEquals(0, Color.alpha(frame.getPixel(0, 0)));
            // the square, inside every frame after the 10% crop
            assertEquals(255, Color.alpha(frame.getPixel(45, 40)));
        }
        // All three frames survive the removal.
        assertEquals(3, frames);

        // option1 returns the original: idling runs the posted finish, and the filename extra's
        // bytes match the source.
        dialog.findViewById(R.id.option1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        File chosen = new File(shadowOf(activity).getResultIntent().getStringExtra("filename"));
        assertArrayEquals(FileUtils.readFileBytes(source), FileUtils.readFileBytes(chosen));
    }

    @Test
    public void gifWithNothingLeftAfterRemovalReturnsTheOriginalAtOnce() throws Exception {
        // giftra7.gif: its first frame is blank
        File source = new File(dir, "blank.gif");
        FileUtils.writeStreamToFile(RuntimeEnvironment.getApplication().getAssets().open("giftra7.gif"), source);
        Media.add(false, "image/gif", source);
        image("a.png", Color.BLUE);
        RecentActivity activity = grant();
        cell(activity, 0).performClick();
        // With nothing left after removal, no dialog is shown; the screen finishes at once with a
        // copy of the original bytes.
        TestSupport.waitFor(activity::isFinishing);
        File chosen = new File(shadowOf(activity).getResultIntent().getStringExtra("filename"));
        assertArrayEquals(FileUtils.readFileBytes(source), FileUtils.readFileBytes(chosen));
    }

    @Test
    public void pickedVideoBecomesAGifThatOpensTheGifDialog() throws Exception {
        Uri video = video();
        RecentActivity activity = grant();
        // select_image opens the system document picker; its result is fed back carrying the video
        // URI.
        activity.findViewById(R.id.select_image).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(video));

        // The screen then starts VideoActivity for that URI.
        Intent start = shadowOf(activity).getNextStartedActivity();
        // The shadow retriever returns only metadata added for a data source, so 2000 ms is
        // registered here; the length label then reads 00:02.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, video), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class, start).setup().get();
        TextView length = screen.findViewById(R.id.length);
        TestSupport.waitFor(() -> length.getText().toString().equals("00:02"));
        screen.findViewById(R.id.done).performClick();
        TestSupport.waitFor(screen::isFinishing);
        Intent result = shadowOf(screen).getResultIntent();
        GifDecoder gif = new GifDecoder((File) result.getSerializableExtra("gif"));
        gif.open();
        // From the 160x120 video, the GIF comes out 320 wide with at least one frame.
        assertEquals(320, gif.getWidth());
        assertNotNull(gif.readNextFrame());

        // Handing VideoActivity's result back to the screen opens a GifDialog for the GIF.
        shadowOf(activity).receiveResult(start, Activity.RESULT_OK, result);
        assertTrue(ShadowDialog.getLatestDialog() instanceof GifDialog);
    }

    @Test
    public void deniedPermissionToasts() {
        RecentActivity activity = Robolectric.buildActivity(RecentActivity.class).setup().get();
        // A denial under request code 846 shows a toast and leaves the grid empty.
        activity.onRequestPermissionsResult(846, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("No Permission!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rvEmoji)).getChildCount());
    }

    @Test
    public void sixFaceImagesMakeTheFacesPackOnce() throws Exception {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.BLACK, Color.MAGENTA, Color.CYAN};
        for (int i = 0; i < colors.length; i++) image(i + ".png", colors[i]);
        grant();
        File faces = new File(RuntimeEnvironment.getApplication().getFilesDir(), "faces");
        // The faces are written in the background, so this waits for six files and then for each
        // one to decode.
        TestSupport.waitFor(() -> faces.list() != null && faces.list().length == 6);
        for (File f : faces.listFiles()) {
            TestSupport.waitFor(() -> BitmapFactory.decodeFile(f.getPath()) != null);
            Bitmap face = BitmapFactory.decodeFile(f.getPath());
            // Each face is 512 wide. White sums to 765, so a corner sum under 600 shows the crop
            // has dropped the white border.
            assertEquals(512, face.getWidth());
            // cropped to the face: its corner is no longer the white around it
            assertTrue(Color.red(face.getPixel(0, 0)) + Color.green(face.getPixel(0, 0)) + Color.blue(face.getPixel(0, 0)) < 600);
        }

        FileUtils.deleteRecursively(faces);
        grant();
        // After a second the folder is still absent: the faces are built only once.
        Thread.sleep(1000);
        assertFalse(faces.exists());
    }
}
