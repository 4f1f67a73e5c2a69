package com.alvovan.lib.views.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.player.challenge.ChallengeScoreCounter;

/**
 * The end popup of a challenge: the score with its time and lives bonuses.
 */
public class ChallengeGameFinishedPopup extends BaseGameFinishedPopup {

    public ChallengeGameFinishedPopup(Context context, AttributeSet attrs, boolean isPageLast) {
        super(context, attrs);
    }

    /**
     * Shows the result and posts the score report. The popup must be prepared.
     *
     * @param gameScoreString the score report
     */
    public void showResult(ChallengeScoreCounter.ResultEntity result, String gameScoreString) {
        TextView resultTextView = (TextView) findViewById(R.id.resultTextView);
        if (resultTextView != null) {
            resultTextView.setText(String.valueOf(result.mTotalScore));
            resultTextView.setVisibility(View.VISIBLE);
        }
        TextView detailsTextView = (TextView) findViewById(R.id.wellDoneTextView);
        if (detailsTextView != null) {
            detailsTextView.setText(getContext().getString(R.string.challenge_score_details,
                    result.mUserScore, result.mTimeBonus, result.mLivesBonus));
        }
        postResults(gameScoreString, null);
    }
}
