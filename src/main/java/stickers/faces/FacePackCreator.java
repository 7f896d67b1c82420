/*
 * Builds a one-time pack of face stickers from a collection of photos. In the background, each
 * photo is face-cropped, scaled to 512x512 and saved as WebP, shrunk toward 80 KB, in the app's
 * faces directory until 30 files exist. A SharedPreferences flag makes it start at most once, and
 * the number of saved files is logged to Firebase Analytics.
 */
package stickers.faces;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;

import galvorio.BitmapUtils;
import fenlario.com.stickers.BillingStore;

public class FacePackCreator {

    public static void saveWebp(Bitmap bitmap, File file, int quality) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.WEBP, quality, fileOutputStream);
        } finally {
            if (fileOutputStream != null)
                fileOutputStream.close();
        }
    }

    /**
     * Rewrites the file at quality 70, then 60, and so on down to 10 while it is 81,000 bytes or
     * more (length / 1000 > 80); at quality 10 it stops whatever the size. For example, 95,000
     * bytes at quality 70 gives 95 > 80, so it retries at 60.
     */
    private static void saveWebpUnderSize(Bitmap bitmap, File file) throws IOException {

        int quality = 80;
        do {
            file.delete();
            file.createNewFile();
            quality -= 10;
            saveWebp(bitmap, file, quality);
        } while (file.length() / 1000 > 80 && quality > 10);

    }

    public static void createFacePack(final Context context, final Collection<UriWrapper> faces) {

        // Skipped on API 27 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1)
            return;

        final SharedPreferences prefs = context.getSharedPreferences("bgstickcreator", Context.MODE_PRIVATE);
        final boolean isFirst = prefs.getBoolean("gg5511", true);

        if (!isFirst)
            return;

        // The flag is cleared with a synchronous commit before any work starts, so an interrupted
        // run or too few photos still uses up the single attempt.
        prefs.edit().putBoolean("gg5511", false).commit();

        BillingStore.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {

                // Needs more than five candidate photos.
                if (faces == null || faces.size() <= 5)
                    return;

                File facesDir = new File(context.getFilesDir(), "faces");
                facesDir.mkdir();

                FaceCropper cropper = new FaceCropper();

                for (UriWrapper uriWrapper : faces) {
                    Bitmap cropped = null;
                    Bitmap scaled = null;
                    try {
                        cropped = cropper.cropFace(context.getApplicationContext(), uriWrapper.getUri());
                        if (cropped != null) {
                            // Scaling to a fixed 512x512 ignores the crop's aspect ratio.
                            scaled = Bitmap.createScaledBitmap(cropped, 512, 512, true);
                            // Files are named by the Uri's hash code, so two Uris with the same
                            // hash overwrite each other.
                            saveWebpUnderSize(scaled, new File (facesDir, uriWrapper.getUri().hashCode() + ".webp"));
                            BitmapUtils.recycle(cropped);
                            BitmapUtils.recycle(scaled);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Also counts files already in the directory from before.
                    if (countFiles(facesDir) >= 30)
                        break;
                }

                // log analytics

                FirebaseAnalytics.getInstance(context).logEvent("created_face_pack_" + countFiles(facesDir), null);

            }
        });
    }

    /**
     * listFiles returns null when dir is not a readable directory, which counts as 0.
     */
    private static int countFiles(File dir) {
       File[] files = dir.listFiles();
       if (files == null)
           return 0;

        return files.length;
    }
}
