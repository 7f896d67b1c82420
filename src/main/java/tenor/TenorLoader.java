package tenor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import galvorio.HttpUtils;
import tenor.data.Root;

/**
 * Loads GIF lists from the Tenor v1 API: {@code /v1/trending} for a null query, else
 * {@code /v1/search?q=}; suggestions from {@code /v1/search_suggestions?q=}. The base URL is the
 * Java system property {@code tenor.url} (default https://api.tenor.com), the API key
 * {@code tenor.key}.
 */
public class TenorLoader {
    /** Results asked for per page. */
    public static final int PAGE_SIZE = 20;

    /**
     * One loader per process. The context argument is not kept, so no activity is held.
     */
    private static TenorLoader instance;

    private final Gson gson = new Gson();
    /**
     * Three daemon threads, so at most three requests run at once and the threads never keep the
     * process alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "tenor-loader");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Listener calls go through the main looper, so they land on the UI thread whichever pool
     * thread ran the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TenorLoader() {
    }

    public static synchronized TenorLoader getInstance(Context context) {
        if (instance == null) {
            instance = new TenorLoader();
        }
        return instance;
    }

    private static String baseUrl() {
        String base = System.getProperty("tenor.url", "https://api.tenor.com");
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    private static String enc(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static String commonParams() throws UnsupportedEncodingException {
        // The property tenor.key replaces the built-in key. Every request asks for the basic media
        // set with high content filtering.
        return "key=" + enc(System.getProperty("tenor.key", "LIVDSRZULELA"))
                + "&media_filter=basic&contentfilter=high";
    }

    /** The URL of the page that follows what {@code root} already holds. */
    static String buildListUrl(String query, String pos, int limit) throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder(baseUrl());
        if (query == null) {
            url.append("/v1/trending?");
        } else {
            // The '&' here, or the '?' for trending, lets the common parameters follow in either
            // branch.
            url.append("/v1/search?q=").append(enc(query)).append('&');
        }
        url.append(commonParams()).append("&limit=").append(limit);
        // A null or empty pos asks for the first page. For query "cat dog", pos null and limit 20,
        // the URL is base +
        // "/v1/search?q=cat+dog&key=…&media_filter=basic&contentfilter=high&limit=20".
        if (pos != null && !pos.isEmpty()) {
            url.append("&pos=").append(enc(pos));
        }
        return url.toString();
    }

    /**
     * Fetches the next page of {@code query} (null = trending) after what {@code root} holds,
     * appends it to {@code root} and hands {@code root} to the listener on the main thread. A
     * root whose list is complete is handed back without a request. The listener may be null.
     */
    public void loadAsynch(final Root root, final String query, final TenorLoaderListener listener) {
        // A null root starts a new list, and this same object is what onLoad receives.
        final Root target = root == null ? new Root() : root;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Locking on the root makes two loads of one root run in turn. The second sees
                    // the position the first appended and fetches the following page, not the same
                    // one.
                    synchronized (target) {
                        if (!target.isComplete()) {
                            String json = HttpUtils.get(buildListUrl(query, target.getNext(), PAGE_SIZE));
                            Root page = gson.fromJson(json, Root.class);
                            // Gson gives null for an empty body, so that case is turned into an
                            // error the listener hears about.
                            if (page == null) {
                                throw new IOException("empty Tenor answer");
                            }
                            target.append(page);
                        }
                    }
                    // Delivery happens outside the lock, so the listener may start the next load
                    // of this root at once.
                    deliver(listener, target, null);
                } catch (final Exception e) {
                    // Any failure, whether network or malformed JSON, reaches onException. The
                    // root keeps only the pages appended before it.
                    deliver(listener, null, e);
                }
            }
        });
    }

    private void deliver(final TenorLoaderListener listener, final Root root, final Exception e) {
        // Without a listener the load still appends to the root; nobody is told.
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (e != null) {
                    listener.onException(e);
                } else {
                    listener.onLoad(root);
                }
            }
        });
    }

    /**
     * Search suggestions for {@code query} (blocking; call it off the main thread). Empty for a
     * blank query.
     */
    public List<String> loadSuggestion(String query) throws IOException {
        List<String> out = new ArrayList<>();
        // Checked before any request, so a null, empty or whitespace-only query costs no call.
        if (query == null || query.trim().isEmpty()) {
            return out;
        }
        // The query is trimmed first, so "cat " and "cat" give the same URL.
        String url = baseUrl() + "/v1/search_suggestions?q=" + enc(query.trim()) + "&" + commonParams() + "&limit=" + PAGE_SIZE;
        JsonObject obj = gson.fromJson(HttpUtils.get(url), JsonObject.class);
        if (obj != null && obj.has("results") && obj.get("results").isJsonArray()) {
            JsonArray arr = obj.getAsJsonArray("results");
            for (JsonElement el : arr) {
                // Only primitive entries are kept. Missing or non-array results give an empty
                // list.
                if (el != null && el.isJsonPrimitive()) {
                    out.add(el.getAsString());
                }
            }
        }
        return out;
    }
}
