// Stand-in for ML Kit's FaceDetector: finds one "face", the bounding box of the image's subject
// (pixels differing from the top-left corner colour), or no face when there is no subject.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    FaceDetector() {
    }

    /** The returned task is already complete. */
    public Task<List<Face>> process(InputImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        boolean[] subject = image.getSubjectMask();
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (subject[y * w + x]) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        List<Face> faces = new ArrayList<>();
        if (right >= 0) {
            faces.add(new Face(new Rect(left, top, right + 1, bottom + 1)));
        }
        return Tasks.forResult(faces);
    }

    /** Releases the detector; the stand-in holds nothing. */
    public void close() {
    }
}
