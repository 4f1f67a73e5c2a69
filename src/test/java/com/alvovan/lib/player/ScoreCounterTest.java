/*
 * Robolectric tests of ScoreCounter and SlideScoreCounter on the sample game loaded from test
 * resources. A helper plays the puzzle page with a chosen number of lost stars. Storage is checked
 * by polling the Room DAO on a worker thread under store key "77" and restoring a fresh counter.
 * The best-score rule is checked across counters built on the same game. Each test reloads the
 * game and sets its metaInfo, whose storePk is the key the scores are kept under.
 */
package com.alvovan.lib.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

/**
 * The sample game is a challenge game; its ready pages are the puzzle (index 0) and the text input
 * (its question page lacks the files that would make it ready).
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreCounterTest {

    /**
     * Rebuilt before every test from the sample folder.
     */
    private Game mGame;

    @Before
    public void setUp() throws Exception {
        mGame = new Game("src/test/resources/games/sample-game");
        mGame.prepareAsync();
        // Waits until the asynchronous load finishes, because the helpers read the ready photos.
        AppServer.await(mGame::isLoaded);
        mGame.metaInfo = new GameMetaInfo();
        // The same key is later passed to the DAO read.
        mGame.metaInfo.storePk = "77";
    }

    /** Plays the puzzle page: answered right after losing the given number of stars. */
    private ScoreCounter playPuzzle(int starsLost) {
        ScoreCounter counter = new ScoreCounter(mGame);
        // The first action of the first ready page (the puzzle) is set at indices 0, 0.
        counter.setCurrentAction(0, 0, mGame.getAlbum().getReadyPhotos().get(0).getActions().get(0));
        // Each decreaseResult costs one star, so starsLost 1 leaves 2 of the 3 stars that a
        // flawless play scores.
        for (int i = 0; i < starsLost; i++) {
            counter.decreaseResult();
        }
        counter.incrementAnswersCounter();
        counter.setTimeForQuestion();
        return counter;
    }

    /** The DAO read the player makes, off the main thread as Room asks. */
    private static ScoreCounterEntity stored(String storePk) {
        try {
            // The Future's get blocks this thread until the query ends; any failure becomes an
            // AssertionError.
            return Executors.newSingleThreadExecutor().submit(() -> ScoreDatabase
                    .getInstance(RuntimeEnvironment.getApplication()).scoreDao()
                    .getScoreCounterEntity(storePk)).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void storesAScoreInTheDatabaseAndReadsItBack() throws Exception {
        playPuzzle(1).serialize();
        // serialize may write later, so the read is repeated until a row exists.
        AppServer.await(() -> stored("77") != null);

        ScoreCounterEntity entity = stored("77");
        // Two slides, one for each ready page of the sample game.
        assertEquals(2, entity.slides.size());
        assertArrayEquals(new int[]{1}, entity.slides.get(0).correctAnswersCounter);
        assertArrayEquals(new int[]{1}, entity.slides.get(0).heartsLostInQuestion);

        ScoreCounter restored = new ScoreCounter(mGame);
        restored.deserialize();
        // A counter restored from storage should total the one correct answer stored.
        AppServer.await(() -> restored.calculateTotalUserScore() == 1);
    }

    @Test
    public void aQuestionAnsweredAfterOneAndAHalfSecondsRecordsThem() {
        // A slide with one question, timed from a start 1500 ms ago, should read about 1.5 seconds
        // within 0.1.
        SlideScoreCounter slide = new SlideScoreCounter(1);
        slide.setSecondsByQuestion(0, true, System.currentTimeMillis() - 1500);
        assertEquals(1.5, slide.getSecondsByQuestion(0), 0.1);
    }

    @Test
    public void onlyAHigherScoreReplacesTheBestKeptForTheGame() {
        // One star lost scores 2, which becomes the best kept for key "77".
        assertEquals(Float.valueOf(2f), playPuzzle(1).calculateScoreAndCheckIfBest().first);

        ScoreCounter better = playPuzzle(0);
        // A new counter reads the stored best of 2 before it computes anything.
        assertEquals(2f, better.bestResult(), 0f);
        assertTrue(better.calculateScoreAndCheckIfBest().second);

        ScoreCounter worse = playPuzzle(2);
        // Losing two stars scores 1, below the best of 3 now kept, so the flag is false and the
        // best stays 3.
        assertFalse(worse.calculateScoreAndCheckIfBest().second);
        assertEquals(3f, new ScoreCounter(mGame).bestResult(), 0f);
    }
}
