/*
 * Runs a Facebook login and turns its result into a connect request to the app's server through
 * RequestsManager. Callers chain setCallback, setupCallbackManager and setupMainActivity, then
 * call login. The callback manager must exist before it is handed to the activity and registered
 * with the SDK. On SDK success the flow goes to queryTTServer, which asks the Graph API for the
 * user's profile fields. It then goes to loginWithFacebook, which packs the token, id and profile
 * data into a string map for the server, and each outcome reaches the caller through
 * FBConnectCallback.
 */
package com.alvovan.lib.managers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.alvovan.lib.activities.GoogleSignInSupportFragmentActivity;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.utils.LogUtils;
import com.alvovan.lib.utils.SafeJSONObjectKt;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FBConnect {

    /**
     * Created lazily by setupCallbackManager. The same instance is given to the activity and
     * registered with the SDK, so activity results are routed to the callback built in login.
     */
    private CallbackManager callbackManager;
    private FBConnectCallback callback;

    public static FBConnect Builder() {
        return new FBConnect();
    }

    public FBConnect setCallback(FBConnectCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Calling this again keeps the existing manager, so a repeated chain does not replace the one
     * the activity already holds.
     */
    public FBConnect setupCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return this;
    }

    /**
     * Must follow setupCallbackManager; called before it, the activity receives null.
     */
    public FBConnect setupMainActivity(GoogleSignInSupportFragmentActivity activity) {
        activity.setCallbackManager(callbackManager);
        return this;
    }

    /**
     * Requires a callback set earlier, otherwise it throws before any SDK call is made.
     */
    public void login(Fragment fragment) {

        if (callback == null) {
            throw new RuntimeException("No callback provided");
        }

        // Clears any current Facebook session first, so each login goes through the SDK login flow
        // again.
        com.facebook.login.LoginManager.getInstance().logOut();

        FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                queryTTServer(callback, loginResult);
            }

            @Override
            public void onCancel() {
                LogUtils.log("fblogin 4");
                callback.onCancelled();
            }

            @Override
            public void onError(FacebookException exception) {
                LogUtils.log("fblogin 5");
                callback.onError(exception.toString());
            }
        };

        // Registered on the SDK's shared LoginManager on every login call. The read permissions
        // requested below cover email and age range, which the Graph request later reads.
        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
        com.facebook.login.LoginManager
                .getInstance()
                .logInWithReadPermissions(fragment.getActivity(),
                                          Arrays.asList("email", "user_age_range"));
    }

    /**
     * Tells the caller the Facebook step is finished before the profile query starts. The query
     * runs asynchronously, so this method returns before loginWithFacebook runs.
     */
    private void queryTTServer(final FBConnectCallback callback, final LoginResult loginResult) {
        LogUtils.log("fblogin 7");
        callback.onFacebookDone();
        final FBConnect that = this;

        /* make the API call */
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                (object, response) -> {
                    LogUtils.log("fblogin 8");
                    that.loginWithFacebook(callback, loginResult, object);
                });
        Bundle parameters = new Bundle();
        // Only these fields are read back in loginWithFacebook.
        parameters.putString("fields", "id, first_name, last_name, email, gender, age_range");
        request.setParameters(parameters);
        request.executeAsync();
        LogUtils.log("fblogin 9");
    }

    /**
     * Rejects a result without a token or user id. Otherwise the server request is sent from the
     * finally block, so it goes out even when reading the profile object fails part way; a null
     * object still sends the token and id.
     */
    private void loginWithFacebook(final FBConnectCallback callback, final LoginResult loginResult,
                                   final JSONObject object) {
        if (loginResult == null || loginResult.getAccessToken() == null ||
            TextUtils.isEmpty(loginResult.getAccessToken().getToken()) ||
            TextUtils.isEmpty(loginResult.getAccessToken().getUserId())) {
            callback.onError("No token or userid");
            return;
        }
        final HashMap<String, String> params = new HashMap<>(10);
        params.put("fbToken", loginResult.getAccessToken().getToken());
        params.put("facebook_id", loginResult.getAccessToken().getUserId());
        try {
            if (object.has("email")) {
                params.put("email", object.getString("email"));
            }
            if (object.has("first_name")) {
                params.put("first_name", object.getString("first_name"));
            }
            if (object.has("last_name")) {
                params.put("last_name", object.getString("last_name"));
            }
            if (object.has("gender")) {
                // Only the first character of the gender value is sent, so "male" becomes "m".
                params.put("gender", object.getString("gender").substring(0, 1));
            }
            if (object.has("age_range")) {
                JSONObject ageObject = object.getJSONObject("age_range");
                Integer midAge = calculateMidAgeFrom(ageObject);
                if (midAge != null) {
                    SimpleDateFormat dateFormat =
                            new SimpleDateFormat("yyyy", Locale.US);
                    // The birthdate is an estimate: with a mid age of 19 and a current year Y, it
                    // becomes "01/01/" followed by Y minus 19.
                    params.put("birthdate", "01/01/" +
                                            dateFormat.format(subtractBy(midAge)));
                }
            }
        } catch (JSONException | NullPointerException e) {
            // connect with whatever fields were collected so far
        } finally {
            // The same params map is passed to onLogin, so the caller sees exactly the fields that
            // were sent.
            RequestsManager.getInstance().facebookConnectRequest(params, new RequestListener() {
                @Override
                public void onRequestSucceed(Object result) {
                    callback.onLogin(result, params);
                }

                @Override
                public void onError(ServerError serverError) {
                    callback.onError(serverError.getMessage());
                }
            });
        }


    }


    /**
     * Subtracts the given number of years from now.
     */
    private Date subtractBy(final Integer years) {
        GregorianCalendar date = new GregorianCalendar();
        date.add(Calendar.YEAR, -years);
        return date.getTime();
    }

    /**
     * Returns the middle of the age range, or null when the minimum age is below 16.
     */
    private Integer calculateMidAgeFrom(final JSONObject ageRange) {
        Integer min = SafeJSONObjectKt.getInteger(ageRange, "min");
        Integer max = SafeJSONObjectKt.getInteger(ageRange, "max");
        if (min != null && min < 16) {
            return null;
        }
        // Integer division truncates, so min 18 and max 21 give 19. With only min, min is
        // returned; with only max, max is returned. With neither the result is null, so no
        // birthdate is sent.
        if (min != null && max != null) {
            return (min + max) / 2;
        } else if (min != null) {
            return min;
        } else {
            return max;
        }
    }

    //region Listeners
    public interface FBConnectCallback {
        void onCancelled();

        /**
         * Called once the SDK login succeeds, before the profile query and server request; onLogin
         * or onError follows later.
         */
        void onFacebookDone();

        void onLogin(Object result, HashMap<String, String> params);

        void onError(String message);
    }
    //endregion
}
