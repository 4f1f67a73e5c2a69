package com.alvovan.lib.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.alvovan.lib.R;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.common.DeviceDataUtils;
import com.alvovan.lib.events.LogoutEvent;
import com.alvovan.lib.listeners.EmailLookupListener;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.listeners.QuickRegisterListener;
import com.alvovan.lib.notifications.core.NotificationManager;
import com.alvovan.lib.notifications.core.ProfileImageChangeNotification;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.common.AlvoVanRetrofitGetRequest;
import com.alvovan.lib.server.common.AlvoVanRetrofitPostRequest;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.responses.AuthorResponse;
import com.alvovan.lib.server.responses.StandardResponse;
import com.alvovan.lib.server.responses.StickersPackResponse;
import com.alvovan.lib.server.responses.UserGameDataResponse;
import com.alvovan.lib.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>RequestsManager</h1>
 * <p>
 * this class is responsible for all the requests made to the web
 * </p>
 */
public class RequestsManager {

    /**
     * Tag for log output.
     */
    private static final String TAG = RequestsManager.class.getSimpleName();

    private static RequestsManager msInstance;

    /**
     * a private constructor not allowing any instance creations
     */
    private RequestsManager() {
        // nothing to do here
    }

    /**
     * helper method to get an Application context
     *
     * @return the application context
     */
    private Context getContext() {
        // The application context is used so that no activity is held.
        return AlvoVanApplication.getAppContext();
    }

    /**
     * will create the single instance of the manager if needed
     */
    public static RequestsManager init() {
        // init creates the instance only once; later calls return the same object.
        if (msInstance == null) {
            msInstance = new RequestsManager();
        }
        return msInstance;
    }

    /**
     * Returns null until init has run.
     */
    public static RequestsManager getInstance() {
        return msInstance;
    }

