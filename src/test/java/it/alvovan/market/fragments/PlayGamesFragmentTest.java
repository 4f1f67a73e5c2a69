/*
 * Checks that games deleted from the Play tab's shelf stay deleted after the Repository singleton
 * is rebuilt. The test plays the store's game 2 from the main screen and keeps it through the
 * player's download button. It then deletes that game and the shipped sample game from the shelf,
 * each confirmed in the question dialog. Finally it clears the repository's static instance,
 * initialises a new one, and checks that neither store pk is downloaded. shelfItem is public so
 * other tests can find a shelf item by its title.
 */
package it.alvovan.market.fragments;

import static com.alvovan.lib.AppServer.await;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.repository.Repository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import it.alvovan.market.MarketStartTest;
import it.alvovan.market.R;
import it.alvovan.market.activities.MarketMainActivity;
import it.alvovan.market.activities.MarketPlayGameActivity;
import it.alvovan.market.enums.TabType;

/** The shelf (the Play tab's games) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesFragmentTest {

    /** The shelf's item of the game with that title, if it shows one. */
    public static View shelfItem(RecyclerView shelf, String title) {
        // Only the children currently laid out are scanned, so an item scrolled out of view
        // returns null, the same as a missing one.
        for (int i = 0; i < shelf.getChildCount(); i++) {
            TextView text = shelf.getChildAt(i).findViewById(R.id.gridItemTitle);
            // Children without a gridItemTitle view are skipped, and contentEquals compares the
            // CharSequence without converting it to a String.
            if (text != null && title.contentEquals(text.getText())) return shelf.getChildAt(i);
        }
        return null;
    }

    @Test
    public void gamesDeletedFromTheShelfStayGoneAfterARestart() throws Exception {
        AppServer.pointApp();
        AppServer.register("shelf" + System.nanoTime() + "@example.com");
        MarketMainActivity main = Robolectric.buildActivity(MarketMainActivity.class).setup().get();
        await(() -> MarketStartTest.rowsShown(main) > 0);
        main.playGame("2", null); // Counting Shapes, as its Discover item starts it
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // receives it.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        MarketPlayGameActivity player = Robolectric.buildActivity(MarketPlayGameActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The lookup is repeated because the first call guards against null before isReadyToPlay
        // is read.
        await(() -> Repository.getInstance().getPlayForeverByStorePK("2") != null && Repository.getInstance().getPlayForeverByStorePK("2").isReadyToPlay());
        // Advances the main looper one second of fake time, so posted work due in that second runs
        // before the button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        player.findViewById(R.id.downloadBtn).performClick(); // kept on the device, in the Play tab

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(TabType.OFFLINE.getPosition());
        RecyclerView shelf = main.findViewById(R.id.gamesGridView);
        for (String title : new String[]{"Counting Shapes", "Sample Game"}) { // and the game the app ships
            await(() -> shelfItem(shelf, title) != null);
            // Holds the current QuestionDialog, which may be null or the previous deletion's
            // dialog. The await then waits for a different one and never confirms a stale dialog.
            Object asked = main.getSupportFragmentManager().findFragmentByTag("QuestionDialog");
            shelfItem(shelf, title).findViewById(R.id.delete_button).performClick();
            await(() -> main.getSupportFragmentManager().findFragmentByTag("QuestionDialog") != asked);
            ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("QuestionDialog")).getDialog().findViewById(R.id.positiveBtn).performClick();
            // The item must be gone before the next title is deleted, so the next dialog cannot be
            // confused with this one.
            await(() -> shelfItem(shelf, title) == null);
        }

        // Setting the private static instance to null through reflection lets init build a new
        // repository from stored state, as a restart would.
        Field repository = Repository.class.getDeclaredField("instance");
        repository.setAccessible(true);
        repository.set(null, null);
        Repository.init(RuntimeEnvironment.getApplication());
        // The new repository finishes loading its assets before it is queried.
        await(() -> !Repository.getInstance().getSettingsWrapper().hasLoadingAssets());
        assertNull(Repository.getInstance().getDownloadedItemByStorePK("2"));
        // Store pk "1" is the sample game that the app ships.
        assertNull(Repository.getInstance().getDownloadedItemByStorePK("1"));
    }
}
