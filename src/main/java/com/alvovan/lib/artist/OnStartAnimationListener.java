package com.alvovan.lib.artist;

/**
 * Told by StickerLayout about the user's touches on the sticker canvas (the MotionEvent action).
 */
public interface OnStartAnimationListener {
    void onUserTouchEvent(int action);
}
