/*
 * Keeps one boolean for the chosen mode and mirrors it into the selected state of two equal
 * TextView options built in the constructor. Every change, from a tap or from checkActivity and
 * checkGlobal, goes through select, which updates the flag and both options together. Only taps
 * pass notify, and even then the listener hears only of a real change.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.alvovan.creator.R;

/**
 * Chooses whether the challenge time limit counts per activity or for the whole game: two
 * options side by side, the chosen one selected. A tap on the other option changes the choice and
 * tells the listener; checkActivity and checkGlobal change it without telling.
 */
public class CustomChallengeTimeModeSwitcher extends LinearLayout {

    public interface OnOptionChangeListener {
        void onActivityOptionSelected();

        void onGameOptionSelected();
    }

    private final TextView mActivityOption;
    private final TextView mGameOption;
    /**
     * Starts true, so the first select(true, false) in the constructor finds no change;
     * isIsInActivityMode returns this flag.
     */
    private boolean mIsInActivityMode = true;
    private OnOptionChangeListener mOnOptionChangeListener;

    public CustomChallengeTimeModeSwitcher(Context context) {
        this(context, null);
    }

    public CustomChallengeTimeModeSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mActivityOption = addOption(R.string.challenge_time_per_activity);
        mGameOption = addOption(R.string.challenge_time_per_game);
        mActivityOption.setOnClickListener(v -> select(true, true));
        mGameOption.setOnClickListener(v -> select(false, true));
        // Sets the initial selected states; notify is false and the mode is already true, so no
        // listener call can happen, and none is set yet anyway.
        select(true, false);
    }

    private TextView addOption(int textId) {
        TextView option = new TextView(getContext());
        option.setText(textId);
        option.setGravity(Gravity.CENTER);
        option.setBackgroundResource(R.drawable.challenge_time_mode_option);
        // Width 0 with weight 1 gives each of the two options half of the layout's width.
        addView(option, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return option;
    }

    private void select(boolean activityMode, boolean notify) {
        // Compared before the flag is overwritten: a tap on the option already selected gives
        // changed false, so the listener is not called again for the same mode.
        boolean changed = activityMode != mIsInActivityMode;
        mIsInActivityMode = activityMode;
        mActivityOption.setSelected(activityMode);
        mGameOption.setSelected(!activityMode);
        if (notify && changed && mOnOptionChangeListener != null) {
            if (activityMode) {
                mOnOptionChangeListener.onActivityOptionSelected();
            } else {
                mOnOptionChangeListener.onGameOptionSelected();
            }
        }
    }

    public void checkActivity() {
        select(true, false);
    }

    public void checkGlobal() {
        select(false, false);
    }

    public boolean isIsInActivityMode() {
        return mIsInActivityMode;
    }

    public void setOnOptionChangeListener(OnOptionChangeListener onOptionChangeListener) {
        mOnOptionChangeListener = onOptionChangeListener;
    }
}
