package ids;

import android.content.Context;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Ids of WhatsApp sticker files, kept by ShownStore so each file is announced once.
 */
public class StickerFileIds {

    /**
     * A stable id built from the file's name and size: "wa_" plus the SHA-1 of "name|size" in
     * hex. The same file gives the same id on every run, even when its folder or modification
     * time changes; another file with the same name but another size gets another id. The
     * context is not needed for this and may be null. Returns null for a null file.
     */
    public static String idFor(Context context, File file) {
        if (file == null) {
            return null;
        }
        // Only the name and the length count, so two different files with the same name and size
        // share an id.
        String key = file.getName() + "|" + file.length();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // UTF-8 makes names with non-ASCII characters hash the same on every device.
            byte[] hash = digest.digest(key.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder("wa_");
            for (byte b : hash) {
                // %02x keeps leading zeros: 0x0a becomes "0a", so a hashed id is always 3 + 40
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // SHA-1 is always available on Android; the plain key still works as an id
            return "wa_" + key;
        }
    }
}
