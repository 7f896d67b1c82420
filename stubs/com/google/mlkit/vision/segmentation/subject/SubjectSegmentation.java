// Stand-in for ML Kit's SubjectSegmentation: hands out the stand-in subject segmenter.
package com.google.mlkit.vision.segmentation.subject;

public class SubjectSegmentation {
    private SubjectSegmentation() {
    }

    public static SubjectSegmenter getClient(SubjectSegmenterOptions options) {
        return new SubjectSegmenter(options);
    }
}
