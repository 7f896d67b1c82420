package tenor;

import tenor.data.Root;

/** Answers of {@link TenorLoader#loadAsynch}; both are called on the main thread. */
public interface TenorLoaderListener {
    /** The Root that was passed in, with the new page appended. */
    void onLoad(Root root);

    /**
     * Gets any failure of the load, network or parsing; no root comes with it.
     */
    void onException(Exception e);
}