    /**
     * login requests with a username and password, or with a qr token
     *
     * @param userFieldText       the username or the e-mail as entered by the user
     * @param passwordFieldString the password as entered by the user
     * @param qrtoken             a qr login token, or null for a username/password login
     * @param loginListener       a login listener to handle post request actions
     */
    public void login(String userFieldText, String passwordFieldString, String qrtoken,
                      final LoginListener loginListener) {

        // When offline, the error is reported at once and no request is made.
        if (!isConnectedToInternet()) {
            loginListener.onError(
                    new ServerError(getContext().getResources().getString(R.string.no_internet_connection)));
            return;
        }

        String url;
        if (qrtoken == null) {
            url = ServerApiManager.getLoginApiUrl();
        } else {
            url = ServerApiManager.getQRLoginApiUrl();
        }

        // A QR login sends only the token; user name and password are ignored even when given.
        HashMap<String, String> parameters = new HashMap<>();
        if (qrtoken == null) {
            parameters.put("auth", userFieldText);
            parameters.put("password", passwordFieldString);
        } else {
            parameters.put("qrtoken", qrtoken);
        }

        String deviceId = DeviceDataUtils.getDeviceUniqueIdentifier(getContext());
        parameters.put("dev_id", deviceId);

        // reg_id is sent only when a push registration id exists. The getter is called twice.
        if (!TextUtils.isEmpty(PushManager.getInstance().getGcmRegistrationId())) {
            parameters.put("reg_id", PushManager.getInstance().getGcmRegistrationId());
        }

        postRequest(url, false, parameters, new RequestListener() {
            @Override
            public void onRequestSucceed(Object result) {
                // The result is expected to be the response body as a String.
                String json = (String) result;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String data = jsonObject.getString("data");
                    // The account is stored and LOGGED_IN broadcast before the caller's callback
                    // runs, so listeners already see the new account. The catch also covers the
                    // caller's callback, so an exception thrown there is reported through onError
                    // too.
                    Account account = new Gson().fromJson(data, Account.class);
                    LoginManager.getInstance().setCurrentAccount(account);
                    LoginManager.getInstance().notifyListeners(LoginManager.LoginStatusEnum.LOGGED_IN);
                    loginListener.onRequestSucceed(result);
                } catch (Exception e) {
                    // Any failure while reading the account yields the generic message.
                    loginListener.onError(
                            new ServerError(getContext().getResources().getString(R.string.something_went_wrong)));
                }
            }

            @Override
            public void onError(ServerError e) {
                try {
                    // The error message is expected to hold the raw JSON body, with a numeric code
                    // under "data". A message that is not JSON, lacks "data", or whose "data" is
                    // not an integer ends in the catch below and yields the generic message.
                    JSONObject jsonObject = new JSONObject(e.getMessage());
                    String data = jsonObject.getString("data");
                    int code = Integer.parseInt(data);
                    // Server codes 0 to 4 map to specific messages. Code 2 and any unknown code
                    // both fall back to the generic "something went wrong" text.
                    switch (code) {
                        // Code 0: unknown e-mail or user name.
                        case 0:
                            loginListener.onError(
                                    new ServerError(getContext().getResources().getString(R.string.incorrect_email_username)));
                            break;
                        // Code 1: wrong password.
                        case 1:
                            loginListener.onError(
                                    new ServerError(
                                            getContext().getResources().getString(R.string.the_password_you_entered_is_incorrect_please_try_again)));
                            break;
                        case 2:
                            loginListener.onError(
                                    new ServerError(getContext().getResources().getString(R.string.something_went_wrong)));
                            break;
                        // Code 3: the account was registered through Facebook.
                        case 3:
                            loginListener.onError(
                                    new ServerError(
                                            getContext().getResources().getString(R.string.reasonFacebookRegisteredUser)));
                            break;
                        // Code 4: the account is not activated.
                        case 4:
                            loginListener.onError(
                                    new ServerError(
                                            getContext().getResources().getString(R.string.reasonAccountNotActivated)));
                            break;
                        default:
                            loginListener.onError(
                                    new ServerError(getContext().getResources().getString(R.string.something_went_wrong)));
                            break;
                    }
                } catch (Exception ex) {
                    // Any parse failure of the error body yields the generic message.
                    loginListener.onError(
                            new ServerError(getContext().getResources().getString(R.string.something_went_wrong)));

                }
            }
        });


    }

    /**
     * will make a logout request to the server to clear the cookies
     */
    public void logoutRequest(final RequestListener requestListener) {

        // notify world of logout
        EventBus.getDefault().post(new LogoutEvent());

        String logoutRequest = ServerApiManager.concatBaseUrl("community/api/logout/", false);
        String url = ServerApiManager.getFullURL(logoutRequest, null);

        // An empty map is passed instead of null, for requests without extra parameters.
        getRequest(url, false, new HashMap<String, String>() {{
        }}, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {
                if (requestListener != null) {
                    requestListener.onRequestSucceed(data);
                }
                // LOGGED_OUT is broadcast after the caller's callback, on both success and
                // failure.
                LoginManager.getInstance().notifyListeners(LoginManager.LoginStatusEnum.LOGGED_OUT);
            }

            @Override
            public void onError(ServerError error) {
                // will trigger logout even though server says no
                if (requestListener != null) {
                    // Logout goes ahead even when the server call fails. The caller still gets
                    // onRequestSucceed, but with the ServerError as its data, so callers must not
                    // assume a String here.
                    requestListener.onRequestSucceed(error);
                }
                LoginManager.getInstance().notifyListeners(LoginManager.LoginStatusEnum.LOGGED_OUT);
            }
        });

    }

    /**
     * will retrieve a list of sticker packs from the server for use in the app
     */
    public void getStickersPackRequest(final RequestListener requestListener) {

        String stickerPackRequest = ServerApiManager.concatBaseUrl("store/api/stickers/", false);
        String url = ServerApiManager.getFullURL(stickerPackRequest, null);

        getRequest(url, false, new HashMap<String, String>() {{

        }}, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {
                String json = (String) data;
                Gson gson = new Gson();
                StickersPackResponse stickersPackResponse;

                stickersPackResponse = gson.fromJson(json, StickersPackResponse.class);
                // save to memory
                ContentManager.getInstance().setStickerPackList(stickersPackResponse.getStickerPackList());
                // The caller gets the list itself, not the response wrapper.
                requestListener.onRequestSucceed(stickersPackResponse.getStickerPackList());

            }

            @Override
            public void onError(ServerError error) {
                requestListener.onError(error);
            }
        });

    }

    /**
     * will try to get from the server info on the user in context to the specific game
     *
     * @param tokenString     not used by the request
     * @param requestListener a request listener to handle post request actions
     * @param gameId          the id of the current game (to get the specific like)
     */
    public void getUserGameDataRequest(String tokenString, final RequestListener requestListener, String
            gameId) {

        String userGameDataRequest =
                ServerApiManager.concatBaseUrl("community/api/album/%s/liked", false);
        // gameId replaces %s, so gameId "42" gives "community/api/album/42/liked".
        String url = ServerApiManager.getFullURL(String.format(userGameDataRequest, gameId), null);

        getRequest(url, false, new HashMap<String, String>() {{

        }}, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {
                String json = (String) data;
                Gson gson = new Gson();
                UserGameDataResponse userGameDataResponse;
                try {
                    userGameDataResponse = gson.fromJson(json, UserGameDataResponse.class);
                    requestListener.onRequestSucceed(userGameDataResponse.getUserGameData());
                } catch (JsonSyntaxException e) {
                    // Only a Gson syntax failure is mapped to an error. The caller then gets a
                    // fixed message instead of the parser's.
                    requestListener.onError(new ServerError("Json Syntax Exception"));
                }
            }

            @Override
            public void onError(ServerError e) {
                requestListener.onError(e);
            }
        });
    }

    /**
     * will ask the server for the author info of a particular game
     *
     * @param gameId          the identifier of the desired game
     * @param requestListener a request listener to handle post request actions
     */
    public void getAuthorOfAGameRequest(String gameId, final RequestListener requestListener) {

        // The query string is part of the template, and getFullURL gets no extra parameters.
        // gameId "42" gives "…?album_store_id=42&light=1".
        String authorInfoRequest = ServerApiManager.concatBaseUrl("community/api/album/?album_store_id=%s&light=1", false);
        String url = ServerApiManager.getFullURL(String.format(authorInfoRequest, gameId), null);

        getRequest(url, false, new HashMap<String, String>() {{

        }}, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {
                String json = (String) data;
                Gson gson = new Gson();
                AuthorResponse authorResponse;
                authorResponse = gson.fromJson(json, AuthorResponse.class);
                // Only the author part of the parsed response reaches the caller.
                requestListener.onRequestSucceed(authorResponse.getAuthor());
            }

            @Override
            public void onError(ServerError e) {
                requestListener.onError(e);
            }
        });

    }

    /**
     * will "like" a particular game
     *
     * @param requestListener a request listener to handle post request actions
     * @param gameId          the id of the desired game
     */
    public void likeAlbumRequest(final RequestListener requestListener, String gameId) {

        String likeAlbumRequest = ServerApiManager.concatBaseUrl("community/api/album/%s/like", false);

        String url = ServerApiManager.getFullURL(String.format(likeAlbumRequest, gameId), null);

        getRequest(url, false, new HashMap<String, String>() {{

        }}, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {
                String json = (String) data;
                Gson gson = new Gson();
                StandardResponse standardResponse = gson.fromJson(json, StandardResponse.class);
                // The parsed StandardResponse is passed on without checking its status.
                requestListener.onRequestSucceed(standardResponse);
            }

            @Override
            public void onError(ServerError e) {
                requestListener.onError(e);
            }
        });


    }

    /**
     * will undo the "like" of a particular game
     *
     * @param requestListener a request listener to handle post request actions
     * @param gameId          the id of the desired game
     */
    public void unlikeAlbumRequest(final RequestListener requestListener, String gameId) {

        // The same map supplies the URL parameters and the request's extra parameters, so "unlike"
        // is passed both ways.
        String unlikeAlbumRequest = ServerApiManager.concatBaseUrl("community/api/album/%s/like", false);

        // the "unlike" flag set to "1" turns the like request into a removal
        HashMap<String, String> paramMap = new HashMap<String, String>() {{
            // The "unlike" flag is what sets this request apart from likeAlbumRequest; both use
            // the same path.
            put("unlike", "1");
        }};

        String url = ServerApiManager.getFullURL(String.format(unlikeAlbumRequest, gameId), paramMap);

        getRequest(url, false, paramMap, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {
                String json = (String) data;
                Gson gson = new Gson();
                StandardResponse standardResponse = gson.fromJson(json, StandardResponse.class);
                requestListener.onRequestSucceed(standardResponse);
            }

            @Override
            public void onError(ServerError e) {
                requestListener.onError(e);
            }
        });
    }

    /**
     * will report the server to "follow" a particular profile
     *
     * @param requestListener a request listener to handle post request actions
     * @param profileId       the id of the desired profile needed to follow
     */
    public void followRequest(final RequestListener requestListener, String profileId) {

        String followRequest = ServerApiManager.concatBaseUrl("community/api/profile/%s/follow/", true);
        String url = ServerApiManager.getFullURL(String.format(followRequest, profileId), null);

        getRequest(url, false, new HashMap<String, String>() {{

        }}, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {
                String json = (String) data;
                Gson gson = new Gson();
                StandardResponse standardResponse = gson.fromJson(json, StandardResponse.class);
                // The parsed StandardResponse is passed on unchanged; its content is not checked
                // here.
                requestListener.onRequestSucceed(standardResponse);
            }

            @Override
            public void onError(ServerError e) {
                requestListener.onError(e);
            }
        });

    }

    /**
     * will report the server to "unfollow" a particular profile
     *
     * @param requestListener a request listener to handle post request actions
     * @param profileId       the id of the desired profile needed to unfollow
     */
    public void unFollowRequest(final RequestListener requestListener, String profileId) {

        String followRequest = ServerApiManager.concatBaseUrl("community/api/profile/%s/follow/", true);
        String url = ServerApiManager.getFullURL(String.format(followRequest, profileId), null);

        getRequest(url, false, new HashMap<String, String>() {{

        }}, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {
                String json = (String) data;
                Gson gson = new Gson();
                StandardResponse standardResponse = gson.fromJson(json, StandardResponse.class);
                // Same path and parameters as followRequest; only the method name differs.
                requestListener.onRequestSucceed(standardResponse);
            }

            @Override
            public void onError(ServerError e) {
                requestListener.onError(e);
            }
        });

    }

    /**
     * will report the server of the user login has been successfully done to facebook
     *
     * @param parameters      to be passed with the request
     * @param requestListener a request listener to handle post request actions
     */
    public void facebookConnectRequest(HashMap<String, String> parameters, final RequestListener
            requestListener) {

        String deviceId = DeviceDataUtils.getDeviceUniqueIdentifier(getContext());
        // The caller's map is changed in place: dev_id, and reg_id when present, are added to it.
        parameters.put("dev_id", deviceId);

        if (!TextUtils.isEmpty(PushManager.getInstance().getGcmRegistrationId())) {
            parameters.put("reg_id", PushManager.getInstance().getGcmRegistrationId());
        }

        String path = ServerApiManager.concatBaseUrl("community/api/facebook_connect/", true);
        String url = ServerApiManager.getFullURL(path, null);
        postRequest(url, false, parameters, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {


                String json = (String) data;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String dataStr = jsonObject.getString("data");
                    Gson gson = new Gson();
                    Account account = gson.fromJson(dataStr, Account.class);
                    LoginManager.getInstance().setCurrentAccount(account);
                    LoginManager.getInstance().notifyListeners(LoginManager.LoginStatusEnum.LOGGED_IN);
                    // The caller receives only the "data" string of the response, not the full
                    // body as in login.
                    requestListener.onRequestSucceed(dataStr);
                } catch (JSONException e) {
                    requestListener.onError(new ServerError(e.getMessage()));
                }
            }

            @Override
            public void onError(ServerError e) {
                requestListener.onError(e);
            }
        });

    }

    /**
     * will report the server of the user login has been successfully done to google
     *
     * @param account         to be passed with the request
     * @param requestListener a request listener to handle post request actions
     */
    public void googleConnectRequest(GoogleSignInAccount account, final RequestListener requestListener) {


        String givenName = account.getGivenName();

        HashMap<String, String> parameters = new HashMap<>();
        if (account.getPhotoUrl() != null) {
            // Drops the last two characters of the photo URL and appends "200", so a URL ending in
            // "…96" is sent as "…200". A photo URL shorter than two characters would make
            // substring throw.
            String url = account.getPhotoUrl().toString().substring(0, account.getPhotoUrl().toString().length() - 2) + 200;
            parameters.put("picture", url);
        }
        // email and google_id come straight from the account and may be null.
        parameters.put("email", account.getEmail());
        parameters.put("google_id", account.getId());

        // username is sent only for a non-empty given name, but first_name below is always put,
        // even when null.
        if (!TextUtils.isEmpty(givenName)) {
            parameters.put("username", givenName);
        }

        parameters.put("first_name", givenName);
        parameters.put("last_name", account.getFamilyName());
        // gender is always sent as an empty string.
        parameters.put("gender", "");

        String deviceId = DeviceDataUtils.getDeviceUniqueIdentifier(getContext());
        parameters.put("dev_id", deviceId);

        if (!TextUtils.isEmpty(PushManager.getInstance().getGcmRegistrationId())) {
            parameters.put("reg_id", PushManager.getInstance().getGcmRegistrationId());
        }

        String path = ServerApiManager.concatBaseUrl("community/api/google_connect/", true);
        String url = ServerApiManager.getFullURL(path, null);
        postRequest(url, false, parameters, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {


                String json = (String) data;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String dataStr = jsonObject.getString("data");
                    Gson gson = new Gson();
                    Account account = gson.fromJson(dataStr, Account.class);
                    LoginManager.getInstance().setCurrentAccount(account);
                    LoginManager.getInstance().notifyListeners(LoginManager.LoginStatusEnum.LOGGED_IN);
                    // The caller receives only the "data" string of the response.
                    requestListener.onRequestSucceed(dataStr);
                } catch (JSONException e) {
                    requestListener.onError(new ServerError(e.getMessage()));
                }
            }

            @Override
            public void onError(ServerError e) {
                requestListener.onError(e);
            }
        });

    }

    /**
     * will report the server on push notification regId for the device
     *
     * @param authTokenString not used by the request
     * @param regID           a gcm regId to use
     * @param requestListener a request listener to handle post request actions
     */
    public void registerGcmRequest(String authTokenString, String regID, final RequestListener
            requestListener) {


        // The initializer captures regID, so regID must stay effectively final in this method.
        HashMap<String, String> parameters = new HashMap<String, String>() {{
            put("reg_id", regID);
        }};

        String deviceId = DeviceDataUtils.getDeviceUniqueIdentifier(getContext());
        parameters.put("dev_id", deviceId);

        String url = ServerApiManager.getFullURL(ServerApiManager.concatBaseUrl("community/api/gcm/register/", true),
                null);

        postRequest(url, false, parameters, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {
                String json = (String) data;
                Gson gson = new Gson();
                StandardResponse standardResponse =
                        gson.fromJson(json, StandardResponse.class);
                // The parsed StandardResponse is passed on without checking its status.
                requestListener.onRequestSucceed(standardResponse);
            }

            @Override
            public void onError(ServerError e) {
                requestListener.onError(e);
            }
        });

    }

    /**
     * will report the server of the sticker info of a run, ignoring the result
     *
     * @param token not used by the request
     * @param runId the id of the run to report, nothing is sent when it is 0
     */
    public void runReportStickerInfo(String token, int runId) {

        // Zero marks no run, so nothing is sent.
        if (runId == 0) {
            return;
        }

        String requestPrefix = ServerApiManager.concatBaseUrl("reports/api/sticker/", true);

        // runId 17 gives the prefix followed by "17/". The trailing slash is part of the path.
        String url = ServerApiManager.getFullURL(requestPrefix + runId + "/", null);

        HashMap<String, String> parameters = new HashMap<>();

        String deviceId = DeviceDataUtils.getDeviceUniqueIdentifier(getContext());
        parameters.put("dev_id", deviceId);

        if (!TextUtils.isEmpty(PushManager.getInstance().getGcmRegistrationId())) {
            parameters.put("reg_id", PushManager.getInstance().getGcmRegistrationId());
        }

        // The response is ignored.
        getRequest(url, false, parameters, null, getEmptyListener());
    }

    /**
     * will request the server the info on the publish options
     *
     * @param listener a request listener to handle post request actions
     */
    public void requestPublishOptions(final RequestListener listener) {

        // When offline, the listener is never called, unlike login, which reports an error.
        if (!isConnectedToInternet()) {
            return;
        }

        String url = ServerApiManager.getPublishOptionUrl();

        HashMap<String, String> parameters = new HashMap<>();

        String deviceId = DeviceDataUtils.getDeviceUniqueIdentifier(getContext());
        parameters.put("dev_id", deviceId);

        if (!TextUtils.isEmpty(PushManager.getInstance().getGcmRegistrationId())) {
            parameters.put("reg_id", PushManager.getInstance().getGcmRegistrationId());
        }

        getRequest(url, false, parameters, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {
                // in case it includes the phrase "Application not found" we throw an error
                String result = (String) data;
                // A null body, or one containing "Application not found", is reported as an error,
                // even though the request itself succeeded.
                if (result == null || result.contains("Application not found")) {
                    listener.onError(new ServerError(result));
                    return;
                }

                listener.onRequestSucceed(data);
            }

            @Override
            public void onError(ServerError e) {
                listener.onError(e);
            }
        });
    }

    /**
     * will report the server of the uploaded game
     *
     * @param parameters  will be sent in the post request as payload
     * @param authTokenId not used by the request
     */
    public void UploadGame(HashMap<String, String> parameters, String authTokenId, final
    RequestListener listener) {

        // When offline, nothing is sent and the listener is never called.
        if (isConnectedToInternet()) {
            String url = ServerApiManager.getUploadedRequestUrl();
            String deviceId = DeviceDataUtils.getDeviceUniqueIdentifier(getContext());
            // The caller's map gains dev_id, and reg_id when present.
            parameters.put("dev_id", deviceId);

            if (!TextUtils.isEmpty(PushManager.getInstance().getGcmRegistrationId())) {
                parameters.put("reg_id", PushManager.getInstance().getGcmRegistrationId());
            }

            postRequest(url, false, parameters, new RequestListener() {
                @Override
                public void onRequestSucceed(Object data) {
                    // The raw response is passed through unchanged.
                    listener.onRequestSucceed(data);
                }

                @Override
                public void onError(ServerError e) {
                    listener.onError(e);
                }
            });
        }
    }

    /**
     * will report the server of the results of a desired games
     *
     * @param serverUrl   the url to post the results to
     * @param parameters  will be sent in the post request as payload
     * @param authTokenId not used by the request
     */
    public void PostGameResults(String serverUrl, HashMap<String, String> parameters, String
            authTokenId, final RequestListener listener) {

        String deviceId = DeviceDataUtils.getDeviceUniqueIdentifier(getContext());
        // The caller's map gains dev_id. reg_id is not added on this path.
        parameters.put("dev_id", deviceId);

        postRequest(serverUrl, false, parameters, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {
                // The raw response is passed through unchanged.
                listener.onRequestSucceed(data);
            }

            @Override
            public void onError(ServerError e) {
                listener.onError(e);
            }
        });
    }

    /**
     * Will report the server of a purchase in app
     *
     * @param serverUrl   the url to post the purchase info to
     * @param params      will be sent in the post request as payload
     * @param tokenString not used by the request
     */
    public void reportPurchaseInfo(String serverUrl, HashMap<String, String> params, String tokenString, final
    RequestListener listener) {

        String deviceId = DeviceDataUtils.getDeviceUniqueIdentifier(getContext());
        // The caller's map gains dev_id.
        params.put("dev_id", deviceId);

        postRequest(serverUrl, false, params, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {
                // The raw response is passed through unchanged.
                listener.onRequestSucceed(data);
            }

            @Override
            public void onError(ServerError e) {
                listener.onError(e);
            }
        });
    }

    /**
     * will ask the server a sticker search query
     *
     * @param searchString the full search url
     * @param listener     a request listener to handle post request actions
     */
    public void getImageSearch(String searchString, final RequestListener listener) {

        final HashMap<String, String> headersMap = new HashMap<>();
        // Search requests carry this header; the other request helpers do not set it.
        headersMap.put("tinysearchtoken", "YOUR_TINYSEARCH_TOKEN");

        // searchString is used as the full URL with no base URL added.
        getRequest(searchString, false, new HashMap<String, String>() {{
        }}, headersMap, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {
                // The raw response is passed through unchanged.
                listener.onRequestSucceed(data);
            }

            @Override
            public void onError(ServerError error) {
                listener.onError(error);
            }
        });


    }

    /**
     * will report the server of "opting in" a particular event
     */
    public void getOptInRequest() {
        // Fire-and-forget: the response is ignored.
        getRequest(ServerApiManager.getOptInUrl(), false, new HashMap<String, String>() {{
        }}, null, getEmptyListener());
    }

    /**
     * will report the server of "opting out" a particular event
     */
    public void getOptOutRequest() {
        // Fire-and-forget: the response is ignored.
        getRequest(ServerApiManager.getOptOutUrl(), false, new HashMap<String, String>() {{
        }}, null, getEmptyListener());
    }

    /**
     * make an http get request
     *
     * @param url             the url link for the request
     * @param isJsonHeader    mark this header as json or not
     * @param extraParameters to be passed within the request
     * @param headers         extra headers for the request, may be null
     * @param requestListener a request listener to handle post request actions
     */
    public void getRequest(String url, boolean isJsonHeader, HashMap<String, String> extraParameters,
                           HashMap<String, String> headers, RequestListener requestListener) {
        // The request object is neither stored nor returned, so callers have no handle to it.
        new AlvoVanRetrofitGetRequest(url, isJsonHeader, headers, extraParameters, requestListener);
    }

    /**
     * will test to see if there is a connection to the internet
     *
     * @return a boolean indicating if there is an internet connection
     */
    public boolean isConnectedToInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context
                .CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo;
        // Without a connectivity service, the device is treated as offline.
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        } else {
            networkInfo = null;
        }

        // A network that is still connecting also counts as connected.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * will build the extra headers sent with the requests
     */
    public Map<String, String> getExtraHeaders() {
        Map<String, String> params = new HashMap<>();
        // Every header map asks for form-encoded bodies.
        params.put("Content-Type", "application/x-www-form-urlencoded");
        if (!params.containsKey("TINYTOKEN")) {

            // The token of the logged-in account is used when there is one; otherwise the fixed
            // default token is sent.
            if (LoginManager.getInstance() != null
                    && LoginManager.getInstance().getCurrentAccount() != null) {
                params.put("TINYTOKEN",
                        LoginManager.getInstance().getCurrentAccount().getToken());
            } else {
                params.put("TINYTOKEN", "YOUR_DEFAULT_TINYTOKEN");
            }
        }
        // TINYDEVICEID is sent only for a non-empty device id.
        if (!TextUtils.isEmpty(
                DeviceDataUtils.getDeviceUniqueIdentifier(AlvoVanApplication.getAppContext()))) {
            params.put("TINYDEVICEID", DeviceDataUtils.getDeviceUniqueIdentifier(AlvoVanApplication
                    .getAppContext()));
        }


        // The stored cookies are sent on every request built with these headers.
        params.put("Cookie", SharedPrefManager.getInstance().getCookiesString());

        return params;
    }

    /**
     * will post a bio to the server in order to update the profile
     *
     * @param profileId       the id of the profile to update
     * @param bio             the desired biography
     * @param requestListener a request listener to handle post request actions
     */
    public void postProfileBio(String profileId, String bio, RequestListener requestListener) {

        // The profile id is placed in the URL by ServerApiManager.
        String url = ServerApiManager.getUpdateBioURL(profileId);

        HashMap<String, String> params = new HashMap<>();
        params.put("bio", bio);

        // The caller's listener receives the raw response without any parsing.
        postRequest(url, false, params, requestListener);
    }

    /**
     * Post request.
     *
     * @param path            the path of the request
     * @param isJsonHeader    is json request
     * @param paramMap        to be sent as post fields
     * @param requestListener a request listener to handle post request actions
     */
    public void postRequest(String path, boolean isJsonHeader, HashMap<String, String> paramMap,
                            final RequestListener requestListener) {
        // Post requests pass no extra headers here.
        new AlvoVanRetrofitPostRequest(path, isJsonHeader, null, paramMap, requestListener);

    }

    /**
     * Post request with a raw string body.
     *
     * @param path            the path of the request
     * @param isJsonHeader    is json request
     * @param user            the string to be sent as the request body
     * @param requestListener a request listener to handle post request actions
     */
    public void postRequest(String path, boolean isJsonHeader, String user, final RequestListener
            requestListener) {
        // The string is sent as the body instead of form fields.
        new AlvoVanRetrofitPostRequest(path, isJsonHeader, null, user, requestListener);

    }

    /**
     * will safely post a message to the slack channel
     *
     * @param jsonObject the object to be posted
     */
    public void postToSlack(JSONObject jsonObject) {
        String debug = jsonObject.toString();
        // The debug channel is used as the request URL, and nothing is sent when it is empty. The
        // body is the JSON text sent as a raw string with the JSON flag set.
        if (!AlvoVanApplication.SLACK_DEBUG_CHANNEL.isEmpty() && debug != null) {
            postRequest(AlvoVanApplication.SLACK_DEBUG_CHANNEL, true, jsonObject.toString(),
                    getEmptyListener
                            ());
        }
    }

    /**
     * will navigate through an object to convert key-values into a map
     *
     * @param object the object to be parsed
     * @return a map of objects
     * @throws JSONException in cases of parsing problems
     */
    private static HashMap<String, String> toMap(JSONObject object) throws JSONException {
        HashMap<String, String> map = new HashMap<>();

        // A missing object and JSONObject.NULL both give an empty map rather than an exception.
        if (object == null || object == JSONObject.NULL) {
            return map;
        }

        // Results are collected in "keys"; "map" is returned only for the null case. Nested values
        // are flattened with String.valueOf, so {"a":{"b":1},"c":[1,2]} becomes "a" -> "{b=1}" and
        // "c" -> "[1, 2]". Key order in the result is not defined.
        HashMap<String, String> keys = new HashMap<>();
        Iterator iterator = object.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Object value;
            value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            keys.put(key, String.valueOf(value));
        }
        // Holds every key of the object, each value as a string.
        return keys;
    }

    /**
     * will parse an array of objects into a list
     *
     * @param array the array of objects
     * @return a list of the values, with nested objects and arrays converted
     * @throws JSONException in case of parsing problems
     */
    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Nested arrays and objects are converted recursively. Unlike toMap, the converted
            // values are kept as List and HashMap objects, not strings.
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        // Keeps the order of the array.
        return list;
    }

    /**
     * will ask the server for the e-mail lookup
     *
     * @param emailLookup   the given e-mail
     * @param emailListener a callback with the results fetched
     */
    public void emailLookup(String emailLookup, final EmailLookupListener emailListener) {
        String url;
        try {
            url = ServerApiManager.getEmailLookupUrl() + "?auth=" + URLEncoder.encode(emailLookup, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // The stack trace is printed and the listener is never called.
            e.printStackTrace();
            return;
        }

        getRequest(url, false, new HashMap<String, String>() {{
        }}, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {
                // A null or non-String result is reported as "No data returned".
                if (data != null && data instanceof String) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) data);
                        LogUtils.log("returned " + jsonObject.toString());
                        int userId;
                        try {
                            // getInt also accepts a numeric string, so "data": "42" yields 42.
                            // Anything that cannot be read as a number yields -1.
                            userId = jsonObject.getInt("data");
                        } catch (JSONException e1) {
                            // no usable id in the response
                            userId = -1;
                        }
                        // -1 means no user was found for the address.
                        emailListener.onUserSearch(userId);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not JSON is reported with the parser message.
                        emailListener.onError("Wrong format " + e.getMessage());
                        return;
                    }
                } else {
                    // Reached for a null or non-String result.
                    emailListener.onError("No data returned");
                }
            }

            @Override
            public void onError(ServerError error) {
                String message = error.getMessage();

                // A "not found" error, in any letter case, is reported as a search with no user
                // (-1), the same value used when "data" holds no usable id. All other errors go to
                // onError.
                if (message != null && message.toLowerCase().contains("not found")) {
                    emailListener.onUserSearch(-1);
                } else {
                    emailListener.onError(message);
                }
            }
        });

    }

    /**
     * will ask the server to update a user
     */
    public void updateUserProfile(final String reqTag, boolean shouldUpdatePic, final RequestListener requestListener) {

        final Account account = LoginManager.getInstance().getCurrentAccount();
        // When logged out, nothing is sent and the listener is never called.
        if (account == null) {
            // don't want to upload this when logged out
            return;
        }

        // getAgeLanguageParams dereferences the current account, so it may only run after the null
        // check above.
        final HashMap<String, String> params = getAgeLanguageParams();

        if (shouldUpdatePic) {


            // user_type_id is sent only together with a picture update.
            params.put("user_type_id", String.valueOf(account.getUserType()));

            final String url = genPictureURL(account.getUserType());

            // The preferences request is sent whether the picture update succeeds or fails. On
            // success it is sent before the local account picture changes.
            updatePicture(url, new QuickRegisterListener() {
                @Override
                public void onSuccess(Object data, boolean isObjectData) {
                    userPreferencesApiRequest(reqTag, params, requestListener);
                    // The current account is read again because the user may have logged out while
                    // the picture request was in flight.
                    if (LoginManager.getInstance().getCurrentAccount() != null) {
                        LoginManager.getInstance()
                                .getCurrentAccount()
                                .setPicture(url);
                    }
                    // The image-change notice is sent only after a successful picture update.
                    NotificationManager.getInstance().broadcast(new ProfileImageChangeNotification());
                }

                @Override
                public void onError(String message) {
                    // A failed picture update does not stop the preferences request.
                    userPreferencesApiRequest(reqTag, params, requestListener);
                }
            });
        } else {
            // Without a picture update, only the preferences request is sent.
            userPreferencesApiRequest(reqTag, params, requestListener);
        }
    }

    /**
     * will generate a picture URL
     *
     * @param value the user type
     * @return the desired url
     */
    private String genPictureURL(int value) {
        // userType 3 gives ".../default/ut3.png".
        return "https://cdn.example/profile_pictures/default/" + "ut" +
                "" +
                value + ".png";
    }

    /**
     * will return the params of age and language
     *
     * @return a map of the desired params
     */
    private HashMap<String, String> getAgeLanguageParams() {
        // Precondition: a current account must exist, since its getters are called directly.
        Account account = LoginManager.getInstance().getCurrentAccount();
        final HashMap<String, String> params = new HashMap<>();
        String deviceId = DeviceDataUtils.getDeviceUniqueIdentifier(getContext());
        params.put("dev_id", deviceId);

        // Zero means no preference, and the key is left out instead of sending "0". The same rule
        // applies to the language below.
        if (account.getPreferredAgeGroup() != 0) {
            params.put("age_group_id", String.valueOf(account.getPreferredAgeGroup()));
        }

        if (account.getPreferredLanguage() != 0) {
            params.put("language_id", String.valueOf(account.getPreferredLanguage()));
        }
        // The map always holds dev_id; the other keys depend on the account.
        return params;
    }

    /**
     * will ask the server to update a user's age and language
     *
     * @param reqTag          the request tag
     * @param requestListener the callback to be called on return
     */
    public void updateAgeLanguage(final String reqTag, final RequestListener requestListener) {

        // Unlike updateUserProfile, this path does not check for a logged-in account, so callers
        // must make sure one exists. getAgeLanguageParams reads it without a null check.
        final HashMap<String, String> params = getAgeLanguageParams();

        // The listener receives the raw response.
        userPreferencesApiRequest(reqTag, params, requestListener);
    }

    /**
     * will make a request to the server to update the user's preferences
     *
     * @param reqTag          the request tag
     * @param params          to be added as params within the request
     * @param requestListener the callback to be called on return
     */
    private void userPreferencesApiRequest(final String reqTag, final HashMap<String, String> params,
                                           final RequestListener requestListener) {

        // The same update URL serves both preference and profile updates.
        String url = ServerApiManager.getUpdateUserURL();
        if (params != null) {
            // The full parameter map, device id included, goes to the log.
            LogUtils.log("preferences request " + params.toString());
        }

        postRequest(url, false, params, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {
                // The raw response is passed through unchanged.
                requestListener.onRequestSucceed(data);
            }

            @Override
            public void onError(ServerError error) {
                requestListener.onError(error);
            }
        });
    }

    /**
     * will ask the server to quickly register the user
     *
     * @param username      the desired username
     * @param password      the password selected
     * @param type          user type
     * @param language      user preferred language
     * @param ageGroup      user age group
     * @param quickListener a callback to return the result of the request
     */
    public void quickRegister(String username, String password, String
            type,
                              String language,
                              String ageGroup,
                              final QuickRegisterListener quickListener) {

        String url = ServerApiManager.getQuickRegisterUrl();

        HashMap<String, String> params = new HashMap<>();

        // The user name is sent under the "email" key. All values are passed as given, null
        // included.
        params.put("email", username);
        params.put("password", password);
        params.put("user_type_id", type);
        params.put("language_id", language);
        params.put("age_group_id", ageGroup);

        // The shared listener reports whether "data" came back as a string or another JSON value.
        postRequest(url, false, params, generateRequestListener(quickListener));
    }

    /**
     * will ask the server to update the user information
     *
     * @param firstName     the user name as desired by them
     * @param lastName      the user last name
     * @param dob           the user birth year
     * @param quickListener a callback to return the result of the request
     */
    public void updateUser(String firstName,
                           String lastName,
                           int dob,
                           final QuickRegisterListener quickListener) {

        String url = ServerApiManager.getUpdateUserURL();

        HashMap<String, String> postVars = new HashMap<>();
        postVars.put("first_name", firstName);
        // last_name is left out when null; first_name is always sent.
        if (lastName != null) {
            postVars.put("last_name", lastName);
        }
        // birthyear is always sent, including "0" when dob is 0.
        postVars.put("birthyear", String.valueOf(dob));

        postRequest(url, false, postVars, generateRequestListener(quickListener));
    }

    /**
     * will generate a request listener to deliver post requests results
     *
     * @param listener the listener to use and return the result of the request
     * @return a request listener object to be passed on other requests
     */
    private RequestListener generateRequestListener(final QuickRegisterListener listener) {
        return new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {
                if (data != null && data instanceof String) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) data);

                        Object dataValue = jsonObject.get("data");

                        // isObjectData is false only when "data" is a JSON string. Objects,
                        // arrays, numbers and booleans all give true. A response with no "data"
                        // key throws and is reported as "Wrong format". The listener receives the
                        // whole raw response, not the "data" value.
                        if (dataValue instanceof String) {
                            listener.onSuccess(data, false);
                        } else {
                            listener.onSuccess(data, true);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not JSON, or that lacks "data", is reported with the
                        // parser message.
                        listener.onError("Wrong format " + e.getMessage());
                    }
                } else {
                    // Reached for a null or non-String result.
                    listener.onError("No data returned");
                }
            }

            @Override
            public void onError(ServerError error) {
                // Only the message text of the ServerError reaches the listener.
                listener.onError(error.getMessage());
            }
        };
    }

    /**
     * will ask the server to update user's picture
     *
     * @param pictureUrl    the url of the desired picture
     * @param quickListener a callback to return the result of the request, may be null
     */
    public void updatePicture(String pictureUrl, final QuickRegisterListener quickListener) {

        String url = ServerApiManager.getPictureUpdatePath();

        HashMap<String, String> params = new HashMap<>();

        params.put("picture", pictureUrl);

        postRequest(url, false, params, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {

                // A null listener is allowed; the response is then neither parsed nor checked.
                if (quickListener == null) {
                    return;
                }

                if (data != null && data instanceof String) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) data);

                        Object dataValue = jsonObject.get("data");

                        if (dataValue instanceof String) {
                            quickListener.onSuccess(data, false);
                        } else {
                            quickListener.onSuccess(data, true);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not JSON, or that lacks "data", is reported with the
                        // parser message.
                        quickListener.onError("Wrong format " + e.getMessage());
                    }
                } else {
                    // Reached for a null or non-String result.
                    quickListener.onError("No data returned");
                }
            }

            @Override
            public void onError(ServerError error) {
                if (quickListener == null) {
                    return;
                }
                // Only the message text is passed on, and only to a non-null listener.
                quickListener.onError(error.getMessage());
            }
        });
    }

    /**
     * safely return an object representing and empty listener
     *
     * @return an object representing the empty listener
     */
    @NonNull
    public RequestListener getEmptyListener() {
        // A new no-op listener is made on each call. Results and errors passed to it are dropped.
        return new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {

            }

            @Override
            public void onError(ServerError error) {

            }
        };
    }


    public void getPrivacyPolicyRequest() {
        // Fire-and-forget: the response is ignored.
        getRequest(ServerApiManager.getPrivacyPolicyOptInUrl(), false, new HashMap<String, String>() {{
        }}, null, getEmptyListener());
    }

}
