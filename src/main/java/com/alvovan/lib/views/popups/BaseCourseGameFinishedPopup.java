package com.alvovan.lib.views.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.PlayCourseGameActivity;

/**
 * The end popup of a course unit: it tells whether the unit was passed and sets its central
 * button for what comes next.
 */
public class BaseCourseGameFinishedPopup extends BaseGameFinishedPopup {

    public BaseCourseGameFinishedPopup(Context context, AttributeSet attrs, boolean isPageLast) {
        super(context, attrs);
    }

    /**
     * @param minScore  the percentage needed to pass a unit
     * @param unitLabel the passed unit out of all, e.g. "3/5"; null unless a unit was passed
     */
    public void setCourseGameFinished(PlayCourseGameActivity.CourseState state, int minScore, String unitLabel) {
        String message;
        switch (state) {
            case COURSE_COMPLETED:
                message = getContext().getString(R.string.course_completed);
                setDoneButton();
                break;
            case COURSE_UNIT_COMPLETED:
                message = getContext().getString(R.string.course_unit_completed, unitLabel);
                setNextButton();
                break;
            default:
                message = getContext().getString(R.string.course_unit_not_passed, minScore);
                setButtonState(R.drawable.next_white, CentralButtonMode.NEXT, false);
                break;
        }
        TextView messageTextView = (TextView) findViewById(R.id.wellDoneTextView);
        if (messageTextView != null) {
            messageTextView.setText(message);
        }
    }
}
