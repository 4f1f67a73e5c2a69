/*
 * Finds the game to play, builds its game player once the game is loaded, and chains play-forever
 * games one after another. onCreate looks the game up in the Repository. If it is missing or not
 * loaded, startLoadingProgress shows the loading screen and waits, either through a progress
 * observer on the game or, when no game exists yet, as a GameItemListener until the repository
 * holds one. setupGamePlayerRelatedComponents then builds the player through GamePlayerFactory and
 * wires the views, and startDownloadedGame reruns it for each following game. After a game ends,
 * startNextPlayForeverGame plays a queued online game, fetches related games again, or falls back
 * to offline games, closing the activity when there is no connection or no game left.
 */
package com.alvovan.lib.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.enums.SkipReason;
import com.alvovan.lib.managers.Events;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.player.GameEntity;
import com.alvovan.lib.player.GamePlayerFactory;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.listeners.GameItemListener;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.utils.LogUtils;
import com.alvovan.lib.views.LoadingProgress;

public abstract class PlayerActivity extends PlayGameActivity implements GameItemListener
{
    /**
     * Assigned only in startLoadingProgress, so it stays null when the game was ready at creation.
     */
    LoadingProgress mLoadingProgress;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Falls back to the play-forever item at mGamePath, then to the one with storePk (the path
        // changes once the archive is unpacked). A missing game or one not loaded yet shows the
        // loading progress instead of building the player.
        if(mGame==null)
            mGame = Repository.getInstance().getPlayForeverItem(mGamePath);
        if(mGame==null)
            mGame = Repository.getInstance().getPlayForeverByStorePK(storePk);
        if(mGame == null || !mGame.isLoaded()){
            startLoadingProgress();
        } else
            setupGamePlayerRelatedComponents();
    }

    @TargetApi(16)
    @Override
    protected void setupGamePlayerRelatedComponents(){

        // Without a repository the activity finishes rather than building a player.
        if(Repository.getInstance() == null){
            Log.e(TAG, "Unexpected null Repository");
            finish();
            return;
        }
        // A null game returns without building a player, so mGamePlayer stays unset. A game of
        // another type finishes the activity.
        if (mGame == null || !Game.class.isInstance(mGame))
        {
            if (mGame == null) return;

            if (! Game.class.isInstance(mGame))
            {
                if (mGame != null) {
                    Log.e(TAG, "Game is not instance of Game " + mGame.toString());
                } else {
                    Log.e(TAG, "Game is not instance of Game, Game=null ");
                }
                finish();
                return;
            }
        }

        if(mGame.getAlbum() == null){
            Log.i(TAG, "getAlbum()==null");
        }
        else {
            Log.i(TAG, "game origin id" + mGame.getAlbum().getOriginID());
        }

        LogUtils.log("create gameplayer");
        mGamePlayer = GamePlayerFactory.buildGamePlayer(mGame, this, getApplicationContext());
        mGamePlayer.setListener(getGameEventsListener());
        configureAutoDownLoadMode();

        // A broken game closes the activity and clears mGamePlayer, so code that checks for a
        // player treats it as absent.
        if(isSthWrongWithGame()) {
            Log.e(TAG, "Closing game activity, trying to open broken game");
            Toast.makeText(this, getString(R.string.this_game_is_broken), Toast.LENGTH_LONG).show();
            close();
            mGamePlayer = null;
            return;
        }

        setupWidth();

        playGameView.preinit(mGamePlayer);
        setupSwitchMusicButton();
        setupGameFinishPopover();

        setDrawerIssues();

        setViewsThatNeedGamePlayer();

    }

    @Override
    protected Events.PlayerGameEnded createGameEndedEvent(){
        // The author falls back to an empty string, and the paid flag is the inverse of is_free.
        // Requires getAlbum() to be non-null for the photo count.
        return new Events.PlayerGameEnded(
                (mGame.metaInfo.getAuthor() != null ? mGame.metaInfo.getAuthor().username : ""),
                (!mGame.metaInfo.is_free),
                mGame.getName(),
                mGame.metaInfo.storePk,
                mGame.getAlbum().getPhotos().size(),
                PlayForeverManager.getInstance().isPlayForeverModeEnabled());
    }

