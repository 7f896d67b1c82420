/*
 * Drives a sticker move end to end under Robolectric. Packs are made on disk with
 * ViewPackActivityTest's helpers, a sticker is chosen in the pack view, and the Intent that view
 * starts is replayed into MoveActivity. The test then checks which packs MoveActivity offers as
 * targets, that a pack can be added from its screen, and that tapping a target moves the file,
 * finishes the activity and opens the target pack.
 */
package fenlario.com.stickers;

import static fenlario.com.stickers.ViewPackActivityTest.app;
import static fenlario.com.stickers.ViewPackActivityTest.pack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import runnableapps.animatedstickers.R;

@RunWith(RobolectricTestRunner.class)
public class MoveActivityTest {

    /**
     * Idles the main looper first so pending adapter changes are laid out, then reads each
     * attached child's name label; only rows currently attached to the RecyclerView are counted,
     * not every adapter item.
     */
    private static List<String> rows(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void stickerMovesToAPackOfTheSameKindWithRoom() throws Exception {
        File from = pack("a", 3);
        File to = pack("b", 3);
        // A 30-sticker pack, which the assertion below expects to be absent from the targets.
        pack("full", 30);
        new File(app().getFilesDir(), "empty").mkdir();
        File still = new File(app().getFilesDir(), "still");
        still.mkdir();
        // A pack holding a single 200-byte file of zeros, also expected to be absent from the
        // targets.
        Files.write(new File(still, "s.webp").toPath(), new byte[200]);

        ViewPackActivity view = ViewPackActivityTest.open("a");
        RecyclerView grid = view.findViewById(R.id.recyclerView);
        ViewPackActivityTest.cell(grid, 1).performClick();
        ViewPackActivityTest.choose(1);
        // Robolectric records the started Intent instead of launching it, so it is taken from the
        // shadow and fed to MoveActivity by hand.
        Intent intent = shadowOf(view).getNextStartedActivity();
        MoveActivity move = Robolectric.buildActivity(MoveActivity.class, intent).setup().get();
        RecyclerView list = move.findViewById(R.id.recyclerView);
        List<String> names = rows(list);
        assertEquals(2, names.size());
        // Of the five directories only "b" and "empty" are listed; the source "a", "full" and
        // "still" are left out.
        assertTrue(names.contains("b") && names.contains("empty"));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.share_pack).getVisibility());

        move.findViewById(R.id.new_stickerpack).performClick();
        ViewPackActivityTest.ok();
        // Adding a pack from the move screen adds one target row, taking the count from 2 to 3.
        assertEquals(3, rows(list).size());

        // The row is found by name on the current rows, because the new pack may have shifted the
        // order.
        list.getChildAt(rows(list).indexOf("b")).performClick();
        assertFalse(new File(from, "a1.webp").exists());
        assertTrue(new File(to, "a1.webp").exists());
        assertTrue(move.isFinishing());
        // The looper is idled before reading the next started activity, which the assertion
        // expects to be the target pack, identified by its "id" extra.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(move).getNextStartedActivity();
        assertEquals("b", opened.getStringExtra("id"));
    }
}
