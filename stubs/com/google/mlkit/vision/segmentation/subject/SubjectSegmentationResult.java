// Stand-in for ML Kit's SubjectSegmentationResult: the foreground bitmap (null when not asked for).
package com.google.mlkit.vision.segmentation.subject;

import android.graphics.Bitmap;

public class SubjectSegmentationResult {
    private final Bitmap foregroundBitmap;

    SubjectSegmentationResult(Bitmap foregroundBitmap) {
        this.foregroundBitmap = foregroundBitmap;
    }

    public Bitmap getForegroundBitmap() {
        return foregroundBitmap;
    }
}
