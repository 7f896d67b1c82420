// Stand-in for ML Kit's selfie Segmenter: the mask marks the image's subject (pixels differing from
// the top-left corner colour) with confidence 1.0, everything else 0.0.
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Segmenter {
    Segmenter() {
    }

    /** The returned task is already complete. */
    public Task<SegmentationMask> process(InputImage image) {
        boolean[] subject = image.getSubjectMask();
        ByteBuffer buffer = ByteBuffer.allocate(subject.length * 4).order(ByteOrder.nativeOrder());
        for (boolean s : subject) {
            buffer.putFloat(s ? 1.0f : 0.0f);
        }
        buffer.rewind();
        return Tasks.forResult(new SegmentationMask(buffer, image.getWidth(), image.getHeight()));
    }

    /** Releases the segmenter; the stand-in holds nothing. */
    public void close() {
    }
}
