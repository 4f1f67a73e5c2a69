package com.alvovan.lib.dialogs;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.mutable.MutableGameTest;
import com.alvovan.lib.server.ServerApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import it.alvovan.market.R;
import it.alvovan.market.activities.MarketMainActivity;
import it.alvovan.market.enums.TabType;

/**
 * Publishing a game from the shelf: its share button opens the save dialog, whose upload sends the
 * game's files to the server's S3 bucket and then the game itself, public.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveGameDialogTest {

    @Test
    public void aGameOnTheShelfIsPublishedAsPublic() throws Exception {
        AppServer.pointApp();
        AppServer.register("publisher" + System.nanoTime() + "@example.com");
        String path = MutableGameTest.newSavedGame("Published game").getPath();
        MarketMainActivity main = Robolectric.buildActivity(MarketMainActivity.class).setup().get();
        Game game = Repository.getInstance().getDownloadedItem(path);
        SaveGameDialog dialog = openFromTheShelf(main, game);
        View form = dialog.getDialog().findViewById(R.id.save_button).getRootView();
        ((EditText) form.findViewById(R.id.description_edit_text)).setText("A picture game");
        form.findViewById(R.id.public_check_box).performClick();
        form.findViewById(R.id.save_button).performClick();

        AppServer.await(() -> game.metaInfo.storePk != null);
        // A public album is shown to anyone, without a token.
        URL album = new URL(ServerApiManager.getServerApiBaseUrl() + "community/api/album/?album_store_id=" + game.metaInfo.storePk);
        try (InputStream in = album.openStream()) {
            String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(answer, answer.contains("\"is_public\":true"));
        }
    }

    /** The shelf in share mode: tapping a game that was never uploaded opens the save dialog. */
    public static SaveGameDialog openFromTheShelf(MarketMainActivity main, Game game) throws Exception {
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(TabType.OFFLINE.getPosition());
        AppServer.await(game::isLoaded);
        main.findViewById(R.id.actionShareGame).performClick();
        RecyclerView shelf = main.findViewById(R.id.gamesGridView);
        AppServer.await(() -> shelfItem(shelf, game.getName()) != null);
        shelfItem(shelf, game.getName()).performClick();
        AppServer.await(() -> main.getSupportFragmentManager().findFragmentByTag("SaveGameDialog") != null);
        return (SaveGameDialog) main.getSupportFragmentManager().findFragmentByTag("SaveGameDialog");
    }

    private static View shelfItem(RecyclerView shelf, String name) {
        for (int i = 0; i < shelf.getChildCount(); i++) {
            TextView title = shelf.getChildAt(i).findViewById(R.id.gridItemTitle);
            if (title != null && name.contentEquals(title.getText())) return shelf.getChildAt(i);
        }
        return null;
    }
}
