package com.alvovan.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

import it.alvovan.market.MarketStartTest;
import it.alvovan.market.activities.MarketMainActivity;
import it.alvovan.market.activities.MarketPlayGameActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Test
    public void playsADownloadedGameFromItsFirstPage() throws Exception {
        AppServer.await(() -> !Repository.getInstance().getSettingsWrapper().hasLoadingAssets());
        Path from = Paths.get("src/test/resources/games/sample-game");
        Path to = Paths.get(SettingsWrapper.DESTINATION_FOLDER, "played");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, to.resolve(from.relativize(file).toString()));
            }
        }
        Repository.getInstance().createOrUpdateGame(to.toString());
        Game game = Repository.getInstance().getDownloadedItem(to.toString());
        AppServer.await(game::isLoaded);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketPlayGameActivity.class);
        intent.putExtra(PlayGameActivity.GAME_PATH, to.toString());
        PlayerActivity player = Robolectric.buildActivity(MarketPlayGameActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(player.mGamePlayer.isGameStarted());
        assertEquals(0, player.mGamePlayer.getSelectedPhotoIndex());
    }

    /** The player that the activity started, once its game plays. */
    private static PlayerActivity nextPlayer(Activity from) throws Exception {
        MarketStartTest.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        PlayerActivity player = Robolectric.buildActivity(MarketPlayGameActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        MarketStartTest.await(() -> player.mGamePlayer != null && player.mGamePlayer.isGameStarted());
        return player;
    }

    /** Each game ends and its popup's Next is tapped. */
    private static PlayerActivity next(PlayerActivity player) throws Exception {
        player.onGameEnds();
        player.onGameFinishPopupNext();
        return nextPlayer(player);
    }

    @Test
    public void playForeverGoesOnToTheGamesOnTheDeviceOnceTheRelatedGamesAreUsedUp() throws Exception {
        AppServer.pointApp();
        AppServer.register("forever" + System.nanoTime() + "@example.com");
        MarketMainActivity main = Robolectric.buildActivity(MarketMainActivity.class).setup().get();
        MarketStartTest.await(() -> MarketStartTest.rowsShown(main) > 0);

        main.playGame("2", null); // Counting Shapes, as its Discover item starts it
        PlayerActivity shapes = nextPlayer(main);
        PlayerActivity sums = next(shapes); // the one game related to Counting Shapes
        PlayerActivity shipped = next(sums); // Sums' one related game was played: the game on the device

        assertEquals("Sums", sums.mGame.getName());
        assertEquals("Sample Game", shipped.mGame.getName());
    }
}
