/*
 * Bridges Google sign-in to the app's server. An activity delivers the signed-in account through
 * the GoogleConnectListener methods, and this class forwards it to RequestsManager and reports the
 * outcome to a GoogleLoginCallback. setGoogleConnectListener registers the instance with the
 * activity, and performLogin starts sign-in through the delegate. After any server reply the
 * delegate and client references are dropped, so another login needs setSignInDelegate again.
 */
package com.alvovan.lib.managers;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.alvovan.lib.activities.GoogleSignInSupportFragmentActivity;
import com.alvovan.lib.activities.IGoogleSignInDelegate;
import com.alvovan.lib.activities.Logger;
import com.alvovan.lib.listeners.GoogleConnectListener;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.WeakReferenceRequestListener;

public class GoogleConnect implements GoogleConnectListener {

    public interface GoogleLoginCallback {
        void onError(String errorMessage);

        void onGoogleDone();

        void onLogin(Object o);
    }

    private GoogleLoginCallback callback;
    private IGoogleSignInDelegate signInDelegate;
    private GoogleApiClient apiClient;

    public static GoogleConnect Builder() {
        return new GoogleConnect();
    }

    public GoogleConnect setApiClient(GoogleApiClient apiClient) {
        this.apiClient = apiClient;
        return this;
    }

    public GoogleConnect setSignInDelegate(IGoogleSignInDelegate delegate) {
        this.signInDelegate = delegate;
        return this;
    }

    public GoogleConnect setCallback(GoogleLoginCallback callback) {
        this.callback = callback;
        return this;
    }

    public GoogleConnect setGoogleConnectListener(GoogleSignInSupportFragmentActivity activity) {
        activity.setGoogleConnectListener(this);
        return this;
    }

    public void performLogin() {
        // Disconnecting before connecting restarts the delegate, so signInClicked starts from a
        // fresh connection.
        signInDelegate.disconnect();
        signInDelegate.connect();
        signInDelegate.signInClicked(true);
    }

    @Override
    public void onGoogleSignIn(GoogleSignInAccount account) {
        // A missing callback fails here, after the account has already arrived, not at setup time.
        if (callback == null) {
            throw new RuntimeException("No callback provided");
        }
        callback.onGoogleDone();
        RequestsManager.getInstance().googleConnectRequest(account, new WeakReferenceRequestListener(null) {

            @Override
            public void onRequestSucceed(Object result) {
                requestDone(true);
                callback.onLogin(result);
            }

            @Override
            public void onError(ServerError serverError) {
                requestDone(false);
                callback.onError(serverError.getMessage());
            }
        });
    }

    /**
     * The success flag does not change what happens; both outcomes release the delegate and the
     * API client.
     */
    private void requestDone(final boolean success) {
        signInDelegate = null;
        apiClient = null;
    }

    @Override
    public void onGoogleFailed(String error) {
        // Only reports the error with a toast; the login callback is not called on this path.
        Logger.reportErrorWithToast("Google Connect", error);
    }

    @Override
    public void onGoogleSignOut() {
    }

}
