/*
 * Drives the Tenor GIF screens in Robolectric against a stub server started per test over a
 * temporary data folder. startServer writes the GIFs and suggestions, points stub.data at them
 * only while the server starts, and redirects tenor.url to it; stopServer puts tenor.url back.
 * trending() opens TenorGifActivity and waits for the first full page, and grid() finds a tab's
 * RecyclerView through its page fragment's "q" argument. The tests then scroll, type, tap and
 * switch tabs, and wait on item counts that follow from the 13/12 split of files.
 */
package tenor.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fenlario.com.stickers.StickerPack;
import fenlario.com.stickers.TestSupport;
import fenlario.com.stickers.ViewPackActivity;
import galvorio.FileUtils;
import runnableapps.animatedstickers.R;
import stubserver.StubServer;
import tenor.TenorLoader;
import tenor.TenorPageFragment;

@RunWith(RobolectricTestRunner.class)
public class TenorTest {

    /**
     * A fresh folder for each test, deleted after it, so written GIFs never pile up across tests.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private StubServer server;
    /**
     * The tenor.url in force before this test, put back by stopServer.
     */
    private String tenorUrl;

    /** A stub server of its own over 25 GIFs (13 cats, 12 dogs: a page and a bit) and suggestions. */
    @Before
    public void startServer() throws Exception {
        File gifs = data.newFolder("tenor", "gifs");
        byte[] gif = Files.readAllBytes(new File(StubServer.dataDir(), "tenor/gifs/cat.gif").toPath());
        // i runs 10 to 34, giving 25 copies of one cat.gif: even i gives cat_10 to cat_34 (13
        // files), odd i gives dog_11 to dog_33 (12 files).
        for (int i = 10; i < 35; i++) {
            Files.write(new File(gifs, (i % 2 == 0 ? "cat_" : "dog_") + i + ".gif").toPath(), gif);
        }
        // Four suggestion lines; with "cat" typed, the test below expects three of them as tabs
        // after the typed word.
        Files.write(new File(data.getRoot(), "tenor/suggestions.txt").toPath(), "cat\ncute cat\ncat dance\nsmoking\n".getBytes());
        String dir = System.getProperty("stub.data");
        // stub.data must already be set, since System.setProperty throws on a null value when it
        // is restored below.
        System.setProperty("stub.data", data.getRoot().getPath());
        server = StubServer.start(0);
        // The old data folder goes back right after start, so other servers in the same JVM keep
        // their own data.
        System.setProperty("stub.data", dir);
        tenorUrl = System.getProperty("tenor.url");
        System.setProperty("tenor.url", server.baseUrl());
    }

    @After
    public void stopServer() {
        // tenor.url must have been set before startServer, as setProperty rejects a null value.
        System.setProperty("tenor.url", tenorUrl);
        server.stop();
    }

    /** The grid of the page the pager made for that tab. */
    private static RecyclerView grid(TenorGifActivity gifs, String tab) {
        // Layout comes before the search so the pager's pages are present among the fragments.
        TestSupport.layout(gifs);
        for (Fragment f : gifs.getSupportFragmentManager().getFragments()) {
            // Pages are told apart only by their "q" argument, so tab must equal it exactly, such
            // as "trending" or the typed word.
            if (f instanceof TenorPageFragment && tab.equals(f.getArguments().getString("q"))) {
                return f.getView().findViewById(R.id.recyclerView);
            }
        }
        // No page for that tab fails the test, with the tab name as the message.
        throw new AssertionError(tab);
    }

    private static TenorGifActivity trending() throws Exception {
        TenorGifActivity gifs = Robolectric.buildActivity(TenorGifActivity.class).setup().get();
        RecyclerView grid = grid(gifs, "trending");
        // With 25 GIFs, a first page of exactly PAGE_SIZE items shows that only one page has
        // loaded so far.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == TenorLoader.PAGE_SIZE);
        // Laid out again so the grid has child views, which the download test clicks.
        TestSupport.layout(gifs);
        return gifs;
    }

