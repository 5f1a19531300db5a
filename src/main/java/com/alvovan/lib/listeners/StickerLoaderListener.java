package com.alvovan.lib.listeners;

/**
 * Told when the sticker packs could not be loaded.
 */
public interface StickerLoaderListener {
    /**
     * Only failure is reported; a successful load has no callback here.
     */
    void onLoadingError();
}
