/*
 * Holds two preview frames of one GIF, the original and the one with the background removed;
 * destroy recycles each frame that is set, and after that neither can be drawn again.
 */
package tenor.gif;

import android.graphics.Bitmap;

public class GifPreview {
    private Bitmap gifBitmap;
    private Bitmap gifRmbgBitmap;

    public void destroy() {
        if (this.gifBitmap != null) {
            this.gifBitmap.recycle();
        }
        if (this.gifRmbgBitmap != null) {
            this.gifRmbgBitmap.recycle();
        }
    }

    public Bitmap getGifBitmap() {
        return gifBitmap;
    }

    public Bitmap getGifRmbgBitmap() {
        return gifRmbgBitmap;
    }

    public void setGifBitmap(Bitmap gifBitmap) {
        this.gifBitmap = gifBitmap;
    }

    public void setGifRmbgBitmap(Bitmap gifRmbgBitmap) {
        this.gifRmbgBitmap = gifRmbgBitmap;
    }
}
