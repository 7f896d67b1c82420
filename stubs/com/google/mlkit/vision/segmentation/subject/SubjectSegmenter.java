// Stand-in for ML Kit's SubjectSegmenter: the foreground bitmap keeps the image's subject (pixels
// differing from the top-left corner colour) and makes every other pixel transparent.
package com.google.mlkit.vision.segmentation.subject;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

public class SubjectSegmenter {
    private final SubjectSegmenterOptions options;

    SubjectSegmenter(SubjectSegmenterOptions options) {
        this.options = options;
    }

    /** The returned task is already complete. */
    public Task<SubjectSegmentationResult> process(InputImage image) {
        Bitmap foreground = null;
        if (options.foregroundBitmap) {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = new int[w * h];
            image.getBitmap().getPixels(pixels, 0, w, 0, 0, w, h);
            boolean[] subject = image.getSubjectMask();
            for (int i = 0; i < pixels.length; i++) {
                if (!subject[i]) {
                    pixels[i] = Color.TRANSPARENT;
                }
            }
            foreground = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        }
        return Tasks.forResult(new SubjectSegmentationResult(foreground));
    }

    /** Releases the segmenter; the stand-in holds nothing. */
    public void close() {
    }
}
