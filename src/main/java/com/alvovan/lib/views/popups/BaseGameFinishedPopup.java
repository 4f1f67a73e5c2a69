/*
 * Builds and drives the end-of-game popup. It shows the score out of 100 and one to three stars,
 * and runs a central Next/Done/Replay button whose timer can move on by itself. It also shows the
 * game's author with follow and like controls. Score reports go to the server through
 * RequestsManager, and a report whose post fails is handed to PostGameResultHandler. Every user
 * choice reaches the host through GameFinishedPopupListener, which the host sets with setListener.
 * setGame must run before the view is built, which happens in prepare or the first show, or the
 * author section stays empty.
 */
package com.alvovan.lib.views.popups;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.bumptech.glide.Glide;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.Logger;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.enums.SkipReason;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.player.ScoreCounter;
import com.alvovan.lib.postresults.handlers.PostGameResultHandler;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.DescriptionResponse;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.listeners.WeakReferenceRequestListener;
import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.utils.FollowButtonUtils;
import com.alvovan.lib.utils.UiHelper;
import com.alvovan.lib.views.NextGameButtonWithProgress;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseGameFinishedPopup extends BasePopup {

    protected static final String TAG = "BaseGameFinishedPopup";
    protected ImageButton replayButton;
    protected ImageView exitButton;
    protected ImageView shareButton;
    protected ImageView star1View;
    protected ImageView star2View;
    protected ImageView star3View;
    /**
     * Defaults to three stars until setup computes a value. startStarAnimation reads it when the
     * show animation ends.
     */
    protected int resultInStars = 3;
    protected View mRootView;
    protected ImageButton mLikeImageBtn;
    /**
     * Recorded by setButtonState only when the progress wheel view is found.
     */
    CentralButtonMode mButtonMode = CentralButtonMode.NEXT;
    protected Game mGame;
    protected GameFinishedPopupListener mListener;
    private TextView resultTextView;
    private int resultPercentage;
    private ImageView mAuthorImageView;
    private TextView mAuthorTextView;
    private TextView mAuthorFollowing;
    private boolean mIsLiked;
    private ProgressDialog mProgressDialog;
    private boolean mIsFollowed;
    /**
     * Current state of the follow button. handleActionClick switches on it, so setFollowed must
     * run before the button can be tapped.
     */
    private ButtonAction action;
    private final Handler mProgressHandler = new Handler();

    public BaseGameFinishedPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns null when the listener, game, metaInfo, albumId or version is null, so callers can
     * treat null as "nothing to report". Otherwise the listener builds the report URL from
     * albumId, version and the skip reason.
     */
    public static String getUrl(Game game, GameFinishedPopupListener popupListener, SkipReason skipReason) {
        if (popupListener == null || game == null || game.metaInfo == null ||
                game.metaInfo.albumId == null || game.metaInfo.getVersion() == null) {
            return null;
        }
        return popupListener.getReportAlbumUrl(game.metaInfo.albumId, game.metaInfo.getVersion(), skipReason);
    }

    /**
     * Fire-and-forget variant: it uses the shared empty listener, so the outcome is ignored. It
     * returns quietly when either the URL or the payload cannot be built.
     */
    public static void postResults(String result, Game game, @Nullable GameFinishedPopupListener popupListener) {
        String url = getUrl(game, popupListener, SkipReason.NOT_SELECTED);
        if (url == null) return;
        HashMap<String, String> data = getStringStringHashMap(result, game);
        if (data == null) return;
        RequestsManager.getInstance().PostGameResults(
                url, data, TAG, RequestsManager.getInstance().getEmptyListener());
    }

    @Nullable
    private static HashMap<String, String> getStringStringHashMap(String result, Game game) {
        if (game == null || game.metaInfo == null || game.metaInfo.storePk == null ||
                !LoginManager.getInstance().isLoggedIn() || result == null) {
            return null;
        }

        HashMap<String, String> data = new HashMap<>();

        try {
            JSONObject gameScoreJson = new JSONObject(result);
            Integer userPk = LoginManager.getInstance().getCurrentAccount().getUser_pk();
            // unique_id joins user pk, store pk and a random int as text. For example, 12, "345"
            // and -77 give "12345-77", and the random part may be negative.
            String uniqueId = userPk + "" + game.metaInfo.storePk + new Random().nextInt();
            gameScoreJson.put("user_id", userPk);
            gameScoreJson.put("unique_id", uniqueId);

            data.put("report", gameScoreJson.toString());
            Log.d(TAG, "postOfflineResults gameScoreJson: " + data.get("report"));
        } catch (JSONException e) {
            Log.e(TAG, "Game results were not sent to server, error parsing gameScoreString ot Json: " + result);
            return null;
        }
        return data;
    }

    public void setListener(GameFinishedPopupListener listener) {
        mListener = listener;
    }

    public void unregisterListener() {
        mListener = null;
    }

    /**
     * Posts the report and adapts the result for the caller's listener. On success the caller gets
     * a Pair of the URL and the response as a String. On failure the URL and payload are queued in
     * PostGameResultHandler before the error is passed on.
     */
    public void postResults(String result, RequestListener listener) {
        String url = getUrl(mGame, mListener, SkipReason.NOT_SELECTED);
        if (url == null) return;
        HashMap<String, String> data = getStringStringHashMap(result, mGame);
        if (data == null) return;
        // The cast needs mListener to be an Activity; any other listener type throws
        // ClassCastException here.
        RequestListener requestListener = new WeakReferenceRequestListener((Activity) mListener) {
            @Override
            public void onRequestSucceed(Object response) {
                Pair<String, String> urlResponseEnvelope = new Pair<>(url, (String) response);
                if (listener != null)
                    listener.onRequestSucceed(urlResponseEnvelope);
            }

            @Override
            public void onError(ServerError error) {
                Log.e(TAG, "Post score report failed: " + error.getMessage());
                PostGameResultHandler postGameResultHandler = PostGameResultHandler.newInstance(ComplexPreferences.getInstance());
                postGameResultHandler.putResult(postGameResultHandler.new ReportEntity(url, data));
                if (listener != null)
                    listener.onError(error);
            }
        };
        RequestsManager.getInstance().PostGameResults(url, data, TAG, requestListener);
    }

    @Override
    protected View getViewForPopup() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = inflater.inflate(getViewIDForPopup(), null);
        popupView = mRootView;


        setNextButton();
        setupReplayButton(mRootView);
        setupResultTextView(mRootView);
        setupExitButton(mRootView);
        setAuthorViews(mRootView);
        setupShareButton(mRootView);
        star1View = (ImageView) mRootView.findViewById(R.id.star1ImageView);
        star2View = (ImageView) mRootView.findViewById(R.id.star2ImageView);
        star3View = (ImageView) mRootView.findViewById(R.id.star3ImageView);


        return mRootView.findViewById(R.id.game_finished_popover);
    }

    private int getViewIDForPopup() {

        return R.layout.popup_game_finished;
    }

    /**
     * Auto mode starts the 10 ms wheel chain. Tapping before it finishes sets progress to 360, and
     * tapping once finished calls onGameFinishPopupNext. Manual mode fills the wheel to 360 at
     * once, and a tap plays the click animation and then calls onAnimationEnds.
     */
    private void setAutoDownLoadProgressWheel(@Nullable final NextGameButtonWithProgress progressButton, boolean autoProgress) {
        if (autoProgress) {
            if (progressButton != null) {
                runProgressWheel(progressButton);
                progressButton.setOnClickListener(v -> {
                    if (progressButton.isProgressFinished()) {
                        if (mListener != null) mListener.onGameFinishPopupNext();
                    } else {
                        progressButton.setProgress(360);
                    }
                });
                progressButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (progressButton != null) {
                progressButton.setProgress(360);
                progressButton.setOnClickListener(v -> {
                    Animation clickAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.button_click);
                    clickAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            onAnimationEnds();
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }
                    });
                    v.startAnimation(clickAnimation);
                });
                progressButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Pending wheel ticks are removed before the new mode is set up. Without that, an earlier auto
     * chain could still fire onGameFinishPopupNext after switching to Done or Replay. The call
     * does nothing when no progress_wheel view is found.
     */
    public void setButtonState(@DrawableRes int resId, CentralButtonMode mode, boolean autoProgress) {
        NextGameButtonWithProgress progressButton = (NextGameButtonWithProgress) (findViewById(R.id.progress_wheel));
        if (progressButton != null) {
            progressButton.setNextButtonIcon(resId);
            mProgressHandler.removeCallbacksAndMessages(null);
            setAutoDownLoadProgressWheel(progressButton, autoProgress);
            this.mButtonMode = mode;

        }

    }

    /**
     * Done and Replay switch auto-progress off; only Next counts down on its own.
     */
    public void setDoneButton() {
        setButtonState(R.drawable.ic_tic, CentralButtonMode.DONE, false);
    }

    public void setNextButton() {
        setButtonState(R.drawable.next_white, CentralButtonMode.NEXT, true);
    }

    public void setReplayButton() {
        setButtonState(R.drawable.ic_replay, CentralButtonMode.REPLAY, false);
    }

    /**
     * Hook for the manual (non-auto) button. Subclasses may override it to act on the chosen mode
     * instead of always moving to the next game.
     */
    protected void onAnimationEnds() {
        if (mListener != null)
            mListener.onGameFinishPopupNext();
    }

    /**
     * mProgressHandler binds to the looper of the thread that built the popup. The chain re-posts
     * itself every 10 ms until progress is finished, or until setButtonState or replay removes it.
     */
    private void runProgressWheel(final NextGameButtonWithProgress progressButton) {
        mProgressHandler.postDelayed(() -> {
            if (progressButton.isProgressFinished()) {
                if (mListener != null)
                    mListener.onGameFinishPopupNext();
            } else {
                progressButton.incrementProgress();
                runProgressWheel(progressButton);
            }
        }, 10);
    }

    protected void setupReplayButton(View rootView) {
        replayButton = (ImageButton) rootView.findViewById(R.id.replayBtn);
        final BasePopup popup = this;
        // The wheel chain is stopped before hiding, so auto-next cannot fire after the user has
        // chosen replay.
        replayButton.setOnClickListener(v -> {
            mProgressHandler.removeCallbacksAndMessages(null);
            popup.hide();
            if (mListener != null)
                mListener.onGameFinishPopupReplay();
        });

    }

    @Override
    protected void onViewInitialized() {

        super.onViewInitialized();

    }

    protected void setupExitButton(View rootView) {
        exitButton = (ImageView) rootView.findViewById(R.id.homeButton);

        UiHelper.makeButtonSelectableColorFilter(exitButton);

        exitButton.setOnClickListener(v -> {
            if (mListener != null)
                mListener.onGameFinishPopupExit();
        });

    }

    /**
     * Only the look is set up here. The click action comes from setOnShareClickListener, which
     * does nothing if called before the view is built.
     */
    protected void setupShareButton(View rootView) {
        shareButton = (ImageView) rootView.findViewById(R.id.shareBtn);
        UiHelper.makeButtonSelectableColorFilter(shareButton);

    }

    public void setOnShareClickListener(OnClickListener onClickListener) {
        if (shareButton != null) {
            shareButton.setOnClickListener(onClickListener);
        }
    }

    private void setupResultTextView(View rootView) {
        resultTextView = (TextView) rootView.findViewById(R.id.resultTextView);
    }


    /**
     * Computes the percentage text, the star count and the best-score banner from earned score
     * versus maxScores. earnedAndMostEverData.second says whether this is the best score ever.
     */
    public void setup(int maxScores, Pair<Float, Boolean> earnedAndMostEverData) {
        float earnedScores = earnedAndMostEverData.first;
        float scoresFromMaxScores = maxScores;

        resultPercentage = ScoreCounter.calculateScorePercentage(earnedScores, scoresFromMaxScores);
        String scoreText = Integer.toString(resultPercentage);
        if (null != resultTextView)
            resultTextView.setText(scoreText + "/" + 100);

        // Worked example: 7 earned of 10 gives a ratio of 0.7, so two stars and visible text since
        // 0.7 > 0.5. A maxScores of 0 gives Infinity (three stars) when earned is positive, or NaN
        // (one star) when earned is 0.
        float ratioToMax = (float) (earnedAndMostEverData.first / scoresFromMaxScores);
        if (ratioToMax >= 0.8) {
            resultInStars = 3;
        } else if (ratioToMax >= 0.4) {
            resultInStars = 2;
        } else {
            resultInStars = 1;
        }

        if (null != resultTextView) {
            if (ratioToMax > 0.5) {
                resultTextView.setVisibility(View.VISIBLE);
            } else {
                resultTextView.setVisibility(View.INVISIBLE);
            }
        }

        if (earnedAndMostEverData.second) {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.best_score_ever_fadeout);
            TextView bestScoreEverTextView = (TextView) findViewById(R.id.wellDoneTextView);
            bestScoreEverTextView.setText(R.string.best_score_ever);

            // getTextSize returns pixels, so the result is written back in COMPLEX_UNIT_PX. Normal
            // or smaller screens and large screens divide by 1.5, so 30 px becomes 20 px;
            // extra-large screens multiply by 0.8.
            float ts = bestScoreEverTextView.getTextSize();
            int screenLayout = getContext().getResources().getConfiguration().screenLayout;
            if (!AppUtils.isScreenLargerThanNormal(screenLayout)) {
                ts /= 1.5f;
            } else if (AppUtils.isLargeScreen(screenLayout)) {
                ts /= 1.5f;
            } else if (AppUtils.isExtraLargeScreen(screenLayout)) {
                ts *= 0.8f;
            }
            bestScoreEverTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
            bestScoreEverTextView.startAnimation(fadeOutAnimation);
        }

    }

    public int getResultPercentage() {
        return resultPercentage;
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    protected void willBeShown() {
        // On the first show this runs before BasePopup builds the view, so popupView can still be
        // null here; the null checks cover that.
        super.willBeShown();

        Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        //get reference to the dimmer and start animation
        if (popupView != null && popupView.findViewById(R.id.dim_view) != null)
            popupView.findViewById(R.id.dim_view).startAnimation(fadeInAnimation);
    }

    @Override
    protected void onShown() {

        // Called when the slide-in animation ends, so the stars dim only after the popup is in
        // place.
        super.onShown();

        startStarAnimation();

    }

    /**
     * Star 1 never fades. With two stars only star3 fades, and with one star both star3 and star2
     * fade.
     */
    protected void startStarAnimation() {
        if (this.resultInStars < 3) {
            Animation partialFadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.paetial_fadeout);
            star3View.startAnimation(partialFadeOutAnimation);
        }

        if (this.resultInStars < 2) {
            Animation partialFadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.paetial_fadeout);
            star2View.startAnimation(partialFadeOutAnimation);
        }
    }

    @Override
    protected View viewToAnimate() {
        // Only this inner part slides in and out; the dimmer is animated apart in willBeShown.
        return popupView.findViewById(R.id.animated_part);
    }

    public void setGame(Game game) {
        mGame = game;
    }

    /**
     * Callbacks the host must give. getReportAlbumUrl also supplies the score-report endpoint used
     * by getUrl.
     */
    public interface GameFinishedPopupListener {
        void onGameFinishPopupNext();

        void onGameFinishPopupReplay();

        void onGameFinishPopupExit();

        void onGameFinishPopupShowAuthor();

        String getReportAlbumUrl(String albumId, String version, SkipReason skipReason);
    }

    /**
     * Finds the author and like views and wires the avatar click. The author name, picture, like
     * button and follow button are filled only when mGame is already set and its author has a user
     * pk. mGame.metaInfo is read without a null check, so it must be present.
     */
    protected void setAuthorViews(View rootView) {
        mAuthorImageView = (ImageView) rootView.findViewById(R.id.authorImageView);
        mAuthorTextView = (TextView) rootView.findViewById(R.id.authorTextView);
        mAuthorFollowing = (TextView) rootView.findViewById(R.id.action_button);
        mLikeImageBtn = (ImageButton) rootView.findViewById(R.id.likeBtn);
        final BaseGameFinishedPopup popup = this;
        mAuthorImageView.setOnClickListener(v -> {
            ImageView imageView = (ImageView) v;
            // The tint gives tap feedback. The catch covers a missing drawable, such as before
            // Glide has loaded the picture.
            try {
                Drawable drawable = imageView.getDrawable();
                drawable.setColorFilter(getResources().getColor(R.color.transparentGray), PorterDuff.Mode.SRC_ATOP);
                imageView.invalidate();
            } catch (Exception e) {
                Log.e(TAG, "setAuthorViews: " + e.getMessage());
            }
            if (mListener != null) {
                mListener.onGameFinishPopupShowAuthor();
            }
        });
        if (mGame != null) {
            DescriptionResponse.Data.Author author = mGame.metaInfo.getAuthor();
            if (author != null && author.getUserPk() != null) {
                Glide.with(getContext())
                        .load(author.getPicture())
                        .into(mAuthorImageView);
                mAuthorTextView.setText(String.format("%s %s", author.first_name, author.last_name));
                setLikeBtn();

                mAuthorFollowing.setOnClickListener(v -> popup.handleActionClick(author.user_pk.toString()));
            }
        }
    }

    /**
     * Sets the follow button's look and records the matching action that handleActionClick needs.
     */
    public void setFollowed(String authorId, boolean followed) {
        if (mAuthorFollowing != null) {
            action = setActionButtonProperties(authorId, mAuthorFollowing, followed);
        }
    }

    public void setLiked(boolean isLiked) {
        if (mLikeImageBtn != null) {
            setLikeBtn(isLiked);
        }
    }

    private void setLikeBtn() {
        final BaseGameFinishedPopup popup = this;
        // Each tap lets the game be shown publicly, whatever the connection state. Offline taps
        // only show a toast; logged-out taps ask for login; otherwise the tap toggles on mIsLiked.
        mLikeImageBtn.setOnClickListener(v -> {
            PlayForeverManager.getInstance().allowShowGamePublicly(mGame.metaInfo.storePk);
            if (RequestsManager.getInstance().isConnectedToInternet()) {
                if (LoginManager.getInstance().isLoggedIn()) {
                    if (popup.mIsLiked) {
                        popup.unlikeAlbum(mLikeImageBtn);
                    } else {
                        popup.likeGame(mLikeImageBtn);
                    }
                } else {
                    AlvoVanApplication.getApplicationInstance().requireLogin(null);
                }

            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The button is visible only when logged in and online. In every other case it is hidden and
     * mIsLiked is cleared, so a later tap would send a like, not an unlike.
     */
    private void setLikeBtn(boolean isLiked) {
        if (LoginManager.getInstance().isLoggedIn() && RequestsManager.getInstance().isConnectedToInternet()) {
            mLikeImageBtn.setVisibility(View.VISIBLE);
            if (isLiked) {
                mIsLiked = true;
                Drawable drawable = getResources().getDrawable(R.drawable.bg_btn_heart_marked);
                mLikeImageBtn.setImageDrawable(drawable);
            } else {
                mIsLiked = false;
                Drawable drawable = getResources().getDrawable(R.drawable.bg_btn_heart);
                mLikeImageBtn.setImageDrawable(drawable);
            }
        } else {
            mLikeImageBtn.setVisibility(View.GONE);
            mIsLiked = false;
        }
    }

    /**
     * Icon and mIsLiked change at once without waiting for the server. On error the request
     * listener only reports it, and the new state stays.
     */
    protected void unlikeAlbum(View v) {
        RequestsManager.getInstance().unlikeAlbumRequest(new WeakReferenceRequestListener(getContext()) {
            @Override
            public void onRequestSucceed(Object serverResponse) {
            }

            @Override
            public void onError(ServerError error) {
                Logger.reportErrorWithToast(TAG, error.getMessage());
            }
        }, mGame.metaInfo.storePk);
        ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.bg_btn_heart));
        mIsLiked = false;
    }

    /**
     * Mirror of unlikeAlbum: it shows the marked heart and sets mIsLiked at once. An error is only
     * reported.
     */
    protected void likeGame(View v) {
        RequestsManager.getInstance().likeAlbumRequest(new WeakReferenceRequestListener(getContext()) {
            @Override
            public void onRequestSucceed(Object serverResponse) {
            }

            @Override
            public void onError(ServerError error) {
                Logger.reportErrorWithToast(TAG, error.getMessage());
            }
        }, mGame.metaInfo.storePk);
        ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.bg_btn_heart_marked));
        mIsLiked = true;
    }

    /**
     * Logged in, button allowed and already followed gives UNFOLLOW. Logged in and not followed
     * gives FOLLOW with the follow look. In the remaining case the button is made invisible and
     * still returns FOLLOW.
     */
    private ButtonAction setActionButtonProperties(String authorId, TextView actionButton, boolean followed) {
        if (LoginManager.getInstance().isLoggedIn() && FollowButtonUtils.isFollowButtonVisible(authorId)) {
            if (followed) {
                FollowButtonUtils.setUnfollowButton(actionButton);
                return ButtonAction.UNFOLLOW;
            }
        } else {
            actionButton.setVisibility(View.INVISIBLE);
        }
        FollowButtonUtils.setFollowButton(actionButton);
        return ButtonAction.FOLLOW;
    }

    private void handleActionClick(String authorId) {
        switch (action) {
            case FOLLOW:
                // The button and state flip before the request is sent; a failure reported to
                // the request listener flips them back.
                FollowButtonUtils.setUnfollowButton(mAuthorFollowing);
                action = ButtonAction.UNFOLLOW;
                RequestsManager.getInstance().followRequest(getRequestListener(), authorId);
                break;
            // Here the request is sent first and the button and state flip after it.
            case UNFOLLOW:
                RequestsManager.getInstance().unFollowRequest(getRequestListener(), authorId);
                FollowButtonUtils.setFollowButton(mAuthorFollowing);
                action = ButtonAction.FOLLOW;
                break;
        }
    }

    @NonNull
    private RequestListener getRequestListener() {
        return new WeakReferenceRequestListener(getContext()) {
            @Override
            public void onError(ServerError error) {
                Logger.reportErrorWithToast(TAG, error.getMessage());
                // The revert inverts whatever action is current. After a follow tap the action is
                // UNFOLLOW, so an error sets it back to FOLLOW.
                if (action == ButtonAction.UNFOLLOW) {
                    FollowButtonUtils.setFollowButton(mAuthorFollowing);
                    action = ButtonAction.FOLLOW;
                } else if (action == ButtonAction.FOLLOW) {
                    FollowButtonUtils.setUnfollowButton(mAuthorFollowing);
                    action = ButtonAction.UNFOLLOW;
                }
            }

            @Override
            public void onRequestSucceed(Object serverResponse) {
            }
        };
    }

    @Override
    public void prepare() {
        super.prepare();
    }

    /**
     * Mode of the central progress button, set by setDoneButton, setNextButton and
     * setReplayButton.
     */
    public enum CentralButtonMode {REPLAY, NEXT, DONE}

    enum ButtonAction {LOGOUT, FOLLOW, UNFOLLOW}
}
