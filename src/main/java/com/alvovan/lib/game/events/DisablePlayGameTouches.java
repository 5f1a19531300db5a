package com.alvovan.lib.game.events;

/**
 * EventBus event: turn touches on the play view off (true) or back on (false).
 */
public class DisablePlayGameTouches {
    private final boolean mDisabled;

    public DisablePlayGameTouches(boolean disabled) {
        mDisabled = disabled;
    }

    public boolean isDisabled() {
        return mDisabled;
    }
}
