// Stand-in for WhatsApp, the host program that answers the intent
// com.whatsapp.intent.action.ENABLE_STICKER_PACK: it reads the pack through the sending app's
// content provider as WhatsApp does (the pack's metadata, its sticker list, then the tray icon and
// each sticker file through openFile) and answers RESULT_OK, or RESULT_CANCELED with the extra
// "validation_error". Sticker rows whose file cannot be opened are not counted.
package whatsapp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.bumptech.glide.integration.webp.WebpImage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class WhatsAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String error = validate(this, getIntent());
        setResult(error == null ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra("validation_error", error));
        finish();
    }

    /**
     * Validates the pack the intent names; null when WhatsApp would accept it, else the error.
     */
    public static String validate(Context context, Intent intent) {
        String id = intent.getStringExtra("sticker_pack_id");
        String authority = intent.getStringExtra("sticker_pack_authority");
        ContentResolver resolver = context.getContentResolver();
        Uri base = new Uri.Builder().scheme("content").authority(authority).build();
        String tray;
        boolean animated;
        try (Cursor c = resolver.query(base.buildUpon().appendPath("metadata").appendPath(id).build(), null, null, null, null)) {
            if (c == null || !c.moveToFirst()) return "sticker pack not found, sticker pack identifier: " + id;
            tray = c.getString(c.getColumnIndexOrThrow("sticker_pack_icon"));
            animated = c.getInt(c.getColumnIndexOrThrow("animated_sticker_pack")) == 1;
        }
        byte[] trayBytes = read(resolver, base, id, tray);
        if (trayBytes == null) return "tray image is missing, sticker pack identifier: " + id;
        if (trayBytes.length > 50 * 1024) return "tray image should be less than 50 KB, tray image file: " + id + "/" + tray;
        int count = 0;
        try (Cursor c = resolver.query(base.buildUpon().appendPath("stickers").appendPath(id).build(), null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                String name = c.getString(c.getColumnIndexOrThrow("sticker_file_name"));
                byte[] bytes = read(resolver, base, id, name);
                if (bytes == null) continue;
                count++;
                int limitKb = animated ? 500 : 100;
                if (bytes.length > limitKb * 1024) return "sticker should be less than " + limitKb + " KB, sticker file: " + id + "/" + name;
                int[] durations;
                try {
                    // Only frame durations are read here; this stub checks no image width or
                    // height, while WhatsApp requires each sticker to be exactly 512 by 512
                    // pixels.
                    durations = WebpImage.create(bytes).getFrameDurations();
                } catch (IllegalArgumentException e) {
                    return "sticker is not a valid webp, sticker file: " + id + "/" + name;
                }
                if (animated && durations.length > 1) {
                    for (int duration : durations) {
                        if (duration < 8) return "frame duration for any frame should exceed 8 ms, sticker file: " + id + "/" + name;
                    }
                }
            }
        }
        if (count < 3 || count > 30) return "sticker pack sticker count should be between 3 to 30 inclusive, it currently has " + count + ", sticker pack identifier: " + id;
        return null;
    }

    private static byte[] read(ContentResolver resolver, Uri base, String id, String name) {
        try (InputStream in = resolver.openInputStream(base.buildUpon().appendPath("stickers_asset").appendPath(id).appendPath(name).build())) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
