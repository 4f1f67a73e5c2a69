/*
 * Sign-in operations that callers can drive through this interface alone.
 */
package com.alvovan.lib.activities;

public interface IGoogleSignInDelegate {
    void connect();
    void disconnect();
    void signInClicked(boolean isSignInClicked);
    boolean isConnecting();
}
