package fenlario.com.stickers;

/**
 * Callback that the sticker grid calls after a sticker is removed from the pack.
 */
public interface StickerPackListener {
    void onPackChanged ();
}
