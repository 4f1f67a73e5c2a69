/*
 * Puzzleboard variant for challenge mode that builds its answer drawer as a
 * PuzzleAnswerDrawerForChallengeMode. When a piece is moved to a wrong place, it asks the listener
 * to animate that piece to its correct location.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Point;

import java.util.List;

public class ChallengeModePuzzleboard extends Puzzleboard {

    public ChallengeModePuzzleboard(Context context) {
        super(context);
    }

    public ChallengeModePuzzleboard(Context context, Action action, List<PuzzleItem> puzzles, Bitmap backgroundImage) {
        super(context, action, puzzles, backgroundImage);
    }

    @Override
    protected QuestionAnswerDrawer buildQuestionAnswerDrawer(Bitmap bitmap) {
        // Only the first bitmap of the pair is filled; the location is a fresh Point and no
        // polygon is passed.
        return new PuzzleAnswerDrawerForChallengeMode(getContext(), new Pair<>(bitmap, null), new Point(), null);
    }

    @Override
    protected void handleErrorMoving(final PuzzleItem puzzle, long delay) {
        // The delay argument is ignored, so the correcting animation is requested immediately.
        listener.runPuzzleToCorrectLocationAnimation(puzzle);
    }
}
