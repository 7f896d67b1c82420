/*
 * Loads a page's file list by page name, serving it from PageCache when present and otherwise
 * downloading the store's JSON over HTTP. It also builds the URLs for single files. getPage is the
 * core path: a cache lookup, a synchronous fetch on a miss, then a background refresh when the
 * stored copy is over a day old. loadPageAsync and preloadPages run that path on BillingStore's
 * background runner, and getInstance creates the single shared instance.
 */
package app.pages;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import app.model.PageData;
import fenlario.com.stickers.BillingStore;

public class PageLoader {

    private static PageLoader instance;

    private Context context;
    private PageCache cache;
    private Gson gson;

    private PageLoader(Context context) {
        this.context = context;
        this.gson = new GsonBuilder().create();
        this.cache = new PageCache(context);
    }

    /**
     * Concatenates the body's lines without separators, which keeps the JSON parseable, and
     * disconnects even when reading throws.
     */
    private static String download (String url) throws IOException {
        StringBuilder output = new StringBuilder();

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");



        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line;

            while ((line = br.readLine()) != null) {
                output.append(line);
            }
            br.close();
        } finally {
            conn.disconnect();
        }
        return output.toString();
    }

    /**
     * The first caller's Context is kept for the process lifetime, and App passes the application
     * context.
     */
    public static synchronized PageLoader getInstance(Context context) {
        if (instance == null) instance = new PageLoader(context);
        return instance;
    }

    private PageData getPage(final String pageName) throws IOException, InterruptedException {
        PageData page = cache.getPage(pageName);
        // On a miss the fetch runs on the calling thread, and its errors propagate to the caller.
        if (page == null || page.getFiles() == null) {
            PageData loaded = fetchPage(pageName);
            cache.putPage(pageName, loaded);
            page = loaded;
        }
        // Refresh the cached page in the background once it is older than a day
        long refreshTime = TimeUnit.DAYS.toMillis(1) ;
        // A page that was never stored reads as time 0 and so counts as stale. Because putPage
        // skips empty pages, an empty page schedules another background fetch on every call.
        long lastUpdateTime = cache.getUpdateTime(pageName);
        long age = System.currentTimeMillis() - lastUpdateTime;
        if (age > refreshTime) {
            BillingStore.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        PageData loaded = fetchPage(pageName);
                        cache.putPage(pageName, loaded);
                    } catch (Exception e) {
                        // just ignore background refresh failure
                    }
                }
            });
        }
        // Callers get their own copy of the list to filter.
        return new PageData(page);
    }

    private String fetchWithRetry(String url) throws IOException, InterruptedException{
        String data;
        try {
            data = download(url);
        } catch (Exception e) {
            // One retry after about 1.1 seconds; an exception from the second attempt goes to the
            // caller.
            Thread.sleep(TimeUnit.SECONDS.toMillis(1) + 100);
            data = download(url);
        }
        return data;
    }

    private PageData fetchPage(final String pageName) throws IOException, InterruptedException {
        // The host comes from the store.host system property with a fixed fallback, and the page
        // name is URL-encoded so spaces and symbols survive in the query.
        String url = "http://" + System.getProperty("store.host", "203.0.113.10") + "/store?pageName=" + URLEncoder.encode(pageName, "UTF-8");
        String data = fetchWithRetry(url);
        return gson.fromJson(data, PageData.class);
    }

    public static String buildFileUrl(String filename) throws UnsupportedEncodingException {
        return "http://" + System.getProperty("store.host", "203.0.113.10") + "/store?fileName=" + URLEncoder.encode(filename, "UTF-8");
    }

    /**
     * The listener is called from inside the background Runnable and is not posted to any other
     * thread here. Any exception from loading or filtering goes to onException instead.
     */
    public void loadPageAsync(final String pageName, final PageLoadListener listener, final String searchFilter) {
        BillingStore.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    PageData loaded = getPage(pageName);
                    loaded.filter(searchFilter);
                    listener.onPageLoaded(loaded);
                } catch (Exception e) {
                    listener.onException(e);
                }
            }
        });
    }

    public void preloadPages (final String[] pages) {
        BillingStore.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Pages load one after another, and the first exception ends the loop, so
                    // later pages are not preloaded.
                    for (String page : pages) {
                        getPage(page);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
