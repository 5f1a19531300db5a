package com.alvovan.lib.artist;

/**
 * Told when a chosen sticker image starts loading.
 */
public interface OnStickerImageLoading {
    void onStartLoading();
}
