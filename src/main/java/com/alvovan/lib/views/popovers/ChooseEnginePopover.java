/*
 * Shows a 300 by 300 dp popover anchored to a view and turns taps on its five option rows into
 * calls on a ChooseEngineListener. Each option handler reports the choice to the listener and then
 * dismisses the popover. The Done row only dismisses, so closing without choosing produces no
 * callback. The popover is already on screen when showPopover returns it.
 */
package com.alvovan.lib.views.popovers;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.utils.AppUtils;

public class ChooseEnginePopover {

    public interface ChooseEngineListener{
        void questionSelected();
        void readingSelected();
        void puzzleSelected();
        void soundboardSelected();
        void textInputSelected();
    }

    /**
     * Every option handler captures the listener and calls it without a null check, so callers
     * must pass a non-null one.
     */
    public static PopoverView showPopover(BaseActivity activity, ViewGroup viewGroup, View rect, final ChooseEngineListener listener){
        final PopoverView popoverView = new PopoverView(activity, R.layout.choose_engine_popover_layout);
        popoverView.setContentSizeForViewInPopover(new Point((int)AppUtils.convertDpToPixel(300, activity.getResources()), (int)AppUtils.convertDpToPixel(300, activity.getResources())));
        popoverView.showPopoverFromRectInViewGroup(viewGroup, PopoverView.getFrameForView(rect, -1, -1), 15, true,-1,-1);

        //Done
        popoverView.findViewById(R.id.done_text_view).setOnClickListener(v -> popoverView.dissmissPopover(true));

        //Question
        popoverView.findViewById(R.id.question_view).setOnClickListener(v -> {
            // The choice is reported before dismissal, so the listener runs while the popover is
            // still attached.
            listener.questionSelected();
            popoverView.dissmissPopover(true);
        });

        //Reading
        popoverView.findViewById(R.id.reading_view).setOnClickListener(v -> {
            listener.readingSelected();
            popoverView.dissmissPopover(true);
        });

        //Puzzle
        popoverView.findViewById(R.id.puzzle_view).setOnClickListener(v -> {
            listener.puzzleSelected();
            popoverView.dissmissPopover(true);
        });

        //Soundboard
            popoverView.findViewById(R.id.soundboard_view).setOnClickListener(v -> {
                listener.soundboardSelected();
                popoverView.dissmissPopover(true);
            });

        //Text input
        popoverView.findViewById(R.id.text_input_view).setOnClickListener(v -> {
            listener.textInputSelected();
            popoverView.dissmissPopover(true);
        });

        return popoverView;
    }

}
