/*
 * Removes the background from still images and GIF frames with ML Kit, trying subject segmentation
 * first and falling back to selfie segmentation, whose confidence mask becomes an alpha mask that
 * is punched out of a copy of the image. One shared instance keeps the first Context it was given.
 * removeBackground runs one call at a time through this instance's lock, and both GIF methods go
 * through it. removeBackgroundAsync runs segmentation on a background runner and reports through
 * BitmapCallback, while loadGifPreview and processGif block their calling thread and throw on
 * failure.
 */
package stickers.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.Segmentation;
import com.google.mlkit.vision.segmentation.SegmentationMask;
import com.google.mlkit.vision.segmentation.Segmenter;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentationResult;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import galvorio.GifDecoder;
import galvorio.GifEncoder;
import galvorio.BitmapUtils;

import org.ocpsoft.prettytime.StickerBaseActivity;

import fenlario.com.stickers.BitmapCallback;
import fenlario.com.stickers.BillingStore;

import tenor.gif.GifPreview;

public class BackgroundRemover {
    private static BackgroundRemover instance = null;
    private Context context;

    private BackgroundRemover(Context context) {
        this.context = context;
    }

    /**
     * Used on the GIF output stream, which is closed twice on the error path; a failed close is
     * only printed.
     */
    private void closeQuietly(@Nullable OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Returns the shared instance; the Context passed on the first call is kept, and the Context
     * given on any later call is ignored.
     */
    public static BackgroundRemover getInstance(Context context) {

        if (instance == null) {
            instance = new BackgroundRemover(context);
        }

        return instance;
    }

    /**
     * Builds an ARGB pixel array the size of the mask and treats each float as foreground
     * confidence. Background confidence above 0.9 gives opaque red, and confidence between 0.2 and
     * 0.9 gives magenta with growing alpha. Confidence of 0.2 or less stays 0, which is fully
     * transparent. Only the alpha matters, because the result is drawn with DST_OUT.
     */
    private int[] maskToPixels(SegmentationMask segmentationMask) {

        ByteBuffer byteBuffer = segmentationMask.getBuffer();
        int maskWidth = segmentationMask.getWidth();
        int maskHeight = segmentationMask.getHeight();

        int[] pixels = new int[maskWidth * maskHeight];

        // getFloat advances the buffer, so the loop reads exactly width*height floats in row
        // order.
        for (int i = 0; i < pixels.length; i++) {
            double backgroundConfidence = 1.0f - byteBuffer.getFloat();
            // For example, 0.2 maps to (int)(36.58 - 36.6 + 0.5) = 0 and 0.9 maps to (int)128.51 =
            // 128, so alpha rises from about 0 to 128 and then jumps to 255 above 0.9.
            if (backgroundConfidence > 0.9) {
                pixels[i] = Color.RED;
            } else if (backgroundConfidence > 0.2) {
                // Alpha grows linearly with the background confidence
                pixels[i] = Color.argb((int) ((backgroundConfidence * 182.9) - 36.6 + 0.5), 255, 0, 255);
            }
        }

        return pixels;
    }

    /**
     * Synchronized, so only one segmentation through this instance runs at a time.
     */
    private synchronized Bitmap removeBackground(Bitmap bitmap) {
        return segmentBitmap(context, bitmap);
    }

    /**
     * Returns a new bitmap with the background removed, or null when both segmenters fail. It
     * blocks on Tasks.await, so it must not run on the main thread, where await throws.
     */
    private Bitmap segmentBitmap(Context context, Bitmap bitmap) {

        InputImage image = InputImage.fromBitmap(bitmap, 0);
        Bitmap foregroundBitmap;
        Task<SubjectSegmentationResult> task;
        Task<SegmentationMask> segmentationMaskTask;
        SubjectSegmenterOptions options;
        SubjectSegmenter segmenter = null;
        Segmenter selfieSegmenter = null;
        SegmentationMask segmentationMask;

        try {

            options = new SubjectSegmenterOptions.Builder()
                    .enableForegroundConfidenceMask().enableForegroundBitmap()
                    .build();

            segmenter = SubjectSegmentation.getClient(options);
            task = segmenter.process(image);

            // Blocks until the subject segmenter finishes; a failed task makes await throw, which
            // leads to the selfie fallback.
            Tasks.await(task);

            // A missing foreground bitmap is turned into an exception, so it takes the same
            // fallback path as an error.
            if (task != null && task.getResult() != null && task.getResult().getForegroundBitmap() != null) {
                foregroundBitmap = task.getResult().getForegroundBitmap();
            } else {
                throw new Exception("SubjectSegmenterOptions null");
            }

        } catch (Exception e) {
            // Stays null if any fallback step throws, so the method then returns null.
            Bitmap mainBitmap = null;
            // fall back to selfie segmentation
            try {
                selfieSegmenter = Segmentation.getClient(new SelfieSegmenterOptions.Builder()
                        .setDetectorMode(2)
                        .build());
                segmentationMaskTask = selfieSegmenter.process(image);

                Tasks.await(segmentationMaskTask);

                // Returning here still runs both finally blocks, so both segmenters get closed.
                if (segmentationMaskTask == null || segmentationMaskTask.getResult() == null)
                    return null;

                segmentationMask = segmentationMaskTask.getResult();

                Bitmap maskBitmap =
                        Bitmap.createBitmap(maskToPixels(segmentationMask), segmentationMask.getWidth(), segmentationMask.getHeight(), Bitmap.Config.ARGB_8888);

                Paint bitmapPaint = new Paint();

                // DST_OUT lowers the destination alpha by the mask's alpha, so opaque red pixels
                // erase fully and translucent ones erase partly.
                bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

                // A fresh bitmap leaves the caller's input untouched: the original is drawn first,
                // then the mask is cut out of it from the top-left corner.
                mainBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

                Canvas canvas = new Canvas(mainBitmap);

                canvas.drawBitmap(bitmap, 0, 0, null);

                canvas.drawBitmap(maskBitmap, 0, 0, bitmapPaint);

                BitmapUtils.recycle(maskBitmap);

            } catch (Exception e2){
                e.printStackTrace();
            } finally {
                if (selfieSegmenter != null) {
                    selfieSegmenter.close();
                }
            }

            // Returning here still runs the outer finally, which closes the subject segmenter.
            return mainBitmap;
        } finally {
            if (segmenter != null) {
                segmenter.close();
            }
        }

        // Reached only when subject segmentation produced a foreground bitmap.
        return foregroundBitmap;
    }

    /**
     * Runs segmentBitmap inside a runnable given to BillingStore's background runner. It calls
     * onBitmapReady for a non-null result and onFailed for null or any exception. It calls
     * segmentBitmap directly, so it does not take the lock in removeBackground.
     */
    public void removeBackgroundAsync(final StickerBaseActivity activity, Bitmap bitmap, BitmapCallback callback) {

        BillingStore.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bmp = segmentBitmap(activity, bitmap);
                    if (bmp != null)
                        callback.onBitmapReady(bmp);
                    else
                        callback.onFailed();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailed();
                }

            }
        });
    }

    /**
     * Decodes only the first GIF frame and returns it together with its background-removed
     * version, which may be null. It throws if the GIF has no frame, and it closes the decoder in
     * every case.
     */
    public GifPreview loadGifPreview(File gif) throws Exception {

        GifDecoder decoder = null;

        try {

            decoder = new GifDecoder(gif);
            decoder.open();

            Bitmap bmp = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);

            int[] pixels = decoder.readNextFrame();
            if (pixels == null) {
                bmp.recycle();
                throw new Exception();
            }

            // copyPixelsFromBuffer copies raw memory without color conversion, so the decoder's
            // ints must already match the bitmap's layout.
            bmp.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
            GifPreview gifPreview = new GifPreview();
            gifPreview.setGifBitmap(bmp);
            gifPreview.setGifRmbgBitmap(removeBackground(bmp));

            return gifPreview;
        } finally {
            if (decoder != null) {
                decoder.close();
            }
        }
    }

    /**
     * Writes a new GIF at 10 frames per second from the first frames of gif, each with its
     * background removed and a tenth cut from every edge. On any failure, out is deleted and the
     * cause is rethrown wrapped in an Exception.
     */
    public void processGif(File gif, File out) throws Exception {
        GifEncoder gifEncoder = new GifEncoder();
        int FPS = 10;
        gifEncoder.setFrameRate(FPS);
        gifEncoder.setRepeat(0);

        // Any earlier output in out is discarded before writing.
        out.delete();
        out.createNewFile();
        FileOutputStream fileOutputStream = new FileOutputStream(out);

        GifDecoder decoder = new GifDecoder(gif);
        Bitmap bmpToRmbg = null;

        try {

            gifEncoder.start(fileOutputStream);

            decoder.open();

            // One bitmap is reused for every decoded frame and is recycled in finally.
            bmpToRmbg = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);
            while (true) {

                int[] pixels = decoder.readNextFrame();

                // Stops when the decoder returns no frame or its frame count passes 28, which caps
                // the output length.
                if (pixels != null && decoder.getFrameCount() <= 28) {
                    // do nothing
                } else {
                    break;
                }

                Log.d("fr", "frame index " + decoder.getFrameCount());

                bmpToRmbg.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
                Bitmap bitmap = removeBackground(bmpToRmbg);

                // Cuts 10% from each side: a 480x320 frame gives cx 48 and cy 32, leaving 384x256.
                // If removeBackground returned null, the createBitmap call below throws and the
                // whole output is dropped.
                int cx = bmpToRmbg.getWidth() / 10;
                int cy = bmpToRmbg.getHeight() / 10;

                Bitmap bmp = Bitmap.createBitmap(bitmap, cx, cy, bmpToRmbg.getWidth() - (cx * 2), bmpToRmbg.getHeight() - (cy * 2));

                gifEncoder.addFrame(bmp);

                //recycle bitmap
                bitmap.recycle();
                //recycle scaled
                bmp.recycle();


            }
            // A false result from finish is turned into an exception, so the catch deletes the
            // partial file.
            boolean finish = gifEncoder.finish();
            if (!finish) {
                throw new Exception("finish=" + false);
            }


        } catch (Exception e) {
            e.printStackTrace();
            // The stream is closed before the delete so the partial file is no longer held open;
            // finally closes it again, which is harmless.
            closeQuietly(fileOutputStream);
            out.delete();
            throw new Exception(e);

        } finally {
            decoder.close();
            if (bmpToRmbg != null) {
                bmpToRmbg.recycle();
            }
            closeQuietly(fileOutputStream);

        }

    }

}
