// Stand-in for ML Kit's SubjectSegmenterOptions: whether to produce the foreground bitmap.
package com.google.mlkit.vision.segmentation.subject;

public class SubjectSegmenterOptions {
    final boolean foregroundBitmap;

    private SubjectSegmenterOptions(boolean foregroundBitmap) {
        this.foregroundBitmap = foregroundBitmap;
    }

    public static class Builder {
        private boolean foregroundBitmap;

        /** Accepted; the app reads only the foreground bitmap. */
        public Builder enableForegroundConfidenceMask() {
            return this;
        }

        public Builder enableForegroundBitmap() {
            foregroundBitmap = true;
            return this;
        }

        public SubjectSegmenterOptions build() {
            return new SubjectSegmenterOptions(foregroundBitmap);
        }
    }
}
