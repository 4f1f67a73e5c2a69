/*
 * Opens the save-game dialog for a game, but only after three checks pass in order: an internet
 * connection, loaded publish options, and a logged-in user. Each failed check ends the call early,
 * and the first two also show a short toast.
 */
package com.alvovan.lib.util;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alvovan.lib.dialogs.SaveGameDialog;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.utils.PublishOptionsManager;

import it.alvovan.creator.R;

public class SaveGamePopupUtils {

    public static void showSaveGamePopup(final Activity activity, ViewGroup popupContainer, final Game game) {
        final Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "font.ttf");
        if(!RequestsManager.getInstance().isConnectedToInternet()){
            Toast.makeText(activity, activity.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        // When publish options are missing, a reload is started with a null callback and the call
        // still returns. The user has to trigger the popup again once loading has finished.
        if(!PublishOptionsManager.isPublishOptionsLoaded()){
            Toast.makeText(activity, activity.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            PublishOptionsManager.loadPublishOptions(null);
            return;
        }

        // A logged-out user gets no toast and no dialog.
        if (!LoginManager.getInstance().isLoggedIn()) {
            return;
        }

        final SaveGameDialog saveGameDialog = SaveGameDialog.newInstance(MutableGame.gameWithGame(game));
        // The cast needs the activity to be a FragmentActivity. Any other Activity throws
        // ClassCastException here.
        saveGameDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "SaveGameDialog");
    }
}
