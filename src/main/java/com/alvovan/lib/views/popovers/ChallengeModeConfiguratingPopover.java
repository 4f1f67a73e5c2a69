/*
 * Builds and runs a popover that configures a game's challenge mode: an enable switch, an activity
 * or global time-mode switcher, a time limit and a wrong-answer limit. All methods are static and
 * keep the current popovers and their views in static fields, so showPopover must run first and
 * only the latest main popover is tracked. The shown TextViews hold the state: the pickers write
 * formatted text into them, and dismissing the main popover parses that text into seconds and a
 * count for MutableGame.buildExtendedInfo. The two picker sub-popovers mark themselves as the
 * activity's active popover while shown and hand that role back to the main popover when
 * dismissed.
 */
package com.alvovan.lib.views.popovers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alvovan.lib.activities.gamecreator.CreatorActivityPrototype;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.views.CustomChallengeTimeModeSwitcher;
import com.alvovan.lib.views.CustomSwitcher;

import it.alvovan.creator.R;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ChallengeModeConfiguratingPopover {


    /**
     * Default seconds shown when no stored limit applies; seconds may start at 0 in global mode
     * but at 2 in activity mode.
     */
    private static final int GLOBAL_INITIAL_TIME_PICKER_VALUE = 5;
    private static final int TIME_PICKER_GLOBAL_SEC_MIN_VALUE = 0;
    private static final int TIME_PICKER_ACTIVITY_SEC_MIN_VALUE = 2;

    /**
     * Upper bound for the global minutes picker and for the seconds picker.
     */
    private static final int TIME_PICKER_MAX_VALUE = 60;


    /**
     * The wrong-answer limit defaults to 3 and is picked within 1 to 39.
     */
    private static final int INITIAL_WRONG_ANSWERS_PICKER_VALUE = 3;
    private static final int WRONG_ANSWERS_PICKER_MAX_VALUE = 39;

    private static final int ACTIVITY_INITIAL_TIME_PICKER_VALUE = 5;
    private static final int TIME_PICKER_MINUTES_MIN_VALUE = 0;
    private static final int WRONG_ANSWERS_PICKER_MIN_VALUE = 1;
    /**
     * Views of the latest popovers; the pickers and dismiss handlers read these instead of
     * receiving them as arguments.
     */
    private static CustomChallengeTimeModeSwitcher msSwitcher;
    private static TextView msTimeLimit;
    private static TextView msWrongAnswersLimit;
    private static PopoverView msTimeLimitPopower;
    private static PopoverView msWrongLimitPopover;
    private static PopoverView msMainPopover;
    private static NumberPicker msMinutePicker;
    private static NumberPicker msSecondsPicker;

    /**
     * Checked fades in the controls container and fades out the disabled-mode section; unchecked
     * does the reverse.
     */
    public static void handleChallengeSwitchCheckEvent(boolean isChecked, PopoverView view) {
        View targetView, lowerView;
        if (isChecked) {
            targetView = view.findViewById(R.id.animated_controls_container);
            lowerView = view.findViewById(R.id.disabled_challenge_mode_section);
        } else {
            targetView = view.findViewById(R.id.disabled_challenge_mode_section);
            lowerView = view.findViewById(R.id.animated_controls_container);
        }
        crossfade(targetView, lowerView);
    }

    /**
     * The fades run one after the other, 500 ms out and then 500 ms in. The target is set to alpha
     * 0 before it becomes visible so it does not flash at full opacity. Its listener is cleared
     * because a ViewPropertyAnimator keeps its listener for later animations on that view.
     */
    private static void crossfade(View targetView, View lowerView) {
        lowerView.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                lowerView.setVisibility(View.GONE);
                targetView.setAlpha(0);
                targetView.setVisibility(View.VISIBLE);
                targetView.animate().alpha(1f).setDuration(500).setListener(null);
            }
        });
    }

    /**
     * Switching time mode resets the shown limit; with both initial constants at 5 each branch
     * gives "00 : 05".
     */
    private static void configureTimeLimitPopoverForType(boolean isInActivityMode) {
        if (isInActivityMode) {
            msTimeLimit.setText(buildTimeLimitValue(TIME_PICKER_MINUTES_MIN_VALUE, ACTIVITY_INITIAL_TIME_PICKER_VALUE));
        } else
            msTimeLimit.setText(buildTimeLimitValue(TIME_PICKER_MINUTES_MIN_VALUE, GLOBAL_INITIAL_TIME_PICKER_VALUE));
    }

    /**
     * Any earlier time picker is dismissed first, so only one is open; the popover is 350 by 150
     * dp and ignores outside touches.
     */
    private static void showTimeLimitPicker(final CreatorActivityPrototype activity, final ViewGroup container, final View anchorView, final int limitInMin, final int limitInSec) {
        if (msTimeLimitPopower != null)
            msTimeLimitPopower.dissmissPopover(false);
        msTimeLimitPopower = new PopoverView(activity, R.layout.time_limit_picker);
        msTimeLimitPopower.setContentSizeForViewInPopover(new Point((int) AppUtils.convertDpToPixel(350, activity.getResources()),
                (int) AppUtils.convertDpToPixel(150, activity.getResources())));
        msTimeLimitPopower.showPopoverFromRectInViewGroup(container,
                PopoverView.getFrameForView(anchorView, -1, -1), 15, true, -1, -1);
        msTimeLimitPopower.setDissmissOnTouch(false);

        msTimeLimitPopower.setDelegate(new PopoverView.PopoverViewDelegate() {
            @Override
            public void popoverViewDidShow(PopoverView view) {
                activity.setActivePopover(msTimeLimitPopower);
            }

            @Override
            public void popoverViewDidDismiss(PopoverView view) {
                activity.setActivePopover(msMainPopover);
            }

            @Override
            public void popoverViewWillDismiss(PopoverView view) {

            }

            @Override
            public void popoverViewWillShow(PopoverView view) {

            }
        });
        msMinutePicker = msTimeLimitPopower.findViewById(R.id.minute_picker);
        msSecondsPicker = msTimeLimitPopower.findViewById(R.id.seconds_picker);
        // Activity mode fixes minutes at 0 (min and max both 0) and starts seconds at 2; global
        // mode allows 0 to 60 minutes and seconds from 0.
        if (msSwitcher.isIsInActivityMode()) {
            msMinutePicker.setMinValue(TIME_PICKER_MINUTES_MIN_VALUE);
            msMinutePicker.setMaxValue(TIME_PICKER_MINUTES_MIN_VALUE);
            msSecondsPicker.setMinValue(TIME_PICKER_ACTIVITY_SEC_MIN_VALUE);
        } else {
            msMinutePicker.setMinValue(TIME_PICKER_MINUTES_MIN_VALUE);
            msMinutePicker.setMaxValue(TIME_PICKER_MAX_VALUE);
            msSecondsPicker.setMinValue(TIME_PICKER_GLOBAL_SEC_MIN_VALUE);
        }
        msMinutePicker.setValue(limitInMin);
        msMinutePicker.setWrapSelectorWheel(false);
        // Reaching 60 minutes caps seconds at 59 and sets them to 2; leaving 60 restores the 60
        // cap. The text is rebuilt each time, e.g. 60 minutes gives "60 : 02".
        msMinutePicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            if (newVal == TIME_PICKER_MAX_VALUE) {
                msSecondsPicker.setMaxValue(59);
                msSecondsPicker.setValue(2);
            } else if (msSecondsPicker.getMaxValue() == 59)
                msSecondsPicker.setMaxValue(TIME_PICKER_MAX_VALUE);
            msTimeLimit.setText(ChallengeModeConfiguratingPopover.buildTimeLimitValue(newVal, msSecondsPicker.getValue()));
        });
        // The seconds range is completed before setValue so the incoming seconds, up to 60, fit
        // the picker.
        msSecondsPicker.setMaxValue(TIME_PICKER_MAX_VALUE);

        msSecondsPicker.setValue(limitInSec);
        msSecondsPicker.setWrapSelectorWheel(false);
        msSecondsPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            msTimeLimit.setText(ChallengeModeConfiguratingPopover.buildTimeLimitValue(msMinutePicker.getValue(), newVal));
        });
    }

    /**
     * Pads each part to two digits with a " : " separator, e.g. (1, 5) gives "01 : 05" and (12,
     * 60) gives "12 : 60"; parseTimeLimit reads this format back.
     */
    private static String buildTimeLimitValue(int minutes, int seconds) {
        StringBuilder builder = new StringBuilder();
        if (minutes >= 10) builder.append(minutes);
        else builder.append("0").append(minutes);
        builder.append(" : ");
        if (seconds >= 10) builder.append(seconds);
        else builder.append("0").append(seconds);
        return builder.toString();
    }

    /**
     * Total seconds from the shown text, e.g. "01 : 05" gives 65.0.
     */
    private static Double calculateTimeLimit() {
        Pair<Integer, Integer> timeLimitMinSec = parseTimeLimit();
        return Double.valueOf(timeLimitMinSec.first * 60 + timeLimitMinSec.second);
    }

    @NonNull
    private static Pair<Integer, Integer> parseTimeLimit() {
        String s = msTimeLimit.getText().toString();
        s.trim();
        StringTokenizer tokenizer = new StringTokenizer(s, " : ");
        List<String> tokens = new ArrayList<>();
        while (tokenizer.hasMoreElements()) {
            String current = (String) tokenizer.nextElement();
            current.trim();
            current.replace(" ", "");
            if (current.charAt(0) == '0')
                current.replace('0', ' ');
            tokens.add(current);
        }

        // Integer.parseInt accepts leading zeros, so "01" parses as 1.
        int min = Integer.parseInt(tokens.get(0));
        int sec = Integer.parseInt(tokens.get(1));
        return new Pair<>(min, sec);
    }

    /**
     * Mirrors the time picker: any earlier wrong-limit popover is dismissed first, and this one is
     * 100 by 150 dp, ignores outside touches and hands the active-popover role back on dismissal.
     */
    private static void showWrongLimitPicker(CreatorActivityPrototype activity, ViewGroup container, View anchorView, int limit) {
        if (msWrongLimitPopover != null)
            msWrongLimitPopover.dissmissPopover(false);
        msWrongLimitPopover = new PopoverView(activity, R.layout.wrong_limit_picker);
        msWrongLimitPopover.setContentSizeForViewInPopover(new Point((int) AppUtils.convertDpToPixel(100, activity.getResources()),
                (int) AppUtils.convertDpToPixel(150, activity.getResources())));
        msWrongLimitPopover.showPopoverFromRectInViewGroup(container,
                PopoverView.getFrameForView(anchorView, -1, -1), 15, true, -1, -1);
        msWrongLimitPopover.setDissmissOnTouch(false);
        msWrongLimitPopover.setDelegate(new PopoverView.PopoverViewDelegate() {
            @Override
            public void popoverViewWillShow(PopoverView view) {

            }

            @Override
            public void popoverViewDidShow(PopoverView view) {
                activity.setActivePopover(msWrongLimitPopover);
            }

            @Override
            public void popoverViewWillDismiss(PopoverView view) {

            }

            @Override
            public void popoverViewDidDismiss(PopoverView view) {
                activity.setActivePopover(msMainPopover);
            }
        });
        NumberPicker picker = msWrongLimitPopover.findViewById(R.id.wrong_limit_picker);
        picker.setMinValue(WRONG_ANSWERS_PICKER_MIN_VALUE);
        picker.setMaxValue(WRONG_ANSWERS_PICKER_MAX_VALUE);
        picker.setWrapSelectorWheel(false);
        picker.setValue(limit);
        // Each change goes straight into the shown text, which the main popover's dismiss handler
        // parses.
        picker.setOnValueChangedListener((picker1, oldVal, newVal) -> {
            msWrongAnswersLimit.setText(String.valueOf(newVal));
        });
    }

    /**
     * The main popover is stored statically before any listener is attached, because the switch,
     * pickers and dismiss handler all reach it through msMainPopover. It is 350 by 250 dp and
     * ignores outside touches.
     */
    public static PopoverView showPopover(final CreatorActivityPrototype activity, final ViewGroup container, final View anchorView, MutableGame game) {
        final Album album = game.getAlbum();
        msMainPopover = new PopoverView(activity, R.layout.configure_challenge_mode_popover_layout);
        msMainPopover.setContentSizeForViewInPopover(new Point((int) AppUtils.convertDpToPixel(350, activity.getResources()),
                (int) AppUtils.convertDpToPixel(250, activity.getResources())));
        msMainPopover.showPopoverFromRectInViewGroup(container,
                PopoverView.getFrameForView(anchorView, -1, -1), 15, true, -1, -1);
        msMainPopover.setDissmissOnTouch(false);
        msTimeLimit = msMainPopover.findViewById(R.id.time_limit_value);
        msWrongAnswersLimit = msMainPopover.findViewById(R.id.wrong_answer_limit_value);
        final CustomSwitcher quizEnablingStateSwitcher = msMainPopover.findViewById(R.id.enable_challenge);
        // Toggling crossfades the sections and asks the activity to rebuild its background music
        // list.
        quizEnablingStateSwitcher.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ChallengeModeConfiguratingPopover.handleChallengeSwitchCheckEvent(isChecked, msMainPopover);
            activity.initBgMusicList();
        });
        msSwitcher = msMainPopover.findViewById(R.id.switcher);
        // The initial state comes from the album; with no album, activity mode is selected.
        if (album != null) {
            if (album.isQuizModeEnabled()) {
                quizEnablingStateSwitcher.setChecked(true);
                ChallengeModeConfiguratingPopover.handleChallengeSwitchCheckEvent(true, msMainPopover);
            }
            if (album.isInGlobalChallengeMode()) {
                msSwitcher.checkGlobal();
            } else
                msSwitcher.checkActivity();
        } else {
            msSwitcher.checkActivity();
        }
        // This listener is registered after the initial checkGlobal or checkActivity, so setting
        // the initial mode does not reset the time text.
        msSwitcher.setOnOptionChangeListener(new CustomChallengeTimeModeSwitcher.OnOptionChangeListener() {
            @Override
            public void onActivityOptionSelected() {
                ChallengeModeConfiguratingPopover.configureTimeLimitPopoverForType(true);
            }

            @Override
            public void onGameOptionSelected() {
                ChallengeModeConfiguratingPopover.configureTimeLimitPopoverForType(false);
            }
        });
        msMainPopover.setDelegate(new PopoverView.PopoverViewDelegate() {
            @Override
            public void popoverViewWillShow(PopoverView view) {

            }

            @Override
            public void popoverViewDidShow(PopoverView view) {

            }

            @Override
            public void popoverViewWillDismiss(PopoverView view) {

            }

            @Override
            public void popoverViewDidDismiss(PopoverView view) {
                // The time limit is passed in seconds and the wrong limit as parsed from its text;
                // the last argument is false in activity mode and true in global mode.
                if (ChallengeModeConfiguratingPopover.msSwitcher.isIsInActivityMode())
                    game.buildExtendedInfo(
                            quizEnablingStateSwitcher.isChecked(),
                            ChallengeModeConfiguratingPopover.calculateTimeLimit(),
                            Integer.parseInt(ChallengeModeConfiguratingPopover.msWrongAnswersLimit.getText().toString()),
                            false);
                else
                    game.buildExtendedInfo(
                            quizEnablingStateSwitcher.isChecked(),
                            ChallengeModeConfiguratingPopover.calculateTimeLimit(),
                            Integer.parseInt(ChallengeModeConfiguratingPopover.msWrongAnswersLimit.getText().toString()),
                            true);
                activity.updateChallengeButton(game);
            }
        });
        // The shown time starts from the album's stored limit, or "00 : 05" when none applies.
        Pair<Integer, Integer> initialTimeLimitPair = getInitialTimeLimitPair(album);
        msTimeLimit.setText(buildTimeLimitValue(initialTimeLimitPair.first, initialTimeLimitPair.second));
        // Tapping the time opens the picker at the minutes and seconds currently shown.
        msMainPopover.findViewById(R.id.time_limit_value).
                setOnClickListener(view -> {
                    Pair<Integer, Integer> result = parseTimeLimit();
                    ChallengeModeConfiguratingPopover.showTimeLimitPicker(activity, container, view, result.first, result.second);
                });
        // The wrong-answer limit starts from the album's stored value, or 3 when none applies.
        msWrongAnswersLimit.setText(Integer.toString(getInitialWrongLimit(album)));
        msMainPopover.findViewById(R.id.wrong_answer_limit_value).
                setOnClickListener(view -> {
                    // The wrong-answer picker opens at the value currently shown, as the time
                    // picker does by parsing the shown text.
                    int initialWrongLimit = Integer.parseInt(ChallengeModeConfiguratingPopover.msWrongAnswersLimit.getText().toString());
                    ChallengeModeConfiguratingPopover.showWrongLimitPicker(activity, container, view, initialWrongLimit);
                });
        return msMainPopover;
    }

    /**
     * Activity mode is checked before global mode. The stored seconds are split and truncated,
     * e.g. 125 gives 2 min 5 s and 90.5 gives 1 min 30 s. A zero limit, no album or no extended
     * data gives 0 min 5 s.
     */
    private static Pair<Integer, Integer> getInitialTimeLimitPair(Album album) {
        int min, sec;
        float timeLimit = 0;
        if (album != null && album.hasExtendedInfoData()) {
            if (album.isInActivityChallengeMode())
                timeLimit = album.getActivityTimeLimit();
            else if (album.isInGlobalChallengeMode())
                timeLimit = album.getGlobalTimeLimit();
        }
        if (timeLimit != 0.0f) {
            min = (((int) timeLimit) / 60);
            sec = (int) (timeLimit - (min * 60));
        } else {
            min = TIME_PICKER_MINUTES_MIN_VALUE;
            sec = GLOBAL_INITIAL_TIME_PICKER_VALUE;
        }
        return new Pair<>(min, sec);
    }

    /**
     * Returns the stored lives limit for the album's active mode, checking activity before global;
     * with no album, no extended data or neither mode it returns 3.
     */
    public static int getInitialWrongLimit(Album album) {
        if (album != null && album.hasExtendedInfoData()) {
            if (album.isInActivityChallengeMode())
                return album.getActivityLivesLimit();
            else if (album.isInGlobalChallengeMode())
                return album.getGlobalLivesLimit();
        }
        return INITIAL_WRONG_ANSWERS_PICKER_VALUE;
    }
}
