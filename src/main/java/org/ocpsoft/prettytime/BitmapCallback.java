/*
 * Callback that receives a bitmap once it has been produced.
 */
package org.ocpsoft.prettytime;

import android.graphics.Bitmap;

public interface BitmapCallback {

    void onBitmapReady(Bitmap bitmap);
}
