package tenor.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A Tenor v1 list answer ({@code {"results": [...], "next": "..."}}) and, on the app side, the
 * growing list of one query: each page the loader fetches is appended to {@link #getResults()} and
 * {@link #getNext()} becomes the position of the following page. A null {@code next} means
 * nothing was loaded yet; {@code ""} or {@code "0"} after a load means the list is complete.
 */
public class Root {
    /**
     * Starts empty so a fresh Root never hands out null. setResults(null) can still clear it, and
     * getResults repairs that.
     */
    private List<Result> results = new ArrayList<>();
    private String next;
    /** Guards the fields (the loader holds the Root's own monitor while a page is in flight). */
    private final transient Object lock = new Object();

    /**
     * The results loaded so far (never null). Each append makes a new list, so a list handed
     * out earlier is never changed afterwards.
     */
    public List<Result> getResults() {
        synchronized (lock) {
            if (results == null) {
                results = new ArrayList<>();
            }
            return results;
        }
    }

    public void setResults(List<Result> results) {
        synchronized (lock) {
            this.results = results;
        }
    }

    public String getNext() {
        synchronized (lock) {
            return next;
        }
    }

    public void setNext(String next) {
        synchronized (lock) {
            this.next = next;
        }
    }

    /** True once a load has answered that no further page exists. */
    public boolean isComplete() {
        synchronized (lock) {
            // A null next means nothing was loaded yet, so a fresh Root is never complete. Both ""
            // and "0" end the list.
            return next != null && (next.isEmpty() || "0".equals(next));
        }
    }

    /** Appends a fetched page and takes over its {@code next} position. */
    public void append(Root page) {
        // The page's fields are read through its own getters before this Root's lock is taken. Two
        // Roots' locks are therefore never held at once.
        List<Result> add = page == null ? null : page.getResults();
        String pageNext = page == null ? null : page.getNext();
        synchronized (lock) {
            // The list is copied rather than added to, so a list returned earlier by getResults
            // keeps its contents.
            List<Result> list = new ArrayList<>(results == null ? new ArrayList<Result>() : results);
            if (add != null) {
                list.addAll(add);
            }
            this.results = list;
            // A page without next is stored as "", which marks the list complete instead of
            // leaving it "not loaded yet".
            this.next = pageNext == null ? "" : pageNext;
        }
    }
}
