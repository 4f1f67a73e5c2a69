/*
 * Robolectric tests of how Repository installs, loads, keeps and drops games stored in
 * SettingsWrapper's destination folder. start simulates an app launch by resetting Repository's
 * private singleton and calling init again, waiting for asset loading before and after.
 * installSample copies the sample game under a new name. The test registers on EventBus so that
 * GameInstallingFailed events reach mFailures. The tests cover a good game, a page file deleted, a
 * truncated plist that is removed on the next start, and a game that survives a restart.
 */
package com.alvovan.lib.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.errors.events.GameInstallingFailed;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {

    /**
     * Filled from the EventBus thread through onEvent and polled by the broken-plist test.
     */
    private final List<GameInstallingFailed> mFailures = new ArrayList<>();

    /**
     * A start of the app: the Repository is built again from the same context and preferences, and
     * the games the app ships are installed on the first one.
     */
    private static Repository start() throws Exception {
        // The running instance's asset loading is awaited, the static field is then cleared by
        // reflection, and init builds the next instance from the same application.
        AppServer.await(() -> !Repository.getInstance().getSettingsWrapper().hasLoadingAssets());
        Field instance = Repository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Repository.init(RuntimeEnvironment.getApplication());
        AppServer.await(() -> !Repository.getInstance().getSettingsWrapper().hasLoadingAssets());
        return Repository.getInstance();
    }

    /** Copies the sample game into the folder where the app keeps its games. */
    private static String installSample(String name) throws Exception {
        Path from = Paths.get("src/test/resources/games/sample-game");
        Path to = Paths.get(SettingsWrapper.DESTINATION_FOLDER, name);
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields parents before children, and copying a directory creates it empty,
            // so folders exist before their files. Without REPLACE_EXISTING the copy throws if the
            // name already exists, so each name must be new.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, to.resolve(from.relativize(file).toString()));
            }
        }
        return to.toString();
    }

    /**
     * EventBus finds this handler by its onEvent name when the test registers.
     */
    public void onEvent(GameInstallingFailed event) {
        mFailures.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // Every test begins on a freshly initialised Repository.
        start();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void loadsAGameFolderIntoTheRepository() throws Exception {
        String path = installSample("sample");

        assertTrue(Repository.getInstance().createOrUpdateGame(path));
        Game game = Repository.getInstance().getDownloadedItem(path);
        AppServer.await(game::isLoaded);

        Album album = game.getAlbum();
        assertEquals("Sample Game", album.getName());
        assertTrue(album.isQuizModeEnabled());
        StringBuilder engines = new StringBuilder();
        for (Photo photo : album.getPhotos()) {
            engines.append(photo.getEngineType().getEngineTypeMarker());
        }
        // One engine marker per page in album order: three pages.
        assertEquals("QPT", engines.toString());
    }

    @Test
    public void aGameWhoseQuestionPointsFileIsMissingFailsToLoadItsPages() throws Exception {
        String path = installSample("pointless");
        // Only a question's shape file is removed; the game still loads, and the failure appears
        // when the album's pages are prepared.
        Files.delete(Paths.get(path, "photo0", "question0", "shape0.plist"));
        Repository.getInstance().createOrUpdateGame(path);
        Game game = Repository.getInstance().getDownloadedItem(path);
        AppServer.await(game::isLoaded);

        Album album = game.getAlbum();
        album.prepareAsync();
        // The wait ends on either outcome, so the failure is asserted instead of the test hanging.
        AppServer.await(() -> album.isLoaded() || album.isLoadingFailed());
        assertTrue(album.isLoadingFailed());
    }

    /** The failed game stays listed until the next start, whose check of the games drops it. */
    @Test
    public void aGameWhosePlistIsBrokenFailsAndIsDroppedAtTheNextStart() throws Exception {
        File dir = new File(SettingsWrapper.DESTINATION_FOLDER, "broken");
        // mkdirs returning true confirms the folder did not exist before.
        assertTrue(dir.mkdirs());
        // The plist stops inside the dict, so it cannot be parsed.
        Files.write(new File(dir, "albumModal.plist").toPath(),
                "<plist version=\"1.0\"><dict><key>name</key>".getBytes(StandardCharsets.UTF_8));

        Repository.getInstance().createOrUpdateGame(dir.getPath());
        Game game = Repository.getInstance().getDownloadedItem(dir.getPath());
        AppServer.await(game::isLoadingFailed);
        assertNull(game.getAlbum());

        // On the next start the broken game raises a failure event, is no longer listed, and its
        // folder is deleted.
        Repository restarted = start();
        AppServer.await(() -> !mFailures.isEmpty());
        assertNull(restarted.getDownloadedItem(dir.getPath()));
        assertFalse(dir.exists());
    }

    @Test
    public void keepsTheDownloadedGamesAcrossARestart() throws Exception {
        String path = installSample("kept");
        // The load is not awaited; the check is that the restarted instance still knows the path.
        Repository.getInstance().createOrUpdateGame(path);

        Repository restarted = start();

        Game game = restarted.getDownloadedItem(path);
        assertNotNull(game);
        assertTrue(restarted.isGameDownloaded(path));
        AppServer.await(game::isLoaded);
        assertEquals("Sample Game", game.getAlbum().getName());
    }
}
