/*
 * Runs a game in challenge mode, where lives and a countdown limit the player, each set either
 * globally for the whole game or per activity on the album. Answer callbacks from the base player
 * feed handleWrongAnswer, handleWrongAnswerAndStopTimer and handleRightAnswer. These spend lives,
 * record per-slide bonus data in the ChallengeScoreCounter, and tear down or keep the timer. The
 * fields mTimer, mIsTimerStarted and mMillisUntilFinished share the timer state: destroyTimer
 * zeroes mMillisUntilFinished, which makes playCurrentQuestion build a fresh panel and timer
 * instead of resuming. In global time mode most teardown paths skip the timer, so one countdown
 * spans all slides, and the info view calls onBreakLife after a heart animation to re-enable
 * touches and restart the timer.
 */
package com.alvovan.lib.player.challenge;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.game.events.DisablePlayGameTouches;
import com.alvovan.lib.modes.challenge.views.ChallengeInfoView;
import com.alvovan.lib.newdrawing.player.PlayGameView;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.CountDownTimer;

import de.greenrobot.event.EventBus;

public class ChallengeGamePlayer extends GamePlayer implements ChallengeInfoView.IOnLifeBreaksListener {

    private static final String TAG = ChallengeGamePlayer.class.getSimpleName();
    private final ChallengeInfoView mChallengeInfoView;
    /**
     * Time limit in seconds, fixed at construction; configureChallengeInfoPanel uses it only in
     * global time mode.
     */
    private final int mTimeLimit;
    /**
     * Remaining lives; wrong answers decrement it, and decrementLivesLimit keeps it from going
     * below zero.
     */
    private int mLivesLimit;
    /**
     * Seconds the current countdown started from; it is the divisor in the critical-period check.
     */
    private volatile long mTimerLimit;
    /**
     * Seconds left, read by the score counter; they are whole seconds because onTick divides
     * milliseconds by 1000.
     */
    private volatile long mTimeLeftValue;
    private CountDownTimer mTimer;
    private boolean mIsTimerStarted;
    /**
     * Milliseconds left at the last tick; zero means no countdown is in progress.
     */
    private long mMillisUntilFinished;
    private MediaPlayer mPlayer;
    private Photo.EngineType mCurrentEngineType;

    public ChallengeGamePlayer(final Game game,
                               final PlayGameActivity playGameActivity,
                               final Context mContext) {
        super(game, playGameActivity, mContext);
        Log.d(TAG, "ChallengeGamePlayer");
        final Album album = game.getAlbum();

        // For both lives and time, a configured global limit takes priority over the per-activity
        // one.
        mLivesLimit = album.isLivesGlobalLimitConfigured() ? album.getGlobalLivesLimit() : album.getActivityLivesLimit();
        mTimeLimit = (int) (album.isTimeGlobalLimitConfigured() ? album.getGlobalTimeLimit() : album.getActivityTimeLimit());
        setGamePlayerMode(GamePlayerMode.CHALLENGE);
        mChallengeInfoView = playGameActivity.getChallengeInfoView();
        // The counter keeps this player so it can read lives and time when bonus entries are
        // added.
        scoreCounter = new ChallengeScoreCounter(this);
    }

    @Override
    protected void setupWaitingHandler() {
    }

    @Override
    public void resumeMusic() {
        // Once the game has finished, music stays paused.
        if (gameState != GameState.FINISHED) {
            super.resumeMusic();
        }
    }


    public void showHelp() {
    }

    public void replayQuestion() {
    }

    @Override
    public void finalizePlayer() {
        // The timer and media player are released before the base class cleanup, so no tick or
        // sound outlives the player.
        destroyTimer();
        releasePlayer();
        super.finalizePlayer();
    }

    @Override
    public void puzzleCompleted() {
        // Right-answer handling (bonus entry, timer teardown) runs before the base class processes
        // completion.
        handleRightAnswer();
        super.puzzleCompleted();
    }

