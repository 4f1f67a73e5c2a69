/*
 * Runs the play screen for one game: it observes a GamePlayer, and each state change preloads a
 * page, switches pages or adds an overlay drawer. PagesManager holds the current and the next
 * page. A page switch captures the old gif layer as a bitmap, swaps in the new page's layer and
 * plays a NextPageTransitionDrawer; transitionFinished then makes the new layer current and
 * preloads the following photo. Puzzleboard, Soundboard, TextInput and QuestionAnswerDrawer
 * callbacks become shake, zoom, confetti and slide animations, and are passed on to the
 * PlayGameViewListener. The shared state is gifLayer/newGifLayer, mQuestionDrawer, the transition
 * drawer (non-null while a switch runs) and the keyboard offset kept in globalOffset.
 */
package com.alvovan.lib.newdrawing.player;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quad;

import com.alvovan.lib.R;
import com.alvovan.lib.newdrawing.particles.AnswerParticle;
import com.alvovan.lib.newdrawing.shapes.drawers.PuzzleItem;
import com.alvovan.lib.newdrawing.shapes.drawers.Puzzleboard;
import com.alvovan.lib.newdrawing.shapes.drawers.QuestionAnswerDrawer;
import com.alvovan.lib.newdrawing.shapes.drawers.ReadingDrawer;
import com.alvovan.lib.newdrawing.shapes.drawers.Soundboard;
import com.alvovan.lib.newdrawing.shapes.drawers.TooltipDrawer;
import com.alvovan.lib.newdrawing.shapes.listeners.TextInputListener;
import com.alvovan.lib.purchase.events.ShowTextInputToolTip;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Layer;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.LogUtils;
import com.alvovan.lib.utils.UiHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Observer;

