/*
 * Crops the single face in a photo. The image is decoded from a content Uri, turned upright from
 * its EXIF orientation, run through ML Kit face detection and cut to the face's bounding box.
 * cropFace returns null instead of throwing when the photo has no face, more than one face, a face
 * narrower than 90 pixels, or when any step fails. It blocks on the detector, so it must run off
 * the main thread.
 */
package stickers.faces;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FaceCropper {

    /**
     * Returns null if the stream cannot be opened or decoded; the stream may be closed twice, and
     * the second close is ignored.
     */
    private Bitmap loadBitmap(Context context, Uri uri) {
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bitmap;
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            closeStream(inputStream);
        }

        return null;
    }

    private void closeStream(@Nullable InputStream stream){
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects a non-empty list; when two areas are equal, the earlier face wins.
     */
    private Rect largestFace(List<Face> faces) {
        Rect maxRectSoFar = faces.get(0).getBoundingBox();
        for (int i = 1; i < faces.size(); i++) {
            if (area(maxRectSoFar) < area(faces.get(i).getBoundingBox()))
                maxRectSoFar = faces.get(i).getBoundingBox();
        }

        return maxRectSoFar;
    }

    private int area(Rect rect) {
        return rect.width() * rect.height();
    }

    /**
     * Returns a new bitmap rotated with filtering; at 90 or 270 degrees, width and height swap.
     */
    public static Bitmap rotateBitmap(Bitmap original, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        return Bitmap.createBitmap(original,
                0,
                0,
                original.getWidth(),
                original.getHeight(),
                matrix, true);
    }

    public Bitmap cropFace(Context context, Uri uri) {

        FaceDetector faceDetector = null;
        try {

            FaceDetectorOptions options =
                    new FaceDetectorOptions.Builder()
                            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                            .build();

            Bitmap bitmap;
            bitmap = loadBitmap(context, uri);

            Bitmap fixedOrientation = fixOrientation(context, bitmap, uri);

            InputImage inputImage = InputImage.fromBitmap(fixedOrientation, 0);

            faceDetector = FaceDetection.getClient(options);

            if (faceDetector == null) {
                throw new Exception("detector is null");
            }

            Task<List<Face>> result;

            result = faceDetector.process(inputImage);

            Tasks.await(result);

            // Only photos with exactly one detected face are used, so largestFace always receives
            // one element here.
            if (result.getResult() == null || result.getResult().size() != 1) {
                return null;
            }

            Rect largestFaceRect = largestFace(result.getResult());

            // Faces under 90 pixels wide are rejected.
            if (largestFaceRect.width() < 90)
                return null;


            // A bounding box that reaches past the image edge makes createBitmap throw, and the
            // catch turns that into null.
            Bitmap faceCrop = Bitmap.createBitmap(fixedOrientation, largestFaceRect.left, largestFaceRect.top, largestFaceRect.width(), largestFaceRect.height());

            // When no rotation was needed, fixedOrientation and bitmap are the same object;
            // recycleBitmap skips an already recycled bitmap, so the second call does nothing.
            recycleBitmap(fixedOrientation);
            recycleBitmap(bitmap);

            return faceCrop;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (faceDetector != null) {
                faceDetector.close();
            }
        }
    }

    public void recycleBitmap(Bitmap b) {
        if (b != null && !b.isRecycled())
            b.recycle();
    }

    /**
     * Reopens the Uri to read EXIF and rotates only for 90, 180 and 270. Other orientations,
     * including mirrored ones, and any read error return the bitmap unchanged.
     */
    public Bitmap fixOrientation(Context context, Bitmap bitmap, Uri image) {
        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(image);
            ExifInterface exif = new ExifInterface(input);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateBitmap(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateBitmap(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateBitmap(bitmap, 270);
                    break;
            }
        } catch (Exception e) {

        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                }
            }
        }
        return bitmap;
    }
}
