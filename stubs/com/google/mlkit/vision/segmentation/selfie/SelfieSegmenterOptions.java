// Stand-in for ML Kit's SelfieSegmenterOptions: the options are accepted and have no effect.
package com.google.mlkit.vision.segmentation.selfie;

public class SelfieSegmenterOptions {
    private SelfieSegmenterOptions() {
    }

    public static class Builder {
        public Builder setDetectorMode(int detectorMode) {
            return this;
        }

        public SelfieSegmenterOptions build() {
            return new SelfieSegmenterOptions();
        }
    }
}
