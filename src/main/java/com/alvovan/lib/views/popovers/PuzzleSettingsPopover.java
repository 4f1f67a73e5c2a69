/*
 * Builds a PopoverView from the settings layout, shows it next to touchView and fills its three
 * check boxes from the puzzle. A delegate then copies the boxes back in popoverViewWillDismiss, so
 * the puzzle changes only when the popover closes, not while it is open. The returned PopoverView
 * lets the caller dismiss it.
 */
package com.alvovan.lib.views.popovers;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.utils.AppUtils;

import it.alvovan.creator.R;

/**
 * Settings of a puzzle activity: fun mode, easy mode (the shapes' outlines shown) and the flat
 * style of the pieces. Written back to the activity when the popover is dismissed.
 */
public class PuzzleSettingsPopover {
    public static PopoverView showPopover(BaseActivity activity, ViewGroup view, View touchView, MutableActivityType puzzle) {
        // A null puzzle shows nothing and returns null, so callers must check the result.
        if (puzzle == null) {
            return null;
        }
        PopoverView popoverView = new PopoverView(activity, R.layout.puzzle_settings_popover_layout);
        // 250 by 170 dp is the content size; the popover adds its background padding to it.
        popoverView.setContentSizeForViewInPopover(new Point((int) AppUtils.convertDpToPixel(250, activity.getResources()),
                (int) AppUtils.convertDpToPixel(170, activity.getResources())));
        // 15 allows all four arrow directions; the first -1, -1 leave the anchor rect unshifted,
        // the last two pick the default scale animations.
        popoverView.showPopoverFromRectInViewGroup(view, PopoverView.getFrameForView(touchView, -1, -1), 15, true, -1, -1);

        // Bound after showing; the content views already exist from the PopoverView constructor,
        // so findViewById finds them.
        final CheckBox funMode = bind(popoverView, R.id.puzzle_fun_mode_check_box, R.id.puzzle_fun_mode_view, puzzle.isFunMode());
        final CheckBox easyMode = bind(popoverView, R.id.puzzle_easy_mode_check_box, R.id.puzzle_easy_mode_view, puzzle.isEasyMode());
        final CheckBox flatStyle = bind(popoverView, R.id.puzzle_flat_style_check_box, R.id.puzzle_flat_style_view,
                puzzle.getPuzzleStyle() == ActivityType.PuzzleStyle.STYLE_FLAT);

        popoverView.setDelegate(new PopoverView.PopoverViewDelegate() {
            @Override
            public void popoverViewWillShow(PopoverView view) {}

            @Override
            public void popoverViewDidShow(PopoverView view) {}

            @Override
            public void popoverViewWillDismiss(PopoverView view) {
                puzzle.setFunMode(funMode.isChecked());
                puzzle.setEasyMode(easyMode.isChecked());
                // An unchecked flat-style box writes STYLE_3D.
                puzzle.setPuzzleStyle(flatStyle.isChecked() ? ActivityType.PuzzleStyle.STYLE_FLAT : ActivityType.PuzzleStyle.STYLE_3D);
            }

            @Override
            public void popoverViewDidDismiss(PopoverView view) {}
        });
        return popoverView;
    }

    /**
     * A check box with its value; tapping anywhere on its row toggles it.
     */
    private static CheckBox bind(PopoverView popoverView, int checkBoxId, int rowId, boolean checked) {
        final CheckBox checkBox = popoverView.findViewById(checkBoxId);
        checkBox.setChecked(checked);
        // The whole row toggles the box; the box's own taps still toggle it as well.
        popoverView.findViewById(rowId).setOnClickListener(v -> checkBox.setChecked(!checkBox.isChecked()));
        return checkBox;
    }
}
