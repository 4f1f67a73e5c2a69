package com.alvovan.lib.game.events;

/**
 * Turns the player's touch handling off (true) or back on (false).
 */
public class DisablePlayGameTouches {
    private final boolean mIsDisabled;

    public DisablePlayGameTouches(boolean isDisabled) {
        mIsDisabled = isDisabled;
    }

    public boolean isDisabled() {
        return mIsDisabled;
    }
}