public class PlayGameView
        extends com.alvovan.lib.newdrawing.GameBaseView implements Observer,
        com.alvovan.lib.newdrawing.shapes.drawers.NextPageTransitionDrawer.TransitionDrawerInterface, com.alvovan.lib.newdrawing.shapes.drawers.Puzzleboard.PuzzleboardListener {
    private static final String TAG = "PlayGameView";
    /**
     * Interrupted and set to null by cancelSetupIfNeeded whenever the player enters PRE_SETUP or
     * SETUP.
     */
    Thread setupWaitingThread;
    /**
     * Reused by isViewInBounds on every call, so the bounds check does not allocate a new Rect
     * each time.
     */
    Rect outRect = new Rect();

    /**
     * Created in setup, and freed both when the view detaches and in finilize.
     */
    private PagesManager pagesManager;

    /**
     * Layer that shows the page now on screen; transitionFinished replaces it with newGifLayer, so
     * the two fields point to the same layer between transitions.
     */
    private com.alvovan.lib.views.GifLayerFrameLayout gifLayer;
    /**
     * Layer of the incoming page; addDrawer puts every drawer's views into this layer.
     */
    private com.alvovan.lib.views.GifLayerFrameLayout newGifLayer;
    private com.alvovan.lib.views.InteractiveLayerFrontView interactLayer;
    /**
     * Non-null exactly while a page switch is running; isTransitionInProgress and the question
     * drawer's shouldInteractWithQuestion both depend on this.
     */
    private com.alvovan.lib.newdrawing.shapes.drawers.NextPageTransitionDrawer nextPageTransitionDrawer;
    /**
     * Set by setPuzzleboard, setTextInput and setQuestionDrawer; used for confetti, wrong-answer,
     * help and stop-animation calls, each of which checks for null first.
     */
    private QuestionAnswerDrawer mQuestionDrawer;
    /**
     * Lets only the first finished transition clear the view's foreground.
     */
    private boolean shouldResetForeground = true;
    /**
     * Dismissed and cleared when a transition finishes.
     */
    private ProgressDialog loadingPD;

    /**
     * Set false by setup and true on detach; volatile, so a write on one thread is seen by reads
     * on any other thread.
     */
    private volatile boolean mAbort = false;
    ViewGroup parentView; // the view that will translate and handle
    // slides up, needed for text input
    private com.alvovan.lib.views.CustomProgressBar progressBar;

    /**
     * Holds the same object as listener after setGamePlayer; this field is used for player state
     * queries, and listener for callbacks.
     */
    private com.alvovan.lib.player.GamePlayer mGamePlayer;
    PlayGameViewListener listener;

    /**
     * True while a text input holds parentView translated upward; the delayed keyboard hide checks
     * it so it does not run after focus has come back.
     */
    boolean mIsViewTranslateUp = false;
    /**
     * Total translationY applied to parentView by slideUp; a non-zero offset adds to it and zero
     * resets it.
     */
    int globalOffset = 0;

    private static final int HEIGHT_OFFSET = 200;

    public PlayGameView(Context context, AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PlayGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayGameView(Context context) {
        super(context);
    }

    public com.alvovan.lib.player.GamePlayer getGamePlayer() {
        return mGamePlayer;
    }

    /**
     * Removes this view as observer of the previous player first, so it never gets updates from
     * two players. Passing null only unregisters, which is how finilize detaches the view.
     */
    public void setGamePlayer(com.alvovan.lib.player.GamePlayer gamePlayer) {
        if (this.listener instanceof java.util.Observable)
            ((java.util.Observable) this.listener).deleteObserver(this);
        this.listener = gamePlayer;
        mGamePlayer = gamePlayer;
        if (this.listener != null) {
            gamePlayer.addObserver(this);
            Log.d(PlayGameView.TAG, "add PlayGameView as observer to GamePlayer");
        }
        setupGamePlayerListener();
    }

    /**
     * Callbacks through which the view reports answers, transitions, puzzle moves and soundboard
     * taps to the object that drives the game.
     */
    public interface PlayGameViewListener {


        boolean playRightAnswerSound();

        void currentQuestionHelpAnimationStarted();

        void currentQuestionAnswered();

        void currentQuestionRightAnswerAnimationStarted();

        /**
         * The argument is this view for text, puzzle-placement and question wrong answers, and
         * null for puzzle errors and timer-expired answers.
         */
        void currentQuestionWrongAnswered(PlayGameView playGameView);

        void puzzleCompletedWrongly();

        void transitionStarted();

        void transitionFinished();

        void textEntered(boolean correct, ShapeState shapeState);

        void shapeTapped(ShapeState shapeState, Float percent, boolean isSoundPlaying);

        boolean shouldProcessEvent();

        void onCorrectInput();

        void playBoardTapped();

        void puzzleReleased(boolean correct, boolean puzzleDone, ShapeState shapeState);

        void puzzleCompleted();

        void puzzleAudioPlayed();

        void updatePercent();

        void setSoundBoardButtons(boolean enable);
    }

    /**
     * Sets the view that slideUp translates. Text input focus handling uses it without a null
     * check, so it must be set before a text input is shown.
     */
    public void setParent(ViewGroup parent) {
        this.parentView = parent;
    }

    public FrameLayout getNewGifLayer() {
        return newGifLayer;
    }

    /**
     * Adds the layer as a child right away. A view can have only one parent, so the page switch
     * removes the layer from its old parent before calling this.
     */
    public void setNewGifLayer(com.alvovan.lib.views.GifLayerFrameLayout gifLayer) {
        this.newGifLayer = gifLayer;
        this.addView(gifLayer);
    }

    /**
     * False when no interactive layer exists yet; true only when it exists and is disabled.
     */
    public boolean isInteractLayerDisabled() {
        return (this.interactLayer != null && !interactLayer.isEnabled());
    }

    /**
     * Registration lets ShowTextInputToolTip events reach onEventMainThread; detaching undoes it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    /**
     * Besides unregistering, marks the view aborted and releases the pages held by the pages
     * manager.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);

        mAbort = true;
        if (pagesManager != null) {
            pagesManager.free();
        }
    }

    /**
     * Resets the abort flag for a new session. The tween accessors must be registered before
     * Tween.to animates these container types. The interactive layer must exist before any
     * transition, since transitions enable and disable its touches.
     */
    @Override
    protected void setup() {
        super.setup();
        mAbort = false;


        setupParticleSystemView();


        Tween.registerAccessor(com.alvovan.lib.newdrawing.tween.QuestionAnswerContainer.class,
                new com.alvovan.lib.newdrawing.tween.QuestionAnswerContainerAccessor());
        Tween.registerAccessor(com.alvovan.lib.newdrawing.tween.ViewContainer.class,
                new com.alvovan.lib.newdrawing.tween.ViewContainerAccessor());

        setupPagesManager();
        createInteractiveLayer();
    }

    public boolean isPlayerInChallengeMode() {
        return mGamePlayer != null && mGamePlayer.isPlayerInChallengeMode();
    }

    /**
     * Only forwards the player to setGamePlayer.
     */
    public void preinit(com.alvovan.lib.player.GamePlayer gamePlayer) {
        if (gamePlayer != null) {
            gamePlayer.isPlayerInChallengeMode();
        }
        setGamePlayer(gamePlayer);
    }

    /**
     * Unregisters the observer first, so no further state change can start page work while the
     * base view tears down and the pages are freed.
     */
    @Override
    public void finilize() {
        setGamePlayer(null);
        super.finilize();
        Runtime.getRuntime().gc();
        pagesManager.free();
    }

    /**
     * Called by the observed GamePlayer on each state change; other observables are ignored. Each
     * state maps to one action on the view.
     */
    @Override
    public void update(java.util.Observable observable, Object data) {
        if (!(observable instanceof com.alvovan.lib.player.GamePlayer)) {
            return;
        }
        com.alvovan.lib.player.GamePlayer gamePlayer = (com.alvovan.lib.player.GamePlayer) observable;
        LogUtils.log("in " + gamePlayer.getCurrentState().name());
        switch (gamePlayer.getCurrentState()) {
            // Slide-engine photos may have no action; any other engine needs both photo and action
            // before the next page is preloaded.
            case PRE_SETUP:
                cancelSetupIfNeeded();
                Photo nextPhoto = gamePlayer.getNextPhoto();
                Action nextAction = gamePlayer.getNextAction();
                if (nextPhoto == null || (nextPhoto.getEngineType() != Photo.EngineType.SLIDE_ENGINE && nextAction == null)) {
                    LogUtils.loge("presetup error, photo or action=null");
                    return;
                }
                preSetup(nextPhoto, nextAction);
                LogUtils.log("presetup done");
                break;
            // Starts the switch to the player's current photo; transiteToNewImage plays confetti
            // first.
            case SETUP:
                cancelSetupIfNeeded();

                transiteToNewImage();
                break;
            case HIGHLIGHT_SHAPES:
                if (pagesManager.getCurrentPage() != null)
                    pagesManager.getCurrentPage().highlightSoundboardShapes();
                break;
            case DISABLE_VIEW:
                addDisableViewsDrawer();
                break;
            case TAP_TO_CONTINUE:
                addTapToContinueDrawer();
                break;
            // The listener is told only when a QuestionAnswerDrawer was found and its help
            // animation was started.
            case START_HELP:
                if (startHelpAnimation()) {
                    if (listener != null) {
                        listener.currentQuestionHelpAnimationStarted();
                    }
                }
                break;
            case START_WRONG_ANSWER_ANIMATION:
                playWrongAnswerAnimation();
                break;
            default:
                break;
        }
    }

    /**
     * The reading drawer's callback counts as answering only when the interactive layer allows
     * tap-to-continue. The interactive layer is raised again so it stays above the drawer's views.
     */
    private void addTapToContinueDrawer() {
        addDrawer(new ReadingDrawer(getContext(), () -> {
            if (interactLayer.isTapToContinuePossible() && listener != null) {
                listener.currentQuestionAnswered();
            }
        }));
        bringInteractiveLayerToFront();
    }

    /**
     * Same ReadingDrawer with no callback, so taps on it never report an answer.
     */
    private void addDisableViewsDrawer() {
        addDrawer(new ReadingDrawer(getContext(), null));
    }

    /**
     * Plays the right-answer animation on this whole view; its listener only logs the start.
     */
    private void runZoomAnimation() {
        Animation zoomAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.play_game_view_right_answer);
        zoomAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                Log.d(PlayGameView.TAG, "Run play_game_view_right_answer");
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        });
        startAnimation(zoomAnimation);
    }

    /**
     * Clears any running view animation first, so a new shake replaces it instead of stacking.
     */
    public void runShakeAnimation() {
        clearAnimation();
        Animation shakeAnimation = AnimationUtils.loadAnimation(
                getContext(), R.anim.shake);
        setAnimation(shakeAnimation);
        shakeAnimation.start();
    }

    /**
     * Lets the caller act when the shake ends; text input errors use it to report the wrong answer
     * after the shake.
     */
    final void runShakeAnimation(Animation.AnimationListener listener) {
        Animation shakeAnimation = AnimationUtils.loadAnimation(
                getContext(), R.anim.shake);
        if (shakeAnimation != null)
            shakeAnimation.setAnimationListener(listener);
        startAnimation(shakeAnimation);
    }

    private void playWrongAnswerAnimation() {
        if (mQuestionDrawer != null) {
            mQuestionDrawer.wrongAnswer();
        }
    }

    /**
     * Only the first QuestionAnswerDrawer among mShapeDrawers starts its help animation; returns
     * false when there is none.
     */
    private boolean startHelpAnimation() {
        for (com.alvovan.lib.newdrawing.shapes.drawers.Drawer qad : mShapeDrawers) {
            if (qad instanceof com.alvovan.lib.newdrawing.shapes.drawers.QuestionAnswerDrawer) {
                ((com.alvovan.lib.newdrawing.shapes.drawers.QuestionAnswerDrawer) qad).startHelpAnimation();
                return true;
            }
        }
        return false;
    }

    private void cancelSetupIfNeeded() {
        if (setupWaitingThread != null) {
            setupWaitingThread.interrupt();
            setupWaitingThread = null;
        }
    }

    public void rightAnswerAnimationFinished() {
        if (listener != null) {
            listener.currentQuestionAnswered();
        }
    }

    /**
     * Preloads the next page so a later switch can use it without waiting. Does nothing while a
     * transition runs, or when there is no cover image or no background bounds for the current
     * view size. No completion callback is passed.
     */
    private void preSetup(Photo photo, Action action) {
        if (isTransitionInProgress()) {
            return;
        }

        if (photo == null || photo.getCoverImagePath() == null) {
            LogUtils.log("presetup error, photo=" + photo + ", action=" + action);
            return;
        }

        final Pair dims = photo.getBackgroundImageBounds(getWidth(),
                getHeight());
        if (dims == null) {
            LogUtils.log("presetup error, no bgimage " + dims);
            return;
        }
        pagesManager.preparePhoto(photo, action, dims, null);
    }


    /**
     * Has four paths. The same cover image means the current page is reused with the new action. A
     * busy loader means a retry 50 ms later. An unprepared page means it is prepared and this
     * method runs again when preparation completes. Otherwise an animated switch starts. Each call
     * re-reads photo, action and direction from the player.
     */
    private void transiteToNewImageInternal() {
        if (mGamePlayer == null) {
            LogUtils.loge("no gameplayer abort");
            return;
        }
        final boolean isNextPageForward = mGamePlayer.getIsNextPageForward();
        final int photoIndex = mGamePlayer.getCurrentPhotoIndex();

        final Photo photo = mGamePlayer.getCurrentPhoto();
        final Action action = mGamePlayer.getCurrentAction();

        if (photo != null) {
            // Same picture, new question: animations stop, drawers are cleared, the new action and
            // answer path are applied and shapes are rebuilt. The listener and page get
            // transitionFinished at once, with no animated switch.
            if (pagesManager.isCurrentPageAndNextPageEquals(photo.getCoverImagePath())) {
                if (pagesManager.getCurrentPage() != null) {
                    pagesManager.getCurrentPage().controlAnimation(false);
                }

                if (mQuestionDrawer != null) {
                    mQuestionDrawer.removeAllViews();
                }
                removeAllDrawers();

                pagesManager.getCurrentPage().setNewAction(action);
                pagesManager.getCurrentPage().updateAnswerPath(action, action != null ? action.getPoints() : null);
                pagesManager.getCurrentPage().processShapes();
                pagesManager.getCurrentPage().postPrepare();

                if (listener != null) {
                    listener.transitionFinished();
                }
                if (pagesManager.getCurrentPage() != null)
                    pagesManager.getCurrentPage().transitionFinished();
                return;
            }
        }

        // Polls on the main looper every 50 ms until PagesLoader stops loading.
        if (PagesLoader.getInstance().isLoading()) {
            final PlayGameView playGameView = this;
            final Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(() -> playGameView.transiteToNewImageInternal(), 50);
            return;
        }

        // Stops question, soundboard and page animations before the old layer is captured, so the
        // snapshot is still.
        stopAnswerAnimations();
        if (pagesManager.getCurrentPage() != null) {
            pagesManager.getCurrentPage().controlAnimation(false);
        }

        if (nextPageTransitionDrawer != null) {
            nextPageTransitionDrawer.kill();
            nextPageTransitionDrawer = null;
        }

        // Snapshot of the old page, drawn by the transition drawer as the outgoing image. Every
        // early return below recycles it so the bitmap is not left allocated.
        final Bitmap currentBitmap = com.alvovan.lib.newdrawing.shapes.drawers.NextPageTransitionDrawer.capture(gifLayer,
                getWidth(), getHeight());
        // A false result means the page is not ready. It is prepared with the current action, and
        // the completion callback posts this method back to the main looper. With no photo there
        // is nothing to prepare, so the switch is dropped.
        if (!pagesManager.setCurrentPage(isNextPageForward, photoIndex, (photo != null) ? photo.getCoverImagePath() : "")) {
            LogUtils.loge("loadPage enter 3, w loader, cannot set current page");
            if (photo == null) {
                if (currentBitmap != null) {
                    currentBitmap.recycle();
                }
                return;
            }
            final PlayGameView playGameView = this;
            pagesManager.preparePhoto(
                    photo,
                    mGamePlayer.getCurrentAction(),
                    photo.getBackgroundImageBounds(getWidth(), getHeight()),
                    () -> new Handler(Looper.getMainLooper()).post(playGameView::transiteToNewImageInternal));

            if (currentBitmap != null) {
                currentBitmap.recycle();
            }
            return;
        }

        if (pagesManager.getCurrentPage() == null) {
            LogUtils.loge("no current page abort");
            return;
        }
        // Touches stay off until transitionFinished turns them back on.
        interactLayer.disableTouches(true);

        if (listener != null) {
            listener.transitionStarted();
        }

        pagesManager.getCurrentPage().controlAnimation(false);

        // The page's layer may still be attached from an earlier use, and it must have no parent
        // before setNewGifLayer adds it.
        if (pagesManager.getCurrentPage().mGifLayer.getParent() != null) {
            removeView(pagesManager.getCurrentPage().mGifLayer);
        }
        this.setNewGifLayer(pagesManager.getCurrentPage().mGifLayer);

        nextPageTransitionDrawer = com.alvovan.lib.newdrawing.shapes.drawers.NextPageTransitionDrawer
                .create(getContext(), gifLayer, newGifLayer, this, getWidth(),
                        getHeight());
        // With no transition drawer the switch completes at once, with no animation.
        if (nextPageTransitionDrawer == null) {
            transitionFinished(null);
            if (currentBitmap != null) {
                currentBitmap.recycle();
            }
            return;
        }


        transiteToNewImageSwitch(currentBitmap, isNextPageForward);

    }

    /**
     * Waits in 10 ms steps until the new page's layers are loaded, then hands over the old
     * snapshot and starts the animated switch. While the transition drawer exists,
     * isTransitionInProgress stays true, so new switch requests are ignored.
     */
    private void transiteToNewImageSwitch(final Bitmap currentBitmap, final boolean isNextPageForward) {
        if (pagesManager.getCurrentPage() == null) {
            LogUtils.logCritical("pagesManager.getCurrentPage()==null");
            return;
        }

        if (!pagesManager.getCurrentPage().isLayersLoaded()) {
            postDelayed(() -> transiteToNewImageSwitch(currentBitmap, isNextPageForward), 10);
            return;
        }

        if (gifLayer == null) {
            createGifLayer();
        }

        nextPageTransitionDrawer.setOldImage(currentBitmap);

        // The drawer goes straight into this view when both layer fields hold the same layer, and
        // inside the old layer otherwise. transitionFinished uses the same test to remove it from
        // the same parent.
        if (gifLayer == newGifLayer) {
            addView(nextPageTransitionDrawer);
        } else {
            gifLayer.addView(nextPageTransitionDrawer);
        }

        // The page manager is set up again with this view, then the prepared page becomes current
        // and its shapes are built before its layers are shown.
        pagesManager.setup(this);
        pagesManager.swapCurrentPage();
        pagesManager.getCurrentPage().processShapes();

        pagesManager.getCurrentPage().setLayersVisible();
        // postPrepare runs on a later message, once the current call has returned; the null check
        // covers a page cleared in between.
        postDelayed(() -> {
            if (pagesManager.getCurrentPage() == null) {
                return;
            }
            pagesManager.getCurrentPage().postPrepare();
        }, 1);

        nextPageTransitionDrawer.startTransition(this, getContext(),
                isNextPageForward);
    }

    /**
     * Plays 200 ms of confetti and starts the switch after the same delay. synchronized and the
     * transition check keep a second request from starting another switch while one is pending or
     * running.
     */
    private synchronized void transiteToNewImage() {
        if (isTransitionInProgress()) {
            return;
        }
        final int duration = 200;
        animateConfetti(duration);
        final Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(this::transiteImageAfterDelay, duration);
    }

    /**
     * Checks again, because a switch may have started during the 200 ms wait; both branches of the
     * index test run the same switch.
     */
    private void transiteImageAfterDelay() {
        if (isTransitionInProgress()) {
            return;
        }

        if (mGamePlayer != null && mGamePlayer.getCurrentPhotoIndex() == 1) {
            transiteToNewImageInternal();
        } else {
            transiteToNewImageInternal();
        }
    }

    /**
     * Called by the transition drawer when its animation ends, and directly with null when no
     * drawer could be created. It removes the drawer and the old layer, makes the new layer
     * current, re-enables touches and starts preloading the next photo.
     */
    @Override
    public void transitionFinished(com.alvovan.lib.newdrawing.shapes.drawers.NextPageTransitionDrawer transitionDrawer) {
        if (shouldResetForeground) {
            // clear the foreground only once
            shouldResetForeground = false;
            //noinspection deprecation
            setForeground(null);
        }

        if (loadingPD != null) {
            loadingPD.dismiss();
            loadingPD = null;
        }

        if (listener != null) {
            listener.transitionFinished();
        }

        if (transitionDrawer != null) {
            transitionDrawer.kill();
            if (gifLayer == newGifLayer) {
                removeView(transitionDrawer);
            } else {
                gifLayer.removeView(transitionDrawer);
            }
        }
        nextPageTransitionDrawer = null;
        cleanParticles();
        // gifLayer can be null here
        if (gifLayer != newGifLayer && gifLayer != null) {
            if (gifLayer.getParent() != null) {
                removeView(gifLayer);
            }
        }

        // From here on both fields refer to the same layer until the next switch sets a new one.
        gifLayer = newGifLayer;

        if (pagesManager.getCurrentPage() != null) {
            pagesManager.getCurrentPage().transitionFinished();
        }

        interactLayer.disableTouches(false);
        // Preloads the photo after this one, so the next switch can usually take the ready path.
        pagesManager.prepareNextPhoto();
        com.alvovan.lib.utils.AppUtils.setFullScreen(getContext());
    }

    private void stopAnswerAnimations() {
        if (mQuestionDrawer != null) {
            mQuestionDrawer.stopAnimations();
        }
        if (pagesManager.getCurrentPage() != null)
            pagesManager.getCurrentPage().stopSoundboardEffects();
    }

    /**
     * This view becomes the puzzleboard's listener, and its question drawer becomes
     * mQuestionDrawer. All earlier drawers are removed first.
     */
    void setPuzzleboard(Puzzleboard puzzleboard) {
        mQuestionDrawer = puzzleboard.getDrawer();
        puzzleboard.setListener(this);
        removeAllDrawers();
        addDrawer(puzzleboard);
    }

    /**
     * Drawer views go into newGifLayer, the incoming page's layer; resortViews then reorders the
     * children after each addition.
     */
    @Override
    protected void addDrawer(com.alvovan.lib.newdrawing.shapes.drawers.Drawer drawer) {
        mShapeDrawers.add(drawer);
        drawer.addAllViews(newGifLayer);
        resortViews();
    }

    /**
     * Replaces all drawers with the soundboard and connects its events to the listener. In the
     * item pair, first equal to second completes the slide; for example, (4,4) calls completeSlide
     * and (3,4) does not.
     */
    void setSoundboard(Soundboard soundboard) {
        removeAllDrawers();
        addDrawer(soundboard);
        soundboard.setDelegate(new Soundboard.SoundboardDelegate() {

            @Override
            public void shapeTapped(ShapeState shapeState, float percent, boolean isSoundPlaying, Pair<Integer, Integer> item) {

                // Reports the tap, and asks for a progress update only while the tapped shape's
                // sound is playing.
                if(null!=listener && shapeState!=null){
                    listener.shapeTapped(shapeState, percent, isSoundPlaying);
                    if(isSoundPlaying)
                        listener.updatePercent();
                }
                if(item.first.equals(item.second)) {
                    completeSlide();
                }
            }

            @Override
            public void addTooltip(TooltipDrawer tooltip) {
                addDrawer(tooltip);
            }

            @Override
            public void setSoundBoardButtons(boolean enable){
                if(listener != null) {
                    listener.setSoundBoardButtons(enable);
                }
            }
        });
    }

    /**
     * Pop animation on the whole view: its start reports the right-answer animation and its end
     * reports the question as answered. Soundboards and text inputs both finish through here.
     */
    final void completeSlide() {
        Animation finishAnim = AnimationUtils.loadAnimation(getContext(),
                R.anim.pop_animation);

        finishAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) {
                    listener.currentQuestionRightAnswerAnimationStarted();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.currentQuestionAnswered();
                }
            }
        });

        startAnimation(finishAnim);
    }

    /**
     * Counts the next item as done and caps the result at 100; integer division rounds down.
     * Examples: (2,5) gives 100*3/5 = 60, (4,5) and (5,5) give 100, and (0,3) gives 33. A second
     * value of 0 throws ArithmeticException.
     */
    private int getPercent(Pair<Integer, Integer> item) {
        return 100 * (Math.min(item.first + 1, item.second)) / item.second;
    }

    /**
     * A null input is ignored and leaves the current drawers in place. Otherwise the input
     * replaces all drawers, and its question drawer becomes mQuestionDrawer.
     */
    void setTextInput(final com.alvovan.lib.newdrawing.shapes.drawers.TextInput textInput) {
        if (textInput == null) {
            return;
        }
        removeAllDrawers();
        mQuestionDrawer = textInput.getDrawer();
        addDrawer(textInput);

        textInput.setListener(new TextInputListener() {

            @Override
            public void onFocuseChanged(boolean hasFocus, Rect r) {
                // When the field's bottom, corrected for the shift already applied, lies below a
                // third of the parent's height, the parent slides so the field's top sits a
                // quarter of the way down. Example: parent and view 1200 high, top 900, bottom
                // 960, offset 0: 960 > 400, so the shift is -(900 - 300) = -600.
                if (hasFocus) {
                    if (r.bottom - globalOffset > parentView.getHeight() / 3) {
                        mIsViewTranslateUp = true;
                        slideUp(parentView, -(r.top - getHeight() / 4),
                                null);
                    } else {
                        mIsViewTranslateUp = true;
                        slideUp(parentView, 0, null);
                    }
                } else {
                    // Focus moves to the parent so the field really loses it. The view stays
                    // shifted if the input still reports focus.
                    parentView.setFocusable(true);
                    parentView.setFocusableInTouchMode(true);
                    parentView.requestFocus();
                    mIsViewTranslateUp = false;
                    if (textInput != null && textInput.hasFocus()) {
                        return;
                    }

                    // After sliding back, the keyboard is hidden only if no input regained focus
                    // during the animation; full-screen mode is restored after hiding it.
                    slideUp(parentView, 0, () -> {
                        if (!mIsViewTranslateUp &&
                                !textInput.hasFocus()) {
                            InputMethodManager imm =
                                    (InputMethodManager) getContext()
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                            UiHelper.hideKeyboard(imm, PlayGameView.this.getWindowToken());
                            com.alvovan.lib.utils.AppUtils.setFullScreen(getContext());
                        }
                    });
                }
            }

            @Override
            public void onCompleted() {
                completeSlide();
            }

            // The wrong-answer report waits until the shake animation has ended.
            @Override
            public void onErrorOccured() {

                runShakeAnimation(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (listener != null) {
                            listener.currentQuestionWrongAnswered(PlayGameView.this);
                        }
                    }
                });

            }

            @Override
            public void onTextEntered(boolean correct, ShapeState shapeState) {
                if (listener != null) {
                    listener.textEntered(correct, shapeState);
                }
            }

            @Override
            public void cancelTextInputItemSoundPlaying() {
            }

            // The input animates with the view's own tween manager, so its tweens advance with the
            // rest of the view.
            @Override
            public TweenManager getTweenManager() {
                return tweenManager;
            }

            @Override
            public void onCorrectInput(Pair<Integer, Integer> item) {
                if(null!=listener){
                    listener.onCorrectInput();
                    listener.updatePercent();
                }
            }
        });
    }

    /**
     * EventBus calls this on the main thread for posted events; only text-input tooltips are
     * handled, by adding their drawer.
     */
    public void onEventMainThread(Object object) {
        if (object instanceof ShowTextInputToolTip) {
                addDrawer(((ShowTextInputToolTip) object).getTooltipDrawer());
        }
    }

    /**
     * Derived solely from the transition drawer field, so it turns false as soon as
     * transitionFinished clears it.
     */
    public boolean isTransitionInProgress() {
        return nextPageTransitionDrawer != null;
    }

    /**
     * Image drawn by each AnswerParticle that rightAnswerDuringAnimation creates.
     */
    private Bitmap rightAnswerBmp;
    private Bitmap particleImage1;
    private Bitmap particleImage2;
    private Bitmap particleImage3;
    private Bitmap particleImage4;

    /**
     * floor(random*10) gives 0 to 9, and %4 maps 0,4,8 to 0, 1,5,9 to 1, 2,6 to 2 and 3,7 to 3. So
     * the first two images are picked with probability 3/10 each and the last two with 2/10 each.
     */
    private Bitmap getRandomParticleImage() {
        int randomNum = (int) (Math.floor(Math.random() * 10) % 4);
        switch (randomNum) {
            case 0:
                return particleImage1;
            case 1:
                return particleImage2;
            case 2:
                return particleImage3;
            case 3:
            default:
                return particleImage4;
        }
    }

    /**
     * new Handler() binds to the looper of the thread that builds the view.
     */
    private Handler mFrontParticleHandler = new Handler();

    private void setupParticleSystemView() {
        Log.d(PlayGameView.TAG,"Bitmap creating patricles");
    }

    public void pause() {
        pauseParticles();

    }

    /**
     * Resets any keyboard translation of the parent to zero before particles resume.
     */
    public void resume() {
        if (parentView != null)
            slideUp(parentView, 0, null);

        resumeParticles();

    }

    /**
     * Returning false means this listener never consumes a touch.
     */
    class GameTouchListener extends com.alvovan.lib.newdrawing.GameBaseView.GameOnTouchListener {
        @SuppressWarnings("SameReturnValue")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }

    }

    @SuppressWarnings("FieldCanBeLocal")
    GameTouchListener touchListener = new GameTouchListener();

    @Override
    protected com.alvovan.lib.newdrawing.GameBaseView.GameOnTouchListener getTocuhListener() {
        return touchListener;
    }

    @Override
    public void setBackgroundImage(Bitmap bmp) {
        super.setBackgroundImage(bmp);
        if (bmp == null) {
            // No background shows when there is no image.
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * getDrawingRect returns the view's own drawing area, offset by its scroll, so x and y must be
     * in that view's coordinates.
     */
    private boolean isViewInBounds(View view, int x, int y) {
        view.getDrawingRect(outRect);
        return outRect.contains(x, y);
    }

    /**
     * Only an item whose center has left this view is animated back to its original position; an
     * item still inside stays where it was dropped. Duration is the x plus y distance divided by
     * 1600 dp in pixels. For example, 800 px at 2 px per dp gives 800/3200 = 0.25 of the tween
     * manager's time unit.
     */
    @Override
    public void runPuzzleItemTurnBackAnimation(PuzzleItem puzzleItem) {
        final float toX = puzzleItem.getTop().getOriginalXPosition();
        final float toY = puzzleItem.getTop().getOriginalYPosition();

        final com.alvovan.lib.newdrawing.tween.ShapeAreaContainer shapeContainer = new com.alvovan.lib.newdrawing.tween.ShapeAreaContainer(
                puzzleItem.getTop());

        if (isViewInBounds(this, (int) (puzzleItem.getTop().getXPosition() + puzzleItem.getShapeState().getShapeBitmap().getWidth() / 2), (int) (puzzleItem.getTop().getYPosition() + puzzleItem.getShapeState().getShapeBitmap().getHeight() / 2))) {
            return;
        }
        // The item cannot be grabbed while it flies back; the COMPLETE callback enables it again.
        puzzleItem.getTop().setEnabled(false);

        final Tween tweenPuzzleBack = Tween.to(shapeContainer, 1,
                (Math.abs(toX - shapeContainer.getX()) + Math.abs(toY - shapeContainer.getY())) / com.alvovan.lib.utils.AppUtils.convertDpToPixel(1600, getContext().getResources()));

        tweenPuzzleBack.target(toX, toY);

        tweenPuzzleBack.setCallback((type, source) -> {
            if (TweenCallback.COMPLETE == type) {
                puzzleItem.getTop().setEnabled(true);
            }
        });

        tweenPuzzleBack.ease(Quad.INOUT).start(tweenManager);
    }

    /**
     * Moves the item onto its spot at a speed of 100 dp per time unit and returns the duration, so
     * the caller knows when the move ends.
     */
    @Override
    public float runPuzzleItemFinishAnimation(PuzzleItem puzzleItem) {
        return buildPuzzleTranslateAnimation(puzzleItem, 100, (type, source) -> {
            if (TweenCallback.COMPLETE == type) {
                puzzleItem.getTop().setEnabled(true);
            }
        });
    }

    /**
     * Marks the shape as wrongly answered and moves it to its correct spot at 3000 dp per time
     * unit. Once the move completes, the item is enabled again and a wrong answer is reported.
     */
    @Override
    public float runPuzzleToCorrectLocationAnimation(PuzzleItem puzzleItem) {
        puzzleItem.getShapeState().setWrongAnswered();
        return buildPuzzleTranslateAnimation(puzzleItem, 3000, (type, source) -> {
            if (TweenCallback.COMPLETE == type) {
                puzzleItem.getTop().setEnabled(true);
                if (listener != null) {
                    listener.currentQuestionWrongAnswered(PlayGameView.this);
                }
            }
        });
    }

    /**
     * Disables the item, then tweens it to its spot with in-out quadratic easing. Duration is the
     * x plus y distance divided by the speed in pixels. Example: dx 300 and dy 400 at 100 dp and 2
     * px per dp give 700/200 = 3.5. An item already on its spot gets 0. The callback decides what
     * happens on completion.
     */
    private float buildPuzzleTranslateAnimation(PuzzleItem puzzleItem,
                                                float velocity, TweenCallback callback) {
        puzzleItem.getTop().setEnabled(false);
        final float toX = puzzleItem.getSpot().getXPosition();
        final float toY = puzzleItem.getSpot().getYPosition();

        final com.alvovan.lib.newdrawing.tween.ShapeAreaContainer shapeContainer = new com.alvovan.lib.newdrawing.tween.ShapeAreaContainer(
                puzzleItem.getTop());

        final float duration = (Math.abs(toX - shapeContainer.getX()) + Math
                .abs(toY - shapeContainer.getY()))
                / com.alvovan.lib.utils.AppUtils.convertDpToPixel(velocity, getContext().getResources());
        final Tween tweenPuzzleBack = Tween.to(shapeContainer, 1, duration);

        tweenPuzzleBack.target(toX, toY);

        tweenPuzzleBack.setCallback(callback);
        tweenPuzzleBack.ease(Quad.INOUT).start(tweenManager);
        return duration;
    }

    @Override
    public TweenManager getTweenManager() {
        return tweenManager;
    }

    @Override
    public void puzzleAudioPlayed() {
        if (listener != null) {
            listener.puzzleAudioPlayed();
        }
    }

    @Override
    public void puzzleReleased(boolean correct, ShapeState shapeState, Pair<Integer, Integer> item) {
        // The puzzle is done when the first count equals the second, as in (6,6). Views are
        // resorted before confetti is shown at the shape's center for a correct drop.
        boolean puzzleDone = item.first.equals(item.second);
        resortViews();
        if (correct) {
            Point center = shapeState.getCenterPoint();
            mQuestionDrawer.showConfetti(center.getIntX(), center.getIntY());
        }
        if (listener != null) {
            listener.puzzleReleased(correct, puzzleDone, shapeState);
            listener.updatePercent();
        }
    }

    /**
     * Waits 4000 ms when the page has animation layers and 1500 ms otherwise, with confetti the
     * whole time, then reports the puzzle complete.
     */
    @Override
    public void puzzleFinished() {
        if (pagesManager.getCurrentPage() == null) {
            return;
        }

        int duration = pagesManager.getCurrentPage().areThereAnimationLayers() ? 4000
                : 1500;

        animateConfetti(duration);
        postDelayed(() -> {
            if (listener != null) {
                listener.puzzleCompleted();
            }
        }, duration);
    }

    private void animateConfetti(int durarion) {
        if (mQuestionDrawer != null) {
            mQuestionDrawer.animateConfetti(durarion);
        }
    }

    @Override
    public void runPuzzleHelpAnimation(PuzzleItem puzzleItem, float duration) {
        super.runPuzzleHelpAnimation(puzzleItem, duration);
    }

    /**
     * Shakes the view and reports a wrong answer with a null view argument.
     */
    @Override
    public void puzzleError() {
        runShakeAnimation();
        if (listener != null) {
            listener.currentQuestionWrongAnswered(null);
        }
    }

    @Override
    public void puzzleDone() {
        runZoomAnimation();
    }

    /**
     * Null when no page is current.
     */
    public File getBackgroundDrawable() {
        if (pagesManager.getCurrentPage() == null) {
            return null;
        }
        return pagesManager.getCurrentPage().getDrawableBackground();
    }

    /**
     * The view is given to the manager here and again in the page switch, before each swap.
     */
    private void setupPagesManager() {
        pagesManager = new PagesManager();
        pagesManager.setup(this);
    }

    /**
     * Adds a fresh full-size layer tagged gif_layer as a child. The page switch calls this when
     * gifLayer is still null before it adds the transition drawer.
     */
    public void createGifLayer() {
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        flp.gravity = Gravity.CENTER;
        gifLayer = new com.alvovan.lib.views.GifLayerFrameLayout(getContext());
        gifLayer.setTag("gif_layer");
        addView(gifLayer);
    }

    public FrameLayout getGifLayer() {
        return gifLayer;
    }

    /**
     * Only stores the layer without adding it as a child, then raises the interactive layer above
     * the others.
     */
    public void setGifLayer(com.alvovan.lib.views.GifLayerFrameLayout gifLayer) {
        this.gifLayer = gifLayer;
        bringInteractiveLayerToFront();
    }

    private void createInteractiveLayer() {
        interactLayer = new com.alvovan.lib.views.InteractiveLayerFrontView(getContext());
        interactLayer.setTag("interactive-layer");
        addView(interactLayer);
        bringInteractiveLayerToFront();
    }

    /**
     * Raised now and again 4 seconds later, which puts it back on top of any children added in
     * between.
     */
    private void bringInteractiveLayerToFront() {
        interactLayer.bringToFront();
        postDelayed(() -> interactLayer.bringToFront(), 4000);
    }

    void cleanInteractiveLayer() {
        interactLayer.removeAllViews();
    }

    /**
     * Rebuilds the interactive layer from scratch; only layers flagged interactive are added.
     */
    public void updateInteractiveLayer(ArrayList<Layer> layers) {
        cleanInteractiveLayer();
        for (Layer layer : layers) {
            if (layer.isInteractiveLayer()) {
                interactLayer.addLayer(layer);
            }
        }
        bringInteractiveLayerToFront();
    }

    public void configureInteractiveLayer(Layer layer) {
        com.alvovan.lib.views.InteractiveLayerNew.configure(layer);
    }

    public void setILSoundboardControl(Soundboard soundboard) {
        interactLayer.setSoundboardControl(soundboard);
    }

    private void setupGamePlayerListener() {
        if (mGamePlayer == null) {
            return;
        }
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and the method returns at
     * once. Touches are re-enabled along with the removal.
     */
    public void hideProgress() {
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(GONE);
        removeView(progressBar);
        progressBar = null;
        interactLayer.disableTouches(false);
    }

    /**
     * Focus is always removed; the parent slides back only if it was translated.
     */
    public void cancelKeyboardTranslation() {
        removeTextInputFocus();
        if (!mIsViewTranslateUp) {
            return;
        }
        slideUp(parentView, 0, null);
        mIsViewTranslateUp = false;
    }

    /**
     * Non-zero offsets add up and zero returns the view to its rest position. Example: -200 then
     * -100 gives translationY -300, and 0 then gives 0. The listener runs only when the animation
     * ends, not when it is cancelled.
     */
    final void slideUp(final View view, final int offset,
                       final OnAnimationEndListener listener) {
        if (offset != 0) {
            globalOffset += offset;
        } else {
            globalOffset = 0;
        }
        view.animate().translationY(globalOffset)
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (listener != null) {
                            listener.onAnimationEnd();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                }).start();
    }

    /**
     * Does nothing when no page is current or the page has no text input.
     */
    public void removeTextInputFocus() {
        if (pagesManager.getCurrentPage() == null) {
            return;
        }

        if (pagesManager.getCurrentPage().mTextInput == null) {
            return;
        }
        pagesManager.getCurrentPage().mTextInput.removeFocus();
    }

    interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    public QuestionAnswerDrawer getQuestionDrawer() {
        return mQuestionDrawer;
    }





    /**
     * Replaces all drawers with this one and connects its events. lastTime is shared by both
     * debounced callbacks, so a wrong answer or particle request within 50 ms of the last accepted
     * one is dropped. For example, a call 30 ms after the previous one is ignored.
     */
    public void setQuestionDrawer(QuestionAnswerDrawer drawer) {
        removeAllDrawers();
        addDrawer(drawer);
        this.mQuestionDrawer = drawer;
        drawer.setListener(new QuestionAnswerDrawer.QuestionAnswerDrawerListener() {

            long lastTime = 0;

            @Override
            public void wrongAnswer(int answerIndex , int time ,boolean timerFinished) {
                if (System.currentTimeMillis() - lastTime < 50) {
                    return;
                }
                // Reading-engine photos ignore these wrong answers completely, without shaking or
                // updating the debounce time.
                if(getGamePlayer()!=null && getGamePlayer().getCurrentPhoto()!=null&& getGamePlayer().getCurrentPhoto().getEngineType() ==Photo.EngineType.READING_ENGINE) {
                    return;
                }
                lastTime = System.currentTimeMillis();
                // Only a wrong answer caused by the timer running out is reported to the listener;
                // every accepted wrong answer shakes the view.
                if(timerFinished && listener != null){
                    listener.currentQuestionWrongAnswered(null);
                }
                runShakeAnimation();
            }

            @Override
            public void rightAnswerAnimationFinished() {
                if (listener != null) {
                    listener.currentQuestionAnswered();
                }

            }

            @Override
            public void rightAnswer(int answerIndex) {
                if (listener != null) {
                    listener.currentQuestionRightAnswerAnimationStarted();
                }
                runZoomAnimation();
            }

            @Override
            public TweenManager getTweenManager() {

                return tweenManager;
            }

            // Answers are blocked while a page switch is running.
            @Override
            public boolean shouldInteractWithQuestion() {
                return !isTransitionInProgress();

            }

            @Override
            public void rightAnswerDuringAnimation(int x, int y) {
                if (System.currentTimeMillis() - lastTime < 50) {
                    return;
                }
                lastTime = System.currentTimeMillis();
                // Each accepted call adds one particle at the given point, using rightAnswerBmp.
                AnswerParticle f = new AnswerParticle(rightAnswerBmp,
                        getContext(), x, y);

                addAnswerParticle(f);

            }

            @Override
            public void wrongAnswer() {
                if (listener != null) {
                    listener.currentQuestionWrongAnswered(PlayGameView.this);
                }
            }

            @Override
            public void boardTapped() {
                if (listener != null) {
                    listener.playBoardTapped();
                }
            }
        });

    }



}
