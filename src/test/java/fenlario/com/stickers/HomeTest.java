/*
 * Robolectric tests of the home screen that lists sticker packs. They cover the six default packs
 * on first start and their ordering by folder modification time, opening a pack or the editor, the
 * double-back exit, the share and help actions, and each entry of a pack's long-press menu.
 * Actions that finish in the background are awaited by polling. The last test drives the update
 * prompt through a stub server's data folder and resets a static field of MainActivity so that the
 * update check runs again.
 */
package fenlario.com.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.ocpsoft.prettytime.StickerPackLoader;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import runnableapps.animatedstickers.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Reads the pack name shown in the i-th visible row; only rows currently laid out as children
     * can be read.
     */
    private static String rowName(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString();
    }

    /** Long-presses a pack row and picks an entry of its menu (0 rename, 1 share, 2 remove). */
    private static void packMenu(RecyclerView list, int row, int item) {
        list.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(item);
        // Runs the work posted to the main looper, so the chosen action's dialog or result exists
        // before the caller looks for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartListsTheDefaultPacksNewestFirstAndOpensThem() throws Exception {
        MainActivity home = TestSupport.launchHome();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        // On first start the six default packs are listed, and the title carries that count.
        assertEquals("Sticker packs (6)", home.getTitle().toString());
        assertEquals(6, list.getChildCount());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            names.add(rowName(list, i));
        }
        assertEquals(new HashSet<>(Arrays.asList("emojis", "people", "hi", "lol", "happy", "yes")), names);
        // newest first
        new File(home.getFilesDir(), "hi").setLastModified(System.currentTimeMillis() + 60000);
        new File(home.getFilesDir(), "lol").setLastModified(System.currentTimeMillis() - 60000);
        // The loader is asked again after the dates change. "hi" is set a minute ahead and "lol" a
        // minute back, so they must come first and last of the six.
        List<StickerPack> packs = StickerPackLoader.getStickerPacks(home);
        assertEquals("hi", packs.get(0).getIdentifier());
        assertEquals("lol", packs.get(5).getIdentifier());

        list.getChildAt(0).performClick();
        // The row click starts the pack screen asynchronously, which is why the test waits.
        TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewPackActivity.class.getName(), open.getComponent().getClassName());
        // The id sent is the name shown in the clicked row.
        assertEquals(rowName(list, 0), open.getStringExtra("id"));

        home.findViewById(R.id.select).performClick();
        assertEquals(EditActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceLeavesShareAndHelpOpenTheirScreens() throws Exception {
        MainActivity home = TestSupport.launchHome();
        // The first back only shows the hint toast; the second back finishes the activity.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        home.findViewById(R.id.action_share).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The share button opens a chooser; the real ACTION_SEND intent sits inside it under
        // EXTRA_INTENT, and its text carries the app's package name.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(home.getPackageName()));

        shadowOf(home).clickMenuItem(R.id.action_help);
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void renameRefusesAnEmptyNameAndKeepsAGoodOne() throws Exception {
        MainActivity home = TestSupport.launchHome();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        String pack = rowName(list, 0);
        packMenu(list, 0, 0);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.stickerPackName);
        EditText publisher = rename.findViewById(R.id.publisherName);
        Button ok = rename.getButton(AlertDialog.BUTTON_POSITIVE);

        // A blank name is refused with the error "empty" and the dialog stays open. A good name
        // and publisher are then stored through PackNamePrefs, and the dialog closes.
        name.setText("  ");
        ok.performClick();
        assertEquals("empty", name.getError().toString());
        assertTrue(rename.isShowing());

        name.setText("Friends");
        publisher.setText("Me");
        ok.performClick();
        assertFalse(rename.isShowing());
        PackNamePrefs prefs = new PackNamePrefs(home);
        assertEquals("Friends", prefs.getDisplayName(pack));
        assertEquals("Me", prefs.getMainName(pack));
    }

    @Test
    public void shareSendsTheZippedPackAndRemoveDeletesIt() throws Exception {
        MainActivity home = TestSupport.launchHome();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        String pack = rowName(list, 0);
        File dir = new File(home.getFilesDir(), pack);

        packMenu(list, 0, 1);
        // Share item 1 sends a zip through a chooser. Entry names are cut to the part after the
        // last '/' and must equal the set of file names in the pack folder.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", share.getType());
        Set<String> entries = new HashSet<>();
        try (InputStream in = home.getContentResolver().openInputStream((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM));
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName().substring(e.getName().lastIndexOf('/') + 1));
            }
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(dir.list())), entries);

        packMenu(list, 0, 2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Removal runs in the background; the title dropping to five packs marks its end, after
        // which the folder must be gone.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> home.getTitle().toString().equals("Sticker packs (5)"));
        assertFalse(dir.exists());
    }

    @Test
    public void updateDialogShowsOnceOnTheLiveHomeOnlyWhenTheServerHoldsALink() throws Exception {
        // The stub server serves an update link from a file named after the app package, and
        // whether that file exists decides whether a dialog appears.
        File link = new File(StubServer.dataDir(), "update/runnableapps.animatedstickers");
        // Clearing the static field makes MainActivity check for an update again instead of
        // reusing a value left by an earlier test.
        ReflectionHelpers.setStaticField(MainActivity.class, "updateUrl", null);
        // a cold start: the night mode that MainActivity sets recreates it
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        Files.write(link.toPath(), "http://127.0.0.1/stickers.apk".getBytes());
        MainActivity home;
        try {
            home = TestSupport.launchHome();
            TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // After the dialog shows, a one-second pause and an idle looper give any second dialog
            // the chance to appear, so the count of one below proves the dialog shows once.
            Thread.sleep(1000);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } finally {
            // Deleting the link in finally keeps it out of the second part even if launching
            // fails.
            link.delete();
        }
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        Context owner = update.getContext();
        while (!(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        assertSame(home, owner);
        assertEquals("New version available", ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The positive button opens the link; the start is recorded on the application's shadow,
        // not on the activity's.
        assertEquals(Uri.parse("http://127.0.0.1/stickers.apk"), shadowOf(home.getApplication()).getNextStartedActivity().getData());

        // without a link: no dialog
        ReflectionHelpers.setStaticField(MainActivity.class, "updateUrl", null);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The wait ends once the new check has stored a value; with no link, the count of shown
        // dialogs stays at one.
        TestSupport.waitFor(() -> ReflectionHelpers.getStaticField(MainActivity.class, "updateUrl") != null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
