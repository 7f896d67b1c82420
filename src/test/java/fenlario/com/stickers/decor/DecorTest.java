/*
 * Robolectric tests of DecorActivity's store tabs, run against a local stub server. The emoji tab
 * lists the server's files, and a tapped cell downloads its file and returns it. An unreachable
 * host shows the no-connection view. Before each test the app's background pool is drained, and
 * the PageLoader singleton and its page_cache_2 preferences are cleared, so every test fetches
 * fresh. Tests that point store.host or stub.data elsewhere restore them, because system
 * properties outlive a test.
 */
package fenlario.com.stickers.decor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.pages.PageAdapter;
import app.pages.PageLoader;
import dorvaria.StickerListFragment;
import fenlario.com.stickers.BillingStore;
import fenlario.com.stickers.TestSupport;
import runnableapps.animatedstickers.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DecorTest {

    /**
     * App.onCreate preloads the pages on the app's pool (4 threads): let that end, then start
     * from a new PageLoader with an empty cache.
     */
    @Before
    public void emptyPageCache() throws Exception {
        // Four tasks that each count down and then wait on one latch can all run only once four
        // threads are free. await returning therefore means the preload queued before them has
        // ended. This counts on the pool having four threads.
        CountDownLatch pool = new CountDownLatch(4);
        for (int i = 0; i < 4; i++) {
            BillingStore.getInstance().runInBackground(() -> {
                pool.countDown();
                try {
                    pool.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        pool.await();
        // Nulling the static instance makes the next access build a new PageLoader with no pages
        // held in memory.
        ReflectionHelpers.setStaticField(PageLoader.class, "instance", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("page_cache_2", 0).edit().clear().commit();
    }

    /** Selects the tab with that title (the start page is random) and returns its page. */
    private static View page(DecorActivity decor, String title) {
        TabLayout tabs = decor.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The start tab is random, so the tab is picked by title; layout then attaches the
            // selected page's fragment.
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) tabs.getTabAt(i).select();
        }
        TestSupport.layout(decor);
        for (Fragment f : decor.getSupportFragmentManager().getFragments()) {
            if (f instanceof StickerListFragment && title.equals(f.getArguments().getString("name"))) return f.getView();
        }
        // No StickerListFragment has that name argument, so the test fails naming the title.
        throw new AssertionError(title);
    }

    @Test
    public void theEmojiTabShowsTheServersFilesAndAChoiceReturnsThatFile() throws Exception {
        TestSupport.startStubServer();
        DecorActivity decor = Robolectric.buildActivity(DecorActivity.class).setup().get();
        RecyclerView grid = page(decor, "emoji").findViewById(R.id.recyclerView);
        File dir = new File(StubServer.dataDir(), "store/emoji");
        String[] files = dir.list();
        Arrays.sort(files);
        List<String> listed = new ArrayList<>();
        // The adapter's items are the server's file names with the folder prefixed, in sorted
        // order, as emoji/emoji_1.png.
        for (String f : files) listed.add("emoji/" + f);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == files.length);
        assertEquals(listed, ReflectionHelpers.getField(grid.getAdapter(), "items"));

        TestSupport.layout(decor);
        grid.getChildAt(1).performClick();
        TestSupport.waitFor(decor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(decor).getResultCode());
        // The filename extra is a local path whose bytes must equal the server's copy.
        File chosen = new File(shadowOf(decor).getResultIntent().getStringExtra("filename"));
        assertEquals(files[1], chosen.getName());
        assertArrayEquals(Files.readAllBytes(new File(dir, files[1]).toPath()), Files.readAllBytes(chosen.toPath()));
    }

    @Test
    public void aChoiceWhoseNameHasNoFolderReturnsThatFile() throws Exception {
        File data = new File(RuntimeEnvironment.getApplication().getFilesDir(), "stub");
        File star = new File(data, "store/star.png");
        star.getParentFile().mkdirs();
        Files.copy(new File(StubServer.dataDir(), "store/emoji/emoji_1.png").toPath(), star.toPath());
        String dir = System.getProperty("stub.data");
        // The server reads stub.data when it starts, so the old value goes back straight after;
        // port 0 takes any free port.
        System.setProperty("stub.data", data.getPath());
        StubServer server = StubServer.start(0);
        System.setProperty("stub.data", dir);
        String host = System.getProperty("store.host");
        // store.host sends the app to this server until finally restores it.
        System.setProperty("store.host", server.hostPort());
        try {
            DecorActivity decor = Robolectric.buildActivity(DecorActivity.class).setup().get();
            RecyclerView grid = page(decor, "emoji").findViewById(R.id.recyclerView);
            TestSupport.waitFor(() -> ReflectionHelpers.getField(grid.getAdapter(), "items") != null);
            ((PageAdapter) grid.getAdapter()).setList(Arrays.asList("star.png"));
            // setList swapped in a bare name with no folder part; notifying rebinds the grid so
            // cell 0 is star.png.
            grid.getAdapter().notifyDataSetChanged();
            TestSupport.layout(decor);
            grid.getChildAt(0).performClick();
            TestSupport.waitFor(decor::isFinishing);
            File chosen = new File(shadowOf(decor).getResultIntent().getStringExtra("filename"));
            assertEquals("star.png", chosen.getName());
            assertArrayEquals(Files.readAllBytes(star.toPath()), Files.readAllBytes(chosen.toPath()));
        } finally {
            System.setProperty("store.host", host);
            server.stop();
        }
    }

    @Test
    public void anUnreachableServerShowsTheNoConnectionMessage() throws Exception {
        String host = System.getProperty("store.host");
        // Opening and then closing a socket yields a port nothing listens on, so connecting to it
        // is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("store.host", "127.0.0.1:" + closed.getLocalPort());
        try {
            DecorActivity decor = Robolectric.buildActivity(DecorActivity.class).setup().get();
            View message = page(decor, "emoji").findViewById(R.id.no_connection);
            TestSupport.waitFor(() -> message.getVisibility() == View.VISIBLE);
        } finally {
            System.setProperty("store.host", host);
        }
    }
}
