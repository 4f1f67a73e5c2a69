package com.alvovan.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.alvovan.lib.R;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.listeners.ShareListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.DescriptionResponse;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.RequestListener;

import java.util.HashMap;

/**
 * Sharing through the system share sheet, and opening links outside the app.
 */
public class ShareUtils {
    private static final String TAG = ShareUtils.class.getSimpleName();

    /**
     * The invitation to the app, with its store link.
     */
    public static String getMessageForShareAlvoVanBySms(Activity activity) {
        return activity.getString(R.string.share_app_message,
                Params.GOOGLE_PLAY_SEARCH_PREFIX + activity.getPackageName());
    }

    public static void handleShare(Activity activity, String text) {
        shareText(activity, text);
    }

    /**
     * Shares a game's link. A logged-out user is asked to log in first, and a game that is not on
     * the server (never uploaded, or edited since) must be uploaded first. Otherwise the album
     * description is fetched for the game's name, then the share sheet opens.
     */
    public static void shareGame(final Context context, Game game, final ShareListener listener) {
        if (!LoginManager.getInstance().isLoggedIn()) {
            listener.onLoginNeeded();
            return;
        }
        if (game == null || game.metaInfo == null) {
            return;
        }
        final String storePk = game.metaInfo.storePk;
        if (TextUtils.isEmpty(storePk) || game.metaInfo.editedButNotUploaded) {
            listener.onUploadToServerNeeded();
            return;
        }
        listener.onGetDescriptionStart();
        String url = ServerApiManager.getAlbumDescriptionWithStorePkUrl(storePk);
        RequestsManager.getInstance().getRequest(url, false, new HashMap<String, String>(), null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object response) {
                listener.onGetDescriptionFinished();
                String name = "";
                try {
                    DescriptionResponse description = new Gson().fromJson((String) response, DescriptionResponse.class);
                    name = description.data.album.fields.name;
                } catch (RuntimeException e) {
                    Log.e(TAG, "shareGame: no album name", e);
                }
                shareText(context, context.getString(R.string.share_game_message, name, Params.DEEP_LINK_GAME_ID + storePk));
            }

            @Override
            public void onError(ServerError error) {
                listener.onGetDescriptionFinished();
                AlvoVanApplication.showToast(R.string.something_went_wrong);
            }
        });
    }

    public static void showSystemShareDialogForImageUri(Activity activity, Uri imageUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)));
    }

    /**
     * Opens the link in the app that handles it, usually the browser.
     */
    public static void openExternalUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(context, intent);
    }

    /**
     * Opens the link in a Chrome custom tab (or the browser where there is none).
     */
    public static void openCustomTabUrl(Context context, String url) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        if (!(context instanceof Activity)) {
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        customTabsIntent.launchUrl(context, Uri.parse(url));
    }

    private static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(context, Intent.createChooser(intent, context.getString(R.string.share_via)));
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