    private void startLoadingProgress(){
        if(PlayForeverManager.getInstance()==null){
            LogUtils.log("zoncreate no play forever " + mGame.isDownloaded());
            return;
        }
        // Navigation buttons stay hidden while loading. PlayGameEventsListener.transitionFinished
        // shows them again once the first slide is in.
        mReplayButton.setVisibility(View.GONE);
        mPreviousSlideButton.setVisibility(View.GONE);
        mNextSlideButton.setVisibility(View.GONE);
        mOpenDrawerButton.setVisibility(View.GONE);
        mLoadingProgress = getPlayForeverLoadingProgress();
        // A game already found is observed until it is ready. Otherwise onGameItemDownloading
        // unregisters this listener once the repository holds the game for storePk.
        if(mGame!=null) {
            mGameProgressObserver = new PlayGameActivity.GameProgressObserver();
            mGame.addObserver(mGameProgressObserver);
        } else
            Repository.getInstance().getSettingsWrapper().registerGameItemListener(this);
        // The progress appears only if the manager already knows the entity for storePk; otherwise
        // nothing is made visible here.
        GameEntity currentGameEntity = PlayForeverManager.getInstance().getEntityById(storePk);
        if(currentGameEntity!=null) {
            mLoadingProgress.setVisibility(View.VISIBLE);
            mLoadingProgress.show(currentGameEntity);
        }
        LogUtils.log("zoncreate game entity " + currentGameEntity);
    }

    /**
     * Polls every 100 ms on a new Handler, with no limit, until the manager returns an entity for
     * storePk.
     */
    private void setProgressVisibility(GameEntity currentGameEntity){
        LogUtils.log("zoncreate game entity " + currentGameEntity);
        if(currentGameEntity!=null) {
            mLoadingProgress.setVisibility(View.VISIBLE);
            mLoadingProgress.show(currentGameEntity);
        } else {
            // Retry until the entity becomes available
            new Handler().postDelayed(() -> PlayerActivity.this.setProgressVisibility(PlayForeverManager.getInstance().getEntityById(storePk)), 100);
        }
    }

    @Override
    protected String getPlayerSpecificReportPlayedUrl(String storePk){
        // The storePk argument is ignored; the URL uses the game's own storePk, or an empty string
        // when it has none.
        return ServerApiManager.getReportPlayedWithPKUrl(mGame.metaInfo.storePk != null ? mGame.metaInfo.storePk : "");
    }

    @Override
    protected String getPlayerReportAlbumUrl(String albumId, String version, SkipReason skipReason)
    {
        // The arguments are ignored; the game's own album id and version are used.
        return ServerApiManager.getReportAlbumUrl(mGame.metaInfo.albumId,mGame.metaInfo.getVersion());
    }

    @Override
    protected void configureAutoDownLoadMode(){
        // On first-time launch the skip button and related-game downloads are left untouched.
        if(isFirstTimeLaunch()) return;
        getSkipGameButton().setVisibility(View.GONE);
        // Play-forever without a network disables the mode. With a network and a store pk, the
        // skip button is shown and related games are prefetched by album id. In any other case the
        // skip button stays hidden.
        if(PlayForeverManager.getInstance().isPlayForeverModeEnabled()
                && !AppUtils.isNetworkAvailable((ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))){
            PlayForeverManager.getInstance().disableDueNoNetwork();
        }
        else if(PlayForeverManager.getInstance().isPlayForeverModeEnabled() && mGame.metaInfo.storePk!=null) {
            showSkipButton();
            PlayForeverManager.getInstance().downloadRelatedGames(mGame.metaInfo.albumId);
        }
    }

    @Override
    protected void reloadGame() {
        // Cancels any pending load first. A ready game restarts at once; otherwise preparation
        // starts again asynchronously.
        mGame.cancelLoadingTask();
        if (mGame.isReadyToPlay()) {
            deleteNextGameObserver();
            startDownloadedGame(mGame);
        } else {
            mGame.prepareAsync();
        }
    }

    private void showSkipButton(){
        getSkipGameButton().setVisibility(View.VISIBLE);

    }

    @Override
    protected void startNextPlayForeverGame(){
        if(PlayForeverManager.getInstance().isPlayForeverModeEnabled()) {
            if (!RequestsManager.getInstance().isConnectedToInternet()) {
                close();
                return;
            }

            Pair<Game, GameEntity> onlineGame = PlayForeverManager.getInstance().getNextOnlineGame();
            if (onlineGame != null) {
                Game game = onlineGame.first;
                mGameEntity = onlineGame.second;
                // Loaded and still-loading games both start. A game in neither state leaves this
                // call doing nothing, with no fallback.
                if (game.isLoaded()) {
                    startSmartPlayGame(game);
                } else if (game.isLoading()) {
                    startSmartPlayGame(game);
                }
            } else {
                // With no queued online game, related games are fetched again and the id delivered
                // by the callback is played (none: the games on the device).
                reDownloadAndStartRelatedGames();
            }
        } else {
            startNextOfflineGame();
        }
    }

