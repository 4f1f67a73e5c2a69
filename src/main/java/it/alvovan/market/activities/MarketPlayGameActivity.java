/*
 * Plays a game and links the shared player to this app's finish popups, game editing, profile
 * screen and sharing flow. Replaying and playing another game both relaunch this same activity
 * with the path in "GAME_PATH" and finish the current one. On create, a game that is ready to play
 * shows its cover; otherwise the parent view gets a plain background color. mGame, mGamePath,
 * mGamePlayer and mLoginType are fields of the base class.
 */
package it.alvovan.market.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.activities.PlayerActivity;
import com.alvovan.lib.adapters.CreatorAdapter;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.listeners.ShareListener;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.views.popups.BaseGameFinishedPopup;
import com.alvovan.lib.views.popups.ChallengeGameFinishedPopup;

import it.alvovan.market.R;
import it.alvovan.market.popups.GameFinishedPopup;

public class MarketPlayGameActivity extends PlayerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Depends on super.onCreate having loaded mGame. A null game or one not yet ready takes
        // the plain color branch, and both branches need parentView() to be non-null.
        boolean gameIsReady = mGame != null && mGame.isReadyToPlay();
        if (gameIsReady) {
            ImageView background = parentView().findViewById(R.id.cover_placeholder);

            // A layout without cover_placeholder just skips the cover.
            if (background != null) {
                background.setVisibility(View.VISIBLE);
                background.setImageBitmap(mGame.coverImage());
            }
        } else {
            parentView().setBackgroundColor(ContextCompat.getColor(this, R.color.play_game_background_color));
        }
    }

    @Override
    protected void playGame(String gamePath, String gamePk) {
        // The store key goes in under both "game_store_pk" and "GAME_ID" with the same value.
        Intent intent = new Intent(this, MarketPlayGameActivity.class);
        intent.putExtra("GAME_PATH", gamePath);
        intent.putExtra("game_store_pk", gamePk);
        intent.putExtra("GAME_ID", gamePk);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 1);
        // The custom transition is set after starting the new player and before finishing this
        // one, so it applies to the switch between them.
        overridePendingTransition(R.anim.player_transition_show, R.anim.player_transition_hide);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected BaseGameFinishedPopup getGameFinishedPopup() {
        return new GameFinishedPopup(this, null, true);
    }


    @Override
    protected ChallengeGameFinishedPopup getChallengeGameFinishedPopup() {
        return new ChallengeGameFinishedPopup(this, null, true);
    }

    @Override
    protected void editGame(Game game) {
        CreatorAdapter creatorAdapter = AlvoVanApplication.getApplicationInstance().getCreatorAdapter();
        // this::finish is handed to the adapter as a callback, so the player closes when the
        // adapter calls it.
        creatorAdapter.startGameCreatorActivity(this, game, this::finish);
    }

    @Override
    public void showProfile(long id) {
        // The numeric id is passed as its decimal text, so 42 becomes "42".
        ProfileDetailsActivity.startActivityForResult(this, String.valueOf(id));
    }

    @Override
    public void onGameFinishPopupReplay() {
        // A replay starts a fresh player on the same mGamePath instead of resetting the current
        // one.
        reopenAndPlay(mGamePath);
    }

    public void reopenAndPlay(String path) {
        Intent intent = new Intent(this, MarketPlayGameActivity.class);
        intent.putExtra("GAME_PATH", path);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 1);
        finish();
    }

    @Override
    protected void shareGame() {
        // The game to share is looked up in the repository by path, while the upload branch uses
        // the game held by mGamePlayer.
        Game game = Repository.getInstance().getDownloadedOrPlayForeverItem(mGamePath);
        ShareUtils.shareGame(this, game, new ShareListener() {
            @Override
            public void onLoginNeeded() {
                // Records why the login was requested before asking for it, so the player can tell
                // that the login flow belongs to sharing.
                mLoginType = PlayGameActivity.LoginFlowType.LOGIN_FOR_SHARE;
                AlvoVanApplication.getApplicationInstance().requireLogin(null);
            }

            @Override
            public void onUploadToServerNeeded() {
                CreatorAdapter creatorAdapter = AlvoVanApplication.getApplicationInstance().getCreatorAdapter();
                creatorAdapter.openSaveGameDialogAlt(MarketPlayGameActivity.this, mGamePlayer.getGame());
            }

            // The loading progress shown here is cancelled in onGetDescriptionFinished.
            public void onGetDescriptionStart() {
                showLoadingProgress();
            }

            @Override
            public void onGetDescriptionFinished() {
                cancelProgress();
            }
        });
    }
}
