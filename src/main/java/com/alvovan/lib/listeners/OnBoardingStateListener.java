/*
 * Callbacks of onboarding: it began, it finished with a login state, or it is not needed.
 */
package com.alvovan.lib.listeners;

public interface OnBoardingStateListener {
    void onBeginned();

    void onFinished(boolean loggedIn);

    void notRequired();
}
