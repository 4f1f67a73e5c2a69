/*
 * Tracks a player's progress through a game's ready photos (slides) and their actions, keeping one
 * SlideScoreCounter per photo and turning recorded answers, lost stars and timings into a score.
 * Callers first pick an action with setCurrentAction, and the answer, star and timing methods then
 * read the shared current photo and action indices it sets. The best score lives in shared
 * preferences keyed by the game path and is overwritten only when a new score beats it. serialize
 * and deserialize copy the per-slide arrays to and from a Room database on background threads, and
 * restored values are applied on the main thread.
 */
package com.alvovan.lib.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.DoubleStreams;
import java8.util.stream.IntStreams;
import java8.util.stream.StreamSupport;

@SuppressWarnings("WeakerAccess")
public class ScoreCounter {

    /**
     * Stars an action is worth: currentResult subtracts lost stars from it and perfectResult
     * multiplies it by the scored question count.
     */
    protected static final int MAX_STARS = 3;
    /**
     * Floor kept by decreaseResult, which never takes a question below this many stars.
     */
    private static final int MIN_STARS = 1;

    /**
     * One entry per ready photo, in photo order, built by resetScore; it stays null if resetScore
     * returned early on missing game data.
     */
    private List<SlideScoreCounter> slideScoreCounters;

    /**
     * currentPhotoIndex and actionIndexInPhoto together address the action chosen by
     * setCurrentAction; every per-answer method indexes slides with them.
     */
    private int currentPhotoIndex;
    private int actionIndexInPhoto;
    /**
     * Start time of the current action, set by resetResult and read by setTimeForQuestion.
     */
    private Date currentActionDate;
    private Action currentAction;
    private Date gameStartDate;

    /**
     * Best score for this game, loaded from preferences in the constructor and raised by
     * calculateScoreAndCheckIfBest.
     */
    private float bestScore;
    protected final Game game;

    /**
     * Rounds score as a share of maximumScore to a whole percent; 7 of 9 gives 77.78, rounded to
     * 78. A zero maximum counts as 100 percent instead of dividing by zero.
     */
    public static int calculateScorePercentage(float score, float maximumScore) {
        if (maximumScore == 0) {
            return 100;
        }
        return Math.round(score / maximumScore * 100);
    }

    /**
     * The path of the shape's first recording serves as its key.
     */
    public static String keyForShape(Shape shape) {
        return shape.getFilePathFirstRecording();
    }

    public ScoreCounter(Game game) {
        this.game = game;
        // This preferences name must match the one used in calculateScoreAndCheckIfBest, or the
        // best score would be read from and written to different stores.
        SharedPreferences preferences = AlvoVanApplication.getAppContext().getSharedPreferences("PREFERENCES_ID", Context.MODE_PRIVATE);
        bestScore = AppUtils.bestResultForGame(preferences, game.getPath());
        resetScore();
    }

    /**
     * Photo indices past the slide list are ignored. Otherwise the slide's entry for that action
     * is reset and registered as a text input action, and the action timer restarts, so selecting
     * the same action again starts its progress over.
     */
    public void setCurrentAction(int photoIndex, int indexInPhoto, Action action) {
        if (slideScoreCounters.size() <= photoIndex) return;
        currentAction = action;
        currentPhotoIndex = photoIndex;
        actionIndexInPhoto = indexInPhoto;
        slideScoreCounters.get(photoIndex).resetAction(indexInPhoto);
        slideScoreCounters.get(photoIndex).addTextInputAction(indexInPhoto, action);
        resetResult();
    }

    /**
     * Counts a correct answer for the action chosen by the last setCurrentAction call.
     */
    public void incrementAnswersCounter() {
        slideScoreCounters.get(currentPhotoIndex).addCorrectAnswer(actionIndexInPhoto);
    }

    /**
     * Total number of correct answers over all slides.
     */
    protected int calculateTotalUserScore() {
        return StreamSupport.stream(slideScoreCounters).map(SlideScoreCounter::getCorrectAnswers)
                .flatMapToInt(IntStreams::of)
                .sum();
    }

    /**
     * Percentage of correct answers against the game's maximum total; 6 correct of 8 gives 75.
     */
    protected int calculateUserScore() {
        int totalUserScore = calculateTotalUserScore();
        int maximumTotalScoreForChallengeGame = getMaximumTotalScoreForChallengeGame();
        return calculateScorePercentage(totalUserScore, maximumTotalScoreForChallengeGame);
    }


    private int getMaximumTotalScoreForChallengeGame() {
        return game.getMaximumTotalScoreForGame();
    }

