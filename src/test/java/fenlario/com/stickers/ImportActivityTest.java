/*
 * Robolectric test of importing a pack zip through an ACTION_VIEW intent. A pack is built, opened
 * and shared with helpers of ViewPackActivityTest, and the resulting zip Uri is opened three
 * times. The first import is left with back and must vanish, and the second is added to the
 * library and must stay. A third open, after the content behind the Uri is overwritten, must fail
 * without touching the kept pack.
 */
package fenlario.com.stickers;

import static fenlario.com.stickers.ViewPackActivityTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;

import runnableapps.animatedstickers.R;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {

    private static ImportActivity open(Uri zip) {
        return Robolectric.buildActivity(ImportActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(zip, "application/zip")).setup().get();
    }

    @Test
    public void exportedZipImportsAsReadOnlyPackKeptOrDropped() throws Exception {
        ViewPackActivityTest.pack("p", 3);
        ViewPackActivity view = ViewPackActivityTest.open("p");
        Uri zip = ViewPackActivityTest.share(view);
        // The import is unpacked into a folder named "import" followed by the absolute hash code
        // of the source pack id.
        File imported = new File(app().getFilesDir(), "import" + Math.abs("p".hashCode()));

        ImportActivity dropped = open(zip);
        assertTrue(new File(imported, "p2.webp").exists());
        RecyclerView grid = dropped.findViewById(R.id.recyclerView);
        ShadowDialog.reset();
        // Dialogs are reset first so an older one isn't found; tapping a sticker of an imported
        // pack must then show no dialog.
        ViewPackActivityTest.cell(grid, 0).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        dropped.onBackPressed();
        // Leaving with back, without adding the pack, deletes the unpacked folder.
        assertFalse(imported.exists());

        ImportActivity kept = open(zip);
        assertEquals(3, StickerPack.create(app(), imported.getName()).getStickerCount());
        // Adding keeps the folder and returns to the home screen.
        kept.findViewById(R.id.add_to_library).performClick();
        assertTrue(kept.isFinishing());
        assertTrue(imported.exists());
        assertEquals(MainActivity.class.getName(), shadowOf(kept).getNextStartedActivity().getComponent().getClassName());

        // a bad file of the same name leaves the kept pack as it was
        try (OutputStream out = app().getContentResolver().openOutputStream(zip)) {
            // Writes through the content resolver to the same Uri, so it now points at bytes that
            // are not a zip.
            out.write("not a zip".getBytes());
        }
        ImportActivity bad = open(zip);
        assertEquals("Import error", ShadowToast.getTextOfLatestToast());
        assertTrue(bad.isFinishing());
        // The count is still three, so the failed import left the kept folder as it was.
        assertEquals(3, StickerPack.create(app(), imported.getName()).getStickerCount());
    }
}
