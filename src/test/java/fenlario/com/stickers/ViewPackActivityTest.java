/*
 * Robolectric tests of ViewPackActivity, the screen for one sticker pack. Static helpers build a
 * pack folder under the app's files dir from bundled animated assets. They open the screen with
 * that folder name as the "id" extra and drive its dialogs, menu and grid. answer() runs
 * WhatsAppActivity on the intent the screen sent and feeds its result back to the screen. Each
 * test writes the pack files before opening the screen, then checks what the screen leaves on disk
 * and in shared preferences.
 */
package fenlario.com.stickers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ocpsoft.prettytime.RateDialog;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import galvorio.FileUtils;
import runnableapps.animatedstickers.R;
import whatsapp.WhatsAppActivity;

@RunWith(RobolectricTestRunner.class)
public class ViewPackActivityTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A pack folder with n animated stickers named id0.webp, id1.webp ... copied from the assets. */
    static File pack(String id, int n) throws Exception {
        File dir = new File(app().getFilesDir(), id);
        dir.mkdirs();
        for (int i = 0; i < n; i++) {
            // i % 3 + 1 cycles through assets 1.webp, 2.webp and 3.webp, so n = 4 writes p0 to p3
            // from assets 1, 2, 3 and 1.
            try (InputStream in = app().getAssets().open("animated/emojis/" + (i % 3 + 1) + ".webp")) {
                FileUtils.writeStreamToFile(in, new File(dir, id + i + ".webp"));
            }
        }
        return dir;
    }

    static ViewPackActivity open(String id) throws Exception {
        ViewPackActivity a = Robolectric.buildActivity(ViewPackActivity.class,
                new Intent(app(), ViewPackActivity.class).putExtra("id", id)).setup().get();
        // The title gains the "(count)" suffix, as in "Cats (4)", only once the pack has loaded,
        // so this waits for it.
        TestSupport.waitFor(() -> a.getTitle().toString().contains("("));
        return a;
    }

    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so its effect is visible to the
        // next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void choose(int which) {
        // Clicks row which of the latest dialog's list, passing the position as the id too.
        dialog().getListView().performItemClick(null, which, which);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The zip the share menu hands out. */
    static Uri share(ViewPackActivity a) {
        TestSupport.forgetFileProviderRoots();
        shadowOf(a).clickMenuItem(R.id.action_share);
        // The share menu starts a chooser, so the zip's URI sits in EXTRA_STREAM of the intent
        // wrapped in the chooser's EXTRA_INTENT.
        return shadowOf(a).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    static View cell(RecyclerView grid, int position) {
        // The grid must already be laid out with a holder bound at that position, or the lookup
        // yields null.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Makes the WhatsApp stand-in an installed app of that package answering ENABLE_STICKER_PACK. */
    static void installWhatsApp(String packageName) throws Exception {
        ComponentName c = new ComponentName(packageName, WhatsAppActivity.class.getName());
        // Registering the component with an ENABLE_STICKER_PACK filter in the DEFAULT category
        // lets the shadow package manager resolve that action to this package.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    /** Runs the stand-in on the intent add_to_whatsapp sent and hands its answer back. */
    static void answer(ViewPackActivity a) {
        ShadowActivity.IntentForResult sent;
        // Skips results the screen started earlier, such as the request code 108 one sent on open,
        // until it reaches the one with request code 200.
        do {
            sent = shadowOf(a).getNextStartedActivityForResult();
        } while (sent.requestCode != 200);
        // Only create() runs, so WhatsAppActivity sets its result from the sent intent in
        // onCreate; that code and intent go back to the screen as an activity result.
        WhatsAppActivity wa = Robolectric.buildActivity(WhatsAppActivity.class, new Intent(sent.intent)).create().get();
        shadowOf(a).receiveResult(sent.intent, shadowOf(wa).getResultCode(), shadowOf(wa).getResultIntent());
    }

    @Test
    public void packScreenShowsStickersCellMenuAndOptions() throws Exception {
        File dir = pack("p", 4);
        new PackNamePrefs(app()).setDisplayName("p", "Cats");
        ViewPackActivity a = open("p");
        // The title is the PackNamePrefs display name followed by the sticker count.
        assertEquals("Cats (4)", a.getTitle().toString());
        RecyclerView grid = a.findViewById(R.id.recyclerView);
        // The grid always has 30 cells: with 4 stickers, positions 0 to 3 show images and position
        // 4 offers add_sticker, which opens EditActivity with the pack.
        assertEquals(30, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, cell(grid, 3).findViewById(R.id.image).getVisibility());
        cell(grid, 4).findViewById(R.id.add_sticker).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("p", ((StickerPack) edit.getParcelableExtra("stickerPack")).getIdentifier());

        // the chosen sticker becomes the pack's icon, also where the pack had none
        new File(dir, "tray.anim").delete();
        // tray.anim was deleted just above, so the icon is written with no earlier file; clicking
        // sticker 1 opens its menu.
        cell(grid, 1).performClick();
        // In a sticker's menu, item 2 makes it the icon and item 0, used below, deletes it.
        choose(2);
        assertEquals(app().getString(R.string.pack_icon_changed), message());
        // The pack's imageDataVersion goes from its default of 1 to 2, and tray.anim then holds
        // exactly p1.webp's bytes.
        assertEquals(2, app().getSharedPreferences("imageDataVersion", 0).getInt("p", 1));
        assertArrayEquals(Files.readAllBytes(new File(dir, "p1.webp").toPath()), Files.readAllBytes(new File(dir, "tray.anim").toPath()));
        cell(grid, 0).performClick();
        choose(0);
        // Deleting p0 drops the count from 4 to 3 and removes its file.
        assertEquals("Cats (3)", a.getTitle().toString());
        assertFalse(new File(dir, "p0.webp").exists());

        Uri zip = share(a);
        assertTrue(zip.toString().endsWith("/p.zip"));
        shadowOf(a).clickMenuItem(R.id.action_help);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a).clickMenuItem(R.id.action_remove);
        // Confirming the removal finishes the screen and deletes the whole pack folder.
        ok();
        TestSupport.waitFor(a::isFinishing);
        assertFalse(dir.exists());

        pack("full", 30);
        ViewPackActivity full = open("full");
        // A pack of 30 stickers fills every cell, so select only shows the pack_is_full message.
        full.findViewById(R.id.select).performClick();
        assertEquals(app().getString(R.string.pack_is_full), message());
    }

    @Test
    public void addToWhatsAppEndsInAddedOrHandlesTheValidationError() throws Exception {
        installWhatsApp("com.whatsapp");
        pack("good", 3);
        ViewPackActivity a = open("good");
        // Opening the screen has already started one activity for result, with request code 108,
        // carrying the pack id as sticker_pack_id.
        ShadowActivity.IntentForResult first = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(108, first.requestCode);
        assertEquals("good", first.intent.getStringExtra("sticker_pack_id"));
        a.findViewById(R.id.add_to_whatsapp).performClick();
        answer(a);
        // With com.whatsapp installed, its answer leads the screen to AddedActivity.
        assertEquals(AddedActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // a sticker with a frame under 8 ms is removed and the pack reloads
        File shortFrame = new File(pack("short", 4), "short3.webp");
        byte[] b = Files.readAllBytes(shortFrame.toPath());
        // Scans past the 12-byte RIFF header for each ANMF chunk. In the WebP container the frame
        // duration is the 3-byte little-endian field 20 bytes after the tag, so every frame
        // becomes 1 ms. The bound i + 24 < length keeps the written bytes in range.
        for (int i = 12; i + 24 < b.length; i++) {
            if (b[i] == 'A' && b[i + 1] == 'N' && b[i + 2] == 'M' && b[i + 3] == 'F') { b[i + 20] = 1; b[i + 21] = 0; b[i + 22] = 0; }
        }
        Files.write(shortFrame.toPath(), b);
        ViewPackActivity s = open("short");
        s.findViewById(R.id.add_to_whatsapp).performClick();
        answer(s);
        // After the rejection, the screen deletes short3.webp, reloads with 3 stickers and toasts
        // try_again.
        TestSupport.waitFor(() -> s.getTitle().toString().equals("short (3)"));
        assertFalse(shortFrame.exists());
        assertEquals(app().getString(R.string.try_again), ShadowToast.getTextOfLatestToast());

        pack("two", 2);
        ViewPackActivity two = open("two");
        two.findViewById(R.id.add_to_whatsapp).performClick();
        answer(two);
        // A two-sticker pack gets a dialog whose message quotes its current count.
        assertTrue(message().contains("it currently has 2"));
    }

    @Test
    public void twoWhatsAppsGiveAChoiceAndNoneOffersTheStore() throws Exception {
        pack("c", 3);
        ViewPackActivity a = open("c");
        // From here on, starting an activity that nothing resolves throws. With no WhatsApp
        // installed, the add fails and only the registered store can answer the market URI.
        shadowOf(app()).checkActivities(true);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.vending", "Store"));
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp")), store);
        a.findViewById(R.id.add_to_whatsapp).performClick();
        // OK in the error dialog opens the store page for com.whatsapp.
        assertTrue(message().startsWith(app().getString(R.string.error_adding_sticker_pack)));
        ok();
        assertEquals("market://details?id=com.whatsapp", shadowOf(a).getNextStartedActivity().getDataString());

        installWhatsApp("com.whatsapp");
        installWhatsApp("com.whatsapp.w4b");
        a.findViewById(R.id.add_to_whatsapp).performClick();
        // Two packages answering the action give a list of two, and row 1 targets
        // com.whatsapp.w4b.
        assertEquals(2, dialog().getListView().getAdapter().getCount());
        choose(1);
        assertEquals("com.whatsapp.w4b", shadowOf(a).getNextStartedActivityForResult().intent.getPackage());
    }

    @Test
    public void ratingFromTheFourthVisitEveryFifthRateDialogElsePlayReview() throws Exception {
        pack("r", 3);
        // the count stored before the visit: 2 nothing, 5 RateDialog, 4 Play's review, 10 offline nothing
        int[] stored = {2, 5, 4, 10};
        for (int count : stored) {
            // Each pass seeds the stored visit count for pack r; opening the screen adds one,
            // which the last assertion reads back through CounterStore.
            app().getSharedPreferences("her54hy4h", 0).edit().putInt("auto_add_r", count).commit();
            if (count == 10) {
                // Clearing the active network makes the count-10 pass run offline; it is the last
                // pass, so no other pass sees it.
                shadowOf((ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            }
            // Resetting the shadow dialog and log keeps an earlier pass's dialog or review log
            // from satisfying this pass's checks.
            ShadowDialog.reset();
            ShadowLog.reset();
            open("r");
            assertEquals(count == 5, ShadowDialog.getLatestDialog() instanceof RateDialog);
            // Play's review shows up only as a PlayCore log line that mentions requestInAppReview.
            boolean review = ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(l -> l.msg.contains("requestInAppReview"));
            assertEquals(count == 4, review);
            assertEquals(count + 1, new CounterStore(app()).getCount("auto_add_r"));
        }
    }
}
