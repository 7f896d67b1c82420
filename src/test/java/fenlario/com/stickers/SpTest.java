/*
 * Reads the sticker ContentProvider through a ContentResolver in the shape WhatsApp reads it: pack
 * metadata, each pack's sticker list and the raw files. Two packs are built on disk and one is
 * given a display name through PackNamePrefs. The test then checks the cursor contents and the
 * MIME types, that a path leading out of the files directory is not served, and that insert,
 * update and delete each throw.
 */
package fenlario.com.stickers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SpTest {

    /**
     * The authority every query below appends its path to.
     */
    private static final Uri BASE = Uri.parse("content://runnableapps.animatedstickers.stickercontentprovider");

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies in 8 KB chunks until read returns -1, then closes the stream, so the whole body
        // is compared.
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void providerAnswersMetadataPaddedStickerListAndFilesAsWhatsAppReadsThem() throws Exception {
        ViewPackActivityTest.pack("one", 3);
        File two = ViewPackActivityTest.pack("two", 2);
        new PackNamePrefs(ViewPackActivityTest.app()).setDisplayName("two", "Dogs");
        ContentResolver resolver = ViewPackActivityTest.app().getContentResolver();

        try (Cursor all = resolver.query(Uri.withAppendedPath(BASE, "metadata"), null, null, null, null)) {
            // One metadata row per pack directory: "one" and "two".
            assertEquals(2, all.getCount());
        }
        try (Cursor pack = resolver.query(Uri.withAppendedPath(BASE, "metadata/two"), null, null, null, null)) {
            assertEquals(1, pack.getCount());
            pack.moveToFirst();
            // The display name set through PackNamePrefs replaces the directory name "two".
            assertEquals("Dogs", pack.getString(pack.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("tray.png", pack.getString(pack.getColumnIndexOrThrow("sticker_pack_icon")));
            assertEquals(1, pack.getInt(pack.getColumnIndexOrThrow("animated_sticker_pack")));
        }
        try (Cursor stickers = resolver.query(Uri.withAppendedPath(BASE, "stickers/two"), null, null, null, null)) {
            // The pack holds two stickers, yet three rows come back and the last is named "emp":
            // the list is padded.
            assertEquals(3, stickers.getCount());
            stickers.moveToLast();
            assertEquals("emp", stickers.getString(0));
        }

        Uri file = Uri.withAppendedPath(BASE, "stickers_asset/two/two1.webp");
        // The bytes served for a sticker Uri must equal the file on disk exactly.
        assertArrayEquals(Files.readAllBytes(new File(two, "two1.webp").toPath()), read(resolver.openInputStream(file)));
        assertEquals("image/webp", resolver.getType(file));
        assertEquals("image/png", resolver.getType(Uri.withAppendedPath(BASE, "stickers_asset/two/tray.png")));
        // The sticker-list Uri reports a MIME type ending in ".stickers", while file Uris report
        // the image type of their extension.
        assertTrue(resolver.getType(Uri.withAppendedPath(BASE, "stickers/two")).endsWith(".stickers"));

        // a path leading out of the files dir is refused although the file is there
        File outside = new File(two.getParentFile().getParentFile(), "secret.txt");
        Files.write(outside.toPath(), new byte[]{1, 2, 3});
        // The ".." segment resolves outside the files directory; the assertion expects a null
        // stream, not an exception.
        assertNull(resolver.openInputStream(Uri.withAppendedPath(BASE, "stickers_asset/../secret.txt")));

        // Each write must throw UnsupportedOperationException; fail is reached only if a call
        // returns normally.
        for (Runnable write : new Runnable[]{
                () -> resolver.insert(Uri.withAppendedPath(BASE, "metadata"), new ContentValues()),
                () -> resolver.update(Uri.withAppendedPath(BASE, "metadata"), new ContentValues(), null, null),
                () -> resolver.delete(Uri.withAppendedPath(BASE, "metadata"), null, null)}) {
            try {
                write.run();
                fail("a write was accepted");
            } catch (UnsupportedOperationException expected) {
            }
        }
    }
}
