/*
 * Tracks per-question results for one slide in parallel arrays indexed by question number: whether
 * the question was answered, hearts lost, accumulated seconds and correct-answer counts. Reads and
 * writes ignore indices past the array size. calculateScore combines these arrays with any
 * registered text-input actions, which score per shape instead of per question. addTextInputAction
 * must therefore be called before scoring for those questions to be scored that way.
 */
package com.alvovan.lib.player;

import android.util.SparseArray;

import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.ShapeState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

class SlideScoreCounter {
    /**
     * All four arrays share the length set by the constructor; resetAction relies on this when it
     * clears one index in each.
     */
    boolean[] questionsAnswers;
    int[] heartsLostInQuestion;
    double[] secondsByQuestion;
    int[] correctAnswersCounter;
    private HashSet<ShapeState> shapeStates;
    /**
     * Created on the first accepted text-input action and stays null if there is none, in which
     * case lookups return null.
     */
    private SparseArray<Action> mTextInputActions;


    SlideScoreCounter(int numberOfQuestions) {
        questionsAnswers = new boolean[numberOfQuestions];
        heartsLostInQuestion = new int[numberOfQuestions];
        secondsByQuestion = new double[numberOfQuestions];
        correctAnswersCounter = new int[numberOfQuestions];
        shapeStates = new HashSet<>();
    }

    public HashSet<ShapeState> getShapeStates() {
        return shapeStates;
    }

    public int getStarsLostInQuestion(int numberOfShapeStateBase) {
        int stars = 0;
        // An out-of-range index reads as zero hearts lost instead of throwing.
        if (heartsLostInQuestion.length > numberOfShapeStateBase) {
            stars = heartsLostInQuestion[numberOfShapeStateBase];
        }
        return stars;
    }

    public void setStarsLostInQuestion(int numberOfShapeStateBase, int currentStarsLost) {
        if (heartsLostInQuestion.length > numberOfShapeStateBase) {
            heartsLostInQuestion[numberOfShapeStateBase] = currentStarsLost;
        }
    }

    public void setSecondsByQuestion(int numberOfShape, boolean answer, long startCounterDate) {
        if (numberOfShape != -1 && secondsByQuestion.length > numberOfShape) {
            // Time is added rather than replaced, so repeated attempts accumulate; for example, a
            // start 2500 ms ago adds 2.5 seconds. A false answer never clears an earlier true one,
            // and index -1 is ignored.
            secondsByQuestion[numberOfShape] += (new Date().getTime() - startCounterDate) / 1000.0;
            if (answer) {
                questionsAnswers[numberOfShape] = true;
            }
        }
    }

    public void addShape(ShapeState shapeState) {
        shapeStates.add(shapeState);
    }

    public double getSecondsByQuestion(int numberOfShape) {
        double answerSeconds = 0;
        if (secondsByQuestion.length > numberOfShape) {
            answerSeconds = secondsByQuestion[numberOfShape];
        }
        return answerSeconds;
    }

    public float calculateScore() {
        float score = 0;
        for (int i = 0; i < questionsAnswers.length; i++) {
            Action textInputPageAction = getTextInputActionByIndex(i);
            // A normal question scores 3 minus hearts lost, and only if answered; for example,
            // answered with 1 heart lost gives 2. Text-input questions ignore questionsAnswers and
            // use per-shape scoring.
            if (textInputPageAction == null || !textInputPageAction.isInTextInputMode()) {
                if (questionsAnswers[i]) {
                    score += (float) (3 - heartsLostInQuestion[i]);
                }
            } else {
                score += calculateTextInputPageScore(textInputPageAction);
            }
        }

        return score;
    }

    private Action getTextInputActionByIndex(int numberOfActionBase) {
        if (mTextInputActions == null) {
            return null;
        }
        return mTextInputActions.get(numberOfActionBase);
    }

    private float calculateTextInputPageScore(Action action) {
        List<ShapeState> pageShapesStates = action.getShapesStates();
        float actionScore = 0;
        if (pageShapesStates == null) {
            return actionScore;
        }

        // Each shape answered right earns 3 with no mistakes, 2 with one mistake and 1 with two or
        // more; other shapes earn 0. For example, two right shapes with 0 and 3 mistakes give 3 +
        // 1 = 4.
        for (ShapeState shapeState : pageShapesStates) {
            if (shapeState.isAnsweredRight()) {
                ArrayList<String> shapeStateInputMistakes = shapeState.getTextInputMistakesArray();
                if (shapeStateInputMistakes==null || shapeStateInputMistakes.isEmpty()) {
                    actionScore += 3;
                } else {
                    if (shapeStateInputMistakes.size() == 1) {
                        actionScore += 2;
                    } else {
                        actionScore += 1;
                    }
                }
            }
        }

        return actionScore;
    }

    protected void addTextInputAction(int actionIndex, Action action) {
        // Actions not in text-input mode are dropped, so their questions keep the normal scoring.
        if (action == null || !action.isInTextInputMode()) {
            return;
        }

        if (null == mTextInputActions) {
            mTextInputActions = new SparseArray<>();
        }

        mTextInputActions.put(actionIndex, action);
    }

    public void addCorrectAnswer(int numberOfShape) {
        if (correctAnswersCounter.length > numberOfShape) {
            correctAnswersCounter[numberOfShape] += 1;
        }
    }

    public void resetAction(int actionIndex) {
        if (questionsAnswers.length > actionIndex) {
            questionsAnswers[actionIndex] = false;
            heartsLostInQuestion[actionIndex] = 0;
            secondsByQuestion[actionIndex] = 0;
            correctAnswersCounter[actionIndex] = 0;
        }
    }

    /**
     * Returns the live array, so changes made by the caller affect this counter.
     */
    public int[] getCorrectAnswers() {
        return correctAnswersCounter;
    }
}
