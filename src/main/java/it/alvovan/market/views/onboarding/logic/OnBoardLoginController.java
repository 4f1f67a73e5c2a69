/*
 * Runs the onboarding sign-in and registration requests and reports on them through two listener
 * callbacks. An email typed on a join screen is throttled, checked for a plausible shape and sent
 * to the server, and the result goes back to that screen's lookup listener. Each sign-in path
 * (Google, Facebook, QR link, email login, quick register) shows progress, then hands the server's
 * answer to loginDone. loginDone stores the profile and moves onboarding to the next screen, or
 * falls back to fetching the user when the answer does not parse. Every failure path hides
 * progress and reports the error as a toast or through the logger.
 */
package it.alvovan.market.views.onboarding.logic;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.Toast;

import com.alvovan.lib.activities.GoogleSignInSupportFragmentActivity;
import com.alvovan.lib.activities.Logger;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.dialogs.WebViewDialog;
import com.alvovan.lib.enums.RegistrationType;
import com.alvovan.lib.listeners.EmailLookupListener;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.listeners.QuickRegisterListener;
import com.alvovan.lib.managers.Events;
import com.alvovan.lib.managers.FBConnect;
import com.alvovan.lib.managers.GoogleConnect;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.Tinalytics;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.server.ProfileFetchManager;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.UpdateProfileListener;
import com.alvovan.lib.utils.AppUtils;

import it.alvovan.market.R;
import it.alvovan.market.views.onboarding.OnBoardingController;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Process-wide singleton that runs the onboarding sign-in flows (email lookup, Google, Facebook,
 * QR, email login and quick register). Progress goes to whichever listener was set last, a lookup's
 * result only to the listener it was made for while that is still the last one set, and a progress
 * listener must be set before any flow that shows progress.
 */
public class OnBoardLoginController {

    /**
     * Created on the first getInstance call and kept for the life of the process, so both
     * listeners and the lookup state outlive any one screen.
     */
    private static OnBoardLoginController instance;
    /**
     * The last email actually sent to the server; null means the next valid email is sent even if
     * it equals an earlier one.
     */
    String lastLookupEmail;
    /**
     * Wall-clock time in milliseconds of the last call that got past the one-second throttle; zero
     * at first, so the first call always passes it.
     */
    private long lastLookupTime;
    /**
     * Bound to the main looper so delayed retries run on the UI thread, where reading the EditText
     * is allowed.
     */
    private final Handler lookupHandler = new Handler(Looper.getMainLooper());
    LookupListener lookupListener;
    private ProgressListener progressListener;

    /**
     * The titled overload shows the bar with a message (used for Google and Facebook); the other
     * only shows or hides it.
     */
    public interface ProgressListener {
        void controlProgressBar(boolean isVisible);
        void controlProgressBar(boolean isVisible, String title);
    }

    public interface LookupListener {
        /**
         * Receives the server's lookup result as a raw int, passed through without interpretation.
         */
        void onUserLookup(int lookup);
    }

    public static OnBoardLoginController getInstance() {
        if (instance == null) {
            instance = new OnBoardLoginController();
        }
        return instance;
    }

