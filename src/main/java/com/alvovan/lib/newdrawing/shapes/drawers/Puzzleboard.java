/*
 * Runs a drag-and-drop puzzle as a full-screen touch layer under a list of PuzzleItem views, with
 * a QuestionAnswerDrawer as backdrop. Each item reports drag start and release to the shared
 * puzzleItemListener. That listener plays the item's recording, counts answered items through
 * getResult, and passes animations, errors and completion on to the PuzzleboardListener. The item
 * callbacks, the drawer callback and the touch handler all share the one mMediaPlayer field, so a
 * new drag cuts off the previous recording, and puzzleFinished is held back while a recording is
 * loaded. setListener must be called before addAllViews in easy mode and before any item is
 * released, because those paths call the listener without a null check.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import aurelienribon.tweenengine.TweenManager;

import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import java8.util.stream.StreamSupport;

public class Puzzleboard extends View implements Drawer {

    private static final String TAG = Puzzleboard.class.getSimpleName();
    protected List<PuzzleItem> items;
    protected PuzzleboardListener listener;
    protected QuestionAnswerDrawer drawer;
    Action action;
    /**
     * Only slow wrong drops increase this count; see handleErrorMoving for the cap.
     */
    private int wrongAnswers = 0;
    /**
     * Holds the player for the recording of the item last picked up, or null when no player is
     * held. While it plays, the board leaves every touch unhandled.
     */
    MediaPlayer mMediaPlayer;
    private final PuzzleItem.PuzzleItemListener puzzleItemListener = new PuzzleItem.PuzzleItemListener() {
        // Start time of the current drag, used to measure the response time of a wrong release.
        private long zTime;

        @Override
        public void puzzleStartMoving(PuzzleItem item) {
            zTime = System.currentTimeMillis();

            // Releases the previous item's player first, so picking up a new item stops any
            // recording that is still playing.
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            // A player is created only when the recording path exists as a file.
            // MediaPlayer.create returns null when it cannot prepare the source, so mMediaPlayer
            // can still be null after this.
            if (new File(item.getShapeState().getShape().getFilePathFirstRecording()).exists()) {
                mMediaPlayer = MediaPlayer.create(getContext(), Uri.parse(item.getShapeState().getShape().getFilePathFirstRecording()));
            }
            if (mMediaPlayer != null) {
                // When the recording ends, completion is reported only if every item is answered.
                // This covers a last release made while audio was playing, when puzzleEndMoving
                // did not send puzzleFinished. The player is then released and the field nulled.
                mMediaPlayer.setOnCompletionListener(player -> {
                    boolean allIsAnswered = true;
                    for (PuzzleItem item1 : items)
                        if (!item1.isAnswered()) {
                            allIsAnswered = false;
                            break;
                        }
                    if (allIsAnswered && listener != null)
                        listener.puzzleFinished();
                    stopAllSounds();
                });
                mMediaPlayer.start();
            }
            item.bringTopToFront();
            // puzzleAudioPlayed is sent only when a recording actually started.
            if (listener != null && mMediaPlayer != null)
                listener.puzzleAudioPlayed();
        }

        @Override
        public void puzzleEndMoving(PuzzleItem item, boolean correct) {
            // runPuzzleItemFinishAnimation returns the time its animation ends, and in the 3D
            // style the item hides after that time. action must be an ActivityType here, or the
            // cast throws.
            if (correct) {
                float animationEndTime = listener.runPuzzleItemFinishAnimation(item);
                ActivityType.PuzzleStyle puzzleStyle = ((ActivityType) action).getPuzzleStyle();
                if (puzzleStyle == ActivityType.PuzzleStyle.STYLE_3D) {
                    item.hidePuzzleAnimated(animationEndTime);
                }
            } else if (!action.isFunMode()) {
                long responseTime = System.currentTimeMillis() - zTime;
                handleErrorMoving(item, responseTime);
            }
            Pair<Integer, Integer> result = getResult();
            listener.puzzleReleased(correct, item.getShapeState(), result);
            // result is (answered, total); for example, (5, 5) means this release answered the
            // last item. puzzleFinished is sent at once only when no player is held; otherwise the
            // completion listener sends it when the recording ends.
            if (result.first.equals(result.second)) {
                if (mMediaPlayer == null) {
                    listener.puzzleFinished();
                }
                handleLastPuzzleEndMoveEvent();
            }
        }

        @Override
        public TweenManager getTweenManager() {
            return listener.getTweenManager();
        }

    };

    /**
     * Items are wired to the shared listener before the drawer is built. buildQuestionAnswerDrawer
     * is an overridable hook called from this constructor, so an override runs before any subclass
     * field initialisers have run.
     */
    @SuppressLint("ClickableViewAccessibility")
    public Puzzleboard(Context context, Action action, List<PuzzleItem> items, Bitmap bitmap) {
        super(context);

        this.items = items;
        this.action = action;

        setListenerToItems(puzzleItemListener);

        this.drawer = buildQuestionAnswerDrawer(bitmap);
        this.drawer.setListener(new QuestionAnswerDrawer.QuestionAnswerDrawerListener() {

            @Override
            public void wrongAnswer() {
                if (listener != null) {
                    listener.puzzleError();
                }
            }

            @Override
            public void rightAnswer(int answerIndex) {
            }

            @Override
            public void wrongAnswer(int x, int y, boolean isDown) {
            }

            @Override
            public void rightAnswerDuringAnimation(int x, int y) {
            }

            @Override
            public void boardTapped() {
            }

            // Returning false makes the drawer's touch handler return at once, so on this board
            // the question image never judges taps itself.
            @Override
            public boolean shouldInteractWithQuestion() {
                return false;
            }

            @Override
            public TweenManager getTweenManager() {
                return listener.getTweenManager();
            }

            // Clears the question's right-answer state, then reports completion unless a recording
            // is still playing.
            @Override
            public void rightAnswerAnimationFinished() {
                drawer.clearRightAnswer();
                boolean isPlaying = (mMediaPlayer != null && mMediaPlayer.isPlaying());
                if (listener != null && !isPlaying) {
                    listener.puzzleFinished();
                }
            }
        });

        setOnTouchListener(new View.OnTouchListener() {
            float touchDownX = 0;
            float touchDownY = 0;
            boolean isShaken = false;

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // While a recording plays, touches are not consumed and no shake can start.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) return false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        float touchX = event.getX();
                        float touchY = event.getY();
                        // A down inside any item returns false, so the board does not take that
                        // gesture and its move and up events do not arrive here. Only a down on
                        // empty space is claimed and its position kept.
                        boolean isOutsideElements = true;
                        for (PuzzleItem item : items) {
                            if (item.contains(touchX, touchY)) {
                                isOutsideElements = false;
                                break;
                            }
                        }
                        if (!isOutsideElements) return false;
                        touchDownX = touchX;
                        touchDownY = touchY;
                        return true;
                    case MotionEvent.ACTION_MOVE:

                        // Straight-line distance from the down point. For example, a down at (100,
                        // 100) and a move to (130, 140) give sqrt(900 + 1600) = 50, which does not
                        // shake because the test is strictly greater. isShaken limits the shake to
                        // once per gesture until the up resets it.
                        double distance = Math.sqrt(Math.pow(touchDownX - event.getX(), 2) + Math.pow(touchDownY - event.getY(), 2));
                        Log.d(TAG, "onTouch: IDO: " + distance);
                        if (distance > 50 && !isShaken) {
                            isShaken = true;
                            for (PuzzleItem item : items) {
                                item.shackAnimation(getContext());
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        isShaken = false;
                        touchDownX = 0;
                        touchDownY = 0;
                        return false;
                }
                return false;
            }
        });

    }

    public Puzzleboard(Context context) {
        this(context, null, new ArrayList<>(), null);
    }

    /**
     * Handle error moving, by default - run the turn back animation of the puzzle item.
     *
     * @param item - the puzzle item.
     */
    protected void handleErrorMoving(PuzzleItem item, long responseTime) {
        listener.runPuzzleItemTurnBackAnimation(item);
        if (responseTime > 500 && wrongAnswers <= 3) {
            wrongAnswers++;
            listener.puzzleError();
        }
    }

    /**
     * @return the default question answer drawer.
     */
    protected QuestionAnswerDrawer buildQuestionAnswerDrawer(Bitmap bitmap) {
        // The backdrop gets only the first bitmap, a default point, no polygon and a max distance
        // of 0, so its touch handler has no area to judge.
        return new QuestionAnswerDrawer(getContext(), new Pair<>(bitmap, null), new Point(), null, null, 0);
    }

    /**
     * Set listener to items
     *
     * @param listener - item listener.
     */
    private void setListenerToItems(PuzzleItem.PuzzleItemListener listener) {
        for (PuzzleItem item : items) {
            item.setItemListener(listener);
        }
    }

    /**
     * Called when the last item is released - hides all puzzle items after a short delay and reports the puzzle as done.
     */
    final void handleLastPuzzleEndMoveEvent() {

        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, here the thread that delivers item callbacks. The delay is 300 ms.
        new Handler().postDelayed(() -> {
            for (PuzzleItem item1 : items) {
                item1.hidePuzzleAnimated(0);
            }

            listener.puzzleDone();
        }, 300);

    }

    @NonNull
    public Pair<Integer, Integer> getResult() {
        // An empty list gives (0, 0), and callers treat that as complete because first equals
        // second.
        int correct = (int) StreamSupport.stream(items).filter(PuzzleItem::isAnswered).count();
        int total = items.size();
        return new Pair<>(correct, total);
    }

    public QuestionAnswerDrawer getDrawer() {
        return drawer;
    }

    /**
     * Tears down in the reverse of addAllViews: the item views, then the drawer views, then the
     * board itself from its parent.
     */
    @Override
    public void removeAllViews() {
        for (PuzzleItem item1 : items) {
            item1.removeAllViews();
        }
        drawer.removeAllViews();

        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public void addAllViews(ViewGroup parent) {
        // The board is added first, so item and drawer views added after it draw above it in the
        // same parent. Items start hidden until showPuzzles is called.
        parent.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        for (PuzzleItem item : items) {
            item.addAllViews(parent);
            item.hidePuzzle();
        }
        drawer.addAllViews(parent);

        // Easy mode resets each item's transform to (0, 0), moves its top view to match, and
        // schedules a help animation. nextInt(500) + 1000 gives a delay from 1000 to 1499, so the
        // items' hints are spread apart.
        if (action.isEasyMode()) {
            final int max = 500, min = 1000;
            int helpDelay;
            Random random = new Random();
            for (PuzzleItem item : items) {
                item.getShapeState().setTransform(0, 0);
                item.getTop().updatePosition();
                helpDelay = random.nextInt(max) + min;
                listener.runPuzzleHelpAnimation(item, helpDelay);
            }
        }

    }

    @Override
    public void bringSpotToFront() {
        for (PuzzleItem item : items) {
            item.bringSpotToFront();
        }
        drawer.bringSpotToFront();
    }

    @Override
    public void bringTopToFront() {
        for (PuzzleItem item : items) {
            item.bringTopToFront();
        }
        drawer.bringTopToFront();
    }

    @Override
    public void bringAdditionToFront() {
        for (PuzzleItem item : items) {
            item.bringAdditionToFront();
        }
        drawer.bringAdditionToFront();
    }

    @Override
    public void finilize() {

        stopAllSounds();
    }

    public void showPuzzles() {
        for (PuzzleItem item : items) {
            item.showPuzzle();
        }
    }

    public void setListener(PuzzleboardListener listener) {
        this.listener = listener;
    }

    public List<PuzzleItem> getItems() {
        return items;
    }

    /**
     * Each call releases the player and nulls the field, so later calls return at once and the
     * next drag creates a fresh player.
     */
    public void stopAllSounds() {
        if (mMediaPlayer == null) return;
        mMediaPlayer.reset();
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    /**
     * Callbacks from the board to its host. The finish animation returns its end time so the board
     * can time the 3D hide after it.
     */
    public interface PuzzleboardListener {


        float runPuzzleToCorrectLocationAnimation(PuzzleItem item);

        float runPuzzleItemFinishAnimation(PuzzleItem item);

        void runPuzzleHelpAnimation(PuzzleItem item, float delay);

        void puzzleFinished();

        void puzzleDone();

        void puzzleReleased(boolean isRightAnswer, ShapeState shapeState, Pair<Integer, Integer> result);

        void puzzleAudioPlayed();

        void puzzleError();

        void runPuzzleItemTurnBackAnimation(PuzzleItem item);

        TweenManager getTweenManager();

    }
}
