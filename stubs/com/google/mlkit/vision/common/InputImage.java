// Stand-in for ML Kit's InputImage: holds a bitmap and finds its "subject", the pixels that differ
// noticeably from the top-left corner colour, for the other ML Kit stand-ins.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Color;

public class InputImage {
    private static final int THRESHOLD = 40;

    private final Bitmap bitmap;
    private boolean[] subject;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Only rotation 0 is used by the app; the bitmap is taken as it is. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /** Used by the other stand-ins. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Used by the other stand-ins: one entry per pixel, row by row, true for subject pixels. */
    public boolean[] getSubjectMask() {
        if (subject == null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            int corner = pixels[0];
            subject = new boolean[pixels.length];
            for (int i = 0; i < pixels.length; i++) {
                subject[i] = differs(pixels[i], corner);
            }
        }
        return subject;
    }

    private static boolean differs(int a, int b) {
        if (Color.alpha(a) == 0 && Color.alpha(b) == 0) {
            return false;
        }
        return Math.abs(Color.alpha(a) - Color.alpha(b)) > THRESHOLD
                || Math.abs(Color.red(a) - Color.red(b)) > THRESHOLD
                || Math.abs(Color.green(a) - Color.green(b)) > THRESHOLD
                || Math.abs(Color.blue(a) - Color.blue(b)) > THRESHOLD;
    }
}
