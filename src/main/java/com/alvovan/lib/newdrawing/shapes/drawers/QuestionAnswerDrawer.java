/*
 * Places a question image, an optional second image and a confetti layer in a parent view, and
 * judges taps on the question image. A down touch inside the polygon, or nearer to it than
 * maxDistance, counts as right: the question is marked answered, the question_help animation
 * plays, confetti bursts at the touch point, and rightAnswerAnimationFinished is reported when the
 * animation ends. Every other judged touch goes to handleWrongAnswer, which subclasses may
 * override. With no listener set, or when shouldInteractWithQuestion is false, taps are not
 * handled. isAnimationRunning blocks new judgments while an animation plays.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.os.Build;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.alvovan.lib.R;
import com.alvovan.lib.newdrawing.NewConfetti;
import com.alvovan.lib.newdrawing.shapes.QuestionAnswer;
import com.alvovan.lib.newdrawing.tween.QuestionAnswerContainer;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.Polygon;

import nl.dionsegijn.konfetti.KonfettiView;

public class QuestionAnswerDrawer implements Drawer {

    private static final String TAG = QuestionAnswerDrawer.class.getSimpleName();
    protected QuestionAnswer answer;
    private QuestionAnswer path;
    /**
     * Tween durations; the second is half the first, 0.4 / 2 = 0.2.
     */
    float firstAnimationTime = 0.4f;
    float secondAnimationTime = firstAnimationTime / 2;
    private Tween rightAnswerTween = null;
    private Tween wrongAnswerTween;
    protected Context mContext;
    private Path mDrawingPath;
    /**
     * Set while a right-answer animation runs; while it is true, touches skip every answer check.
     */
    private boolean isAnimationRunning = false;
    QuestionAnswerDrawerListener listener;
    private KonfettiView confetti;

    public QuestionAnswerDrawer(Context context, Pair<Bitmap, Bitmap> bitmap, Point point, Polygon polygon, Path drawingPath, float maxDistance) {
        this.mContext = context;
        this.mDrawingPath = drawingPath;

        confetti = new KonfettiView(context);

        answer = new QuestionAnswer(context, bitmap.first, point);

        if (bitmap.second != null) {
            path = new QuestionAnswer(context, bitmap.second, point);
        }

        // ACTION_UP reports boardTapped before the other checks, so a lift is reported even when
        // the question is answered or animating.
        answer.setOnTouchListener((view, event) -> {

            if (listener == null || !listener.shouldInteractWithQuestion()) return false;

            if (event.getAction() == MotionEvent.ACTION_UP)
                listener.boardTapped();

            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                return false;
            }

            int x = (int) event.getX();
            int y = (int) event.getY();

            // Without a polygon no judgment is made, and the handler returns true and keeps the
            // gesture.
            if (!isAnimationRunning && answer != null && polygon != null) {

                boolean isAreadyAnswered = (answer != null && answer.getAnswered() != null && answer.getAnswered());
                // getAnswered is a Boolean with three states. A hit becomes a right answer only
                // while it is null, meaning the question was never marked; once it is non-null, a
                // hit goes to handleWrongAnswer.
                if (!isAreadyAnswered && rightAnswerTween == null) {
                    boolean isRightAnswer = false;
                    boolean isDown = event.getAction() == MotionEvent.ACTION_DOWN;

                    // For example, with maxDistance 40, a touch 30 px from the point that
                    // nearestPointTo returns counts as right. With maxDistance 0 only touches
                    // inside the polygon count, because a distance is never below 0.
                    if (polygon.contains(x, y) || distanceFromAnswer(polygon, x, y) < maxDistance) {
                        isRightAnswer = true;
                    }

                    // Only the down event can score, so a drag that enters the shape later does
                    // not.
                    if (isRightAnswer && isDown && answer.getAnswered() == null) {
                        isAnimationRunning = true;
                        rightAnswer(x, y);
                        return true;
                    } else {
                        if (!isAnimationRunning) {
                            handleWrongAnswer(x, y, isDown);
                        }
                        // Returning false on a wrong touch leaves the rest of the gesture to other
                        // views.
                        return false;
                    }

                } else if (!isAreadyAnswered && rightAnswerTween != null) {
                    listener.rightAnswerDuringAnimation(x, y);
                }
            }
            return true;
        });
    }

    public void animateConfetti(long duration) {
        confetti.animate().alpha(0).setDuration(duration);
    }

    /**
     * Distance from the touch to the polygon point that nearestPointTo picks; this is the
     * tolerance compared against maxDistance.
     */
    private double distanceFromAnswer(Polygon polygon, int x, int y) {
        Point nearestPoint = polygon.nearestPointTo(x,y);
        Point point = new Point(x,y);
        return Point.getDistance(nearestPoint, point);
    }

    public void setEnabled(boolean enabled) {
        if (answer != null) {
            answer.setEnabled(enabled);
        }
    }

    protected void handleWrongAnswer(int x, int y, boolean isDown) {
        if (listener != null) {
            listener.wrongAnswer(x, y, isDown);
        }
    }

    @Override
    public void removeAllViews() {

        // Each view is removed only when its parent is a ViewGroup, so a second call, or a call
        // before addAllViews, changes nothing.
        if (answer.getParent() instanceof ViewGroup) {
            ((ViewGroup) answer.getParent()).removeView(answer);
        }
        if (confetti.getParent() instanceof ViewGroup) {
            ((ViewGroup) confetti.getParent()).removeView(confetti);
        }

        if (path != null && path.getParent() instanceof ViewGroup) {
            ((ViewGroup) path.getParent()).removeView(path);
        }
    }

    @Override
    public void addAllViews(ViewGroup parent) {

        // Confetti is added last, so it draws above the question and the second image.
        parent.addView(answer);
        answer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        confetti.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (path != null) {
            parent.addView(path);
            path.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        parent.addView(confetti);
    }

    @Override
    public void bringSpotToFront() {

    }

    @Override
    public void bringTopToFront() {
        answer.bringToFront();

    }

    @Override
    public void bringAdditionToFront() {
        if (path == null)
            return;
        path.bringToFront();
    }


    @Override
    public void finilize() {
        stopAnimations();
    }

    public void setListener(QuestionAnswerDrawerListener listener) {
        this.listener = listener;
    }

    /**
     * Clears any colour filter and redraws the bitmap before question_help plays. The animation
     * end clears isAnimationRunning, so touches are judged again.
     */
    public void startHelpAnimation() {
        answer.clearColorFilter();

        Animation helpAnim = AnimationUtils.loadAnimation(mContext, R.anim.question_help);
        helpAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimationRunning = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (answer != null) {
            answer.setBitmap();
            answer.startAnimation(helpAnim);
        }
    }

    /**
     * Stores false as the answered value even when no listener is set. With a listener, it reports
     * wrongAnswer() and starts tween type 1 on the question toward 1.3 over 0.4, returning once
     * after a 0.1 delay on the listener's TweenManager. The tween is kept so that stopAnimations
     * can kill it.
     */
    public void wrongAnswer() {
        answer.setAnswered(false);

        if (listener == null) {
            return;
        }

        TweenManager tweenManager = listener.getTweenManager();

        listener.wrongAnswer();

        wrongAnswerTween = Tween.to(new QuestionAnswerContainer(answer), 1, firstAnimationTime);
        wrongAnswerTween.target(1.3f);
        wrongAnswerTween.repeatYoyo(1, 0.1f);
        wrongAnswerTween.setCallback((type, source) -> {

        });
        wrongAnswerTween.start(tweenManager);

        answer.setBitmap();
    }

    /**
     * Without a listener nothing happens, not even marking. Otherwise the question is marked true,
     * then the animation, the confetti at (x, y) and a redraw follow.
     */
    public void rightAnswer(int x, int y) {
        if (listener == null) {
            return;
        }

        answer.setAnswered(true);
        listener.rightAnswer(x);
        playRightAnswerAnimation();
        showConfetti(x, y);
        answer.setBitmap();
    }

    public void showConfetti(int x, int y) {
        if (confetti == null) {
            return;
        }

        confetti.bringToFront();

        // Below API 19, bringToFront does not relayout by itself, so the parent is asked to
        // relayout and redraw.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            ViewParent viewParent = confetti.getParent();
            if (viewParent != null) {
                viewParent.requestLayout();
                if (viewParent instanceof View) ((View) viewParent).invalidate();
            }
        }

        NewConfetti.show(confetti, x, y);
    }


    /**
     * Sets isAnimationRunning when the animation starts as well, so touches stay blocked even when
     * this is started outside the touch handler. The end clears the flag and reports
     * rightAnswerAnimationFinished.
     */
    protected void playRightAnswerAnimation() {
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.question_help);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimationRunning = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimationRunning = false;
                if (listener == null) {
                    return;
                }

                listener.rightAnswerAnimationFinished();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        answer.startAnimation(animation);
    }


    /**
     * Runs two tweens at once on the second image: type 1 toward 1.3 over 0.4 with one return, and
     * type 3 toward 1 over 0.2.
     */
    private void animatePath(TweenManager tweenManager) {
        if (path == null) {
            return;
        }

        QuestionAnswerContainer container = new QuestionAnswerContainer(path);
        Tween.to(container, 1, firstAnimationTime).target(1.3f).repeatYoyo(1, 0.1f).start(tweenManager);
        Tween.to(container, 3, secondAnimationTime).target(1).start(tweenManager);

        path.setBitmap();
    }

    /**
     * Killing and nulling rightAnswerTween also reopens the touch branch that requires it to be
     * null.
     */
    public void stopAnimations() {

        if (rightAnswerTween != null) {
            rightAnswerTween.kill();
            rightAnswerTween = null;
        }

        if (wrongAnswerTween != null) {
            wrongAnswerTween.kill();
            wrongAnswerTween = null;
        }

    }

    public interface QuestionAnswerDrawerListener {

        boolean shouldInteractWithQuestion();

        void rightAnswer(int answerIndex);

        void rightAnswerAnimationFinished();

        void wrongAnswer();

        void wrongAnswer(int x, int y, boolean isDown);

        void rightAnswerDuringAnimation(int x, int y);

        TweenManager getTweenManager();

        void boardTapped();
    }

    public KonfettiView getConfetti() {
        return confetti;
    }

    public void clearRightAnswer() {
        answer.clearRightAnswer();
    }

}
