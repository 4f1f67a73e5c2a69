/*
 * Loads the publish options JSON from the server, caches the raw string in shared preferences, and
 * parses it with Gson into a PublishOptionsResponse with lookup maps. loadPublishOptions first
 * reports offline to the listener, then serves the cache when one exists and no reload is forced,
 * and otherwise sends a request. A successful request stores the string, clears FORCE_CLOSE_APP
 * and delivers the parsed result. A failed request falls back to the cache. Parse failures are
 * logged and never reach the listener.
 */
package com.alvovan.lib.utils;

import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.listeners.PublishOptionsListener;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.RequestListener;

import java.util.HashMap;

public class PublishOptionsManager {
    private static final String TAG = PublishOptionsManager.class.getSimpleName();

    public static boolean isPublishOptionsLoaded() {
        // Counts as loaded only if the key exists and is non-empty. loadPublishOptions checks only
        // that the key exists, so an empty cached string would be served and would then fail to
        // parse.
        return SharedPrefManager.getInstance().contains(sharedPrefKey.PUBLISH_OPTIONS_RESPONSE.getValue())
                && !SharedPrefManager.getInstance().getString(sharedPrefKey.PUBLISH_OPTIONS_RESPONSE.getValue()).equals("");
    }

    public static synchronized void loadPublishOptions(final PublishOptionsListener listener) {
        loadPublishOptions(listener, false);
    }

    public static synchronized void loadPublishOptions(final PublishOptionsListener listener, boolean forceReload) {
        if (!RequestsManager.getInstance().isConnectedToInternet()) {
            if (listener != null) {
                listener.onOffline();
            }
            return;
        }

        //Load prev publish options
        if (SharedPrefManager.getInstance().contains(sharedPrefKey.PUBLISH_OPTIONS_RESPONSE.getValue()) && !forceReload) {
            trySendOnResponse(getSharedPrefPublishOptions(), listener);
            return;
        }

        RequestsManager.getInstance().requestPublishOptions(new RequestListener() {
            @Override
            public void onRequestSucceed(Object object) {
                String response = (String) object;

                //Put publish options in shared pres
                SharedPrefManager.getInstance().putString(sharedPrefKey.PUBLISH_OPTIONS_RESPONSE.getValue(), response);
                // A successful fetch always resets FORCE_CLOSE_APP to false.
                SharedPrefManager.getInstance().putBoolean(sharedPrefKey.FORCE_CLOSE_APP.getValue(), false);

                trySendOnResponse(response, listener);
            }

            @Override
            public void onError(ServerError error) {
                // With no cache, the listener gets no callback at all on error.
                if (SharedPrefManager.getInstance().contains(sharedPrefKey.PUBLISH_OPTIONS_RESPONSE.getValue()))
                    trySendOnResponse(getSharedPrefPublishOptions(), listener);

            }
        });


    }

    /**
     * @param response - the Json response
     * @param listener - the listener for the result
     *                 Try Parse the response string and set it to the listener
     */
    private static void trySendOnResponse(String response, PublishOptionsListener listener) {
        // A null listener skips parsing entirely. A null response makes parsing throw, and that is
        // only logged.
        try {
            if (listener != null)
                listener.onResponse(parsePublishOptionsString(response));
            Log.d(TAG, "loadPublishOptions: " + response);
        } catch (Exception e) {
            Log.e(TAG, "loadPublishOptions: " + response, e);
        }
    }

    /**
     * @return Return the Json response saved in shared prefs
     */
    private static String getSharedPrefPublishOptions() {
        if (SharedPrefManager.getInstance().contains(sharedPrefKey.PUBLISH_OPTIONS_RESPONSE.getValue()))
            return SharedPrefManager.getInstance().getString(sharedPrefKey.PUBLISH_OPTIONS_RESPONSE.getValue());
        return null;
    }

    /**
     * @param response - the Json response
     * @return Try Parse the response string
     */
    private static PublishOptionsResponse parsePublishOptionsString(String response) throws JsonSyntaxException {
        // Gson returns null for null or empty input; that case is turned into a
        // JsonSyntaxException.
        PublishOptionsResponse optionsResponse = new Gson().fromJson(response, PublishOptionsResponse.class);
        if (optionsResponse == null) {
            throw new JsonSyntaxException("Parsing is null");
        }

        // The maps are rebuilt on every parse, with descriptions upper-cased. For example,
        // description "en" with title "English" maps "EN" to "English" and the id to "EN". Missing
        // data or lists throw, and callers catch that as a generic Exception.
        optionsResponse.descToTitle = new HashMap<>();
        optionsResponse.idToDescription = new SparseArray<>();
        optionsResponse.ageGroupById = new SparseArray<>();

        for (PublishOptionsResponse.IDTitle idTitle : optionsResponse.data.languages) {
            optionsResponse.descToTitle.put(idTitle.description.toUpperCase(), idTitle.title);
            optionsResponse.idToDescription.put(idTitle.id, idTitle.description.toUpperCase());
        }
        for (PublishOptionsResponse.IDTitle idTitle : optionsResponse.data.age_groups) {
            optionsResponse.ageGroupById.put(idTitle.id, idTitle.title);
        }
        return optionsResponse;
    }


    /**
     * @return The parsed shared prefs publish options string
     */
    public static PublishOptionsResponse getPublishOptions() {
        // Re-parses the cached string on every call. Any failure, including having no cached
        // string, gives null.
        PublishOptionsResponse option = null;
        try {
            option = parsePublishOptionsString(getSharedPrefPublishOptions());

        } catch (Exception e) {

        }
        return option;
    }

}
