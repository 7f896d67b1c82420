/*
 * Receives the list of sticker packs when asynchronous loading finishes.
 */
package org.ocpsoft.prettytime;

import java.util.List;

import fenlario.com.stickers.StickerPack;

public interface StickerListCallback {

    void onStickersLoaded(List<StickerPack> stickerPacks);
}
