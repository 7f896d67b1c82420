package crop;

import android.content.Intent;
import android.net.Uri;

/**
 * Reads the result of CutOutActivity.
 */
public class CropUtils {

    private CropUtils() {
    }

    /**
     * The image CutOutActivity hands back as the result's data, or null.
     */
    public static Uri getResultUri(Intent data) {
        // A null intent gives null instead of throwing.
        return data == null ? null : data.getData();
    }
}
