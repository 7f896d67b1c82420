package fenlario.com.stickers;

/**
 * Called once an action without a result has finished, e.g. after a pack was removed. It may run
 * off the main thread.
 */
public interface VoidCallback {
    /**
     * Implementations must not assume the main thread and should post any UI work themselves.
     */
    void onCompleted();
}
