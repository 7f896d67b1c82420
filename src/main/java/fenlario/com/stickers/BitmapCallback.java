/*
 * Callback reporting either a decoded bitmap or a decoding failure.
 */
package fenlario.com.stickers;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapReady(Bitmap bitmap);
    void onFailed();
}
