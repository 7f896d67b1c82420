package image;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads images into views through Glide.
 */
public class ImageLoader {

    /**
     * Loads the image at url (a file, content or "file:///android_asset/..." URI, or an http
     * address) into imageView; GIFs animate. A null url clears the view. Nothing happens for an
     * activity that is already finishing or destroyed.
     */
    public static void load(Context context, ImageView imageView, String url) {
        if (context == null || imageView == null) {
            return;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Glide refuses to start a load for a destroyed activity, so such calls return here.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }
        if (url == null) {
            // Clearing cancels a pending load, so an earlier request cannot fill the view later.
            Glide.with(context).clear(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        Glide.with(context).load(Uri.parse(url)).into(imageView);
    }
}
