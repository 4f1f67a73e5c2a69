/*
 * Publishes games through the save dialog of the main screen's shelf, against the replacement
 * server that AppServer points the app at, and checks the outcome by reading that server's album
 * endpoint over plain HTTP. Each test first registers a new account, then saves a game with
 * MutableGameTest.newSavedGame. It opens the game's dialog through openFromTheShelf, which
 * switches to the offline tab, turns on share mode and taps the game, and publicForm fills in a
 * description and ticks public. Pressing save starts an AsyncTask, so tests that must time it swap
 * ShadowPausedAsyncTask's executor for a list that holds the tasks and set it back with null right
 * after the click.
 */
package com.alvovan.lib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.newdrawing.creator.TraceViewTest;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.repository.model.mutable.MutableGameTest;
import com.alvovan.lib.server.ServerApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.alvovan.market.R;
import it.alvovan.market.activities.MarketGameCreatorActivity;
import it.alvovan.market.activities.MarketMainActivity;
import it.alvovan.market.enums.TabType;
import it.alvovan.market.fragments.PlayGamesFragmentTest;

/**
 * Publishing a game from the shelf: its share button opens the save dialog, whose upload sends the
 * game's files to the server's S3 bucket and then the game itself, public. A new game saved with
 * Home in the creator brings the same dialog on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveGameDialogTest {

    @Test
    public void aGameOnTheShelfIsPublishedAsPublic() throws Exception {
        // pointApp must run before register, because register's request goes to whatever host
        // pointApp has just set.
        AppServer.pointApp();
        // The nanoTime suffix keeps the email unused, since one server serves the whole JVM run
        // and keeps earlier tests' accounts.
        AppServer.register("publisher" + System.nanoTime() + "@example.com");
        String path = MutableGameTest.newSavedGame("Published game").getPath();
        MarketMainActivity main = Robolectric.buildActivity(MarketMainActivity.class).setup().get();
        Game game = Repository.getInstance().getDownloadedItem(path);
        publicForm(main, game).findViewById(R.id.save_button).performClick();

        // storePk is filled in once the server answers the upload; await keeps idling the main
        // looper, where that answer is delivered.
        AppServer.await(() -> game.metaInfo.storePk != null);
        // A public album is shown to anyone, without a token.
        String answer = read(ServerApiManager.getServerApiBaseUrl() + "community/api/album/?album_store_id=" + game.metaInfo.storePk);
        // The URL is read without a token, so a match shows the album is visible to anyone.
        assertTrue(answer, answer.contains("\"is_public\":true"));
    }

    @Test
    public void anUpdateRefusedOnceSendsTheGameFilesWhenTriedAgain() throws Exception {
        AppServer.pointApp();
        AppServer.register("updater" + System.nanoTime() + "@example.com");
        MutableGame created = MutableGameTest.newSavedGame("Updated game");
        Game game = Repository.getInstance().getDownloadedItem(created.getPath());
        // The first publish gives the game a storePk, so the save below is offered as an update
        // rather than a new upload.
        publicForm(Robolectric.buildActivity(MarketMainActivity.class).setup().get(), game).findViewById(R.id.save_button).performClick();
        AppServer.await(() -> game.metaInfo.storePk != null);

        // Saved again in the creator, the game is offered for an update. Sent without a name, the server refuses it.
        created.save(RuntimeEnvironment.getApplication());
        // createOrUpdateGame reloads the files just saved, and the game is looked up again so the
        // dialog gets the reloaded object.
        Repository.getInstance().createOrUpdateGame(created.getPath());
        Game edited = Repository.getInstance().getDownloadedItem(created.getPath());
        View form = publicForm(Robolectric.buildActivity(MarketMainActivity.class).setup().get(), edited);
        ((EditText) form.findViewById(R.id.albumName)).setText("");
        form.findViewById(R.id.save_button).performClick();
        // Waiting for the progress view to hide lets the refused attempt end before the second
        // click starts another.
        AppServer.await(() -> form.findViewById(R.id.progress_view).getVisibility() == View.GONE);
        ((EditText) form.findViewById(R.id.albumName)).setText("Updated game");
        form.findViewById(R.id.save_button).performClick();

        // editedButNotUploaded clears only when an update is accepted, so this waits for the retry
        // rather than the refused attempt.
        AppServer.await(() -> !edited.metaInfo.editedButNotUploaded);
        String answer = read(ServerApiManager.getServerApiBaseUrl() + "community/api/album/?album_store_id=" + edited.metaInfo.storePk);
        // Pulls the cover image URL out of the JSON answer; reading it below throws if the bucket
        // has no such file.
        Matcher cover = Pattern.compile("\"cover_image\":\"([^\"]+)\"").matcher(answer);
        assertTrue(answer, cover.find());
        read(cover.group(1)); // the album's files are in the bucket
    }

    @Test
    public void anUploadWhoseServerCannotBeReachedTakesDownItsProgress() throws Exception {
        AppServer.pointApp();
        AppServer.register("unsent" + System.nanoTime() + "@example.com");
        Game game = Repository.getInstance().getDownloadedItem(MutableGameTest.newSavedGame("Unsent game").getPath());
        View form = publicForm(Robolectric.buildActivity(MarketMainActivity.class).setup().get(), game);
        List<Runnable> held = new ArrayList<>();
        // held::add queues the task that the save click starts instead of running it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        form.findViewById(R.id.save_button).performClick();
        // Setting the executor back to null lets the app's later tasks run as usual.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // remove(0) takes the packaging task queued by the click, and join makes it finish before
        // the API host is changed.
        Thread packaging = new Thread(held.remove(0));
        packaging.start();
        packaging.join();

        // The files went to the bucket; the server can't be reached when the game itself is sent.
        ServerApiManager.SERVER_API_PROD = "127.0.0.1:1";
        // With the API host at port 1 on loopback the game cannot be sent, so this passes only if
        // that failure hides the progress view.
        AppServer.await(() -> form.findViewById(R.id.progress_view).getVisibility() == View.GONE);
    }

    @Test
    public void aGameWithNoReadyPageOpensItsSaveDialog() throws Exception {
        AppServer.pointApp();
        AppServer.register("unready" + System.nanoTime() + "@example.com");
        // The page gets a picture from a blank 400 by 300 bitmap but no game of its own, which is
        // the unready page the test name covers.
        MutableGame created = MutableGame.createNewGame();
        created.getAlbum().addPhotoFromBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        created.setName("Unready game");
        created.save(RuntimeEnvironment.getApplication());
        // createOrUpdateGame must return true here, or the shelf would have no such game to look
        // up.
        assertTrue(Repository.getInstance().createOrUpdateGame(created.getPath()));
        Game game = Repository.getInstance().getDownloadedItem(created.getPath());
        SaveGameDialog dialog = openFromTheShelf(Robolectric.buildActivity(MarketMainActivity.class).setup().get(), game);
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void aGameWhosePlistIsGoneIsNotPackaged() throws Exception {
        AppServer.pointApp();
        AppServer.register("broken" + System.nanoTime() + "@example.com");
        Game game = Repository.getInstance().getDownloadedItem(MutableGameTest.newSavedGame("Broken game").getPath());
        View form = publicForm(Robolectric.buildActivity(MarketMainActivity.class).setup().get(), game);
        // The plist is deleted after the form is open but before save, so the dialog opens
        // normally and only packaging meets the missing file.
        assertTrue(new File(game.getPlistPath()).delete());
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        form.findViewById(R.id.save_button).performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The click queued nothing for the executor, so no packaging task was started.
        assertEquals(0, held.size()); // no packaging task
    }

    /** The save dialog of a game opened from the shelf, with a description and public. */
    private static View publicForm(MarketMainActivity main, Game game) throws Exception {
        // The save button's root view is the dialog's whole layout, so the form's other fields can
        // be found from it.
        View form = openFromTheShelf(main, game).getDialog().findViewById(R.id.save_button).getRootView();
        ((EditText) form.findViewById(R.id.description_edit_text)).setText("A picture game");
        // One click toggles the check box, so calling publicForm twice on one dialog would untick
        // it again.
        form.findViewById(R.id.public_check_box).performClick();
        return form;
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // With the "\\A" delimiter next() returns the whole stream as one token; an empty
            // answer would throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-land")
    public void aNewGameSavedWithHomeInTheCreatorBringsItsSaveDialog() throws Exception {
        AppServer.pointApp();
        AppServer.register("creator" + System.nanoTime() + "@example.com");
        MarketMainActivity main = Robolectric.buildActivity(MarketMainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(TabType.OFFLINE.getPosition());
        MarketGameCreatorActivity creator = TraceViewTest.creatorOnANewPicture(main);

        // The page made a puzzle with one traced piece.
        creator.findViewById(R.id.photo_image_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        creator.findViewById(R.id.puzzle_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the page grows to the whole screen
        // The five points trace a closed rectangle in the middle of the page, the last point
        // repeating the first.
        TraceViewTest.traceAndAdd(creator, creator.findViewById(R.id.game_player_view),
                new float[][]{{240, 180}, {560, 180}, {560, 420}, {240, 420}, {240, 180}});
        creator.findViewById(R.id.back_puzzle_button).performClick();
        // The side layout showing again marks the creator's return from puzzle editing.
        AppServer.await(() -> creator.findViewById(R.id.normal_side_layout).getVisibility() == View.VISIBLE);

        // Home saves the game. The app's tasks are held so that the save ends while the saved game is
        // still loading on the shelf; its loading goes on after.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        creator.findViewById(R.id.home_button).performClick();
        // The first held task is the save, run on its own thread and joined so that it completes
        // while the shelf's loading tasks stay held.
        Thread save = new Thread(held.remove(0));
        save.start();
        save.join();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Idling delivers the save's result on the main looper, which finishes the creator.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(creator.isFinishing());
        // The held tasks, the shelf's loading among them, start only after the creator is
        // finishing, so the dialog must wait for a game that is still loading.
        held.forEach(task -> new Thread(task).start());

        // The creator hands back the saved game's path, which the dialog's parcelable game must
        // carry below.
        String path = shadowOf(creator).getResultIntent().getStringExtra("POPULATE_GAME_KEY");
        AppServer.await(() -> main.getSupportFragmentManager().findFragmentByTag("SaveGameDialog") != null);
        SaveGameDialog dialog = (SaveGameDialog) main.getSupportFragmentManager().findFragmentByTag("SaveGameDialog");
        assertEquals(path, ((MutableGame) dialog.getArguments().getParcelable("game")).getPath());
    }

    /** The shelf in share mode: tapping a game that was never uploaded opens the save dialog. */
    public static SaveGameDialog openFromTheShelf(MarketMainActivity main, Game game) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(TabType.OFFLINE.getPosition());
        // Waiting for the load here means the share-mode tap below acts on a game already loaded
        // in the repository.
        AppServer.await(game::isLoaded);
        main.findViewById(R.id.actionShareGame).performClick();
        RecyclerView shelf = main.findViewById(R.id.gamesGridView);
        // The grid binds its items through the main looper, so await idles it until shelfItem
        // finds a view with the game's name.
        AppServer.await(() -> PlayGamesFragmentTest.shelfItem(shelf, game.getName()) != null);
        PlayGamesFragmentTest.shelfItem(shelf, game.getName()).performClick();
        AppServer.await(() -> main.getSupportFragmentManager().findFragmentByTag("SaveGameDialog") != null);
        return (SaveGameDialog) main.getSupportFragmentManager().findFragmentByTag("SaveGameDialog");
    }
}
