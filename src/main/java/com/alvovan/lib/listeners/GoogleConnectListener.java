package com.alvovan.lib.listeners;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Receives the outcome of a Google sign-in started by GoogleSignInSupportFragmentActivity.
 */
public interface GoogleConnectListener {
    void onGoogleSignIn(GoogleSignInAccount account);

    void onGoogleFailed(String error);

    void onGoogleSignOut();
}