    @Override
    public void pause() {
        super.pause();

        // Only a running timer is paused, and its ticking sound is stopped with it.
        if (mTimer != null && !mTimer.isPaused()) {
            mTimer.pause();
            stopSound();
        }
    }

    public void decrementLivesLimit() {
        // The floor at zero keeps isLivesAvailable false once lives run out.
        if (mLivesLimit > 0) {
            mLivesLimit--;
        }
    }

    public int getAvailableLives() {
        return mLivesLimit;
    }

    @Override
    public boolean shouldBlockDrawer() {
        return true;
    }

    public float getActivityTimeLimit() {
        float timeLimit = mGame.getAlbum().getActivityTimeLimit();
        // Puzzle and text-input slides give the activity limit once per ready shape, e.g. 10 s
        // with 3 shapes yields 30 s.
        if (getCurrentPhoto().getEngineType() == Photo.EngineType.PUZZLE_ENGINE || getCurrentPhoto().getEngineType() == Photo.EngineType.TEXT_INPUT_ENGINE) {
            timeLimit = timeLimit * getCurrentAction().getReadyShapes().size();
        }

        return timeLimit;
    }

    private void playSound(int soundID) {
        // A sound that is still playing is not interrupted; the new sound is dropped instead, so
        // the critical tick repeats only after the previous clip ends.
        if (mContext == null || (mPlayer != null && mPlayer.isPlaying())) {
            return;
        }
        // The previous MediaPlayer is released before a new one is created, so at most one is held
        // at a time.
        releasePlayer();
        mPlayer = MediaPlayer.create(mAppContext, soundID);
        mPlayer.start();
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void stopSound() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
        }
    }

    private void handleFinishTimerEvent() {
        destroyTimer();

        // Running out of global time ends the whole challenge; running out of per-activity time
        // counts as a wrong answer on this slide.
        if (isTimeGlobalChallengeModeActivated()) {
            handleChallengeFailedEvent();
        } else {
            handleWrongAnswerAndStopTimer();
        }
        mChallengeInfoView.setTimerText(Integer.toString(0));
    }

    private void checkIfTimerInCriticalPeriod() {
        // Percentage of the timer that is still left
        int fullPercent = Math.round(((mMillisUntilFinished / 10f) / mTimerLimit));
        // With mTimerLimit 20 and 4000 ms left, 400/20 gives 20, which is within 25 and plays the
        // critical sound; under 100 ms left, the value rounds to 0 and no sound plays.
        if (fullPercent == 0) {
            return;
        }

        if (fullPercent <= 25) {
            playSound(R.raw.clock_critical);
        }
    }

    private void setupTimer(final int timerLimit) {
        // Any existing countdown is dropped, unless global time mode keeps it running.
        destroyTimerAfterGlobalChallengeActivationStatusChecking();
        mTimeLeftValue = mTimerLimit = timerLimit;
        // Progress is reset to empty against the full duration in milliseconds.
        mChallengeInfoView.setTimerProgress(0, timerLimit * 1000);

        // Ticks every 30 ms; progress is elapsed milliseconds out of the total, e.g. with limit 20
        // and 15000 ms left it shows 5000 of 20000.
        mTimer = new CountDownTimer(timerLimit * 1000, 30) {
            @Override
            public void onTick(long millisUntilFinished) {
                mMillisUntilFinished = millisUntilFinished;
                mTimeLeftValue = millisUntilFinished / 1000;
                checkIfTimerInCriticalPeriod();
                mChallengeInfoView.setTimerProgress(timerLimit * 1000 - millisUntilFinished, timerLimit * 1000);
            }

            public void onFinish() {
                handleFinishTimerEvent();
            }
        };
    }

    public long getTimeLeft() {
        return mTimeLeftValue;
    }

    private void startTimer() {
        // A timer dropped by destroyTimer is rebuilt from the last limit before starting.
        if (mTimer == null) {
            setupTimer((int) mTimerLimit);
        }
        // mIsTimerStarted keeps repeated calls from restarting the countdown or replaying the
        // start sound and animation.
        if (mTimer != null && !mIsTimerStarted) {
            mTimer.start();
            playSound(R.raw.clock_start);
            mChallengeInfoView.playStartTimerAnimation();
            mIsTimerStarted = true;
        }
    }

    private void stopTimerIfCan() {
        if (mTimer == null) {
            return;
        }

        // In global time mode the countdown keeps running across slides and is not cancelled here.
        if (isTimeGlobalChallengeModeActivated()) {
            return;
        }
        stopSound();
        // Unlike destroyTimer, this keeps the timer object and mMillisUntilFinished.
        mTimer.cancel();

        mIsTimerStarted = false;
    }


    public void destroyTimerAfterGlobalChallengeActivationStatusChecking() {

        // Global time mode keeps its single countdown alive.
        if (isTimeGlobalChallengeModeActivated()) {
            return;
        }

        destroyTimer();

    }

    private void destroyTimer() {
        if (mTimer == null) {
            return;
        }
        stopSound();
        mTimer.cancel();
        mTimer = null;
        releasePlayer();
        mIsTimerStarted = false;
        // Zero marks that no countdown is in progress, so the next playCurrentQuestion
        // reconfigures instead of resuming.
        mMillisUntilFinished = 0;
    }

    public boolean isLivesAvailable() {
        return getAvailableLives() > 0;
    }

    public void handleWrongAnswerAndStopTimer() {
        // The full wrong-answer path spends a life and animates the heart break, which disables
        // touches until onBreakLife. It then records a bonus entry and ends the slide's timer.
        decrementLivesLimit();
        handleLifeBreak();
        addBonusEntity();

        if (!isTimeGlobalChallengeModeActivated()) {
            destroyTimer();
        }

        // With no lives left, the timer is destroyed even in global time mode and the challenge
        // fails.
        if (!isLivesAvailable()) {
            destroyTimer();
            handleChallengeFailedEvent();
        }
    }

    @Override
    public void notifyListenerWithGameEndResult() {
        super.notifyListenerWithGameEndResult();

        destroyTimer();
    }

    public void handleLifeBreak() {
        // Touches stay disabled until the info view calls onBreakLife.
        EventBus.getDefault().post(new DisablePlayGameTouches(true));
        mChallengeInfoView.handleHeartBreak(getAvailableLives(), this);
        playSound(R.raw.heart_break_sound);
    }

    /**
     * The lighter wrong-answer path spends a life and animates the heart without disabling touches
     * or playing the sound. The timer keeps running unless lives run out.
     */
    public void handleWrongAnswer() {
        decrementLivesLimit();
        mChallengeInfoView.handleHeartBreak(getAvailableLives(), this);
        addBonusEntity();

        if (!isLivesAvailable()) {
            destroyTimer();
            handleChallengeFailedEvent();
        }
    }

    public void handleRightAnswer() {
        super.handleRightAnswer();

        // The bonus entry records the time and lives left on this slide.
        addBonusEntity();

        destroyTimerAfterGlobalChallengeActivationStatusChecking();
    }

    private void addBonusEntity() {
        // Entries are kept only for per-activity modes; global modes are scored from live values
        // at the end.
        if (!(isLivesActivityChallengeModeActivated() || isTimeActivityChallengeModeActivated()) || scoreCounter == null) {
            return;
        }
        ((ChallengeScoreCounter) scoreCounter).addBonusEntity();
    }


    @Override
    public void puzzleReleased(boolean completed, boolean wrong, ShapeState shapeState) {
        // A wrong puzzle drop ends the per-activity countdown.
        if (wrong) {
            destroyTimerAfterGlobalChallengeActivationStatusChecking();
        }
        super.puzzleReleased(completed, wrong, shapeState);
    }

    public void destroyTimerIfCan() {
        destroyTimerAfterGlobalChallengeActivationStatusChecking();
    }

    public boolean isTimerRunning() {
        return mIsTimerStarted;
    }

    @Override
    public boolean shouldShowNextSlideButton() {
        Photo.EngineType engineType = getCurrentPhoto().getEngineType();
        // The next-slide button is hidden on puzzle and question slides.
        return super.shouldShowNextSlideButton() && engineType != Photo.EngineType.PUZZLE_ENGINE && engineType != Photo.EngineType.QUESTION_ENGINE;
    }

    @Override
    public boolean playCurrentQuestion() {
        if (gameState == GameState.FINISHED) {
            return false;
        }

        boolean result = super.playCurrentQuestion();

        // The engine type is stored before runTimer, which reads it through
        // isChallengeShouldBeEnabled.
        mCurrentEngineType = getCurrentPhoto().getEngineType();
        // Zero milliseconds means no countdown is in progress, so the panel and timer are set up
        // fresh; otherwise the kept timer is started again.
        if (mMillisUntilFinished == 0) {
            configureChallengeInfoPanel();
            runTimer();
        } else {
            if (mTimer != null) {
                mTimer.start();
            }
        }

        return result;
    }

    @Override
    public void onMediaPlayerFinishPaying(AudioPlayer audioPlayer) {
        // After the wrong-answer sound finishes the player advances, though goToNextSlide may
        // refuse on text-input slides or on a puzzle whose timer is running.
        if (currentSoundStatus == SoundStatus.WRONG_ANSWER_PLAYING && gameState != GameState.FINISHED) {
            goToNextSlide();
        }

        // The status is copied before the base handler runs, because that handler may change it.
        SoundStatus currentSoundStatusCopy = currentSoundStatus;

        super.onMediaPlayerFinishPaying(audioPlayer);

        // runTimer holds the timer back while the question audio plays; it starts here once the
        // audio ends.
        if (gameState != GameState.FINISHED && currentSoundStatusCopy == SoundStatus.QUESTION_PLAYING) {
            runTimer();
        }
    }

    private boolean isChallengeShouldBeEnabled() {
        // Only puzzle, question and text-input slides take part in the challenge timer.
        return mCurrentEngineType == Photo.EngineType.PUZZLE_ENGINE || mCurrentEngineType == Photo.EngineType.QUESTION_ENGINE || mCurrentEngineType == Photo.EngineType.TEXT_INPUT_ENGINE;
    }

    public void configureChallengeInfoPanel() {
        // A running global countdown is left as is, so the panel is not rebuilt over it.
        if (mChallengeInfoView == null || (isTimerRunning() && isTimeGlobalChallengeModeActivated())) {
            return;
        }

        int livesLimit = mLivesLimit;
        // With no global lives mode and at most one action on the slide, the panel shows the
        // activity lives limit when activity lives mode is on, and 0 otherwise.
        if (!isLivesGlobalChallengeModeActivated() && getCurrentPhoto().getActions().size() <= 1) {
            livesLimit = isLivesActivityChallengeModeActivated() ? mGame.getAlbum().getActivityLivesLimit() : 0;
        }

        // A limit of 0 applies when no time mode is active. runTimer then does not start the timer.
        int timerLimit = isTimeGlobalChallengeModeActivated() ? mTimeLimit : (isTimeActivityChallengeModeActivated() ? (int) getActivityTimeLimit() : 0);
        setupTimer(timerLimit);
        mChallengeInfoView.setupView(livesLimit);

    }

    private void runTimer() {
        // The timer starts when a time mode is on and either the question audio is not playing or
        // global time mode is on; global mode never waits for the audio.
        boolean isTimerShouldBeStarted = (currentSoundStatus != SoundStatus.QUESTION_PLAYING || isTimeGlobalChallengeModeActivated())
                && (isTimeGlobalChallengeModeActivated() || isTimeActivityChallengeModeActivated());
        if (isChallengeShouldBeEnabled() && isTimerShouldBeStarted) {
            startTimer();
        } else if (mIsTimerStarted){
            stopTimerIfCan();
        }
    }

    private void handleChallengeFailedEvent() {
        // Marking the failure makes calculateChallengeResults leave out the time and lives
        // bonuses.
        if (scoreCounter != null) {
            ((ChallengeScoreCounter) scoreCounter).challengeFailed();
        }

        notifyListenerWithGameEndResult();
        playGameFinishedSound();
    }

    private void playWrongAnswerAnimation() {
        currentState = State.START_WRONG_ANSWER_ANIMATION;
        setChanged();
        notifyObservers();
        currentState = State.IDLE;
    }

    @Override
    public void currentQuestionAnswered() {
        // Answers given after the last life are ignored.
        if (!isLivesAvailable()) {
            return;
        }
        super.currentQuestionAnswered();
    }

    @Override
    public void currentQuestionWrongAnswered(PlayGameView playGameView) {
        // Reading and video slides never count wrong answers.
        if (getCurrentPhoto().getEngineType() == Photo.EngineType.READING_ENGINE || getCurrentPhoto().getEngineType() == Photo.EngineType.VIDEO_ENGINE) {
            return;
        }

        // Puzzle and text-input slides take the lighter path that keeps the timer; other engines
        // end the slide's timer and break the heart with touches disabled.
        if (getCurrentPhoto().getEngineType() == Photo.EngineType.PUZZLE_ENGINE || getCurrentPhoto().getEngineType() == Photo.EngineType.TEXT_INPUT_ENGINE) {
            handleWrongAnswer();
        } else {
            handleWrongAnswerAndStopTimer();
        }

        super.currentQuestionWrongAnswered(playGameView);
    }

    @Override
    protected boolean shouldPlayWrongAnswerAnimation() {
        // The wrong-answer animation plays only while the game can continue.
        return isNextQuestionAvailable() && isLivesAvailable();
    }

    protected void goToNextSlide() {
        // Text-input slides never advance from here, and puzzle slides do not advance while lives
        // remain and the timer is still running.
        if (getCurrentPhoto().getEngineType() == Photo.EngineType.TEXT_INPUT_ENGINE || (getCurrentPhoto().getEngineType() == Photo.EngineType.PUZZLE_ENGINE && isLivesAvailable() && isTimerRunning())) {
            return;
        }
        destroyTimerIfCan();
        super.goToNextSlide();
    }

    @Override
    protected boolean isWrongAnswerCounterCanBeIncremented() {
        return true;
    }

    @Override
    protected void calculateResultsAndNotifyListener() {
        if (scoreCounter != null) {
            // Results are computed on the calling thread, and the listener is then called on the
            // main thread through a Handler.
            final ChallengeScoreCounter.ResultEntity resultEntity = ((ChallengeScoreCounter) scoreCounter).calculateChallengeResults();
            PostResultsUtils postResultsUtils = new PostResultsUtils();
            final String results = postResultsUtils.createScoreResultsString(scoreCounter, mAppContext);
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    listener.challengeFinshedWithResult(resultEntity, results);
                    stopTimerIfCan();
                });
            }
        }

        // Music is paused and the timer destroyed right after the listener call is posted.
        pauseMusic();
        destroyTimer();
    }

    @Override
    public void onBreakLife() {
        // The info view calls this after the heart-break animation; it re-enables the touches that
        // handleLifeBreak disabled.
        EventBus.getDefault().post(new DisablePlayGameTouches(false));
        // With lives left and no wrong-answer sound playing, the panel and timer are set up for
        // the next attempt; otherwise onMediaPlayerFinishPaying moves on once the sound ends.
        if (getAvailableLives() > 0 && currentSoundStatus != SoundStatus.WRONG_ANSWER_PLAYING) {
            configureChallengeInfoPanel();
            runTimer();
        }
    }

}
