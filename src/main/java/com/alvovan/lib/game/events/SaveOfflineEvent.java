/*
 * Event object holding one DeepLink, set when it is built and read back through getDeepLink.
 */
package com.alvovan.lib.game.events;

import com.alvovan.lib.utils.DeepLink;

/**
 * Carries a save_offline deep link.
 */
public class SaveOfflineEvent {
    private final DeepLink mDeepLink;

    public SaveOfflineEvent(DeepLink deepLink) {
        mDeepLink = deepLink;
    }

    public DeepLink getDeepLink() {
        return mDeepLink;
    }
}
