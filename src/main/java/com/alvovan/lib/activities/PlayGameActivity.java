/*
 * Runs the game player screen. It inflates the shared player layout, finds the downloaded game by
 * path or store key, and leaves mode-specific work to subclasses through abstract hooks:
 * reloading, popups, sharing, editing and the next game. The lifecycle drives the player: onResume
 * registers listeners and resumes play on every resume but the first, onPostResume starts the game
 * after a short delay from the first unfinished page, and onPause saves progress and pauses.
 * Touches, buttons, the page drawer, screen broadcasts and EventBus events lead to pause, resume,
 * slide moves, like and follow requests, offers or closing. When a game ends the overlay buttons
 * fade out, the finish popup fades in, and finish() reports the analytics end event once.
 */
package com.alvovan.lib.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alvovan.lib.R;
import com.alvovan.lib.adapters.PagesAdapter;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.dialogs.AlertMessage;
import com.alvovan.lib.dialogs.PremiumGameInvitationWebPageInterface;
import com.alvovan.lib.dialogs.ShowAfterLoadedWebViewDialog;
import com.alvovan.lib.dialogs.WebViewDialog;
import com.alvovan.lib.enums.GameEndReason;
import com.alvovan.lib.enums.SkipReason;
import com.alvovan.lib.errors.events.GameInstallingFailed;
import com.alvovan.lib.fragments.OfflineVideoNewFragment;
import com.alvovan.lib.fragments.YouTubeFragmentImp;
import com.alvovan.lib.game.events.DisableIntroEvent;
import com.alvovan.lib.game.events.DisablePlayGameTouches;
import com.alvovan.lib.game.events.OpenMenuEvent;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.managers.Events;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.managers.Tinalytics;
import com.alvovan.lib.modes.challenge.views.ChallengeInfoView;
import com.alvovan.lib.newdrawing.player.PlayGameView;
import com.alvovan.lib.player.GameEntity;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.player.challenge.ChallengeGamePlayer;
import com.alvovan.lib.player.challenge.ChallengeScoreCounter;
import com.alvovan.lib.purchase.events.AlreadyPurchasedItemEvent;
import com.alvovan.lib.purchase.events.DoSubscriptionEvent;
import com.alvovan.lib.purchase.events.InitiateMainCourseGameSubscriptionEvent;
import com.alvovan.lib.purchase.events.InitiatePremiumCourseGameSubscriptionEvent;
import com.alvovan.lib.purchase.events.PremiumGameSubscriptionPurchasedEvent;
import com.alvovan.lib.purchase.events.PurchaseErrorEvent;
import com.alvovan.lib.purchase.events.downloadGameErrorEvent;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.server.DescriptionResponse;
import com.alvovan.lib.server.ProfileFetchManager;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.entities.User;
import com.alvovan.lib.server.entities.UserGameData;
import com.alvovan.lib.server.listeners.UpdateProfileListener;
import com.alvovan.lib.server.listeners.WeakReferenceRequestListener;
import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.utils.DisplayUitls;
import com.alvovan.lib.utils.FallbackImages;
import com.alvovan.lib.utils.LogUtils;
import com.alvovan.lib.utils.UiHelper;
import com.alvovan.lib.utils.youtube.YoutubeUtils;
import com.alvovan.lib.views.DoubleTriggerButton;
import com.alvovan.lib.views.LoadingProgress;
import com.alvovan.lib.views.popups.BaseCourseGameFinishedPopup;
import com.alvovan.lib.views.popups.BaseGameFinishedPopup;
import com.alvovan.lib.views.popups.ChallengeGameFinishedPopup;
import com.alvovan.lib.views.progressbar.ProgressPresenter;
import com.alvovan.lib.views.progressbar.ProgressView;
import com.alvovan.lib.views.roundcornersimageview.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public abstract class PlayGameActivity extends BaseMonetizationActivity implements BaseGameFinishedPopup.GameFinishedPopupListener, LoginStatusListener, View.OnClickListener, OfflineVideoNewFragment.OnFragmentInteractionListener, WebViewDialog.WebviewClientListener {

    protected static final String TAG = PlayGameActivity.class.getSimpleName();
    private static final String VIDEO_DIR = "video";
    /**
     * Intent extra that holds the game's path; onCreate uses it to look up the downloaded game.
     */
    public static final String GAME_PATH = "GAME_PATH";
    public static final String APPLE_PRODUCT_ID = "APPLE_PRODUCT_ID";
    public static final String GAME_ID = "GAME_ID";
    /**
     * Intent extra read by isFirstTimeLaunch; only an explicit true value counts.
     */
    public static final String FIRST_LAUNCH = "FIRST_LAUNCH";
    /**
     * resume() passes this to the player's resume in place of a specific page index.
     */
    public static final int DEFAULT_INDEX_VALUE = -1;
    /**
     * Bundle key under which onSaveInstanceState stores the current page index.
     */
    public static final String CURRENT_PAGE_KEY = "currentPage";
    protected GameEntity mGameEntity;
    protected String storePk;
    protected GamePlayer mGamePlayer;
    protected PlayGameView playGameView;
    /**
     * Set from DisablePlayGameTouches events. While true, dispatchTouchEvent still updates the
     * double-trigger buttons but returns true without calling super, so the touch never reaches
     * any view.
     */
    private boolean mChallengeModeDisableTouches;
    private ChallengeInfoView mChallengeInfoView;
    /**
     * Lets the first doResume return early, because the game is started by doPostResume and not by
     * resume().
     */
    protected boolean firstTimeResume = true;
    Handler mUIHandler;
    protected DoubleTriggerButton mNextSlideButton;
    protected DoubleTriggerButton mPreviousSlideButton;
    private ViewGroup mPlayGameLayout;
    private ImageView mBlurBackground;
    protected boolean mIsSmartPlayNextGame = false;
    protected boolean mCloseActivityAndOpenOffer = false;
    private ViewGroup mRootView;
    ListView mDrawerList;
    protected DrawerLayout mDrawerLayout;
    private ConstraintLayout mDrawerView;
    protected ImageButton mMuteButton;
    private LoadingProgress mPlayForeverLoadingProgress;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives screen on and off
     * broadcasts for the activity's whole life.
     */
    BroadcastReceiver mReceiver = new ScreenReceiver();
    protected Game mGame;
    protected BaseGameFinishedPopup mGameFinishedPopup;
    PagesAdapter mPagesAdapter;
    /**
     * Non-null while the pause dialog is on screen. showPauseDialog uses it to avoid a second
     * dialog, and resume() dismisses and clears it.
     */
    AlertDialog pauseDialog = null;

    protected View mSelectedView;
    private UiHelper mUiHelper;
    protected InitiatePremiumCourseGameSubscriptionEvent courseGameSubscriptionEvent;
    protected GameProgressObserver mGameProgressObserver;
    /**
     * Set on the first skip. No shown code resets it, so each activity instance skips to the next
     * game at most once.
     */
    private boolean skipAlreadyClicked;
    /**
     * Reused by dispatchTouchEvent so that no Rect is allocated for each touch event.
     */
    private Rect rect = new Rect();
    protected ProgressView progressView;
    protected ProgressPresenter progressPresenter;
    protected LinearLayout mDrawerAuthorLayout;
    protected View mOpenDrawerButton;
    protected ImageButton mReplayButton;
    protected RoundedImageView mAuthorPhoto;
    protected TextView mCreateAuthorView;
    protected ImageButton mEditBtn;
    private View progressBar;
    protected ImageButton mShareBtn;
    protected ImageButton mDownloadBtn;
    protected LoginFlowType mLoginType;
    /**
     * Set by setupWidth when the display is at least 0.7 as tall as it is wide;
     * createYoutubeFragment then shrinks the video container to 90% of the game view.
     */
    private boolean mIsNeedToScaleYouTubePlayer = false;
    protected DescriptionResponse.Data.Author mAuthor;
    protected ImageButton mLikeImageBtn;
    protected Button mFollowBtn;
    private boolean mIsLiked;
    /**
     * Static, so the first configuration seen by any instance is kept and handed to super on every
     * later change.
     */
    static Configuration oldConfig;
    private Boolean isMenuOpened = false;
    /**
     * Set on the first report, so the end event is tracked at most once even if finish() runs more
     * than once.
     */
    private boolean gameEndedEventReported;
    /**
     * Counts pages loaded while the game is still on trial; countPageIfTrialing resets it when it
     * shows the offer.
     */
    private int loadedPagesCount;
    private Events.PlayerGameEnded gameEndedEvent;
    /**
     * Static and shared by all instances: true from doResume until onPause. createYoutubeFragment
     * checks it before adding a fragment.
     */
    private static boolean isAlive;
    protected DoubleTriggerButton mSkipGameButton;
    /**
     * Read by setNextSlideButtonVisible. When false, a soundboard next page gets an invisible next
     * button in challenge mode.
     */
    private boolean soundBoardButtonsEnabled = true;
    private PremiumGameInvitationWebPageInterface mPremiumGameInvitationWebPageInterface;
    /**
     * Page chosen in the drawer, or -1 when none was chosen. onDrawerClosed hands it to the player
     * and then resets it.
     */
    private int mMoveIndex = -1;
    // Page index to return to from a linked page
    @SuppressLint("UseSparseArrays")
    private SparseArray<Integer> linksInGame = new SparseArray<>();
    /**
     * Overlay controls that playEndGameAnimation fades out and hides when the game ends. Null
     * entries are skipped there.
     */
    private final List<View> fadeOutOnFinish = new ArrayList<>();
    /**
     * Last YouTube address passed to createYoutubeFragment; resumeVideo uses it to recreate the
     * player.
     */
    String videoaddress;
    /**
     * When true, resumeVideo rebuilds the YouTube fragment on resume, starting at youtubeseek.
     */
    boolean youtubeplayed;
    /**
     * Playback position in milliseconds; resumeVideo divides it by 1000 to get the start second.
     */
    long youtubeseek;

    protected PlayGameActivity() {
    }

    @Override
    public ViewGroup parentView() {
        // Returns the root inflated in onCreate; it is null before then.
        return mRootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers the screen receiver and builds the layout before the game is looked up, so
        // setupViews can never depend on mGame. The game is found by path first and by store key
        // as a fallback.
        super.onCreate(savedInstanceState);
        storePk = getIntent().getStringExtra("game_store_pk");
        mIsLiked = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mUIHandler = new Handler();
        mUiHelper = new UiHelper();

        initializeScreenStateReceiver();

        // Inflated with no parent and kept in mRootView, because setupViews and
        // setupGameFinishPopover search this root directly.
        mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.new_play_game_layout, null);
        setContentView(mRootView);
        setupViews();

        mGamePath = getIntent().getStringExtra(GAME_PATH);
        mGame = Repository.getInstance().getDownloadedItem(mGamePath);
        if (mGame == null) {
            // The fallback lookup by store key runs only when nothing is stored under the given
            // path. If both lookups fail, mGame stays null.
            mGame = Repository.getInstance().getDownloadedItemByStorePK(storePk);
        }
        // Makes the first doResume skip resume(), so the game is not resumed before doPostResume
        // has started it.
        firstTimeResume = true;
    }

    protected String mGamePath;
    long lastPressTime = 0;

    @Override
    protected void onResume() {
        super.onResume();

        doResume();

        // The loading overlay can still be on screen while the game is already ready to play. The
        // retry button lets the user start again through reloadGame.
        if (isPlayForeverLoadingProgressShown() && mGame != null && mGame.isReadyToPlay()) {
            getPlayForeverLoadingProgress().showTapToRetryButton();
        }
    }

    protected void doResume() {
        // Listeners are registered again on each resume and removed in onPause, so login and popup
        // callbacks only arrive while the activity is in the foreground.
        registerListeners();

        // A finish popup that was showing before the pause is made visible again and brought in
        // front of the game view.
        if (popupShown()) {
            if (mGameFinishedPopup != null) {
                mGameFinishedPopup.setVisibility(View.VISIBLE);
                mGameFinishedPopup.bringToFront();

                Log.d(TAG, "onResume GameFinishedPopup Shown");
            }
            if (playGameView != null)
                playGameView.resume();
        }
        isAlive = true;

        // On the first resume the method returns before resume() and setFullScreen. Later resumes
        // continue playback from where the player paused.
        if (firstTimeResume) {
            firstTimeResume = false;
            return;
        }
        resume();
        setFullScreen();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        doPostResume();
    }

    protected void doPostResume() {
        // Only starts a player that exists and has not started yet. The start is posted with a 100
        // ms delay, and the callback checks mGamePlayer again because finilize may have cleared it
        // in the meantime.
        if (mGamePlayer != null && !mGamePlayer.isGameStarted()) {
            final PlayGameActivity activity = this;
            mUIHandler.postDelayed(() -> {
                if (activity.mGamePlayer != null) {
                    activity.startGameOnNextSlide();
                    try {
                        // The start event takes the author's username, or an empty string when
                        // there is no author. A NullPointerException from missing game data is
                        // only logged, so a game without metadata still starts.
                        Tinalytics.track(new Events.PlayerGameStarted(activity.mGame.metaInfo.getAuthor() != null ?
                                activity.mGame.metaInfo.getAuthor().username : "", activity.mGame.getName(), !activity.mGame.metaInfo.is_free, activity.mGame.metaInfo.storePk));
                    } catch (NullPointerException e) {
                        Logger.e(TAG, e.getMessage());
                    }
                    // The end event is created only once the game has started. Before that,
                    // trackGameEndedEvent has nothing to report.
                    gameEndedEvent = createGameEndedEvent();
                }
            }, 100);
        }
    }

    private void startGameOnNextSlide() {

        // Collects the action count of every ready page in album order. The progress bar uses
        // these counts to size its segments.
        List<Integer> actionCounts = new ArrayList<>();
        for (Photo photo : mGame.getAlbum().getReadyPhotos()) {
            actionCounts.add(photo.getActions().size());
        }
        if (mGame != null && mGame.metaInfo != null) {
            final PlayGameActivity activity = this;
            // The presenter gets the progress view, the page action counts and the store key. Its
            // callback finds the first unfinished page and starts the player there. For example,
            // if segment 2 is the next one not completed, startGame(2) is called.
            this.progressPresenter = new ProgressPresenter(progressView, actionCounts, mGame.metaInfo.storePk, () -> {
                if (activity.mGamePlayer == null) {
                    Logger.e(TAG, "mGamePlayer == null");
                    return;
                }

                Integer pageNumber = activity.progressPresenter.getNextIncompleteSegment();
                // Null means every segment is complete, so saved progress and score are cleared
                // and the game starts again from page 0.
                if (pageNumber == null) {
                    activity.progressPresenter.reset(activity.mGame.metaInfo.storePk, false);
                    activity.mGamePlayer.resetScoreDB();
                    pageNumber = 0;
                }
                activity.mGamePlayer.startGame(pageNumber);
            });
        } else {
            Logger.e(TAG, "storePk == null");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pause();
        // progressPresenter exists only after startGameOnNextSlide has run. Until then, nothing is
        // saved.
        if (progressPresenter != null) {
            progressPresenter.storeProgress(mGame.metaInfo.storePk);
        }
        // Undoes registerListeners and marks the activity as not alive, so delayed YouTube
        // fragment creation is skipped while the activity is paused.
        unregisterActivityListeners();
        isAlive = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The download-progress observer is attached only while the activity is visible. onStop
        // detaches it and cancels its retry timer.
        enableNextGameWaitingTask();
    }

    @Override
    protected void onStop() {
        disableNextGameWaitingTask();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The player and views are released before super.onDestroy. The receiver from onCreate is
        // unregistered last.
        finilize();
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    public ChallengeInfoView getChallengeInfoView() {
        return mChallengeInfoView;
    }

    @Override
    public void finish() {
        // The end event is reported before the activity finishes, using the reason set by Home,
        // Skip, the popup or an offer.
        trackGameEndedEvent();
        super.finish();
        Repository.getInstance().getSettingsWrapper().firstTimeLaunchOccured();
    }

    /**
     * Synchronized and guarded by a flag, so the event is sent at most once. Slides finished is
     * the current index plus one: on page index 4, five slides are reported. If no reason was set,
     * AppTerminated is used.
     */
    private synchronized void trackGameEndedEvent() {
        if (gameEndedEvent != null && mGamePlayer != null && !gameEndedEventReported) {
            gameEndedEventReported = true;
            gameEndedEvent.setSlidesFinished(mGamePlayer.getCurrentPhotoIndex() + 1);
            gameEndedEvent.setTotalScore(mGamePlayer.calculateScore());
            if (!gameEndedEvent.endReasonSet()) {
                gameEndedEvent.setEndReason(GameEndReason.AppTerminated);
            }
            Tinalytics.track(gameEndedEvent.finish());
            if (mGame != null) {
                // Stores the game name under a shared-preferences key after the report.
                SharedPrefManager.getInstance().putString("last_game_played", mGame.getName());
            }
        }
    }

    protected void setViewsThatNeedGamePlayer() {
        // Needs mGame and its metadata, because setAuthorView reads the author from them. It sets
        // up the like, author and follow controls, starts the liked/followed request, and hides
        // both slide buttons.
        setLikeBtn(false);
        setAuthorView();
        initFollowBtn();
        getLikedAndFollowedData();
        if (mGamePlayer != null && mGamePlayer.isPlayerInChallengeMode()) {
            disableLeftMenu();
        }
        // configureNextButton is posted to the UI thread and reads mGamePlayer at that time.
        runOnUiThread(() -> configureNextButton(mGamePlayer));
        setPreviousSlideButtonVisible(false);
        setNextSlideButtonVisible(false);
        showCloseAndOpenDrawerButtons(false);
    }

    protected boolean isFirstTimeLaunch() {
        Intent intent = getIntent();
        // True only when the extra is present and set to true. A missing intent or missing extra
        // gives false.
        return intent != null && intent.hasExtra(FIRST_LAUNCH) && intent.getBooleanExtra(FIRST_LAUNCH, false);
    }

    private void setAuthorView() {
        // Shows the cached author from the game metadata first, then asks the server by store key.
        // The drawer author block stays hidden until the request succeeds.
        mAuthorPhoto = (RoundedImageView) findViewById(R.id.authorPhoto);
        mCreateAuthorView = (TextView) findViewById(R.id.created_by);
        mAuthorPhoto.setOnClickListener(this);
        setDrawerAuthorLayoutToVisible();
        mAuthor = mGame.metaInfo.getAuthor();

        // Hides the block again right after the screen-size check, so it only appears once the
        // server has confirmed the author.
        mDrawerAuthorLayout.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(mGame.metaInfo.storePk)) {
            RequestsManager.getInstance().getAuthorOfAGameRequest(mGame.metaInfo.storePk, new WeakReferenceRequestListener<User>(this) {
                @Override
                public void onRequestSucceed(User author) {
                    // Responses can arrive after the activity has closed. isActive stops updates
                    // to released views.
                    if (!isActive()) return;
                    // Copies the server user into a new Author. It is shown, stored in the game
                    // metadata and used for profile taps.
                    mAuthor = new DescriptionResponse.Data.Author();
                    mAuthor.setFirstName(author.getFirstName());
                    mAuthor.setLastName(author.getLastName());
                    mAuthor.setPicture(author.getPicture());
                    mAuthor.setUserPk(author.getUserPk());

                    mCreateAuthorView.setText(mAuthor.getFirstName() + " " + mAuthor.getLastName());
                    Glide.with(PlayGameActivity.this.getApplicationContext()).load(mAuthor.getPicture()).into(mAuthorPhoto);
                    setDrawerAuthorLayoutToVisible();
                    updateSharedPrefWithAuthor(mAuthor);
                    setAuthorPhotoTouchListener();
                }

                @Override
                public void onError(ServerError error) {

                }
            });
        } else {
            // Without a store key there is no game to like, so the like button is hidden.
            mLikeImageBtn.setVisibility(View.GONE);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setAuthorPhotoTouchListener() {
        final PlayGameActivity activity = this;
        // On press the photo is tinted grey and the author's profile opens right away. Release or
        // cancel clears the tint. Each event returns true, so the click listener set in
        // setAuthorView never receives the tap.
        mAuthorPhoto.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    final ImageView v = (ImageView) view;

                    if (v != null) {
                        v.getDrawable().setColorFilter(activity.getResources().getColor(R.color.transparentGray), PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                    }
                    activity.showProfile(activity.mAuthor.getUserPk());
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:{
                    final ImageView v1 = (ImageView) view;
                    v1.getDrawable().clearColorFilter();
                    v1.invalidate();
                    return true;
                }
            }

            return true;
        });
    }

    private void setDrawerAuthorLayoutToVisible() {
        // The drawer author block is only shown on large and extra-large screens.
        Configuration config = getResources().getConfiguration();
        int screenSize = config.screenLayout;

        if (AppUtils.isLargeScreen(screenSize) || AppUtils.isExtraLargeScreen(screenSize)) {
            mDrawerAuthorLayout.setVisibility(View.VISIBLE);
        } else {
            mDrawerAuthorLayout.setVisibility(View.GONE);
        }
    }

    private void getLikedAndFollowedData() {
        // Asks the server whether the user follows the author and likes this game, using the store
        // key or an empty string. The answer updates the follow text, the like icon, the stored
        // author and the finish popup.
        RequestsManager.getInstance().getUserGameDataRequest(TAG, new WeakReferenceRequestListener<UserGameData>(this) {
            @Override
            public void onRequestSucceed(UserGameData userGameData) {
                if (!isActive()) return;
                // Does nothing when no author is known, because the follow state has no author to
                // attach to.
                if (mAuthor != null) {
                    setFollowText(userGameData.isAuthorFollowed());
                    mAuthor.setIsFollowed(userGameData.isAuthorFollowed());
                    updateSharedPrefWithFollowStatus(userGameData.isAuthorFollowed());

                    setLikeBtn(userGameData.isLiked());

                    if (mGameFinishedPopup != null) {
                        mGameFinishedPopup.setFollowed(mAuthor.user_pk.toString(), mAuthor.isFollowed());
                        mGameFinishedPopup.setLiked(userGameData.isLiked());
                    }
                }
            }

            @Override
            public void onError(ServerError error) {
            }
        }, mGame.metaInfo.storePk != null ? mGame.metaInfo.storePk : "");

    }

    private void initFollowBtn() {
        mFollowBtn = (Button) findViewById(R.id.followBtn);
        mFollowBtn.setOnClickListener(this);
        // Shows the cached follow state until getLikedAndFollowedData returns the server's answer.
        if (mAuthor != null) {
            setFollowText(mAuthor.isFollowed());
        }
    }

    private void setFollowText(boolean isFollowd) {
        if (isFollowd) {
            mFollowBtn.setText(R.string.Unfollow);
        } else {
            mFollowBtn.setText(R.string.Follow);
        }
    }

    private void setLikeBtn(boolean isLiked) {
        // The button is only visible when the user is logged in and online. A true argument marks
        // the heart as liked, while false leaves the icon and mIsLiked as they are unless the
        // button is hidden.
        mLikeImageBtn.setOnClickListener(this);
        if (LoginManager.getInstance().isLoggedIn() && RequestsManager.getInstance().isConnectedToInternet()) {
            mLikeImageBtn.setVisibility(View.VISIBLE);
            if (isLiked) {
                mIsLiked = true;
                mLikeImageBtn.setImageDrawable(getResources().getDrawable(R.drawable.bg_btn_heart_marked));
            }
        } else {
            mLikeImageBtn.setVisibility(View.GONE);
            mIsLiked = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch is first checked against the skip, next and previous buttons, so a tap
        // outside a double-trigger button reaches its handleOnAnotherClick. Then the touch is
        // either swallowed or dispatched as usual.
        if (rect == null) {
            rect = new Rect();
        }
        handleClickOutsideDoubleTrigger(ev, rect, mSkipGameButton);
        handleClickOutsideDoubleTrigger(ev, rect, mNextSlideButton);
        handleClickOutsideDoubleTrigger(ev, rect, mPreviousSlideButton);
        // Short-circuit: when touches are disabled the method returns true and super is never
        // called, so no view gets the event.
        return mChallengeModeDisableTouches || super.dispatchTouchEvent(ev);
    }

    private void handleClickOutsideDoubleTrigger(MotionEvent ev, Rect rect, DoubleTriggerButton button) {
        if (button != null) {
            // Takes the button's bounds from its layout position and calls handleOnAnotherClick
            // when the touch point falls outside them.
            rect.set(button.getLeft(), button.getTop(), button.getRight(), button.getBottom());
            if (!rect.contains((int) ev.getX(), (int) ev.getY())) {
                button.handleOnAnotherClick();
            }
        }

    }

    final void configureNextButton(GamePlayer gamePlayer) {
        // Returns at once when there is no player or no next page.
        if (gamePlayer == null || gamePlayer.getNextPhoto() == null) {
            return;
        }

        // Starts from an empty Rect, so after padding it spans -100 to 100 on both axes.
        Rect rect = new Rect();
        int padding = 100;

        rect.top -= padding;
        rect.bottom += padding;
        rect.left -= padding;
        rect.right += padding;


    }

    protected void setupViews() {

        // Finds the overlay controls and wires most of them to onClick. Views found here are
        // assumed to be present in the inflated layout.
        findViewById(R.id.player_layout_root);
        mChallengeInfoView = (ChallengeInfoView) findViewById(R.id.challenge_info_panel);
        mPlayGameLayout = (ViewGroup) findViewById(R.id.play_game_container);

        playGameView = (PlayGameView) findViewById(R.id.game_player_view);
        mSkipGameButton = (DoubleTriggerButton) findViewById(R.id.skip_game_button);
        mLikeImageBtn = (ImageButton) findViewById(R.id.likeBtn);
        progressBar = findViewById(R.id.market_progress_bar);

        mSkipGameButton.setOnClickListener(this);

        progressView = (ProgressView) findViewById(R.id.progress_view);
        mSkipGameButton.setShouldToUnselect(false);

        mMuteButton = (ImageButton) findViewById(R.id.switch_music_button);
        mMuteButton.setOnClickListener(this);
        mBlurBackground = (ImageView) findViewById(R.id.blur_background);

        // Home button
        ImageButton homeBtn = (ImageButton) findViewById(R.id.playerHomeBtn);

        UiHelper.makeButtonSelectableColorFilter(homeBtn);
        homeBtn.setOnClickListener(this);

        mShareBtn = (ImageButton) findViewById(R.id.shareBtn);
        mDownloadBtn = (ImageButton) findViewById(R.id.downloadBtn);
        // mDrawerLayout is only assigned in setDrawerIssues, so this branch takes effect only if
        // setupViews runs after it.
        if (mDrawerLayout != null) {
            // Drawer button
            View.OnClickListener handler = (View view) -> mDrawerLayout.closeDrawer(mDrawerView);

            findViewById(R.id.hide_area).setOnClickListener(handler);
            findViewById(R.id.playerDrawerBtn).setOnClickListener(handler);
        }

        mEditBtn = (ImageButton) findViewById(R.id.editBtn);
        // The edit button is shown only on tablets.
        if (getResources().getBoolean(R.bool.isTablet) && mEditBtn != null) {
            mEditBtn.setVisibility(View.VISIBLE);
        }

        mDrawerAuthorLayout = (LinearLayout) findViewById(R.id.drawerAuthorLayout);

        mReplayButton = (ImageButton) findViewById(R.id.replayBtn);
        mOpenDrawerButton = findViewById(R.id.openDrawerBtn);
        mReplayButton.setOnClickListener(this);
        mOpenDrawerButton.setOnClickListener(this);
        mEditBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
        mDownloadBtn.setOnClickListener(this);


        mPreviousSlideButton = (DoubleTriggerButton) findViewById(R.id.play_game_previous_slide_button);

        mPreviousSlideButton = (DoubleTriggerButton) mRootView.findViewById(R.id.play_game_previous_slide_button);
        // The previous and next buttons act only through handleOnSkipClick's second-click
        // callback, so a single tap does not change the slide.
        mPreviousSlideButton.setOnClickListener((view) ->
                mPreviousSlideButton.handleOnSkipClick((viewSecondClick) -> {
                    showPreviousSlide();
                }));
        mNextSlideButton = (DoubleTriggerButton) mRootView.findViewById(R.id.play_game_next_slide_button);
        mNextSlideButton.setOnClickListener((view) ->
                mNextSlideButton.handleOnSkipClick((viewSecondClick) -> {
                    showNextSlide();
                }));


        // These controls fade out at the end of the game. setupSwitchMusicButton adds the mute
        // button again.
        fadeOutOnFinish.add(mSkipGameButton);
        fadeOutOnFinish.add(mMuteButton);
        fadeOutOnFinish.add(homeBtn);
        fadeOutOnFinish.add(mPreviousSlideButton);
        fadeOutOnFinish.add(mNextSlideButton);
        fadeOutOnFinish.add(mReplayButton);
        fadeOutOnFinish.add(mOpenDrawerButton);

    }

    private void showNextSlide() {
        // No effect while the game view's interaction layer is disabled.
        if (mGamePlayer == null || playGameView == null)
                return;

            if (playGameView.isInteractLayerDisabled()) {
                return;
            }

            // The current page counts as the last one when there is no adapter or its index is at
            // least count minus one. With 5 pages, index 4 is last and index 3 is not.
            boolean isLastSlide = !(mPagesAdapter != null && mGamePlayer.getCurrentPhotoIndex() < mPagesAdapter.getCount() - 1);

            if (isLastSlide) {
                // On the last page both slide buttons are disabled so the end result is not sent
                // twice, and the player reports the game's end instead of moving on.
                mNextSlideButton.setEnabled(false);
                mPreviousSlideButton.setEnabled(false);

                mGamePlayer.notifyListenerWithGameEndResult();
                return;
            }
            // Pauses the current page before resuming at the next index with the forward flag set.
            mGamePlayer.pause();
            mGamePlayer.resume(mGamePlayer.getCurrentPhotoIndex() + 1, true);

    }

    private void showPreviousSlide() {
        if (mGamePlayer == null || playGameView == null)
                return;

            if (playGameView.isInteractLayerDisabled()) {
                return;
            }

            // On the first page there is nothing to go back to.
            if (mGamePlayer.getCurrentPhotoIndex() == 0) {
                return;
            }

            mGamePlayer.pause();
            // Any playing video is removed before leaving the page, so it does not keep playing
            // over the previous one.
            removeVideoFragment();


            int nextPageIndex;
            // A page reached through a link goes back to the page that opened the link. For
            // example, a link from page 2 to page 7 stores 7 → 2, so going back from 7 returns to
            // 2 and not to 6.
            if (linksInGame.get(mGamePlayer.getCurrentPhotoIndex()) != null) {
                nextPageIndex = linksInGame.get(mGamePlayer.getCurrentPhotoIndex());
            } else {
                nextPageIndex = mGamePlayer.getCurrentPhotoIndex() - 1;
            }
            mGamePlayer.resume(nextPageIndex, false);

    }

    private void removeVideoFragment() {
        removeOfflineVideoFragment();
        removeYouTubeFragment();
    }

    private void removeYouTubeFragment() {
        YouTubeFragmentImp youTubeFragment = findYouTubeFragment();
        if (youTubeFragment == null) {
            return;
        }
        // commitAllowingStateLoss keeps the removal from throwing when the state has already been
        // saved.
        getSupportFragmentManager().beginTransaction().remove(youTubeFragment).commitAllowingStateLoss();
    }

    private YouTubeFragmentImp findYouTubeFragment() {
        // Returns the first YouTube fragment found, or null when the manager has none or returns
        // no list.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList == null) {
            return null;
        }

        for (Fragment f : fragmentList) {
            if (!(f instanceof YouTubeFragmentImp)) continue;

            return (YouTubeFragmentImp) f;
        }

        return null;
    }

    private void removeOfflineVideoFragment() {
        // Also uses commitAllowingStateLoss, so it can be called late in the lifecycle.
        OfflineVideoNewFragment offlineVideoFragment = findOfflineVideoFragment();
        if (offlineVideoFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(offlineVideoFragment).commitAllowingStateLoss();
        }
    }


    private OfflineVideoNewFragment findOfflineVideoFragment() {
        OfflineVideoNewFragment offlineVideoFragment = null;
        List<Fragment> fragList = getSupportFragmentManager().getFragments();
        if (fragList != null) {
            for (Fragment frag : fragList) {
                if (frag instanceof OfflineVideoNewFragment) {
                    offlineVideoFragment = (OfflineVideoNewFragment) frag;
                    break;
                }
            }
        }
        return offlineVideoFragment;
    }

    public DoubleTriggerButton getSkipGameButton() {
        return mSkipGameButton;
    }

    private void showCloseAndOpenDrawerButtons(boolean show) {
        View drawerBtn = findViewById(R.id.openDrawerBtn);
        // True hides the drawer button, cancels the keyboard shift and returns to full screen.
        // False shows the button.
        if (show) {
            playGameView.cancelKeyboardTranslation();
            setFullScreen();
            drawerBtn.setVisibility(View.GONE);
        } else {
            drawerBtn.setVisibility(View.VISIBLE);
        }
    }

    protected void skipToNextGame() {
        // Guarded by skipAlreadyClicked, so repeated skip taps or back presses start the next game
        // only once.
        if (skipAlreadyClicked) {
            return;
        }

        skipAlreadyClicked = true;
        setPlayForeverGameSkipped();
        startNextPlayForeverGame();
    }

    private void initializeScreenStateReceiver() {
        // Both screen actions go to ScreenReceiver: screen off pauses the game and screen on asks
        // before resuming.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(mReceiver, filter);
    }

    protected void setupWidth() {
        // Logs the display metrics, then sizes the game container to the game's aspect fit within
        // the display. Returns before sizing when there is no player.
        Point metrics = DisplayUitls.getDisplaySize(getApplicationContext());

        int pixelX;
        int pixelY;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        pixelX = metrics.x;
        pixelY = metrics.y;

        int densityDpi = dm.densityDpi;
        float xdpi = dm.xdpi;
        float ydpi = dm.ydpi;

        Log.i(TAG, ">>> pixelY  = " + pixelY);
        Log.i(TAG, ">>> pixelX = " + pixelX);
        Log.i(TAG, ">>> densityDpi   = " + densityDpi);
        Log.i(TAG, ">>> xdpi         = " + xdpi);
        Log.i(TAG, ">>> ydpi         = " + ydpi);

        if (mGamePlayer == null) return;

        int displayWidth = 0, displayHeight = 0;

        // From API 19 on, the full display size is used if the height is positive. On older
        // versions the width comes from the height as a 4:3 ratio with integer steps: a height of
        // 1000 gives 333 * 4 = 1332.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {// API 19+
            if (metrics.y > 0) {
                displayWidth = metrics.x;
                displayHeight = metrics.y;
            }
        } else {
            Log.d(TAG, ">>> Android version < 19");
            displayHeight = metrics.y;
            displayWidth = displayHeight / 3 * 4;
        }

        // A 1920x1080 display gives 0.5625, so the YouTube player keeps its size. A 1024x768
        // display gives 0.75 and sets the scaling flag.
        float aspect = (float) displayHeight / displayWidth;

        if (aspect > 0.7) {
            mIsNeedToScaleYouTubePlayer = true;
        }
        Log.i(TAG, ">>> display size " + displayWidth + ":" + displayHeight);

        Rect waypoint = new Rect(0, 0, displayWidth, displayHeight);
        Rect rect = mGamePlayer.getGame().gameAspectFit(waypoint);

        // Centres the fitted game horizontally. On a 1920-wide display with a 1440-wide fit, the
        // offset is 240 on each side.
        int offset = (displayWidth - rect.width()) / 2;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(offset, 0, offset, 0);
        mPlayGameLayout.setLayoutParams(params);
        mPlayGameLayout.requestLayout();
        ViewGroup.LayoutParams layoutParams = playGameView.getLayoutParams();

        // The game view takes the fitted size exactly and is then told about its parent container.
        layoutParams.width = rect.width();
        layoutParams.height = rect.height();
        playGameView.setLayoutParams(layoutParams);
        playGameView.setParent(mPlayGameLayout);
    }

    protected boolean isSthWrongWithGame() {
        // True when any link from the player to its ready pages is missing, or when there are no
        // ready pages.
        return mGamePlayer == null || mGamePlayer.getGame() == null || mGamePlayer.getGame().getAlbum() == null ||
                mGamePlayer.getGame().getAlbum().getReadyPhotos() == null || mGamePlayer.getGame().getAlbum().getReadyPhotos().isEmpty();
    }

    private void unregisterActivityListeners() {
        // Counterpart of registerListeners. The popup listener is removed as well, so popup
        // callbacks stop while the activity is paused.
        LoginManager.getInstance().unregisterListener(this);
        if (mGameFinishedPopup != null) {
            mGameFinishedPopup.unregisterListener();
        }
    }

    private void registerListeners() {
        LoginManager.getInstance().registerListener(this);
        if (mGameFinishedPopup != null) {
            // Popup buttons come back to this activity, and the popup's share goes through the
            // same connectivity check as the share button.
            mGameFinishedPopup.setListener(this);
            final PlayGameActivity activity = this;
            mGameFinishedPopup.setOnShareClickListener(view -> activity.share());
        }
    }

    private void disableNextGameWaitingTask() {
        deleteNextGameObserver();
    }

    private void enableNextGameWaitingTask() {
        addNextGameObserver();
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        /**
         * Marks the tapped page, closes the drawer and removes any YouTube fragment.
         */
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }

        private void selectItem(int i) {
            mDrawerList.setItemChecked(i, true);
            mDrawerLayout.closeDrawer(mDrawerView);
            removeYouTubeFragment();
        }
    }

    protected void finilize() {

        // finilize can run more than once, from close() and again from onDestroy, so each step
        // either checks for null or can be repeated.
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerListener(null);
        }

        // Runs on the UI thread. It releases the game view and the player and drops them, then
        // removes every pending handler task, so the delayed game start or YouTube add cannot run
        // on a finished activity.
        runOnUiThread(() -> {
            Log.i(TAG, "PlayGameActivity finilize");

            if (mDrawerList != null) {
                mDrawerList.setAdapter(null);
            }

            if (playGameView != null) {
                playGameView.finilize();
            }

            playGameView = null;

            if (mGamePlayer != null) {
                mGamePlayer.finalizePlayer();
            }
            LogUtils.log("clearing gameplayer");
            mGamePlayer = null;

            unregisterActivityListeners();

            mGameFinishedPopup = null;

            mUIHandler.removeCallbacksAndMessages(null);
        });


    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the current page index, but only when a player exists.
        if (mGamePlayer != null) {
            savedInstanceState.putInt(CURRENT_PAGE_KEY, mGamePlayer.getCurrentPhotoIndex());
        }
        super.onSaveInstanceState(savedInstanceState);
    }


    protected abstract void reloadGame();

    protected abstract void editGame(Game game);

    /**
     * Called in doPostResume right after the game starts. The result is reported once from
     * finish().
     */
    protected abstract Events.PlayerGameEnded createGameEndedEvent();

    protected abstract ChallengeGameFinishedPopup getChallengeGameFinishedPopup();

    protected abstract BaseGameFinishedPopup getGameFinishedPopup();

    /**
     * startSmartPlayGame calls this to launch the next game before this activity finishes.
     */
    protected abstract void playGame(String gamePath, String storePk);

    abstract void setPlayForeverGameSkipped();

    abstract void handleGameFinishedEvent(float score, int currentPhotosInGame, Pair<Float, Boolean> coordinates, String gameScoreString);

    protected abstract void shareGame();

    protected abstract void startDownloadedGame(Game game);

    protected abstract void startNextPlayForeverGame();

    protected abstract void setupGamePlayerRelatedComponents();

    protected abstract void configureAutoDownLoadMode();

    protected abstract String getPlayerSpecificReportPlayedUrl(String gameId);

    protected abstract String getPlayerReportAlbumUrl(String albumId, String version, SkipReason skipReason);

    final void setReplayButtonVisibility() {
        // The replay button appears only when the current action has an intro.
        if (mGamePlayer != null && mGamePlayer.getCurrentAction() != null && mGamePlayer.getCurrentAction().hasIntro()) {
            if (mReplayButton != null) {
                mReplayButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (mReplayButton != null) {
                mReplayButton.setVisibility(View.GONE);
            }
        }
    }

    final void countPageIfTrialing() {
        // Only counts pages when neither online access nor offline access to a downloaded game is
        // allowed. Calls 1 to 3 only count; the fourth resets the count to 0 and shows the offer.
        if (!mGame.metaInfo.isAccessAllowed()
                && !isOfflineGameAccessAllowed(mGame)) {
            loadedPagesCount++;
            if (loadedPagesCount > 3) {
                loadedPagesCount = 0;
                showOffer(mGame.metaInfo.getAppleProductId());
            }
        }
    }

    private boolean isOfflineGameAccessAllowed(Game game) {
        // Offline access needs the game to be downloaded and the game to be free or the current
        // account to be pro.
        Game downloadedGame = Repository.getInstance().getDownloadedItem(game.getPath());
        return (downloadedGame != null) && (game.metaInfo.is_free ||
                (LoginManager.getInstance().getCurrentAccount() != null && LoginManager.getInstance().getCurrentAccount().isPro()));
    }


    public void reportIncompleteGame(Game game) {
        // Posts the current score results for the given game. Nothing is sent without a player.
        if (mGamePlayer == null) {
            return;
        }

        BaseGameFinishedPopup.postResults(mGamePlayer.getScoreResultsString(), game, this);
    }

    final void createYoutubeFragment(String videoAddress, Pair<Float, Float> seekStart) {
        // Returns without doing anything when no instance is alive or no video id can be taken
        // from the address.
        if (!isAlive()) {
            return;
        }

        String youtubeid = YoutubeUtils.getNewYoutubeVideoId(videoAddress);

        if (youtubeid == null) {
            return;
        }
        // The address is kept so resumeVideo can rebuild the player later.
        this.videoaddress = videoAddress;

        // When the display is tall enough, the container is set to 90% of the game view: a
        // 1000x800 view gives 900x720.
        if (mIsNeedToScaleYouTubePlayer) {
            FrameLayout fm = (FrameLayout) findViewById(R.id.video_fragment_container);
            ViewGroup.LayoutParams layoutParams = fm.getLayoutParams();
            layoutParams.height = (int) (playGameView.getHeight() * 0.9);
            layoutParams.width = (int) (playGameView.getWidth() * 0.9);
            fm.setLayoutParams(layoutParams);
        }
        String start;
        // The start time is the seek's first value in whole seconds with an "s" suffix: 12.6
        // becomes "13s". Without a seek the value after "&t=" is empty.
        if (seekStart != null) {
            start = Math.round(seekStart.first) + "s";

        } else {
            start = "";
        }
        // Finishing the video counts as a tap on next slide.
        final YouTubeFragmentImp youTubeFragmentImp = YouTubeFragmentImp.getInstance(youtubeid + "&t=" + (start), playGameView.getBackgroundDrawable(), (view) -> {
            showNextSlide();
        });
        final PlayGameActivity activity = this;
        // The fragment is added 200 ms later with commit(). finilize removes this pending task
        // when the activity is released.
        mUIHandler.postDelayed(() -> activity.getSupportFragmentManager().beginTransaction().add(R.id.video_fragment_container, youTubeFragmentImp).commit(), 200);
    }


    final void createOfflineFragment(String offlineSource, float[] seekStart) {
        OfflineVideoNewFragment offlineVideoFragment = OfflineVideoNewFragment.newInstance(mGame.getPath() + File.separator + VIDEO_DIR + File.separator + offlineSource.replace("local://", ""), seekStart);
        getSupportFragmentManager().beginTransaction().replace(R.id.video_fragment_container, offlineVideoFragment).commit();
    }

    // Fades in the blurred game background
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void BlurBackgroundTransition() {
        // Loads the game view's background file as a blurred image, both when the fade-in starts
        // and when it ends. Nothing is loaded when the file is missing.
        Animation a = AnimationUtils.loadAnimation(this, R.anim.blur_background_fadein);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (playGameView != null) {
                    File bgImg = playGameView.getBackgroundDrawable();
                    if (bgImg != null && bgImg.exists()) {
                        Glide.with(PlayGameActivity.this).load(bgImg).apply(FallbackImages.getBlurOptions(30, 10, Color.argb(179, 255, 255, 255))).into(mBlurBackground);
                    }

                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (playGameView != null) {
                    File bgImg = playGameView.getBackgroundDrawable();
                    if (bgImg != null && bgImg.exists()) {
                        Glide.with(PlayGameActivity.this).load(bgImg).apply(FallbackImages.getBlurOptions(30, 10, Color.argb(179, 255, 255, 255))).into(mBlurBackground);
                    }

                }
            }
        });
        mBlurBackground.startAnimation(a);
    }

    final void handleChallengeFinshedEvent(final ChallengeScoreCounter.ResultEntity resultEntity, String gameScoreString) {

        // Removes any video, shows the result in the finish popup and runs the end-of-game
        // sequence. The cast assumes setupGameFinishPopover picked the challenge popup.
        hideVideo();
        if (mGameFinishedPopup != null) {
            ((ChallengeGameFinishedPopup) mGameFinishedPopup).showResult(resultEntity, gameScoreString);
        }
        Log.i(TAG, "challenge gameScoreString: " + gameScoreString);
        onGameEnds();
    }

    final void showChallengeInfoView(boolean show) {
        // No effect with no player or in regular mode. Hiding only destroys the challenge timer
        // when the time-global challenge mode is not active.
        if (mGamePlayer == null || mGamePlayer.isPlayerInRegularMode()) {
            return;
        }

        if (show) {
            mChallengeInfoView.show();
        } else {
            if (!mGamePlayer.isTimeGlobalChallengeModeActivated()) {
                ((ChallengeGamePlayer) mGamePlayer).destroyTimerAfterGlobalChallengeActivationStatusChecking();
            }
        }
    }

    protected void setupGameFinishPopover() {
        // The challenge popup is used in challenge mode and the regular one in regular mode. The
        // popup fills the root layout, gets the game and is prepared before it is needed.
        if (mGamePlayer == null)
            return;

        LogUtils.log("sgfp in");

        if (mGamePlayer.isPlayerInChallengeMode()) {
            LogUtils.log("sgfp 1");
            mGameFinishedPopup = getChallengeGameFinishedPopup();
        } else if (mGamePlayer.isPlayerInRegularMode()) {
            LogUtils.log("sgfp 2");
            mGameFinishedPopup = getGameFinishedPopup();
        }

        // If neither mode applies, the popup from any earlier call stays in place.
        if (mGameFinishedPopup == null)
            return;

        LogUtils.log("sgfp 3");

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);

        ConstraintLayout rootLayout = (ConstraintLayout) mRootView.findViewById(R.id.player_layout_root);

        rootLayout.addView(mGameFinishedPopup, params);

        mGameFinishedPopup.setGame(mGamePlayer.getGame());
        mGameFinishedPopup.prepare();
    }

    protected void setupSwitchMusicButton() {
        mMuteButton = (ImageButton) findViewById(R.id.switch_music_button);

        // Shown only on phones while background music plays.
        if (!getResources().getBoolean(R.bool.isTablet) && mGamePlayer != null && mGamePlayer.isBgMusicPlaying()) {
            mMuteButton.setVisibility(View.VISIBLE);
        } else {
            mMuteButton.setVisibility(View.GONE);
        }
        mUiHelper.makeButtonSelectable(mMuteButton);
        fadeOutOnFinish.add(mMuteButton);

        final PlayGameActivity activity = this;
        // Replaces the click handler from setupViews. Each tap switches the music and shows the on
        // or off icon, and with no player the icon shows off.
        mMuteButton.setOnClickListener(view -> {
            boolean isMusicOn;
            isMusicOn = mGamePlayer != null && mGamePlayer.switchMusic();
            activity.mMuteButton.setImageResource(isMusicOn ? R.drawable.bg_btn_music_on : R.drawable.bg_btn_music_off);
            activity.mUiHelper.makeButtonSelectable(activity.mMuteButton);
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Every change is passed to super with the first configuration stored in the static field,
        // not the new one.
        if (oldConfig == null) {
            oldConfig = newConfig;
        }

        newConfig = oldConfig;
        super.onConfigurationChanged(newConfig);
    }


    public void pause() {
        // Pauses the player, the game view and any offline video. The YouTube fragment is handled
        // separately.
        if (mGamePlayer != null) {
            mGamePlayer.pause();
        }

        if (playGameView != null) {
            playGameView.pause();
        }
        OfflineVideoNewFragment offlineVideoFragment = findOfflineVideoFragment();
        if (offlineVideoFragment != null) {
            offlineVideoFragment.playPausePlayer(false);
        }
    }

    public void resume() {
        if (mGamePlayer != null) {
            // With the drawer closed the player resumes and full screen is restored. With it open
            // only the navigation bar is set up, and onDrawerClosed resumes the player later.
            if (isMenuOpened == false) {
                mGamePlayer.resume(DEFAULT_INDEX_VALUE, true);
                setFullScreen();
            } else {
                mUiHelper.showNavigationBarAndEnableFullscreen(this);
            }
        }

        if (playGameView != null) {
            playGameView.resume();
        }

        // Dismisses a pending pause dialog, so resuming from elsewhere does not leave it on
        // screen.
        if (pauseDialog != null) {
            pauseDialog.dismiss();
        }

        pauseDialog = null;

        resumeVideo();
        OfflineVideoNewFragment offlineVideoFragment = findOfflineVideoFragment();
        if (offlineVideoFragment != null) {
            offlineVideoFragment.playPausePlayer(true);
        }
    }

    protected void resumeVideo() {
        if (youtubeplayed) {
            // Converts the stored milliseconds to seconds: 45300 gives 45.3, which
            // createYoutubeFragment rounds to "45s".
            Pair<Float, Float> startEnd = new Pair<>(youtubeseek / 1000f, 0f);
            createYoutubeFragment(videoaddress, startEnd);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the overlay buttons by view id. Unknown ids, such as the drawer panel's, do
        // nothing.
        if (v.getId() == R.id.replayBtn && mGamePlayer != null) {
            mGamePlayer.replayQuestion();
            return;
        } else if (v.getId() == R.id.openDrawerBtn) {
            onDrawerButtonClicked();
            return;
        } else if (v.getId() == R.id.playerHomeBtn) {
            // The end reason is set before close(), so the report sent from finish() shows an
            // exit.
            if (gameEndedEvent != null) {
                gameEndedEvent.setEndReason(GameEndReason.Exit);
            }
            close();
            return;
        } else if (v.getId() == R.id.skip_game_button) {
            // Skipped is recorded on the first tap, while the move to the next game waits for the
            // button's second-click callback.
            if (gameEndedEvent != null) {
                gameEndedEvent.setEndReason(GameEndReason.Skipped);
            }
            mSkipGameButton.handleOnSkipClick(viewSecondClick -> skipToNextGame());
            return;
        } else if (v.getId() == R.id.switch_music_button) {
            boolean isMusicOn;

            if (mGamePlayer != null) {
                isMusicOn = mGamePlayer.switchMusic();
            } else {
                Logger.e(TAG, "mGamePlayer is null");
                return;
            }
            mMuteButton.setImageResource(isMusicOn ? R.drawable.bg_btn_music_on : R.drawable.bg_btn_music_off);
            mUiHelper.makeButtonSelectable(mMuteButton);
            return;
        } else if (v.getId() == R.id.downloadBtn) {
            // Saves the game's metadata for local play, shows a toast and hides the button so it
            // cannot be pressed again.
            PlayForeverManager.getInstance().SaveGameToLocalDevice(mGame.metaInfo);

            Toast.makeText(this, getString(R.string.game_saved_to_play_tab), Toast.LENGTH_SHORT).show();
            v.setVisibility(View.GONE);
            return;
        } else if (v.getId() == R.id.shareBtn) {
            share();
            return;
        } else if (v.getId() == R.id.editBtn) {
            PlayForeverManager.getInstance().allowShowGamePublicly(mGame.metaInfo.storePk);
            Account account = LoginManager.getInstance().getCurrentAccount();
            // Editing is allowed when the logged-in user's key matches the game's author id, or
            // when the game is marked editable. Otherwise an alert explains why.
            boolean userIsTheAuthor = account != null && account.getUser_pk().toString().equals(mGame.metaInfo.authorId);
            String message = null;
            if (!userIsTheAuthor) {
                if (!mGame.metaInfo.editable) {
                    message = getString(R.string.this_game_is_locked_for_editing);
                }
            }
            if (message != null) {
                showInfoAlert(message, this);
                return;
            }

            editGame(mGame);
            return;
        } else if (v.getId() == R.id.followBtn) {
            if (RequestsManager.getInstance().isConnectedToInternet()) {
                if (LoginManager.getInstance().isLoggedIn()) {
                    // The follow button is hidden while the request runs. Both success and error
                    // make it visible again.
                    mFollowBtn.setVisibility(View.INVISIBLE);
                    if (mAuthor.isFollowed()) {
                        unfollowAuthor();
                    } else {
                        followAuthor();
                    }
                } else {
                    AlvoVanApplication.getApplicationInstance().requireLogin(null);
                }
            } else {
                Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            }
            return;
        } else if (v.getId() == R.id.likeBtn) {
            PlayForeverManager.getInstance().allowShowGamePublicly(mGame.metaInfo.storePk);

            if (RequestsManager.getInstance().isConnectedToInternet()) {
                if (LoginManager.getInstance().isLoggedIn()) {
                    // Like and unlike update the heart at once. The server is asked after that.
                    if (mIsLiked) {
                        unlikeAlbum(mLikeImageBtn);
                    } else {
                        likeGame(mLikeImageBtn);
                    }
                } else {
                    AlvoVanApplication.getApplicationInstance().requireLogin(null);
                }
            } else {
                Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            }
            return;
        }
    }


    private void share() {
        // Sharing first allows the game to be shown publicly and then needs a connection. Offline
        // it only shows a toast.
        PlayForeverManager.getInstance().allowShowGamePublicly(mGame.metaInfo.storePk);
        if (RequestsManager.getInstance().isConnectedToInternet()) {
            shareGame();
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    private void showInfoAlert(String message, Context context) {
        // Cancelable alert with one Ok button that only closes it.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setCancelable(true);
        dialog.setMessage(message);
        dialog.setPositiveButton("Ok", null);
        dialog.create().show();
    }

    private void followAuthor() {
        // On success the popup, button text, in-memory author and stored game are all set to
        // followed. On error the button only becomes visible again.
        RequestsManager.getInstance().followRequest(new WeakReferenceRequestListener(this) {
            @Override
            public void onRequestSucceed(Object object) {
                if (!isActive()) return;

                if (mGameFinishedPopup != null) {
                    mGameFinishedPopup.setFollowed(mAuthor.user_pk.toString(), true);
                }

                mFollowBtn.setText(getString(R.string.Unfollow));
                mAuthor.setIsFollowed(true);
                updateSharedPrefWithFollowStatus(true);
                mFollowBtn.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(ServerError error) {
                mFollowBtn.setVisibility(View.VISIBLE);
            }
        }, String.valueOf(mAuthor.getUserPk()));
    }

    private void unfollowAuthor() {
        // Mirror of followAuthor that sets the state to not followed.
        RequestsManager.getInstance().unFollowRequest(new WeakReferenceRequestListener(this) {
            @Override
            public void onRequestSucceed(Object object) {
                if (!isActive()) return;

                if (mGameFinishedPopup != null) {
                    mGameFinishedPopup.setFollowed(mAuthor.user_pk.toString(), false);
                }

                mFollowBtn.setText(getString(R.string.Follow));
                mAuthor.setIsFollowed(false);
                updateSharedPrefWithFollowStatus(false);
                mFollowBtn.setVisibility(View.VISIBLE);

            }

            @Override
            public void onError(ServerError error) {
                mFollowBtn.setVisibility(View.VISIBLE);
            }
        }, String.valueOf(mAuthor.getUserPk()));
    }

    private void updateSharedPrefWithAuthor(DescriptionResponse.Data.Author author) {
        // Stores the author in the game's metadata and saves the game in the repository.
        mGame.metaInfo.setAuthor((author));
        Repository.getInstance().updateGame(mGame);
    }

    private void updateSharedPrefWithFollowStatus(boolean isFollowed) {
        // Changes the author already stored in the metadata, which after a fetch is the same
        // object as mAuthor, and saves the game.
        DescriptionResponse.Data.Author author = mGame.metaInfo.getAuthor();
        author.setIsFollowed(isFollowed);
        mGame.metaInfo.setAuthor(author);
        Repository.getInstance().updateGame(mGame);
    }

    public void setSoundBoardButtonsEnabled(boolean soundBoardButtonsEnabled) {
        // Read by setNextSlideButtonVisible for soundboard pages in challenge mode.
        this.soundBoardButtonsEnabled = soundBoardButtonsEnabled;
    }

    private void showPauseDialog() {

        // Not shown over the finish popup or over a dialog already open. Continue and cancel both
        // call resume(), which dismisses and clears the dialog.
        if (popupShown()) {
            return;
        }
        if (pauseDialog != null) {
            return;
        }
        final PlayGameActivity activity = this;
        pauseDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.game_paused))
                .setPositiveButton(getString(R.string.Continue), (dialogInterface, i) -> activity.resume())
                .setCancelable(true)
                .setOnCancelListener(dialogInterface -> activity.resume())
                .show();

    }


    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return null;
    }

    @Override
    public void onGameFinishPopupNext() {
        // Only records Completed as the end reason.
        gameEndedEvent.setEndReason(GameEndReason.Completed);
    }

    @Override
    public void onGameFinishPopupExit() {
        // Records the popup's close as the end reason, then closes the activity.
        gameEndedEvent.setEndReason(GameEndReason.EndScreenX);
        close();
    }

    @Override
    public void onGameFinishPopupShowAuthor() {
        // Opens the author's profile only when an author is known.
        if (mAuthor != null) {
            showProfile(mAuthor.getUserPk());
        }
    }

    public abstract void showProfile(long userPk);

    @Override
    public String getReportAlbumUrl(String albumId, String version, SkipReason skipReason) {
        // Hands the report URL to the subclass's player-specific version.
        return getPlayerReportAlbumUrl(albumId, version, skipReason);
    }

    protected void close() {
        // Tells the player it is closing. The play-forever list is cleared unless this activity is
        // handing over to a smart-play next game. finish() reports the end event before finilize
        // releases the player.
        if (mGamePlayer != null) {
            mGamePlayer.setPlayGameActivityClosing(true);
        }

        if (!mIsSmartPlayNextGame) {
            PlayForeverManager.getInstance().clear();
        } else {
            Log.i(TAG, "PlayGameActivity ended with SmartPlay, no clear.");
        }

        finish();
        finilize();
    }

    @Override
    public void onBackPressed() {
        // With the purchase offer visible, back skips to the next game. The loading check below
        // still runs after that.
        if(isPurchaseOfferPopupVisible()) {
            removeGameAndStartNext();
        }
        // With the loading overlay up, back hides it, and hiding also closes the activity.
        // Otherwise the press time is stored and the activity closes.
        if (isPlayForeverLoadingProgressShown()) {
            hidePlayForeverLoadingScreen();
            disableNextGameWaitingTask();
        } else {
            lastPressTime = System.currentTimeMillis();
            close();
        }
    }

    public void purchaseGame() {
        // Users who already have the product go straight to the next game. Others get the
        // subscription flow. The pending login purpose is cleared either way.
        if (LoginManager.getInstance().isUserHasPermissionsForPremiumGame(mGame.metaInfo.apple_product_id)) {
            startNextPlayForeverGame();
        } else {
            initiateSmartPlayPremiumGameSubscription(mGame.metaInfo.apple_product_id, getPremiumGameInvitationWebPageInterface());
        }
        mLoginType = null;
    }

    protected void unlikeAlbum(View view) {
        // The heart and mIsLiked change at once, before the server replies. A failed request is
        // only reported and the icon is not set back.
        if (mGamePlayer == null) {
            return;
        }
        RequestsManager.getInstance().unlikeAlbumRequest(new WeakReferenceRequestListener(PlayGameActivity.this) {
            @Override
            public void onError(ServerError error) {
                Logger.reportErrorWithToast(TAG, error.getMessage());
            }

            @Override
            public void onRequestSucceed(Object successResponse) {
            }
        }, mGamePlayer.getGame().metaInfo.storePk);
        ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.bg_btn_heart));
        mIsLiked = false;
        if (mGameFinishedPopup != null) {
            mGameFinishedPopup.setLiked(false);
        }

    }

    protected void likeGame(View view) {
        // Same as unlikeAlbum, in the other direction.
        if (mGamePlayer == null) {
            return;
        }
        RequestsManager.getInstance().likeAlbumRequest(new WeakReferenceRequestListener(PlayGameActivity.this) {
            @Override
            public void onError(ServerError error) {
                Logger.reportErrorWithToast(TAG, error.getMessage());
            }

            @Override
            public void onRequestSucceed(Object successResponse) {
            }
        }, mGamePlayer.getGame().metaInfo.storePk);
        ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.bg_btn_heart_marked));
        mIsLiked = true;
        if (mGameFinishedPopup != null) {
            mGameFinishedPopup.setLiked(true);
        }

    }

    private void hideNextGameErrorAlert() {
        // Uses the platform fragment manager, where the alert is looked up by its tag, and
        // dismisses it even after the state has been saved.
        AlertMessage alertMessage = (AlertMessage) getFragmentManager().findFragmentByTag(AlertMessage.TAG);
        if (alertMessage != null) {
            alertMessage.dismissAllowingStateLoss();
        }
    }

    private void updateUIWhenProgressShown() {
        // While loading is shown, the drawer is locked closed and the game is paused.
        blockLeftMenu(true);
        pause();
    }

    private void blockLeftMenu(boolean block) {
        // Locks the drawer closed or unlocks it. Without a drawer layout nothing happens.
        if (mDrawerLayout != null) {
            if (block) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    public void disableLeftMenu() {
        // Locks the drawer and hides the drawer button.
        blockLeftMenu(true);
        showCloseAndOpenDrawerButtons(true);
    }

    public boolean isPlayForeverLoadingProgressShown() {
        // False when the layout has no loading view or the view is not visible.
        return getPlayForeverLoadingProgress() != null && getPlayForeverLoadingProgress().getVisibility() == View.VISIBLE;
    }

    protected LoadingProgress getPlayForeverLoadingProgress() {
        // Looked up and wired once. Close hides the overlay, which closes the activity. Tap to
        // retry hides its button and asks the subclass to reload. Returns null when the layout has
        // no such view.
        if (mPlayForeverLoadingProgress == null) {
            mPlayForeverLoadingProgress = (LoadingProgress) findViewById(R.id.play_forever_loading_progress);
            if (mPlayForeverLoadingProgress == null) return null;

            if (mPlayForeverLoadingProgress.mCloseBtn != null) {
                final PlayGameActivity activity = this;
                mPlayForeverLoadingProgress.mCloseBtn.setOnClickListener(view -> activity.hidePlayForeverLoadingScreen());
            }

            final PlayGameActivity activity = this;
            mPlayForeverLoadingProgress.setOnTapToRetryClickListener(view -> {
                activity.mPlayForeverLoadingProgress.hideTapToRetryButton();
                activity.reloadGame();
            });
        }
        return mPlayForeverLoadingProgress;
    }

    protected GamePlayer.GameEventsListener getGameEventsListener() {
        // A new listener is made on each call.
        return new PlayGameEventsListener(this);
    }

    protected void showPlayForeverLoadingScreen() {
        // Shows the overlay for the current game entity, pauses the player, locks the drawer and
        // dismisses any next-game error alert.
        final LoadingProgress progress = getPlayForeverLoadingProgress();

        if (progress != null) {
            progress.show(mGameEntity);

            if (mGamePlayer != null) {
                mGamePlayer.pause();
            }

            updateUIWhenProgressShown();
            hideNextGameErrorAlert();
        } else {
            Log.e(TAG, "Null LoadingProgress. how is this even possible???");
        }
    }

    protected void hidePlayForeverLoadingScreen() {
        // Only acts while the overlay is visible. It detaches the progress observer, sets the
        // result to canceled and closes the activity.
        if (isPlayForeverLoadingProgressShown()) {
            getPlayForeverLoadingProgress().dismiss();
            blockLeftMenu(false);
            deleteNextGameObserver();
            setResult(RESULT_CANCELED, new Intent());
            close();
        }
    }

    protected void deleteNextGameObserver() {
        // Needs both a game and an observer. Cancelling first stops the observer's pending retry
        // button from appearing after it is detached.
        if (mGame == null || mGameProgressObserver == null) {
            return;
        }

        mGameProgressObserver.cancelHandler();
        mGame.deleteObserver(mGameProgressObserver);
        Log.d(TAG, "Delete NextGameObserver");
    }

    protected void addNextGameObserver() {
        if (mGame == null || mGameProgressObserver == null) {
            return;
        }

        // java.util.Observable does not add an observer that is already registered, so repeated
        // onStart calls keep a single registration.
        mGame.addObserver(mGameProgressObserver);
        Log.d(TAG, "Add NextGameObserver");
    }

    public void removeGameAndStartNext() {
        skipToNextGame();
    }

    protected PremiumGameInvitationWebPageInterface getPremiumGameInvitationWebPageInterface() {
        // Created once and reused.
        if (mPremiumGameInvitationWebPageInterface == null) {
            mPremiumGameInvitationWebPageInterface = new PremiumGameInvitationWebPageInterface(this, mService, getPackageName());
        }
        return mPremiumGameInvitationWebPageInterface;
    }


    public enum LoginFlowType {
        /**
         * onLogin acts on SHARE and PURCHASE. LOGIN_FOR_LIKE has no case there.
         */
        LOGIN_FOR_LIKE, LOGIN_FOR_SHARE, LOGIN_FOR_PURCHASE
    }

    public void onEventMainThread(Object event) {
        // Handles every event type in one method and picks the branch by instanceof.
        if (event instanceof DoSubscriptionEvent) {
            if (mGame != null && mGame.metaInfo != null) {
                purchaseGame(((DoSubscriptionEvent) event).getGameSKU(), mGame.metaInfo);
            }
        } else if (event instanceof InitiatePremiumCourseGameSubscriptionEvent) {
            // Marks that an offer should follow. Without a current game the event is posted again
            // as a main-course subscription, the flags are cleared and the activity closes.
            LogUtils.loge("set closeactivity2");
            mCloseActivityAndOpenOffer = true;
            this.courseGameSubscriptionEvent = (InitiatePremiumCourseGameSubscriptionEvent) event;
            if (mGame == null) {
                Log.d(TAG, "Need to buy current game. Close Activity And Open Offer");
                EventBus.getDefault().post(new InitiateMainCourseGameSubscriptionEvent(courseGameSubscriptionEvent.getGameMetaInfo()));
                mCloseActivityAndOpenOffer = false;
                this.courseGameSubscriptionEvent = null;
                close();
                LogUtils.log("clearing gameplayer2");
                mGamePlayer = null;
            }
        } else if (event instanceof AlreadyPurchasedItemEvent || event instanceof PremiumGameSubscriptionPurchasedEvent) {
            handleGameSubscriptionSuccess();
        } else if (event instanceof PurchaseErrorEvent) {
            close();
        } else if (event instanceof DisablePlayGameTouches) {
            // Sets whether dispatchTouchEvent swallows all touches.
            mChallengeModeDisableTouches = ((DisablePlayGameTouches) event).isDisabled();
        } else if (event instanceof DisableIntroEvent) {
            if (mGamePlayer != null) {
                mGamePlayer.stopAudio();
            }
        } else if (event instanceof downloadGameErrorEvent) {
            Toast.makeText(PlayGameActivity.this, ((downloadGameErrorEvent) event).getError(), Toast.LENGTH_LONG).show();
            close();
        } else if (event instanceof GameInstallingFailed) {
            // With the overlay up, a failed install offers a retry. Otherwise the activity closes
            // only when the failed id matches this game's store key, or when no game is known.
            if (isPlayForeverLoadingProgressShown()) {
                getPlayForeverLoadingProgress().showTapToRetryButton();
            } else {
                Log.d(TAG, "Game install failed");
                if (mGame != null && mGame.metaInfo != null) {
                    String gameId = ((GameInstallingFailed) event).getGameId();
                    if (mGame.metaInfo.storePk != null && mGame.metaInfo.storePk.equals(gameId)) {
                        close();
                    }
                } else {
                    close();
                }
            }
        }
    }

    private void handleGameSubscriptionSuccess() {
        // The profile is fetched again so the new subscription shows, and then the next game
        // starts. On error the progress is cancelled.
        ProfileFetchManager.getInstance().fetchProfile(TAG, false, false, new UpdateProfileListener() {
            @Override
            public void onProfileFetched(int accountPk) {
                startNextPlayForeverGame();
            }

            @Override
            public void onErrorOccurred(Exception e) {
                cancelProgress();
            }
        });
    }

    protected void startSmartPlayGame(Game game) {
        // Runs the end animation, detaches the observer and launches the next game, then finishes
        // and releases this activity even when no game is given. The flag keeps the play-forever
        // list from being cleared.
        playEndGameAnimation();
        deleteNextGameObserver();
        if (game != null) {
            mIsSmartPlayNextGame = true;
            playGame(game.getPath(), game.metaInfo.storePk);
        }

        finish();
        finilize();

    }

    public void onGameEnds() {
        // Adds the game to the played list before the end animation.
        PlayForeverManager.getInstance().addPlayedGame(mGame);
        playEndGameAnimation();
    }

    protected void playEndGameAnimation() {

        if (mGame != null && mGame.metaInfo.albumId != null && mGame.metaInfo.albumId.equals("51744")) { // this album closes without the end animation
            close();
            return;
        }

        // The fade-out pauses the player when it starts. When it ends, the activity closes only if
        // there is no finish popup to show.
        final Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (mGamePlayer != null) {
                    mGamePlayer.pause();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mGameFinishedPopup == null) {
                    close();
                }
            }
        });


        // Saved progress and score are reset before the popup appears. This needs a player.
        resetGameDBParams();

        Animation popupAnimation = AnimationUtils.loadAnimation(this, R.anim.game_finish_popup_fadein);
        popupAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                final PlayGameActivity activity = PlayGameActivity.this;
                activity.blockLeftMenu(true);

                // Next is offered in play-forever mode for a game with a store key, or when
                // another offline game is available. Course popups keep their own buttons.
                boolean nextButtonAvailable = (PlayForeverManager.getInstance().isPlayForeverModeEnabled() && mGame.metaInfo.storePk != null) || PlayForeverManager.getInstance().isNextOfflineGameAvailable();

                if (mGameFinishedPopup != null) {
                    activity.mUiHelper.setTypefaceToAllObject(activity.mGameFinishedPopup,
                            activity.boldTypeface);
                    activity.mGameFinishedPopup.show();

                    if (!(mGameFinishedPopup instanceof BaseCourseGameFinishedPopup)) {
                        if (nextButtonAvailable) {
                            activity.mGameFinishedPopup.setNextButton();
                        } else {
                            activity.mGameFinishedPopup.setDoneButton();
                        }
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        // Each overlay control starts the fade and is set to GONE right away.
        for (View view : fadeOutOnFinish) {
            if (view == null) continue;
            view.startAnimation(fadeOut);
            view.setVisibility(View.GONE);
        }

        if (mGameFinishedPopup == null) return;
        // The popup's fade-in is attached to the popup. Its start listener shows the popup.
        mGameFinishedPopup.setAnimation(popupAnimation);
    }

    private void resetGameDBParams() {
        // Resets with true here, while the start path resets with false when every segment is
        // done.
        if (this.progressPresenter != null) {
            progressPresenter.reset(mGame.metaInfo.storePk, true);
        }
        mGamePlayer.resetScoreDB();
    }

    public boolean popupShown() {
        // False when there is no popup.
        return mGameFinishedPopup != null && mGameFinishedPopup.isPopupShown();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e(TAG, "onLowMemory");
    }

    final void setNextSlideButtonVisible(boolean visible) {
        // In challenge mode with a next page that is not a video, the page type decides: a
        // soundboard page with the buttons enabled shows next, and any other page hides it
        // whatever is passed in. In all other cases the argument decides.
        boolean hasNextPage = mGamePlayer != null &&
                mGamePlayer.isPlayerInChallengeMode() &&
               mGamePlayer.getNextPhoto() != null && mGamePlayer.getNextPhoto().getEngineType() != Photo.EngineType.VIDEO_ENGINE;

        if (hasNextPage) {
            if (mGamePlayer.getNextPhoto().getEngineType() == Photo.EngineType.SOUNDBOARD_ENGINE && soundBoardButtonsEnabled) {
                mNextSlideButton.setVisibility(View.VISIBLE);
            } else {
                mNextSlideButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if (mNextSlideButton != null) {
                mNextSlideButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    final void setPreviousSlideButtonVisible(boolean visible) {
        // In challenge mode the previous button is always invisible. Otherwise the argument
        // decides.
        if (mGamePlayer != null &&
                mGamePlayer.isPlayerInChallengeMode()) {
            mPreviousSlideButton.setVisibility(View.INVISIBLE);
        } else if (mPreviousSlideButton != null) {
            mPreviousSlideButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        } else {
            Log.e(TAG, "unexpected null mPreviousSlideButton");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 5 with results, shows the first recognised phrase as a short toast.
        if (requestCode == 5 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> result = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            getIntent().getParcelableExtra("my_extra");
            Toast.makeText(this, result.get(0), Toast.LENGTH_SHORT).show();
        }

    }

    protected void hideVideo() {
        removeVideoFragment();
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onLogin() {
        // Continues the action that required login: share or purchase. Other types and a null type
        // do nothing.
        if (mLoginType != null) {
            switch (mLoginType) {
                case LOGIN_FOR_SHARE:
                    shareGame();
                    break;
                case LOGIN_FOR_PURCHASE:
                    purchaseGame();
                    break;
            }
        }
    }

    private void onDrawerButtonClicked() {

        // Ignored during page transitions or when there is no drawer layout. It opens the drawer,
        // pauses the player and refreshes the page list so the current selection shows.
        if (playGameView == null || playGameView.isTransitionInProgress()) {
            return;
        }

        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.START);
        } else {
            return;
        }

        if (mPagesAdapter == null) {
            Log.e(TAG, "Bug #6662: Reproduced NPE on mPagesAdapte need to debug");
            return;
        }

        if (mGamePlayer != null)
            mGamePlayer.pause();

        mPagesAdapter.notifyDataSetInvalidated();
    }

    protected void setDrawerIssues() {
        // Wires the page drawer. It needs mGame's ready pages and the drawer views to be in the
        // layout.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawerList);
        mDrawerView = (ConstraintLayout) findViewById(R.id.left_drawer);

        if (mDrawerLayout != null) {
            // Drawer button
            View.OnClickListener closeHandler = (View view) -> mDrawerLayout.closeDrawer(mDrawerView);

            findViewById(R.id.hide_area).setOnClickListener(closeHandler);
            findViewById(R.id.playerDrawerBtn).setOnClickListener(closeHandler);
        }

        mDrawerView.setOnClickListener(this);

        // The page list is hidden when the player asks for the drawer to be blocked.
        if (mGamePlayer != null && mGamePlayer.shouldBlockDrawer()) {
            mDrawerList.setVisibility(View.GONE);
        } else {
            mDrawerList.setVisibility(View.VISIBLE);
        }

        List<Photo> mPhotos = (List<Photo>) mGame.getAlbum().getReadyPhotos();
        // Choosing a page only records it and closes the drawer. onDrawerClosed moves the player.
        mPagesAdapter = new PagesAdapter(this, mPhotos, new PagesAdapter.PagesAdapterListener() {
            @Override
            public void setPageSelectedIndex(int index) {

                mMoveIndex = index;

                mDrawerLayout.closeDrawer(mDrawerView);
            }

            @Override
            public int getSelectedPageIndex() {
                return mGamePlayer.getSelectedPhotoIndex();
            }

            @Override
            public String getPageDescription(int position) {
                return mGamePlayer.getPageActionDescription(position);
            }

        });
        mDrawerList.setAdapter(mPagesAdapter);

        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // The drawer stays locked closed except while open, so it is opened only through the
        // drawer button.
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        final PlayGameActivity activity = PlayGameActivity.this;

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.drawable.ic_home_actionbar, /* nav drawer icon to replace 'Up' caret */
                R.string.menu, /* "open drawer" description */
                R.string.menu /* "close drawer" description */) {

            @Override
            public void onDrawerClosed(View view) {

                if (!isActive()) {
                    return;
                }

                if (playGameView == null) {
                    return;
                }

                if (mGamePlayer != null) {
                    // Resumes at the chosen page. The forward flag is true when the choice is not
                    // before the current page: from page 3, choosing 5 gives resume(5, true) and
                    // choosing 1 gives resume(1, false). With no choice, -1 is passed.
                    mGamePlayer.resume(mMoveIndex, (mMoveIndex >= mGamePlayer.getCurrentPhotoIndex()));
                }
                isMenuOpened = false;
                mMoveIndex = -1;
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                OfflineVideoNewFragment offlineVideoFragment = findOfflineVideoFragment();
                if (offlineVideoFragment != null) {
                    offlineVideoFragment.playPausePlayer(true);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {

                if (!isActive()) {
                    return;
                }

                if (playGameView == null) {
                    return;
                }

                UiHelper.hideKeyboard(activity);
                playGameView.cancelKeyboardTranslation();

                if (mGamePlayer != null)
                    mGamePlayer.pause();

                // Unlocked while open so the user can swipe it shut. Opening also hides the
                // keyboard, pauses play and offline video, and posts OpenMenuEvent.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                mMoveIndex = -1;
                isMenuOpened = true;
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()

                EventBus.getDefault().post(new OpenMenuEvent());
                OfflineVideoNewFragment offlineVideoFragment = findOfflineVideoFragment();
                if (offlineVideoFragment != null) {
                    offlineVideoFragment.playPausePlayer(false);
                }
            }
        };
        mDrawerLayout.addDrawerListener(drawerToggle);

        // Hides the download button when the repository already holds this game.
        if (Repository.getInstance().getDownloadedItems().contains(mGame)) {
            mDownloadBtn.setVisibility(View.GONE);
        }
    }


    @Override
    public void onOfflineVideoDone() {
        // When an offline video finishes, the player is told to go to the next slide.
        if (mGamePlayer == null) return;
        mGamePlayer.nextSlideClicked(true);
    }

    public void setLinkToPageIndex(int index) {
        // Records the current page as the back target for the linked page. It must be called
        // before the player moves, or the wrong page is stored.
        linksInGame.put(index, mGamePlayer.getCurrentPhotoIndex());
    }

    public int getMoveIndex() {
        // -1 when no page has been chosen in the drawer.
        return mMoveIndex;
    }

    @Override
    public void onClose() {
        final PlayGameActivity activity = this;
        // Cannot be dismissed by back or outside taps. Try now only closes the dialog, and Leave
        // closes the activity.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.want_to_continue))
                .setMessage(getString(R.string.unlock_with_free_trial))
                .setPositiveButton(R.string.try_now, (dialogInterface, i) -> {
                })
                .setNegativeButton(R.string.leave_game, (dialogInterface, i) -> activity.close())
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Buttons are shown without all caps and the message is centred. Both buttons share one
        // layout params object with weight 10, so they get equal width.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setAllCaps(false);
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setAllCaps(false);

        View messageView = dialog.findViewById(android.R.id.message);
        LinearLayout.LayoutParams messageParams = (LinearLayout.LayoutParams) messageView.getLayoutParams();
        messageParams.gravity = Gravity.CENTER;
        messageView.setLayoutParams(messageParams);

        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        buttonParams.weight = 10f;
        positiveButton.setLayoutParams(buttonParams);
        negativeButton.setLayoutParams(buttonParams);
    }

    public void showOffer(String productId) {
        // When the activity is not active, the product id is passed to waitForSubscription instead
        // of showing a dialog.
        if (!isActive()) {
            waitForSubscription(productId);
            return;
        }

        // Records the offer as the end reason, removes any earlier offer dialog by its tag and
        // shows a new web dialog with the purchase URL. The JavaScript interface is attached after
        // show and the cache is cleared.
        gameEndedEvent.setEndReason(GameEndReason.Offer);
        PremiumGameInvitationWebPageInterface webPageInterface = new PremiumGameInvitationWebPageInterface(null, mService, getPackageName());

        WebViewDialog previousDialog = (WebViewDialog) getFragmentManager().findFragmentByTag("webviewDialog");
        if (previousDialog != null) {
            getFragmentManager().beginTransaction().remove(previousDialog).commitAllowingStateLoss();
        }

        WebViewDialog offerDialog = new ShowAfterLoadedWebViewDialog();
        offerDialog.addClientListener(this);
        Bundle args = new Bundle();
        args.putString("urlAddress", buildPurchaseUrl(ServerApiManager.getPremiumGameSubscriptionInviteUrl(productId)));
        args.putBoolean("prevent_close_on_click", true);
        offerDialog.setArguments(args);
        offerDialog.show(getFragmentManager(), "webviewDialog");
        offerDialog.addJavascriptInterface(webPageInterface);
        offerDialog.clearCache();
    }

    @Override
    public void onPageFinished() {
        // On phones the offer page locks the screen to sensor portrait.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void onPageStarted() {
        showProgress();
    }

    protected void showProgress() {
        // Brings the market progress bar to the front so it is not hidden by other views.
        if (progressBar != null) {
            progressBar.bringToFront();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected class GameProgressObserver implements Observer {

        /**
         * 20 seconds after creation the retry button appears, unless progress has been reported or
         * cancelHandler ran first.
         */
        private static final int DELAY_BEFORE_TAP_TO_RETRY_BTN_SHOW = 20000;
        private Handler handler;

        private Runnable runnable;

        public GameProgressObserver() {
            handler = new Handler();
            runnable = () -> getPlayForeverLoadingProgress().showTapToRetryButton();
            handler.postDelayed(runnable, DELAY_BEFORE_TAP_TO_RETRY_BTN_SHOW);
        }

        @Override
        public void update(Observable observable, Object data) {
            // Updates are ignored while the game is not loaded. Otherwise the overlay is shown if
            // needed and the progress is scaled by 0.9, so a fraction of 0.734 becomes 73 and the
            // bar shows 65. Any non-zero value cancels the retry timer.
            Game game = (Game) observable;

            if (game.getCurrentState() == StateObservable.State.NOT_LOADED) {
                return;
            }

            int currentProgress = (int) (game.getCurrentProgress() * 100);

            if (getPlayForeverLoadingProgress() == null) return;
            if (!isPlayForeverLoadingProgressShown()) {
                showPlayForeverLoadingScreen();
            }

            if (currentProgress != 0) {
                handler.removeCallbacks(runnable);

                getPlayForeverLoadingProgress().setProgress((int) (currentProgress * 0.9f));
            }

            // At 100 or more with the game ready, the subclass starts the downloaded game.
            if (currentProgress >= 100 && game.isReadyToPlay()) {
                startDownloadedGame(game);
            }
        }

        void cancelHandler() {
            // Only removes the retry runnable. The observer stays attached until
            // deleteNextGameObserver removes it.
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
        }
    }

    class ScreenReceiver extends BroadcastReceiver {
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off pauses the game. Screen on shows the pause dialog, and play continues
            // only after the user confirms or cancels.
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:
                    Log.v(TAG, "ACTION_SCREEN_OFF");
                    pause();
                    break;

                case Intent.ACTION_SCREEN_ON:
                    Log.v(TAG, "ACTION_SCREEN_ON");
                    showPauseDialog();
            }
        }
    }

    public static boolean isAlive() {
        // Shared by all instances: true between doResume and onPause of the last instance to run
        // them.
        return isAlive;
    }


}
