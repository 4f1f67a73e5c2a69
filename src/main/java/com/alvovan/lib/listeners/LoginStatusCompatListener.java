package com.alvovan.lib.listeners;

/**
 * Also hears that a logout was requested, before the account is cleared.
 */
public interface LoginStatusCompatListener extends LoginStatusListener {
    void onLogoutRequest();
}
