package com.alvovan.lib.listeners;

/**
 * Result of an e-mail lookup: the user id, or -1 when no user has that e-mail.
 */
public interface EmailLookupListener {
    void onUserSearch(int userId);

    void onError(String message);
}
