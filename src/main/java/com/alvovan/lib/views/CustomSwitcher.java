/*
 * Two-state toggle built from an inflated layout: a circle view that slides sideways and two
 * background ovals that crossfade. A click or setChecked changes mChecked, and then onClickView
 * animates the display to match. Only the click path calls the registered listener, passing the
 * new value. The two reused animators and the mCrossfadeRunning flag are the state that the click
 * handler, setChecked and the animation code share.
 */
package com.alvovan.lib.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvovan.lib.R;

public class CustomSwitcher extends RelativeLayout {

    private View mToggleCircle;
    private View mBackgroundOvalOff;
    private View mBackgroundOvalOn;
    private int mDimen;
    private boolean mChecked;
    /**
     * True from the start of a crossfade until the fading-out oval's end callback; onClickView
     * reads it to decide whether to restart from the circle's current x.
     */
    private boolean mCrossfadeRunning;
    private ObjectAnimator mOaLeft;
    private ObjectAnimator mOaRight;
    private IOnCheckedChangeListener mIOnCheckedChangeListener;

    public boolean isChecked() {
        return mChecked;
    }

    public CustomSwitcher(Context context) {
        this(context, null);
    }

    public CustomSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.settings_toggle, this, true);
        // Turns off clipping of the children to their bounds.
        setClipChildren(false);

        mBackgroundOvalOff = findViewById(R.id.background_oval_off);
        mBackgroundOvalOn = findViewById(R.id.background_oval_on);
        mToggleCircle = findViewById(R.id.toggleCircle);

        // The width is in pixels and is halved with integer division, so an odd width such as 101
        // gives an end position of 50.
        mDimen = getResources().getDimensionPixelSize(R.dimen.settings_toggle_width);

        // The circle's x runs between 0 and half of settings_toggle_width. For example, a 100 px
        // width slides it between 0 and 50. The animators are built once and reused; when a slide
        // is interrupted, the next one starts from the circle's current position.
        mOaLeft = ObjectAnimator.ofFloat(mToggleCircle, "x",
                mDimen / 2, 0).setDuration(250);
        mOaRight = ObjectAnimator.ofFloat(mToggleCircle, "x",
                0, mDimen / 2).setDuration(250);

        // Passed to the listener as the toggle whose state changed.
        final CustomSwitcher switcher = this;
        setOnClickListener(v -> {
            if (mChecked) {
                mChecked = false;
            } else {
                mChecked = true;
            }
            // Runs before the listener, so the animation toward the new value has already started
            // when the listener is told.
            onClickView();
            if (mIOnCheckedChangeListener != null) {
                mIOnCheckedChangeListener.onCheckedChanged(switcher, mChecked);
            }
        });

    }

    /**
     * An unchanged value returns early, so no animation replays; unlike a click, this path does
     * not notify the listener.
     */
    public void setChecked(boolean checked) {
        if (mChecked == checked) return;

        mChecked = checked;
        onClickView();
    }

    /**
     * Shows appearingView at alpha 0 and fades it to 1 while disappearingView fades to 0 over the
     * same duration. Only the fade-out carries a listener, which sets that view to GONE and clears
     * mCrossfadeRunning; setListener(null) drops a listener the appearing view may still hold from
     * an earlier turn as the disappearing one.
     */
    private void crossfadeViews(final View disappearingView, final View appearingView, int duration) {
        mCrossfadeRunning = true;

        appearingView.setAlpha(0f);
        appearingView.setVisibility(View.VISIBLE);
        appearingView.animate().alpha(1f).setDuration(duration).setListener(null);
        disappearingView.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                disappearingView.setVisibility(View.GONE);
                mCrossfadeRunning = false;
            }
        });

    }

    public void setOnCheckedChangeListener(IOnCheckedChangeListener onCheckedChangeListener) {
        mIOnCheckedChangeListener = onCheckedChangeListener;
    }

    /**
     * Picks start points for both animators, then starts the one toward mChecked. Off slides left
     * and fades to the off oval in 110 ms; on slides right and fades to the on oval in 400 ms. For
     * example, toggling off while the circle is at x 20 mid-slide moves it from 20 to 0.
     */
    private void onClickView() {
        // While a slide or crossfade is running, it is cancelled and the new one starts from the
        // current position, so the display follows whatever value the caller set.
        if (mOaLeft.isRunning() || mOaRight.isRunning() || mCrossfadeRunning) {
            float x = mToggleCircle.getX();
            mOaLeft.cancel();
            mOaRight.cancel();
            mBackgroundOvalOn.animate().cancel();
            mBackgroundOvalOff.animate().cancel();
            mOaLeft.setFloatValues(x, 0);
            mOaRight.setFloatValues(x, mDimen / 2);
        } else {
            mOaLeft.setFloatValues(mDimen / 2, 0);
            mOaRight.setFloatValues(0, mDimen / 2);
        }

        if (!mChecked) {
            mOaLeft.start();
            crossfadeViews(mBackgroundOvalOn, mBackgroundOvalOff, 110);
            mChecked = false;
        } else {
            mOaRight.start();
            crossfadeViews(mBackgroundOvalOff, mBackgroundOvalOn, 400);
            mChecked = true;
        }

    }

    /**
     * Receives the switcher and its new state after each click.
     */
    public interface IOnCheckedChangeListener {
        void onCheckedChanged(CustomSwitcher toggle, boolean checked);
    }
}
