/*
 * Builds and sends HTTP requests through one shared Retrofit service and hands each outcome to a
 * RequestListener. Creating an object does all the work: the constructor picks a form or query
 * call, or a JSON-body call, from RetrofitService, and makeRequest enqueues it. The Retrofit
 * instance and the service proxy live in static fields and are created lazily on first use, so all
 * requests share one OkHttp client. That client's interceptor copies RequestsManager's extra
 * headers onto each outgoing request. The callback stores Set-Cookie values, checks the body text
 * for a bad token and for failure, and then reports through the listener.
 */
package com.alvovan.lib.server.common;

import android.support.annotation.NonNull;
import android.util.Log;

import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.listeners.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Base for the GET and POST request classes in this package; its constructors send the request
 * immediately.
 */
class AlvoVanRetrofitRequest {

    private static final String TAG = AlvoVanRetrofitRequest.class.getSimpleName();

    private static final String URL = "https://www.content-service.example/";
    private static volatile Retrofit retrofit = null;
    private static volatile RetrofitService retrofitService = null;
    /**
     * Read later inside the asynchronous callback; when true, a bad-token response does not
     * trigger requireLogin.
     */
    private final boolean mSkipBadTokenCheck;

    /**
     * Creates the shared Retrofit on first call with an OkHttp client that carries the session
     * interceptor; later calls return the stored instance.
     */
    private Retrofit getRetrofit() {
        if (retrofit == null) {
            synchronized (AlvoVanRetrofitRequest.class) {
                OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

                // The interceptor runs when the call is actually sent, so extra headers changed
                // after construction but before sending are still applied.
                SessionRequestInterceptor interceptor = new SessionRequestInterceptor();
                httpClientBuilder.addInterceptor(interceptor);

                // Body logging only for non-release build types
                if (!"release".contains("release")) {
                    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                    logging.setLevel(HttpLoggingInterceptor.Level.BODY);
                    httpClientBuilder.addInterceptor(logging);
                }
                retrofit = new Retrofit.Builder()
                        .client(httpClientBuilder.build())
                        .baseUrl(URL)
                        .build();
            }
        }
        return retrofit;
    }


    /**
     * Returns the shared service proxy, creating it from getRetrofit on first use; both
     * constructors call this before building a Call.
     */
    private RetrofitService getInstance() {
        if (retrofitService == null) {
            synchronized (AlvoVanRetrofitRequest.class) {
                retrofitService = getRetrofit().create(RetrofitService.class);
            }
        }
        return retrofitService;
    }

    /**
     * Sends a POST or GET request
     *
     * @param type            POST/GET
     * @param urlPart         Rest API url part
     * @param requestHeaders  Request headers
     * @param requestParams   Request parameters, added to the general parameters
     * @param requestListener Request listener, will be triggered when request finished
     */
    AlvoVanRetrofitRequest(RequestType type, String urlPart, boolean skipBadTokenCheck,
                           HashMap<String, String> requestHeaders, HashMap<String, String> requestParams,
                           RequestListener requestListener) {
        RetrofitService retrofitService = getInstance();

        // Request params are copied over the general ones, so a key in both takes the request's
        // value: general {a=1} plus request {a=2, b=3} sends a=2 and b=3.
        HashMap<String, String> generalParams = ServerApiManager.getGeneralParams();
        if (requestParams != null) {
            generalParams.putAll(requestParams);
        }
        Call<ResponseBody> call;
        // A null header map selects the overloads without @HeaderMap; for GET the params become
        // the query string, and for POST they become form fields.
        if (requestHeaders != null) {
            if (type == RequestType.GET) {
                call = retrofitService.getResponse(urlPart, requestHeaders, generalParams);
            } else {
                call = retrofitService.postResponse(urlPart, requestHeaders, generalParams);
            }
        } else {
            if (type == RequestType.GET) {
                call = retrofitService.getResponse(urlPart, generalParams);
            } else {
                call = retrofitService.postResponse(urlPart, generalParams);
            }
        }
        // Set before makeRequest, so the callback that runs after enqueue sees the final value.
        mSkipBadTokenCheck = skipBadTokenCheck;
        makeRequest(call, urlPart, requestListener);
    }

    /**
     * Always a POST; general params are not merged here, and the body is the JSON string exactly
     * as given.
     */
    AlvoVanRetrofitRequest(String urlPart, boolean skipBadTokenCheck, HashMap<String, String> requestHeaders, String jsonRowParams, RequestListener requestListener) {
        // With no charset in the media type, OkHttp encodes the string as UTF-8.
        RequestBody jsonBody = RequestBody.create(MediaType.parse("application/json"), jsonRowParams);

        RetrofitService retrofitService = getInstance();
        Call<ResponseBody> call;
        if (requestHeaders != null) {
            call = retrofitService.postResponse(urlPart, requestHeaders, jsonBody);
        } else {
            call = retrofitService.postResponse(urlPart, jsonBody);
        }
        mSkipBadTokenCheck = skipBadTokenCheck;
        makeRequest(call, urlPart, requestListener);
    }

