package com.alvovan.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.course.CoursePlayForeverManager;
import com.alvovan.lib.player.challenge.ChallengeGamePlayer;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.Game;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import it.alvovan.market.MarketStartTest;
import it.alvovan.market.activities.MarketMainActivity;
import it.alvovan.market.activities.MarketPlayGameActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /** The players a test opened; each is closed after it, so that no page of it goes on into the next test. */
    private static final List<ActivityController<? extends PlayGameActivity>> sPlayers = new ArrayList<>();

    @After
    public void closePlayers() {
        sPlayers.forEach(player -> player.pause().stop().destroy());
        sPlayers.clear();
    }

    private static <T extends PlayGameActivity> T opened(ActivityController<T> player) {
        sPlayers.add(player.setup());
        return player.get();
    }

    /** The sample game (a challenge of 120 s for the whole game) copied as a download and opened in the player. */
    private static PlayerActivity open(String folder) throws Exception {
        return open(folder, null);
    }

    /** The sample game opened as above, its challenge set to the given quiz parameters instead (null: as shipped). */
    private static PlayerActivity open(String folder, String challenge) throws Exception {
        AppServer.await(() -> !Repository.getInstance().getSettingsWrapper().hasLoadingAssets());
        Path from = Paths.get("src/test/resources/games/sample-game");
        Path to = Paths.get(SettingsWrapper.DESTINATION_FOLDER, folder);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, to.resolve(from.relativize(file).toString()));
            }
        }
        if (challenge != null) {
            String quiz = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>quizParameters</key>"
                    + "<dict><key>quizModeEnabled</key><true/>" + challenge + "</dict></dict></plist>";
            Path album = to.resolve("albumModal.plist");
            Files.writeString(album, Files.readString(album).replaceFirst("(<key>extendedInfo</key><data>)[^<]*",
                    "$1" + Base64.getEncoder().encodeToString(quiz.getBytes(StandardCharsets.UTF_8))));
        }
        // The sample's later pages have no picture of their own: they get the first page's.
        Files.copy(to.resolve("photo0/photo.jpg"), to.resolve("photo1/photo.jpg"));
        Files.copy(to.resolve("photo0/photo.jpg"), to.resolve("photo2/photo.jpg"));
        Repository.getInstance().createOrUpdateGame(to.toString());
        Game game = Repository.getInstance().getDownloadedItem(to.toString());
        AppServer.await(game::isLoaded);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketPlayGameActivity.class);
        intent.putExtra(PlayGameActivity.GAME_PATH, to.toString());
        PlayerActivity player = opened(Robolectric.buildActivity(MarketPlayGameActivity.class, intent));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return player;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theChallengeTimeGoesOnAcrossPages() throws Exception {
        ChallengeGamePlayer challenge = (ChallengeGamePlayer) open("challenge").mGamePlayer;
        play(challenge::isTimerRunning);
        assertEquals(0, challenge.getSelectedPhotoIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        long left = challenge.getTimeLeft();

        challenge.goToPage(1, true);
        play(() -> challenge.getCurrentPhotoIndex() == 1 && challenge.shouldProcessEvent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(left + " s, then " + challenge.getTimeLeft() + " s", challenge.getTimeLeft() <= left - 5);
    }

    /** A challenge with lives but no time limit: a page that plays costs no life of its own. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLivesOnlyChallengeKeepsItsLivesWhileAPagePlays() throws Exception {
        ChallengeGamePlayer challenge = (ChallengeGamePlayer) open("lives", "<key>globalLivesLimit</key><integer>3</integer>").mGamePlayer;
        play(challenge::isGameStarted);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, challenge.getCurrentPhotoIndex());
        assertEquals(3, challenge.getAvailableLives());
    }

    /** The sample's last page (text input) loads only when let go; the puzzle before it is done meanwhile. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPageAnsweredBeforeTheNextPageLoadsGoesOnOnceThatPageLoads() throws Exception {
        String path = Paths.get(SettingsWrapper.DESTINATION_FOLDER, "waiting").toString();
        // The task of the last page's activity is held; the app's other tasks run as they come.
        List<Runnable> held = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Game game = Repository.getInstance().getDownloadedItem(path);
            if (held.isEmpty() && game != null && game.getAlbum() != null
                    && game.getAlbum().getPhotos().get(2).getActions().get(0).isLoading()) {
                held.add(task);
            } else {
                new Thread(task).start();
            }
        });
        ChallengeGamePlayer challenge = (ChallengeGamePlayer) open("waiting").mGamePlayer;
        play(() -> challenge.isTimerRunning() && !held.isEmpty()); // the puzzle (the question page is not ready to play)
        ShadowPausedAsyncTask.overrideExecutor(null);

        challenge.puzzleCompleted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        new Thread(held.get(0)).start();
        play(Repository.getInstance().getDownloadedItem(path).getAlbum()::isLoaded);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(progress.isShowing());
    }

    /** Runs the main looper, its clock going on, until done holds (the page loads on its own thread). */
    private static void play(BooleanSupplier done) throws InterruptedException {
        AppServer.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    /** The player that the activity started, once its game plays. */
    private static PlayerActivity nextPlayer(Activity from) throws Exception {
        AppServer.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return plays(opened(Robolectric.buildActivity(MarketPlayGameActivity.class, shadowOf(from).getNextStartedActivity())));
    }

    private static <T extends PlayGameActivity> T plays(T player) throws Exception {
        AppServer.await(() -> player.mGamePlayer != null && player.mGamePlayer.isGameStarted());
        return player;
    }

    /** Each game ends and its popup's Next is tapped. */
    private static PlayerActivity next(PlayerActivity player) throws Exception {
        player.onGameEnds();
        player.onGameFinishPopupNext();
        return nextPlayer(player);
    }

    /** A new user's main screen, once its Discover rows are shown. */
    private static MarketMainActivity discover(String user) throws Exception {
        AppServer.pointApp();
        AppServer.register(user + System.nanoTime() + "@example.com");
        MarketMainActivity main = Robolectric.buildActivity(MarketMainActivity.class).setup().get();
        AppServer.await(() -> MarketStartTest.rowsShown(main) > 0);
        return main;
    }

    @Test
    public void playForeverGoesOnToTheGamesOnTheDeviceOnceTheRelatedGamesAreUsedUp() throws Exception {
        MarketMainActivity main = discover("forever");

        main.playGame("2", null); // Counting Shapes, as its Discover item starts it
        PlayerActivity shapes = nextPlayer(main);
        PlayerActivity sums = next(shapes); // the one game related to Counting Shapes
        PlayerActivity shipped = next(sums); // Sums' one related game was played: the game on the device

        assertEquals("Sums", sums.mGame.getName());
        assertEquals("Sample Game", shipped.mGame.getName());
    }

    /** A Discover game unpacked and loaded before its player opens; a Courses row unit unpacked, not loaded, when its player opens. */
    @Test
    public void gamesThatBecomeReadyBeforeOrAfterTheirPlayerOpensPlay() throws Exception {
        MarketMainActivity main = discover("ready");

        main.playGame("3", null); // Stelle, as its Discover item starts it
        AppServer.await(() -> shadowOf(main).peekNextStartedActivity() != null
                && Repository.getInstance().getPlayForeverByStorePK("3").isLoaded());
        assertEquals("Stelle", nextPlayer(main).mGame.getName());

        main.openCourse("201"); // Math (English), as its Courses row item opens it
        AppServer.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent unit = shadowOf(main).getNextStartedActivity();
        Game game = CoursePlayForeverManager.getInstance().getGame(unit.getStringExtra("game_store_pk"));
        // the unit unpacks on its own thread; with the main looper still, it is not loaded yet
        for (long end = System.currentTimeMillis() + 30_000; !game.isDownloaded(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        plays(opened(Robolectric.buildActivity(PlayCourseGameActivity.class, unit)));
    }
}
