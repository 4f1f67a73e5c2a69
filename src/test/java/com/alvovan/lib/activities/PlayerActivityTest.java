package com.alvovan.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
}
