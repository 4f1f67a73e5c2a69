/*
 * Plays one unit of a course in the game player and passes the flow on, unit by unit. The course
 * id, passing score and unit count arrive as intent extras and are copied onto each next launch.
 * Every move to another unit, including a replay, starts a new instance of this activity and
 * finishes the current one, with the result forwarded to the original caller. If the unit's game
 * is missing or not loaded, the activity downloads it through CoursePlayForeverManager and shows
 * progress until startDownloadedGame sets up the player. At the end of a unit, the popup's score
 * is compared with the passing score to decide the next step.
 */
package com.alvovan.lib.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.course.CoursePlayForeverManager;
import com.alvovan.lib.enums.SkipReason;
import com.alvovan.lib.listeners.ShareListener;
import com.alvovan.lib.managers.Events;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.player.GameEntity;
import com.alvovan.lib.player.GamePlayerFactory;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.purchase.events.InitiateMainCourseGameSubscriptionEvent;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.listeners.GameItemListener;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.views.LoadingProgress;
import com.alvovan.lib.views.popups.BaseCourseGameFinishedPopup;
import com.alvovan.lib.views.popups.BaseGameFinishedPopup;
import com.alvovan.lib.views.popups.ChallengeGameFinishedPopup;

import de.greenrobot.event.EventBus;

/**
 * Class that must Extends from PlayGameActivity in order to play course game.
 * The main differences between PlayGameActivity and PlayCourseGameActivity:
 * 1.Skip button always visible
 * 2.add another pop up for end of game
 */

public class PlayCourseGameActivity extends PlayGameActivity implements GameItemListener {

    /**
     * Every result intent set here carries COURSE_COMPLETED. The other two values lead on to the
     * next unit.
     */
    public enum CourseState {
        COURSE_UNIT_NOT_COMPLETED,
        COURSE_UNIT_COMPLETED,
        COURSE_COMPLETED
    }

    /**
     * Intent extra keys. playGame(String, String) copies each of them to the next unit's intent,
     * and CURRICULUM_ID only when present.
     */
    public final static String CURRICULUM_ID = "CURRICULUM_ID";
    public final static String COURSE_ID = "course_id";
    public final static String COURSE_MIN_SCORE = "course_min_score";
    public final static String COURSE_UNIT_TOTAL = "course_unit_total";
    public final static String COURSE_STATUS = "course_status";

    /**
     * State of the current course unit, passed to the finish popup and to the result intent.
     */
    protected CourseState mUnitState = CourseState.COURSE_UNIT_NOT_COMPLETED;

    protected String mCourseId;
    /**
     * Passing threshold, compared with the popup's result percentage. It defaults to 0 when the
     * extra is absent, so any score then passes.
     */
    protected int mMinScore;
    /**
     * Number of units. The unit whose one-based index equals this value counts as the last.
     */
    protected int mUnitTotal;