    /**
     * Goes through calculateScoreAndCheckIfBest, so it can also update the stored best score. The
     * float score is truncated before the percentage: 10.7 against a perfect 12 becomes 10 of 12,
     * stored as 83.
     */
    public void addAdditionalGameResultInfo(HashMap<String, Object> mapOfAttributes) {
        Pair<Float, Boolean> result = calculateScoreAndCheckIfBest();
        int percentageScore = calculateScorePercentage(result.first.intValue(), perfectResult());
        mapOfAttributes.put("score", percentageScore);
    }

    public Game getGame() {
        return game;
    }

    public String getAlbumStoreId() {
        return game.metaInfo.storePk;
    }

    /**
     * Merges every slide's shape states into one set, so a state held by several slides appears
     * once.
     */
    public Set<ShapeState> getShapeStates() {
        return StreamSupport.stream(slideScoreCounters).map(SlideScoreCounter::getShapeStates).flatMap(StreamSupport::stream).collect(Collectors.toSet());
    }

    public float bestResult() {
        return bestScore;
    }

    /**
     * Highest possible score: 4 scored questions times 3 stars gives 12.
     */
    public int perfectResult() {
        return game.getScoredQuestionsCount() * MAX_STARS;
    }

    /**
     * If no slides exist yet they are built first. The snapshot, with its per-slide array copies,
     * is taken on the calling thread, so later changes to the live counters do not reach the
     * stored row; only the database insert runs on the new thread.
     */
    public void serialize() {
        if (slideScoreCounters == null) {
            resetScore();
        }
            ScoreCounterEntity counterEntity = new ScoreCounterEntity();
            counterEntity.storePk = this.game.metaInfo.storePk;
            counterEntity.slides = new ArrayList<>();

            int index = 0;
            for (SlideScoreCounter slideScoreCounter : slideScoreCounters) {

                // Each entity gets the slide's position in the list, the store key and the slide's
                // question count.
                SlideScoreCounterEntity slideCounterEntity = new SlideScoreCounterEntity(
                        index,
                        counterEntity.getStorePk(),
                        slideScoreCounter.questionsAnswers.length);
                slideCounterEntity.questionsAnswers = slideScoreCounter.questionsAnswers.clone();
                slideCounterEntity.heartsLostInQuestion = slideScoreCounter.heartsLostInQuestion.clone();
                slideCounterEntity.secondsByQuestion = slideScoreCounter.secondsByQuestion.clone();
                slideCounterEntity.correctAnswersCounter = slideScoreCounter.correctAnswersCounter.clone();
                counterEntity.slides.add(slideCounterEntity);
                index += 1;
            }

        new Thread(() -> {
            ScoreDatabase db = ScoreDatabase.getInstance(AlvoVanApplication.getAppContext());
            db.scoreDao().insert(counterEntity);

        }).start();

    }

    /**
     * Loads on a background thread and applies the stored values on the main thread. Returns
     * without changes when nothing is stored for this
     * storePk. Slides are paired by position, and pairing stops at the shorter list, so any extra
     * slides on either side are left as they are.
     */
    public void deserialize() {
        ScoreDatabase db = ScoreDatabase.getInstance(AlvoVanApplication.getAppContext());
        new Thread(() -> {

            ScoreCounterEntity counterEntity = db.scoreDao().getScoreCounterEntity(this.game.metaInfo.storePk);
            if (counterEntity == null) return;

            // The stored arrays are assigned directly rather than copied, and since this runs
            // later on the main thread, values read right after deserialize returns may still be
            // the old ones.
            new Handler(Looper.getMainLooper()).post(() -> {
            Iterator<SlideScoreCounter> slideScoreCounterIterator = slideScoreCounters.iterator();
            Iterator<SlideScoreCounterEntity> slideScoreCounterEntityIterator = counterEntity.slides.iterator();
            while (slideScoreCounterIterator.hasNext() && slideScoreCounterEntityIterator.hasNext()) {
                SlideScoreCounter slideScoreCounter = slideScoreCounterIterator.next();
                SlideScoreCounterEntity slideCounterEntity = slideScoreCounterEntityIterator.next();
                slideScoreCounter.questionsAnswers = slideCounterEntity.questionsAnswers;
                slideScoreCounter.heartsLostInQuestion = slideCounterEntity.heartsLostInQuestion;
                slideScoreCounter.secondsByQuestion = slideCounterEntity.secondsByQuestion;
                slideScoreCounter.correctAnswersCounter = slideCounterEntity.correctAnswersCounter;
            }
            });

        }).start();
    }

    /**
     * The score is saved only when it strictly beats the best; a tie, such as 8.0 against a best
     * of 8.0, returns false and leaves preferences unchanged.
     */
    public Pair<Float, Boolean> calculateScoreAndCheckIfBest() {
        float resultScore = calculateScore();
        Boolean isResultScoreBest = resultScore > bestScore;
        if (isResultScoreBest) {
            bestScore = resultScore;
            AppUtils.setBestResultForGame(
                    AlvoVanApplication.getAppContext().getSharedPreferences("PREFERENCES_ID", Context.MODE_PRIVATE),
                    game.getPath(),
                    bestScore);
        }

        return new Pair<>(resultScore, isResultScoreBest);
    }