    /**
     * A new join screen looks every address up again, so the last looked-up one is forgotten, and
     * the lookups still waiting to run for the old screen are dropped.
     */
    public void setLookupListener(LookupListener lookupListener) {
        this.lookupListener = lookupListener;
        lastLookupEmail = null;
        // This also drops any re-lookup posted from onUserSearch for the previous screen's field.
        lookupHandler.removeCallbacksAndMessages(null);
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    private void showProgress(boolean visible) {
        progressListener.controlProgressBar(visible);
    }

    private void showProgress(String message) {
        progressListener.controlProgressBar(true, message);
    }

    /**
     * At most one call per second gets through; a call within the second is run again once it has
     * passed, so the last text is looked up. The timestamp is updated before the email is checked,
     * so even an invalid entry uses up the one-second window.
     */
    public void performEmailLookup(final EditText text) {
        long sinceLastLookup = System.currentTimeMillis() - lastLookupTime;
        if (sinceLastLookup < 1000) {
            lookupHandler.removeCallbacksAndMessages(null);
            // Replacing the pending call keeps only the latest text: a call at 0 ms passes, one at
            // 400 ms is posted for 600 ms later, one at 700 ms replaces it with a 300 ms delay, so
            // a single lookup runs at 1000 ms.
            lookupHandler.postDelayed(() -> performEmailLookup(text), 1000 - sinceLastLookup);
            return;
        }
        lastLookupTime = System.currentTimeMillis();

        String email = text.getText().toString().trim();
        if ((email.isEmpty()) || (email.length() < 4) || (!email.contains("@") || !email.contains("."))) {
            return;
        }
        // Skip if this email was already looked up.
        if (email.equals(lastLookupEmail)) {
            return;
        }

        lastLookupEmail = email;
        // Captured so the callback can tell whether the screen that asked is still the current
        // one.
        final LookupListener listener = lookupListener;
        RequestsManager.getInstance().emailLookup(email, new EmailLookupListener() {
            @Override
            public void onUserSearch(int result) {
                // A join screen made since the lookup leaves the answer to its own lookup.
                if (listener != lookupListener) {
                    return;
                }
                listener.onUserLookup(result);

                // The text changed while the lookup was running; look it up again later.
                if (!text.getText().toString().trim().equals(lastLookupEmail)) {
                    // The retry goes through the throttle again and is skipped there if the new
                    // text is invalid or already looked up.
                    lookupHandler.postDelayed(() -> performEmailLookup(text), 1000);
                }
            }

            @Override
            public void onError(String error) {
                // Only forgets the email if no newer lookup has replaced it, so retyping the same
                // address after a failure sends it again.
                if (email.equals(lastLookupEmail)) {
                    lastLookupEmail = null;
                }
                Logger.reportErrorWithToast("Lookup error", error);
            }
        });
    }


    public void loginGoogle(FragmentActivity fragmentActivity) {
        if (fragmentActivity == null) {
            return;
        }

        // Any other activity type makes this a no-op, with no progress and no callback.
        if (fragmentActivity instanceof GoogleSignInSupportFragmentActivity) {
            GoogleSignInSupportFragmentActivity frag = (GoogleSignInSupportFragmentActivity) fragmentActivity;
            GoogleConnect.Builder()
                    .setApiClient(frag.getGoogleApiClient())
                    .setSignInDelegate(frag)
                    .setGoogleConnectListener(frag)
                    .setCallback(new GoogleConnect.GoogleLoginCallback() {
                        @Override
                        public void onLogin(Object data) {
                            loginDone(data, RegistrationType.Google);
                        }

                        @Override
                        public void onError(String error) {
                            loginFailed(error, false);
                            showProgress(false);
                        }

                        @Override
                        public void onGoogleDone() {
                            // Progress appears only once the Google step reports done, not when
                            // sign-in starts.
                            showProgress(AlvoVanApplication.getAppContext().getString(R.string.connecting_with_google));
                        }
                    }).performLogin();
        }
    }

    public void loginFacebook(Fragment fragment) {
        // Without a context there is nothing to cast below, so the call returns before any
        // progress is shown.
        if ((fragment == null) || (fragment.getContext() == null)) {
            return;
        }

        // Shown before the Facebook dialog opens; a cancel hides it again and an error hides it
        // through loginFailed.
        showProgress(AlvoVanApplication.getAppContext().getString(R.string.connecting_with_facebook));
        FBConnect.Builder()
                .setCallback(new FBConnect.FBConnectCallback() {
                    @Override
                    public void onFacebookDone() {

                    }

                    @Override
                    public void onLogin(Object data, HashMap<String, String> fbUserDetails) {
                        loginDone(data, RegistrationType.Facebook);
                    }

                    @Override
                    public void onCancelled() {
                        showProgress(false);
                    }

                    @Override
                    public void onError(String error) {
                        loginFailed(error, false);
                    }
                })
                .setupCallbackManager()
                .setupMainActivity((GoogleSignInSupportFragmentActivity) fragment.getContext())
                .login(fragment);
    }

    public void loginWithQR(String qRLink) {
        showProgress(true);

        LoginManager
                .getInstance()
                .loginQR(qRLink, new LoginListener() {
                    @Override
                    public void alreadyLoggedIn() {
                        loginFailed("already logged in", true);
                    }

                    @Override
                    public void alreadyLoggedOut() {
                        loginFailed("already logged out", true);
                    }

                    @Override
                    public void onRequestSucceed(Object data) {
                        loginDone(data, RegistrationType.QR);
                    }

                    @Override
                    public void onError(ServerError serverError) {
                        loginFailed(serverError.getMessage(), true);
                    }
                });

    }

    private void loginDone(Object object, RegistrationType type) {

        try {

            String json = (String) object;
            // The answer is expected as a JSON string; when it cannot be parsed as a profile, the
            // user is fetched from the server instead of failing the sign-in.
            ProfileFetchManager.getInstance().processProfileObject(json, true);

            onLoginSuccessful(type);
        } catch (JSONException e) {
            retryFetch(type);
        }
    }

    private void retryFetch(RegistrationType type) {
        LoginManager.getInstance().fetchUser(new UpdateProfileListener() {
            @Override
            public void onProfileFetched(int i) {
                // The fetched profile number is not used; success goes down the same path as a
                // parsed answer.
                onLoginSuccessful(type);
            }

            @Override
            public void onErrorOccurred(Exception exception) {
                showProgress(false);
                Logger.reportErrorWithToast("Login error", exception.getMessage());
            }
        }, false);
    }

    private void onLoginSuccessful(RegistrationType type) {
        Account account = LoginManager.getInstance().getCurrentAccount();
        // Only a registered account is aliased and counted as a finished registration; the
        // identify call and the move to the next screen happen in every case.
        if ((account != null)&&(account.isRegistered())){
            Tinalytics.alias(account.getUserPk());
            Tinalytics.track(new Events.RegistrationDone(type));
        }
        Tinalytics.identify();
        OnBoardingController.getInstance().proceedToNextScreen();
    }


    public void performLogin(String email, String password) {
        // A password shorter than six characters gets a toast and no request or progress; the
        // email itself is not checked on this path.
        if (password.length() < 6) {
            AlvoVanApplication.showToast(R.string.weak_password);
            return;
        }

        showProgress(true);

        LoginManager.getInstance().login(email, password, new LoginListener() {
            @Override
            public void alreadyLoggedIn() {
                loginFailed("already logged in", true);
            }

            @Override
            public void alreadyLoggedOut() {
                loginFailed("already logged out", true);
            }

            @Override
            public void onRequestSucceed(Object data) {
                loginDone(data, RegistrationType.Email);
            }

            @Override
            public void onError(final ServerError err) {
                loginFailed(err.getMessage(), true);
            }
        });
    }

    public void performQuickRegister(String email, String password) {
        if (password.length() < 6) {
            AlvoVanApplication.showToast(R.string.weak_password);
            return;
        }
        // Unlike email login, the address is validated here as well, after the password length
        // check.
        if (!AppUtils.isEmailValid(email)) {
            AlvoVanApplication.showToast(R.string.incorrect_email);
            return;
        }
        showProgress(true);

        OnBoardingController.getInstance().quickRegister(email, password, new QuickRegisterListener() {
            @Override
            public void onSuccess(Object object, boolean userHasNewEmailAccount) {
                // Registration success is recorded as an Email registration, the same type as an
                // email login.
                loginDone(object, RegistrationType.Email);
            }

            @Override
            public void onError(String errorMsg) {
                showProgress(false);
                Logger.reportErrorWithToast("Register failed", errorMsg);
            }
        });
    }


    private void loginFailed(final String msg, boolean showMessage) {
        boolean msgEmpty = (msg == null) || (msg.isEmpty());

        // True shows the server message as a plain toast; false sends it through the logger, with
        // a null or empty message replaced by "".
        if (showMessage) {
            Toast.makeText(AlvoVanApplication.getAppContext(), msg, Toast.LENGTH_SHORT).show();
        } else {
            Logger.reportErrorWithToast("Login failed", !msgEmpty ? msg : "");
        }

        // Every failure ends by hiding progress, whichever way the message was shown.
        showProgress(false);
    }


    public void showWebViewDialog(Activity activity, String url) {
        // Offline, only a toast is shown and no dialog is built.
        if (!RequestsManager.getInstance().isConnectedToInternet()) {
            AlvoVanApplication.showToast(R.string.no_internet_connection);
            return;
        }

        WebViewDialog dialog = new WebViewDialog();
        Bundle bundle = new Bundle();
        // The dialog reads the page address from the "urlAddress" argument.
        bundle.putString("urlAddress", url);
        dialog.setArguments(bundle);
        // Uses the platform fragment manager of the activity, not the support one.
        dialog.show(activity.getFragmentManager(), "webviewDialog");
    }
}
