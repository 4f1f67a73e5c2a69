package com.alvovan.lib.server.listeners;

/**
 * Result of a profile fetch or update.
 */
public interface UpdateProfileListener {
    void onProfileFetched(int credits);

    void onErrorOccurred(Exception e);
}