    /**
     * Enqueues the call so it runs off the calling thread; results reach the caller only through
     * the listener, never as a return value.
     */
    private void makeRequest(Call<ResponseBody> call, final String urlPart, final RequestListener requestListener) {
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    Headers responseHeaders = response.headers();

                    // Header names are distinct, and Headers.values returns every value for a
                    // name. The list can be empty, and it is still stored.
                    List<String> cookiesList = new ArrayList<>();
                    if (responseHeaders != null) {
                        Set<String> names = responseHeaders.names();
                        for (String name : names) {
                            if (name.startsWith("Set-Cookie")) {
                                cookiesList.addAll(responseHeaders.values(name));
                            }
                        }
                    }
                    // Cookies are stored before the body is read, so they are kept even if reading
                    // the body throws.
                    SharedPrefManager.getInstance().storeCookies(cookiesList);

                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        // Non-success statuses carry their text in errorBody, so that text goes
                        // through the same bad-token and failure checks.
                        responseBody = response.errorBody();
                    }
                    if (responseBody != null) {
                        // string() reads the whole body and closes it, so it can be read only
                        // once; everything below uses resultString.
                        String resultString = responseBody.string();
                        printToLog(resultString, urlPart, true);
                        // The bad-token check is separate from the failure check, so after
                        // requireLogin the listener is still called with onError or
                        // onRequestSucceed.
                        if (!mSkipBadTokenCheck && Server.Utils.isBadToken(resultString)) {
                            AlvoVanApplication.getApplicationInstance().requireLogin(null);
                        }
                        // Failure is judged from the response text by Server.Utils, not from the
                        // HTTP status code.
                        if (Server.Utils.isRequestFailed(resultString)) {
                            requestListener.onError(new ServerError(resultString));
                        } else {
                            // play_count may arrive as a boolean; turn it into a number
                            if (resultString.contains("\"play_count\": false")) {
                                // Only the exact text with one space after the colon matches:
                                // {"play_count": true} becomes {"play_count": 1}, but
                                // "play_count":true without the space is passed on unchanged.
                                resultString = resultString.replaceAll("\"play_count\": false", "\"play_count\": 0");
                            }
                            if (resultString.contains("\"play_count\": true")) {
                                resultString = resultString.replaceAll("\"play_count\": true", "\"play_count\": 1");

                            }
                            requestListener.onRequestSucceed(resultString);
                        }
                    }
                } catch (IOException e) {
                    // The listener is notified before logging; the exception message can be null,
                    // and it is passed on as is.
                    requestListener.onError(new ServerError(e.getMessage()));
                    printToLog(e.getMessage(), urlPart, false);
                }
            }


            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                // Covers network errors, timeouts and cancellation; a null message is formatted as
                // "null" in the log.
                printToLog(throwable.getMessage(), urlPart, false);
                requestListener.onError(new ServerError(throwable.getMessage()));
            }
        });
    }

    /**
     * Logs the URL part with the full text, at debug level for results and at error level for
     * failures.
     */
    private void printToLog(String str, String urlStr, boolean success) {
        String message = String.format("URL: %s >>> result: %s", urlStr, str);
        if (success) {
            Log.d(TAG, message);
        } else {
            Log.e(TAG, message);
        }
    }

    interface RetrofitService {

        @FormUrlEncoded
        @POST
        Call<ResponseBody> postResponse(@Url String urlPart, @FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST
        Call<ResponseBody> postResponse(@Url String urlPart, @HeaderMap Map<String, String> headers, @FieldMap Map<String, String> params);

        /**
         * The fixed JSON Content-Type is sent together with the entries of the header map.
         */
        @retrofit2.http.Headers("Content-Type: application/json")
        @POST
        Call<ResponseBody> postResponse(@Url String urlPart, @HeaderMap Map<String, String> headers, @Body RequestBody body);

        @retrofit2.http.Headers("Content-Type: application/json")
        @POST
        Call<ResponseBody> postResponse(@Url String urlPart, @Body RequestBody body);

        @GET
        Call<ResponseBody> getResponse(@Url String urlPart, @QueryMap Map<String, String> params);

        @GET
        Call<ResponseBody> getResponse(@Url String urlPart, @HeaderMap Map<String, String> headers, @QueryMap Map<String, String> params);
    }

    class SessionRequestInterceptor implements Interceptor {

        @Override
        @NonNull
        public okhttp3.Response intercept(@NonNull Chain chain) throws IOException {
            Request original = chain.request();
            Request.Builder builder = original.newBuilder();
            // Adds the map from RequestsManager to the headers already on the request.
            for (Map.Entry<String, String> entry : RequestsManager.getInstance().getExtraHeaders().entrySet()) {
                // header() replaces any existing value with the same name, so an extra header
                // overrides one set from the caller's header map.
                builder.header(entry.getKey(), entry.getValue());
            }
            // Rebuilds with the original method and body, so only the headers differ from the
            // incoming request.
            builder.method(original.method(), original.body());
            Request request = builder.build();

            return chain.proceed(request);
        }
    }
}