    private void reDownloadAndStartRelatedGames() {
        if (PlayForeverManager.getInstance().isPlayForeverModeEnabled() && mGamePlayer != null && mGamePlayer.getGame() != null) {
            showProgress();
            // Registered so that downloads are reported through onGameItemDownloading while the
            // related games arrive.
            Repository.getInstance().getSettingsWrapper().registerGameItemListener(this);
            PlayForeverManager.getInstance().downloadRelatedGames(
                    mGamePlayer.getGame().metaInfo.albumId,
                    Id -> {
                        // A null id means no related game was delivered, so the offline queue is
                        // tried.
                        if (Id != null) playGame(null, Id);
                        else startNextOfflineGame();
                    });
        } else {
            startNextOfflineGame();
        }
    }

    private void startNextOfflineGame() {
        // When the offline queue is also empty, the loading screen is hidden and the activity
        // closes.
        Game offlineGame = PlayForeverManager.getInstance().getNextOfflineGame();
        if(offlineGame!=null) {
            startSmartPlayGame(offlineGame);
        } else {
            handlePlayForeverNotExists();
        }
    }

    private void handlePlayForeverNotExists(){
        Log.e(TAG,"PlayForever failed. Closing PlayGameActivity");
        hidePlayForeverLoadingScreen();
        close();
    }

    @Override
    protected void handleGameFinishedEvent(float progrssPercent, int starsCount, Pair<Float, Boolean> challengeResults, String startingPointTitle) {
        hideVideo();
        // The popup is optional, but onGameEnds runs either way.
        if(mGameFinishedPopup!=null) {
            mGameFinishedPopup.setup(starsCount, challengeResults);
            mGameFinishedPopup.postResults(startingPointTitle, null);
        }
        onGameEnds();
    }

    @Override
    public void onGameFinishPopupNext() {
        super.onGameFinishPopupNext();

        // On first-time launch the activity closes after the popup instead of going on to another
        // game.
        if(!isFirstTimeLaunch())
            startNextPlayForeverGame();
        else
            close();
    }

    @Override
    public void startDownloadedGame(Game game) {
        // One-shot flag: it is cleared, and the activity closes with the player cleared instead of
        // starting the game.
        if(mCloseActivityAndOpenOffer){
            Log.d(TAG, "start next game with Close Activity And Open Offer");
            mCloseActivityAndOpenOffer = false;
            if(mLoadingProgress!=null) {
                hidePlayForeverLoadingScreen();
            }
            close();
            LogUtils.loge("clearing gameplayer");
            mGamePlayer = null;
            return;
        }
        // Does nothing unless the game is ready and the view exists. mGamePath is updated before
        // setup so the lookups follow the new game, and the resume steps are then run directly for
        // the newly built player.
        if(game!=null && game.isReadyToPlay() && playGameView!=null) {
            deleteNextGameObserver();
            mGame = game;
            mGamePath = mGame.getPath();
            setupGamePlayerRelatedComponents();
            doResume();
            doPostResume();
        }
    }

    @Override
    public void onGameItemDownloading(String itemStorePK, float progress, boolean preview){
        // itemStorePK is ignored; only the game for the activity's storePk counts. Once it
        // appears, a progress observer is attached and the listener unregisters, so later
        // callbacks no longer arrive.
        if(Repository.getInstance().getPlayForeverByStorePK(storePk)!=null) {
            mGameProgressObserver = new PlayGameActivity.GameProgressObserver();
            mGame = Repository.getInstance().getPlayForeverByStorePK(storePk);
            mGame.addObserver(mGameProgressObserver);
            Repository.getInstance().getSettingsWrapper().unregisterGameItemListener(this);
        }
    }

    @Override
    public void onGameItemDelete(String itemStorePK){

    }

    @Override
    void setPlayForeverGameSkipped(){
        // Records the current game as skipped in the play-forever manager.
        PlayForeverManager.getInstance().addSkippedGame(mGame);
    }

}