    @Override
    protected Events.PlayerGameEnded createGameEndedEvent() {
        // A curriculum launch reports the richer event, which also names the curriculum and the
        // last game saved in shared preferences. Both variants send an empty author name when the
        // game has none.
        if (getIntent().hasExtra(CURRICULUM_ID)) {
            return new Events.LPPlayerGameEnded((mGame.metaInfo.getAuthor() != null ? mGame.metaInfo.getAuthor().username : ""), !mGame.metaInfo.is_free,
                    mGame.getName(), mGame.metaInfo.storePk, mGame.getAlbum().getPhotos().size(), PlayForeverManager.getInstance().isPlayForeverModeEnabled(),
                    mCourseId, CoursePlayForeverManager.getInstance().getCourseTitle(),
                    CoursePlayForeverManager.getInstance().getCurriculumName(), SharedPrefManager.getInstance().getString("last_game_played"));
        } else {
            return new Events.CoursePlayerGameEnded((mGame.metaInfo.getAuthor() != null ? mGame.metaInfo.getAuthor().username : ""), !mGame.metaInfo.is_free,
                    mGame.getName(), mGame.metaInfo.storePk, mGame.getAlbum().getPhotos().size(), PlayForeverManager.getInstance().isPlayForeverModeEnabled(),
                    mCourseId, CoursePlayForeverManager.getInstance().getCourseTitle());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Extras are read before super.onCreate, so these fields already hold their values while
        // the base setup runs.
        mMinScore = getIntent().getIntExtra(COURSE_MIN_SCORE, 0);
        mCourseId = getIntent().getStringExtra(COURSE_ID);
        mMinScore = getIntent().getIntExtra(COURSE_MIN_SCORE, 0);
        mUnitTotal = getIntent().getIntExtra(COURSE_UNIT_TOTAL, 0);

        super.onCreate(savedInstanceState);

        Log.d(TAG, "Start course unit: COURSE_ID=" + mCourseId +
                " COURSE_MIN_SCORE=" + mMinScore +
                " COURSE_UNIT_TOTAL=" + mUnitTotal);

        // if the game was not set up yet, look it up as the course manager knows it: the path of
        // the intent may be the archive's, which changes once it is unpacked
        if (mGame == null) {
            mGame = CoursePlayForeverManager.getInstance().getGame(storePk);
        }

        // A game that is missing is fetched by storePk. Player setup then waits for it, or for one
        // not loaded yet, in startLoadingProgress / startDownloadedGame.
        if (mGame == null || !mGame.isLoaded()) {
            CoursePlayForeverManager.getInstance().downloadGame(storePk);
            startLoadingProgress();
        } else {
            setupGamePlayerRelatedComponents();
        }
        parentView().setBackgroundColor(ContextCompat.getColor(this, R.color.play_game_background_color));
    }

    @Override
    protected ChallengeGameFinishedPopup getChallengeGameFinishedPopup() {
        return new ChallengeGameFinishedPopup(this, null, true);
    }


    @Override
    protected void editGame(Game game) {
        // The callback given to the creator finishes this player.
        AlvoVanApplication.getApplicationInstance().getCreatorAdapter().startGameCreatorActivity(this, game, () -> PlayCourseGameActivity.this.finish());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void setupGamePlayerRelatedComponents() {
        // Without a Repository or a game the player cannot be built, so the activity finishes
        // instead.
        if (Repository.getInstance() == null) {
            Log.e(TAG, "Unexpected null Repository");
            finish();
            return;
        }

        //Make sure needed data exists
        if (mGame == null || !Game.class.isInstance(mGame)) {
            if (mGame == null)
                Log.e(TAG, "Game is null " + mGamePath);
            if (!Game.class.isInstance(mGame)) {
                if (mGame != null) {
                    Log.e(TAG, "Game is not instance of Game " + mGame.toString());
                } else {
                    Log.e(TAG, "Game is not instance of Game, Game=null ");
                }
            }
            finish();
            return;
        }

        if (mGame.getAlbum() == null)
            Log.i(TAG, "getAlbum()==null");
        else
            Log.i(TAG, "game origin id" + mGame.getAlbum().getOriginID());

        // The player exists before isSthWrongWithGame runs. A broken game closes the activity and
        // drops the player, so none of the view setup below happens.
        mGamePlayer = GamePlayerFactory.buildGamePlayer(mGame, this, getApplicationContext());
        mGamePlayer.setListener(getGameEventsListener());
        configureAutoDownLoadMode();

        if (isSthWrongWithGame()) {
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

        // Looks up the unit after the current index and starts its download while this one plays,
        // so the next unit may already be present when its activity starts. The boolean from
        // downloadGame is only logged.
        String nextUnitId = CoursePlayForeverManager.getInstance().getNextGameID(CoursePlayForeverManager.getInstance().getCurrentUnitIndex());

        // pre-downloading the next unit
        if (nextUnitId != null) {
            boolean shouldDownload = CoursePlayForeverManager.getInstance().downloadGame(nextUnitId);
            Log.d(TAG, "Start downloading next unit " + nextUnitId + " status = " + shouldDownload);
        }
    }

    @Override
    protected String getPlayerSpecificReportPlayedUrl(String pk) {
        // Built from storePk (empty when null) and the course id; the pk argument is not used.
        return ServerApiManager.getCourseReportPlayedWithPKUrl(storePk != null ? storePk : "", mCourseId);
    }

    @Override
    protected String getPlayerReportAlbumUrl(String albumPk, String version, SkipReason skipState) {
        // getStringExtra yields null when this was not started for a curriculum. Album id and
        // version come from the game's metadata, not from the arguments.
        String currCurriculumId = getIntent().getStringExtra(CURRICULUM_ID);

        return ServerApiManager.getCourseReportAlbumUrl(mGame.metaInfo.albumId, mGame.metaInfo.getVersion(),
                mCourseId, currCurriculumId, skipState);
    }

    @Override
    protected void configureAutoDownLoadMode() {
        // in case of play forever course mode skip is always available
        getSkipGameButton().setVisibility(View.VISIBLE);
    }

    @Override
    void setPlayForeverGameSkipped() {
        // A skip counts as an incomplete play of the current game.
        reportIncompleteGame(mGame);
    }

    @Override
    protected void startNextPlayForeverGame() {
        // The unit index moves first, so getCurrentUnitId below already names the following unit.
        // When none remains, the caller gets COURSE_COMPLETED with this game's storePk.
        advanceUnitAndFinalize();
        // check if next unit exists
        if (CoursePlayForeverManager.getInstance().getCurrentUnitId() != null) {
            playGame();
        } else {
            Intent result = new Intent();
            mUnitState = CourseState.COURSE_COMPLETED;
            result.putExtra(COURSE_STATUS, mUnitState);
            result.putExtra("game_store_pk", storePk);
            setResult(Activity.RESULT_OK, result);
            close();
        }
    }


    protected void playGame() {

        // Expects the index to have moved already. If a unit remains, it is marked as playing and
        // a new activity starts for it. The path is null when the manager does not know the game
        // yet; the new instance's onCreate then looks it up by id and downloads it.
        String nextUnitId = CoursePlayForeverManager.getInstance().getCurrentUnitId();
        if (nextUnitId == null) {
            //Course Completed return result to the caller activity
            Intent result = new Intent();
            mUnitState = CourseState.COURSE_COMPLETED;
            result.putExtra(COURSE_STATUS, mUnitState);
            result.putExtra("game_store_pk", storePk);
            setResult(Activity.RESULT_OK, result);
            close();
        } else {
            CoursePlayForeverManager.getInstance().playCurrentUnit(false);
            Game nextUnit = CoursePlayForeverManager.getInstance().getGame(nextUnitId);
            String path = nextUnit != null ? nextUnit.getPath() : null;
            playGame(path, nextUnitId);
        }
    }

    @Override
    public void onGameFinishPopupReplay() {
        // Replay starts a new instance for the same path and storePk without moving the unit
        // index.
        playGame(mGamePath, storePk);
    }

    protected void advanceUnitAndFinalize() {
        // The next-game observer is removed and the game finalized before the course is marked
        // finished and the index moves on.
        deleteNextGameObserver();
        finilize();
        CoursePlayForeverManager.setCourseGameFinished();
        CoursePlayForeverManager.getInstance().advanceUnit();
    }

    @Override
    protected void handleGameFinishedEvent(float testResult, int pointsEarned, Pair<Float, Boolean> testResults, String testOrTution) {
        hideVideo();

        String currUnitLabel = null;
        if (mGameFinishedPopup != null) {
            mGameFinishedPopup.setup(pointsEarned, testResults);

            // With mMinScore 70 and a result of 80 at index 2 of mUnitTotal 5, 3 differs from 5,
            // so the state becomes COURSE_UNIT_COMPLETED with label 3/5. At index 4, 5 equals 5,
            // giving COURSE_COMPLETED. A result below 70 leaves mUnitState as it was and the label
            // null.
            if (mGameFinishedPopup.getResultPercentage() >= mMinScore) {
                if (CoursePlayForeverManager.getInstance().getCurrentUnitIndex() + 1 != mUnitTotal) {
                    mUnitState = CourseState.COURSE_UNIT_COMPLETED;
                    currUnitLabel = (CoursePlayForeverManager.getInstance().getCurrentUnitIndex() + 1) + "/" + mUnitTotal;
                } else {
                    mUnitState = CourseState.COURSE_COMPLETED;
                }
            }

            ((BaseCourseGameFinishedPopup) mGameFinishedPopup).setCourseGameFinished(mUnitState, mMinScore, currUnitLabel);

            mGameFinishedPopup.postResults(testOrTution, null);
        }
        // Runs whether or not a popup was there to show the result.
        onGameEnds();
    }

    @Override
    public void onGameFinishPopupNext() {
        super.onGameFinishPopupNext();

        // A pending subscription offer comes before the unit outcome. The offer event goes out on
        // the EventBus with the game's meta info, the pending state is cleared, and the player
        // closes.
        if (mCloseActivityAndOpenOffer) {
            Log.d(TAG, "start next game with Close Activity And Open Offer");
            EventBus.getDefault().post(new InitiateMainCourseGameSubscriptionEvent(courseGameSubscriptionEvent.getGameMetaInfo()));

            mCloseActivityAndOpenOffer = false;
            courseGameSubscriptionEvent = null;
            close();
            mGamePlayer = null;
            return;
        }
        // A failed unit and a passed one take the same path to the next unit. Only
        // COURSE_COMPLETED returns to the caller.
        switch (mUnitState) {
            case COURSE_UNIT_NOT_COMPLETED:
                playEndGameAnimation();
                advanceUnitAndFinalize();
                playGame();
                break;

            case COURSE_UNIT_COMPLETED:

                playEndGameAnimation();
                advanceUnitAndFinalize();
                playGame();
                break;

            case COURSE_COMPLETED:
                // Each relaunch adds FLAG_ACTIVITY_FORWARD_RESULT, so this result goes to whoever
                // was to receive the first unit's result.
                Intent result = new Intent();
                result.putExtra(COURSE_STATUS, mUnitState);
                result.putExtra("game_store_pk", storePk);
                setResult(Activity.RESULT_OK, result);
                close();
                break;
            default:
                Log.e(TAG, "Invalid CourseState value");
        }

    }
    //region LoadingProgress
    LoadingProgress mLoadingProgress;

    private void startLoadingProgress() {
        // Without the course manager, no progress tracking is set up.
        if (CoursePlayForeverManager.getInstance() == null)
            return;

        // Navigation is hidden while downloading. A game already found is observed until it is
        // ready; otherwise registering as a listener makes onGameItemDownloading fire for progress
        // updates.
        mReplayButton.setVisibility(View.GONE);
        mPreviousSlideButton.setVisibility(View.GONE);
        mNextSlideButton.setVisibility(View.GONE);
        mOpenDrawerButton.setVisibility(View.GONE);
        // The view is made visible only once the manager has a GameEntity for storePk.
        mLoadingProgress = getPlayForeverLoadingProgress();
        if (mGame != null) {
            mGameProgressObserver = new GameProgressObserver();
            mGame.addObserver(mGameProgressObserver);
        } else {
            // onGameItemDownloading removes this registration once the game shows up.
            Repository.getInstance().getSettingsWrapper().registerGameItemListener(this);
        }

        GameEntity gameEntity = CoursePlayForeverManager.getInstance().getGameEntity(storePk);
        if (gameEntity != null) {
            mLoadingProgress.setVisibility(View.VISIBLE);
            mLoadingProgress.show(gameEntity);
        }

    }
    //endregion


    @Override
    protected void reloadGame() {
        // Any running load is cancelled first. A game that is already ready starts at once;
        // otherwise preparation restarts asynchronously.
        mGame.cancelLoadingTask();
        if (mGame.isReadyToPlay()) {
            deleteNextGameObserver();
            startDownloadedGame(mGame);
        } else {
            mGame.prepareAsync();
        }
    }

    @Override
    public void startDownloadedGame(Game game) {
        // The same offer check as in onGameFinishPopupNext, so a pending subscription offer closes
        // the player instead of starting the game.
        if (mCloseActivityAndOpenOffer) {
            Log.d(TAG, "start next game with Close Activity And Open Offer");
            EventBus.getDefault().post(new InitiateMainCourseGameSubscriptionEvent(courseGameSubscriptionEvent.getGameMetaInfo()));

            mCloseActivityAndOpenOffer = false;
            courseGameSubscriptionEvent = null;
            close();
            mGamePlayer = null;
            return;
        }
        // A game that is missing or not ready, or a missing view, leaves everything untouched; a
        // later call with a ready game is needed.
        if (game == null || !game.isReadyToPlay() || playGameView == null) {
            return;
        }

        deleteNextGameObserver();

        mGame = game;
        // mGamePath follows the downloaded game, since the path known at launch may differ once it
        // is unpacked.
        mGamePath = game.getPath();

        if (playGameView == null) {
            setupViews();
        }
        setupGamePlayerRelatedComponents();
        // Resume steps are run directly for the player just built.
        doResume();
        doPostResume();
    }

    @Override
    protected BaseGameFinishedPopup getGameFinishedPopup() {
        // Course popup type, which the cast in handleGameFinishedEvent depends on.
        return new BaseCourseGameFinishedPopup(this, null, true);
    }

    @Override
    public void showProfile(long profile_id) {
        AlvoVanApplication.getApplicationInstance().showProfile(this, String.valueOf(profile_id));
    }

    @Override
    public void onGameItemDownloading(String gameId, float progress, boolean isDownloaded) {
        if (CoursePlayForeverManager.getInstance() == null)
            return;

        // Progress callbacks matter only until the manager knows this unit's game. The activity
        // then observes that Game directly and unregisters, so this block runs once. The arguments
        // are not consulted; storePk decides.
        if ((mGame == null || !mGame.isDownloaded()) && storePk != null
                && CoursePlayForeverManager.getInstance().getGame(storePk) != null) {
            mGameProgressObserver = new GameProgressObserver();
            mGame = CoursePlayForeverManager.getInstance().getGame(storePk);
            mGame.addObserver(mGameProgressObserver);
            Repository.getInstance().getSettingsWrapper().unregisterGameItemListener(this);
        }
    }

    @Override
    public void onGameItemDelete(String gameId) {
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, whether or not a registration was made.
        if (Repository.getInstance() != null) {
            Repository.getInstance().getSettingsWrapper().unregisterGameItemListener(this);
        }
        super.onDestroy();
    }

    @Override
    protected void shareGame() {
        // The shared item is looked up as a course item by mGamePath. A login request first
        // records LOGIN_FOR_SHARE as the pending login reason.
        ShareUtils.shareGame(this, Repository.getInstance().getCourseItem(mGamePath), new ShareListener() {
            @Override
            public void onLoginNeeded() {
                mLoginType = LoginFlowType.LOGIN_FOR_SHARE;
                AlvoVanApplication.getApplicationInstance().requireLogin(null);
            }

            @Override
            public void onUploadToServerNeeded() {
                AlvoVanApplication.getApplicationInstance().getCreatorAdapter().openSaveGameDialogAlt(PlayCourseGameActivity.this, mGamePlayer.getGame());
            }

            public void onGetDescriptionStart() {
                showLoadingProgress();
            }

            @Override
            public void onGetDescriptionFinished() {
                cancelProgress();
            }
        });
    }

    /**
     * Open play game activity with the given path and game id and finish this one.
     *
     * @param path        - path of game.
     * @param alvovanGKey - id of game.
     */
    @Override
    protected void playGame(String path, String alvovanGKey) {
        // Carries the course settings and the current mUnitState to the next instance, with the
        // same key stored under both game_store_pk and GAME_ID.
        Intent intent = new Intent(this, PlayCourseGameActivity.class);
        intent.putExtra("GAME_PATH", path);
        intent.putExtra("game_store_pk", alvovanGKey);
        intent.putExtra("GAME_ID", alvovanGKey);
        intent.putExtra(COURSE_MIN_SCORE, mMinScore);
        intent.putExtra(COURSE_UNIT_TOTAL, mUnitTotal);
        intent.putExtra(COURSE_ID, mCourseId);

        if (getIntent() != null && getIntent().hasExtra(CURRICULUM_ID))
            intent.putExtra(CURRICULUM_ID, getIntent().getStringExtra(CURRICULUM_ID));
        intent.putExtra(COURSE_STATUS, mUnitState);
        // Hands this activity's result target to the new one, so setResult in the last unit
        // reaches the original caller. Finishing afterwards removes this instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        overridePendingTransition(R.anim.player_transition_show, R.anim.player_transition_hide);

        finish();
    }

}
