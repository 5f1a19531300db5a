package com.alvovan.lib.artist;

/**
 * Told when a sticker image was chosen and should be put on the canvas.
 */
public interface OnStickerAddedListener {
    void onStickerImageAdded(StickerImage stickerImage);
}
