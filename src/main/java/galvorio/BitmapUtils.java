package galvorio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Bitmap helpers shared by the editor, the packs and the background remover. Every method that
 * returns a bitmap returns a new ARGB_8888 bitmap and leaves its input untouched, so callers may
 * recycle the input and the result independently.
 */
public class BitmapUtils {

    /**
     * Recycles the bitmap; null and already recycled bitmaps are ignored.
     */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * True when there is nothing to see: a null, recycled or zero-sized bitmap, or one whose
     * pixels are all fully transparent (alpha 0).
     */
    public static boolean isEmpty(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return true;
        }
        // Without an alpha channel every pixel is opaque, so a bitmap with pixels is not empty.
        if (!bitmap.hasAlpha()) {
            return false;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Reads one row at a time, so memory stays at one row instead of the whole bitmap.
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                // >>> 24 takes the alpha byte without sign extension, giving 0 to 255.
                if ((row[x] >>> 24) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Scales to exactly width x height (the aspect ratio may change), with filtering. Returns null
     * for a null or recycled bitmap.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        return draw(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), width, height,
                new Rect(0, 0, width, height));
    }

    /**
     * Scales up or down, keeping the aspect ratio, to the largest size that fits in maxWidth x
     * maxHeight: a 200x100 bitmap with 512, 512 becomes 512x256. Each side is at least 1 pixel.
     * Returns null for a null or recycled bitmap.
     */
    public static Bitmap scale(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The smaller ratio makes both sides fit: 200x100 into 512x512 gives min(2.56, 5.12) =
        // 2.56.
        float ratio = Math.min((float) maxWidth / w, (float) maxHeight / h);
        // Rounding can overshoot the limit or reach 0 for tiny ratios; the clamps keep each side
        // within 1 to max.
        int width = Math.max(1, Math.min(maxWidth, Math.round(w * ratio)));
        int height = Math.max(1, Math.min(maxHeight, Math.round(h * ratio)));
        return draw(bitmap, new Rect(0, 0, w, h), width, height, new Rect(0, 0, width, height));
    }

    /**
     * Crops to the bounding box of the pixels that are not fully transparent. A bitmap without
     * any such pixel is returned as a full-size copy. Returns null for a null or recycled bitmap.
     */
    public static Bitmap cropToContent(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The box starts inverted; right stays -1 when no visible pixel is found.
        int left = w;
        int top = h;
        int right = -1;
        int bottom = -1;
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if ((row[x] >>> 24) != 0) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    // Rows are scanned top down, so the last row with a hit is the bottom.
                    bottom = y;
                }
            }
        }
        // A fully transparent bitmap keeps its full bounds instead of a zero-sized crop.
        if (right < 0) {
            left = 0;
            top = 0;
            right = w - 1;
            bottom = h - 1;
        }
        // The bounds are inclusive: columns 3 to 7 give a width of 5.
        int width = right - left + 1;
        int height = bottom - top + 1;
        return draw(bitmap, new Rect(left, top, right + 1, bottom + 1), width, height,
                new Rect(0, 0, width, height));
    }

    /**
     * Centres the bitmap, unscaled, on a transparent size x size canvas. A bitmap larger than size
     * is cut at the canvas edges. Returns null for a null or recycled bitmap.
     */
    public static Bitmap addPadding(Bitmap bitmap, int size) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Negative when the bitmap is larger: a 600-wide bitmap on 512 starts at -44, so 44 pixels
        // are cut on each side.
        int left = (size - w) / 2;
        int top = (size - h) / 2;
        return draw(bitmap, new Rect(0, 0, w, h), size, size, new Rect(left, top, left + w, top + h));
    }

    /**
     * Draws the src part of bitmap into dst on a new transparent width x height bitmap.
     */
    private static Bitmap draw(Bitmap bitmap, Rect src, int width, int height, Rect dst) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Filtering smooths the pixels whenever src and dst differ in size.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(bitmap, src, dst, paint);
        return result;
    }
}
