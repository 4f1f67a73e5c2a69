/*
 * Base activity that owns a GoogleApiClient set up for Google Sign-In with email; the client is
 * built in onCreate, auto-managed with this activity and disconnected in onStop. Sign-in runs
 * through RC_SIGN_IN. connect and connectGoogleApiClient launch the sign-in intent, and
 * onConnectionFailed starts the failure's resolution. onActivityResult then either reconnects once
 * more or reads the result and passes the account or error to the GoogleConnectListener. The
 * reconnecting tri-state, accountPickerShown, mSignInClicked and mIntentInProgress are shared by
 * these callbacks and decide which branch runs. Activity results go first to an optional Facebook
 * CallbackManager and stop there when it consumes them.
 */
package com.alvovan.lib.activities;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.alvovan.lib.listeners.GoogleConnectListener;
import com.alvovan.lib.utils.LogUtils;

@SuppressLint("Registered")
public class GoogleSignInSupportFragmentActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        IGoogleSignInDelegate {
    private static final String TAG = GoogleSignInSupportFragmentActivity.class.getSimpleName();
    /**
     * One request code for the sign-in intent and both resolution paths, so every result returns
     * through the same branch of onActivityResult.
     */
    private static final int RC_SIGN_IN = 0;

    private GoogleApiClient mGoogleApiClient;

    /**
     * False after setup. onConnected sets it when it clears the default account once, and
     * onConnectionFailed sets it from the failure's error code.
     */
    private boolean accountPickerShown;
    /**
     * Set when resolveSignInError launches a resolution; while true, onConnectionFailed keeps the
     * earlier ConnectionResult.
     */
    private boolean mIntentInProgress;
    /**
     * Set from outside through signInClicked and reset by onConnected; decides whether a failure
     * is resolved through resolveSignInError.
     */
    private boolean mSignInClicked;

    private ConnectionResult mConnectionResult;
    private GoogleConnectListener mGoogleConnectListener;

    private CallbackManager callbackManager;
    private Handler mHandler;

