/*
 * Inflates the life counter layout into itself: a red-tinted heart icon, a label for the lives
 * count and a TimerView, and forwards the timer calls to that TimerView. handleHeartBreak updates
 * the label at once, but it calls its listener only after the heart-break frames have played. It
 * waits for the sum of the frame durations, posted on the icon's message queue.
 */
package com.alvovan.lib.modes.challenge.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.views.DirectionalCropImage;

public class ChallengeInfoView extends RelativeLayout {

    /**
     * Called once, after the heart-break animation has had time to play all its frames.
     */
    public interface IOnLifeBreaksListener {
        void onBreakLife();
    }

    private DirectionalCropImage mLifesIcon;
    private TextView mLifesCounterLabel;
    private TimerView mTimerView;
    private int mBackgroundWidth = -1;

    public ChallengeInfoView(Context context) {
        super(context);
        init(context);
    }

    public ChallengeInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChallengeInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Runs from every constructor; the child views can be looked up only after inflate has
     * attached the layout to this view. SRC_IN paints the red colour only where the heart image is
     * opaque, so the icon keeps its shape.
     */
    private void init(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.life_counter_view, this);
        mLifesIcon = (DirectionalCropImage)findViewById(R.id.heart_icon);
        mLifesIcon.setOffset(0.5f, 0f);

        mLifesCounterLabel = (TextView)findViewById(R.id.life_counter);
        mLifesCounterLabel.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Bold.ttf"));

        int lifesColor = getContext().getResources().getColor(R.color.challenge_panel_red);
        mLifesIcon.setColorFilter(lifesColor, PorterDuff.Mode.SRC_IN);

        mTimerView = (TimerView)findViewById(R.id.timer_view);
    }

    public void playStartTimerAnimation() {
        mTimerView.playStartTimerAnimation();
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        // Skips setVisibility when the view is already visible.
        if( isVisible() ) {
            return;
        }
        setVisibility(VISIBLE);
    }

    public void setLivesCount(int livesCount) {
        mLifesCounterLabel.setText(Integer.toString(livesCount));
    }

    /**
     * The label shows the new count right away, while the listener fires only after the
     * animation's total duration.
     */
    public void handleHeartBreak(int remainingLifesCount, IOnLifeBreaksListener listener) {
        playHeartBreakAnimation(listener);
        setLivesCount(remainingLifesCount);
    }

    private void playHeartBreakAnimation(final IOnLifeBreaksListener listener) {
        // Setting the resource on each call makes the icon's drawable the heart-break animation;
        // the cast expects that resource to be an animation list. Stopping a running animation
        // first lets start() replay it from the first frame, because AnimationDrawable.start()
        // does nothing while it is already running.
        mLifesIcon.setImageResource(R.drawable.heart_break_animation);
        AnimationDrawable animation = (AnimationDrawable)mLifesIcon.getDrawable();
        animation.setOneShot(true);
        if (animation.isRunning()) {
            animation.stop();
        }
        // For example, five frames of 60 ms give 300 ms, which becomes the delay before the
        // listener runs; a null listener is skipped.
        int totalDuration = 0;
        for (int i = 0; i < animation.getNumberOfFrames(); ++i) {
            totalDuration += animation.getDuration(i);
        }
        animation.start();

        mLifesIcon.postDelayed(() -> {
            if (listener != null) {
                listener.onBreakLife();
            }
        }, totalDuration);
    }

    /**
     * Both values are in milliseconds. TimerView.setProgress stores the limit in seconds, and
     * formatTime reads it, so the progress call must come first. For example, 12000 of 20000 gives
     * a 216° arc and the text "8.0" for the 8000 ms left.
     */
    public void setTimerProgress(long mSeconds, long timerLimit) {
        mTimerView.setProgress(mSeconds, timerLimit);
        mTimerView.setTimerTextFormatTime((float) timerLimit - mSeconds);
    }

    public void setTimerText(String text) {
        mTimerView.setTimerText(text);
    }

    public void setupView(int lifesCount) {
        setLivesCount(lifesCount);
    }
}
