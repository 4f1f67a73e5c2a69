/*
 * Callbacks told when the user has logged in or logged out.
 */
package com.alvovan.lib.listeners;

public interface LoginStatusListener {
    void onLogin();

    void onLogout();
}