    private static List<String> titles(TabLayout tabs) {
        List<String> out = new ArrayList<>();
        // String.valueOf turns a tab with null text into "null" rather than throwing.
        for (int i = 0; i < tabs.getTabCount(); i++) out.add(String.valueOf(tabs.getTabAt(i).getText()));
        return out;
    }

    @Test
    public void gifSearchShowsTrendingAndTheListEndLoadsTheNextPage() throws Exception {
        TenorGifActivity gifs = trending();
        RecyclerView grid = grid(gifs, "trending");
        // Scrolling far past the end reaches the list end, which loads the next page; the count
        // then covers all 25 files.
        grid.scrollBy(0, 100000);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 25);
    }

    @Test
    public void typingAWordBringsItsSuggestionTabsButABlockedWordChangesNothing() throws Exception {
        TenorGifActivity gifs = trending();
        TabLayout tabs = gifs.findViewById(R.id.tabLayout);
        EditText search = gifs.findViewById(R.id.search_tenor);
        search.setText("cat");
        // Four tabs: the typed word plus the three suggestions that contain it.
        TestSupport.waitFor(() -> tabs.getTabCount() == 4);
        // the typed word goes in front of the server's suggestions, and each tab gets its page
        assertEquals(Arrays.asList("cat", "cat", "cute cat", "cat dance"), titles(tabs));
        assertEquals(4, ((ViewPager) gifs.findViewById(R.id.pager)).getAdapter().getCount());
        RecyclerView cats = grid(gifs, "cat");
        // 13 items, one for each cat_ file written in startServer.
        TestSupport.waitFor(() -> cats.getAdapter().getItemCount() == 13);

        search.setText("smoking");
        long typed = System.currentTimeMillis();
        // There is no change to wait for, so this waits 1.5 seconds of wall time before checking
        // that the cat tabs are still shown.
        TestSupport.waitFor(() -> System.currentTimeMillis() > typed + 1500);
        assertEquals(Arrays.asList("cat", "cat", "cute cat", "cat dance"), titles(tabs));
    }

    @Test
    public void downloadPutsAWebpStickerInTheDownloadsPackAndOpensIt() throws Exception {
        TenorGifActivity gifs = trending();
        grid(gifs, "trending").getChildAt(0).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the options dialog is the download that the test name describes.
        shadowOf(options.getListView()).performItemClick(0);
        // The pack activity starts only after the download finishes, so this polls rather than
        // checking at once.
        TestSupport.waitFor(() -> shadowOf(gifs).peekNextStartedActivity() != null);
        Intent open = shadowOf(gifs).getNextStartedActivity();
        assertEquals(ViewPackActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Downloads", open.getStringExtra("id"));
        assertEquals(1, StickerPack.create(gifs, "Downloads").getStickers().size());
        // cat_10 is the first trending file, so the download is stored under its name with a .webp
        // ending.
        assertTrue(FileUtils.isAnimatedWebp(new File(new File(gifs.getFilesDir(), "Downloads"), "cat_10.webp")));
    }

    @Test
    public void searchActivityBrowsesTrendingThenASearch() throws Exception {
        TenorSearchActivity browse = Robolectric.buildActivity(TenorSearchActivity.class).setup().get();
        RecyclerView grid = browse.findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == TenorLoader.PAGE_SIZE);
        ((EditText) browse.findViewById(R.id.search_tenor)).setText("cat");
        // Typing replaces the trending grid with the 13 cat results.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 13);
    }

    @Test
    public void searchActivityTabChosenWhileAPageLoadsGetsItsOwnPage() throws Exception {
        TenorSearchActivity browse = Robolectric.buildActivity(TenorSearchActivity.class).setup().get();
        TabLayout tabs = browse.findViewById(R.id.tabLayout);
        // trending, then cat, are still loading when dog is chosen
        tabs.getTabAt(1).select();
        tabs.getTabAt(2).select();
        RecyclerView grid = browse.findViewById(R.id.recyclerView);
        // 12 is the dog count, so the grid must show the last tab chosen and not an earlier page
        // that finishes later.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 12);
    }
}