    /**
     * Adds up the score each slide reports and narrows the double total to float.
     */
    private float calculateScore() {
        return (float)StreamSupport.stream(slideScoreCounters)
                .map(SlideScoreCounter::calculateScore)
                .flatMapToDouble(DoubleStreams::of)
                .sum();
    }


    /**
     * Replaces any existing slides with fresh counters, one per ready photo sized by its action
     * count. When the game, its album or the ready photo list is null it returns early and keeps
     * the previous list.
     */
    public void resetScore() {
        if (game == null || game.getAlbum() == null || game.getAlbum().getReadyPhotos() == null){
            return;
        }

        List<? extends Photo> photos = game.getAlbum().getReadyPhotos();

        slideScoreCounters = new ArrayList<>();
        for (Photo photo : photos) {
            slideScoreCounters.add(new SlideScoreCounter(photo.getActions().size()));
        }
    }

    private void resetResult() {
        currentActionDate = new Date();
    }

    /**
     * Takes one more star from the current scored action while more than MIN_STARS would remain:
     * from 0 lost to 1 and from 1 to 2 it returns true, and at 2 lost (1 star left) it returns
     * false with no change. Unset or unscored actions return false.
     */
    boolean decreaseResult() {
        if (currentAction == null || currentAction.shouldCountScore() == false) return false;
        int result = slideScoreCounters.get(currentPhotoIndex).getStarsLostInQuestion(actionIndexInPhoto);
        if (MAX_STARS - result > MIN_STARS) {
            slideScoreCounters.get(currentPhotoIndex).setStarsLostInQuestion(actionIndexInPhoto, result + 1);
            return true;
        }
        return false;
    }

    /**
     * Stars left for the current action: MAX_STARS minus those lost.
     */
    public int currentResult() {
        int result = slideScoreCounters.get(currentPhotoIndex).getStarsLostInQuestion(actionIndexInPhoto);
        return MAX_STARS - result;
    }

    /**
     * Does nothing before the first setCurrentAction; otherwise hands the slide the action's start
     * time in milliseconds and whether the action counts toward the score.
     */
    public void setTimeForQuestion() {
        if (currentActionDate == null) return;
        slideScoreCounters.get(currentPhotoIndex).setSecondsByQuestion(actionIndexInPhoto, currentAction.shouldCountScore(), currentActionDate.getTime());
    }

    /**
     * Records the shape when one is given; only a correct entry counts an answer and stores the
     * time taken.
     */
    public void textEntered(boolean isCorrect, ShapeState shapeState) {
        addShapeToSet(shapeState);
        if (isCorrect) {
            incrementAnswersCounter();
            setTimeForQuestion();
        }
    }

    /**
     * Records the shape when one is given and counts a correct answer; the return value is false
     * in both branches.
     */
    public boolean puzzleReleased(boolean isCorrect, ShapeState shapeState) {
        addShapeToSet(shapeState);
        if (isCorrect) {
            incrementAnswersCounter();
            return false;
        }
        return false;
    }

    /**
     * Unlike the other handlers, the shape state is used without a null check, so it must be
     * non-null; each tap is counted as both a tap and a correct tap.
     */
    public void soundboardShapeTapped(ShapeState shapeState) {
        slideScoreCounters.get(currentPhotoIndex).addShape(shapeState);
        shapeState.incrementTapsCount();
        shapeState.incrementCorrectTapsCount();
    }
    private void addShapeToSet(ShapeState shapeState) {
        if (shapeState != null) slideScoreCounters.get(currentPhotoIndex).addShape(shapeState);
    }

    /**
     * Seconds since gameStarted, with millisecond precision: 90500 ms elapsed gives 90.5.
     */
    public double getTotalTimeSpent() {
        if (gameStartDate == null) {
            throw new IllegalStateException("getTotalTimeSpent called before gameStarted");
        }
        return (new Date().getTime() - gameStartDate.getTime()) / 1000.0;
    }

    public double getSecondsByAction(int photoIndex, int indexInPhoto) {
        return slideScoreCounters.get(photoIndex).getSecondsByQuestion(indexInPhoto);
    }

    public void gameStarted() {
        gameStartDate = new Date();
    }

    /**
     * Deletes by the given storePk, not necessarily this game's, on a new thread: slide rows
     * first, then the counter row, each delete in its own transaction.
     */
    public void remove(String storePk) {
        new Thread(() -> {
            ScoreDatabase db = ScoreDatabase.getInstance(AlvoVanApplication.getAppContext());
            db.scoreDao().deleteSlides(storePk);
            db.scoreDao().deleteScoreCounter(storePk);
        }).start();
    }
}