    /**
     * Null until the first sign-in result is handled. It then becomes TRUE after handling or
     * reconnecting, and FALSE right after connectGoogleApiClient launches a new sign-in intent.
     */
    Boolean reconnecting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setGoogleClientApi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects on every stop; enableAutoManage in setGoogleClientApi also ties the client
        // to this activity's lifecycle.
        if (mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only logs the extras; a null intent or one without extras goes straight to the callback
        // manager.
        if(intent != null && intent.getExtras() != null) {
            LogUtils.log("fb activity result " + callbackManager + " rq=" + requestCode + " rs=" + resultCode + ":" + intent.getExtras().toString());
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    if (value != null) {
                        LogUtils.log( "fb data:"+String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
                    }
                }
            }
        }
        // A result consumed by the Facebook CallbackManager returns before super and before any
        // Google sign-in handling.
        boolean cbs = (callbackManager != null && callbackManager.onActivityResult(requestCode, resultCode, intent));
        if (cbs) {
            LogUtils.log("fb activity result passed");
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == RC_SIGN_IN) {
            // Example: the first RC_SIGN_IN result sees null, is handled directly and sets TRUE.
            // If connectGoogleApiClient later sets FALSE, and the client is connected when the
            // next result arrives, the default account is cleared and a new sign-in intent is
            // launched instead of reading the result. The final assignment then leaves the flag
            // TRUE, so the following result is handled.
            if(reconnecting != null && reconnecting==Boolean.FALSE && mGoogleApiClient.isConnected()) {
                mGoogleApiClient.clearDefaultAccountAndReconnect();
                connectGoogleApiClient();
                reconnecting = Boolean.TRUE;
            }
            else {
                reconnecting = Boolean.TRUE;
                LogUtils.log("RC SIGN IN PASSED " + resultCode);
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
                if (result != null)
                    handleSignInResult(result);
            }
        }
    }

    private void connectGoogleApiClient() {
        LogUtils.log("cgac in "+mGoogleApiClient.isConnected());
        // Disconnecting and then connecting restarts the client before the sign-in intent is built
        // from it.
        mGoogleApiClient.disconnect();
        mGoogleApiClient.connect();
        LogUtils.log("cgac in "+this.reconnecting);
        Intent intent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(intent, RC_SIGN_IN);
        // While still null, it stays null, so a launch before any handled result cannot enter the
        // reconnect branch.
        if(reconnecting != null) {
            reconnecting = Boolean.FALSE;
            LogUtils.log("cgac set reconnecting="+this.reconnecting);
        }
    }

    private void setGoogleClientApi() {
        // Requests the email scope on top of the default sign-in options.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build GoogleAPIClient with the Google Sign-In API and the above options.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        accountPickerShown = false;
    }

    /**
     * On success, the account reaches the listener only if one is set. On failure, the status is
     * logged and result.toString is passed to the listener when one is set.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            if (mGoogleConnectListener == null) return;
            GoogleSignInAccount acct = result.getSignInAccount();
            mGoogleConnectListener.onGoogleSignIn(acct);
        } else {
            LogUtils.loge("cannot connect gapi " + result.getStatus().toString() + "//" + result.getStatus().getStatusMessage());
            if (mGoogleConnectListener != null)
                mGoogleConnectListener.onGoogleFailed(result.toString());
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        mSignInClicked = false;
        // Unless the picker was shown for a required sign-in, the default account is cleared once
        // so the user picks again.
        if(!accountPickerShown && mGoogleApiClient.isConnected()) {
            accountPickerShown = true;
            mGoogleApiClient.clearDefaultAccountAndReconnect();
        }
    }

    /**
     * A suspension restarts the client and launches the sign-in intent again.
     */
    @Override
    public void onConnectionSuspended(int i) {
        connectGoogleApiClient();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Could not connect to Google Play Services.  The user needs to select an account,
        // grant permissions or resolve an error in order to sign in. Refer to the javadoc for
        // ConnectionResult to see possible error codes.
        LogUtils.log("calling OCF");
        // A resolution is started here for every failure code, unless resolveSignInError below
        // will start it.
        try {
            accountPickerShown = (connectionResult.getErrorCode() == 4); // errorCode 4 means SIGN IN REQUIRED
            // starting resolution for result to show accounts picker screen
            if (mIntentInProgress || !mSignInClicked)
                connectionResult.startResolutionForResult(this, RC_SIGN_IN);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Exception while starting resolution activity", e);
        }

        // While a resolution from resolveSignInError is in progress, the stored result is left
        // unchanged.
        if (!mIntentInProgress) {
            mConnectionResult = connectionResult;

            if (mSignInClicked) {
                resolveSignInError();
            }
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    public boolean isSignInClicked() {
        return mSignInClicked;
    }

    /**
     * Uses the ConnectionResult saved by onConnectionFailed, and does nothing if it has no
     * resolution. If sending fails, the flag is cleared and connectGoogleApiClient restarts the
     * client and launches the sign-in intent.
     */
    private void resolveSignInError() {
        if (mConnectionResult.hasResolution()) {
            try {
                mIntentInProgress = true;
                PendingIntent is = mConnectionResult.getResolution();
                IntentSender intentSender = is.getIntentSender();
                if (intentSender != null)
                    startIntentSenderForResult(intentSender, RC_SIGN_IN, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                mIntentInProgress = false;
                connectGoogleApiClient();
            }
        }
    }

    public void setGoogleConnectListener(GoogleConnectListener googleConnectListener) {
        this.mGoogleConnectListener = googleConnectListener;
    }

    @Override
    public void disconnect() {
        getGoogleApiClient().disconnect();
    }

    @Override
    public void connect() {
        // The client is connected here and again inside connectGoogleApiClient after a disconnect,
        // which then launches the sign-in intent.
        mGoogleApiClient.connect();
        connectGoogleApiClient();
    }

    @Override
    public void signInClicked(boolean isSignInClicked) {
        mSignInClicked = isSignInClicked;
    }

    @Override
    public boolean isConnecting() {
        return getGoogleApiClient().isConnecting();
    }

    private void showToast(final String message) {
        final GoogleSignInSupportFragmentActivity activity = this;
        // Posting to the UI thread lets this be called from any thread.
        runOnUiThread(() ->
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        );
    }

    protected void logoutGoogle() {
        // Sign-out is skipped while the client is not connected.
        if (!mGoogleApiClient.isConnected()) return;
        Auth.GoogleSignInApi.signOut(mGoogleApiClient);
    }

    /**
     * Must be set before a Facebook login result arrives, or onActivityResult will not forward
     * that result.
     */
    public void setCallbackManager(CallbackManager callbackManager) {
        this.callbackManager = callbackManager;
    }

    @Override
    protected void onDestroy() {
        Utils.clearTextLineCache();
        super.onDestroy();
    }
}
