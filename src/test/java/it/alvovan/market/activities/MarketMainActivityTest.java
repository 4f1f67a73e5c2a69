package it.alvovan.market.activities;

import static it.alvovan.market.MarketStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ServerApiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import it.alvovan.market.MarketStartTest;
import it.alvovan.market.R;
import it.alvovan.market.adapters.DiscoverGridAdapter;
import it.alvovan.market.enums.TabType;
import server.ReplacementServer;

/** The jobs of the main screen's shell, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MarketMainActivityTest {

    private ReplacementServer mServer;
    private ActivityController<MarketMainActivity> mController;
    private MarketMainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mServer = AppServer.pointApp();
        mController = Robolectric.buildActivity(MarketMainActivity.class).setup();
        mMain = mController.get();
        await(() -> MarketStartTest.rowsShown(mMain) > 0);
    }

    /** The repository outlives a test: the screen stops observing it. */
    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    /** Opens the search of the Discover tab, types into its box and presses the keyboard's search. */
    private void typeInSearchBox(String text) throws Exception {
        mMain.findViewById(R.id.searchView).performClick();
        await(() -> mMain.findViewById(R.id.search_edit_text) != null);
        EditText box = mMain.findViewById(R.id.search_edit_text);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The game names shown by the grid of results (search, category) now in the Discover tab. */
    private String shownNames() {
        RecyclerView list = mMain.findViewById(R.id.items_container);
        StringBuilder names = new StringBuilder();
        if (list == null || !(list.getAdapter() instanceof DiscoverGridAdapter)) return "";
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.game_name);
            if (name != null) names.append(name.getText()).append('|');
        }
        return names.toString();
    }

    @Test
    public void searchShowsTheGamesFound() throws Exception {
        typeInSearchBox("sample");
        await(() -> shownNames().contains("Sample Game"));
    }

    @Test
    public void aCategoryShowsItsItems() throws Exception {
        LinearLayout categories = mMain.findViewById(R.id.tabs_container);
        await(() -> categories.getChildCount() > 0);
        assertEquals("Language", ((TextView) categories.getChildAt(0)).getText().toString());
        categories.getChildAt(0).performClick();
        await(() -> shownNames().contains("Sample Game"));
    }

    @Test
    public void theShelfShowsADownloadedGame() throws Exception {
        Path from = Paths.get("src/test/resources/games/sample-game");
        Path to = Paths.get(SettingsWrapper.DESTINATION_FOLDER, "shelf-sample");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, to.resolve(from.relativize(file).toString()));
            }
        }
        Path plist = to.resolve("albumModal.plist");
        Files.write(plist, new String(Files.readAllBytes(plist), "UTF-8").replace("Sample Game", "Shelf Game").getBytes("UTF-8"));
        Repository.getInstance().createOrUpdateGame(to.toString());
        Game game = Repository.getInstance().getDownloadedItem(to.toString());
        await(game::isLoaded);

        ((android.support.v4.view.ViewPager) mMain.findViewById(R.id.pager)).setCurrentItem(TabType.OFFLINE.getPosition());
        RecyclerView shelf = mMain.findViewById(R.id.gamesGridView);
        await(() -> {
            for (int i = 0; i < shelf.getChildCount(); i++) {
                TextView title = shelf.getChildAt(i).findViewById(R.id.gridItemTitle);
                if (title != null && "Shelf Game".contentEquals(title.getText())) return true;
            }
            return false;
        });
    }

    @Test
    public void switchenvInTheSearchBoxPointsTheAppAtAnotherHost() throws Exception {
        String host = "127.0.0.1:" + mServer.getPort();
        typeInSearchBox("switchenv " + host);

        assertEquals(host, ServerApiManager.SERVER_API_PROD);
        assertEquals(host, SharedPrefManager.getInstance().getString(sharedPrefKey.SERVER_API_PROD.getValue()));
    }

    @Test
    public void aDeepLinkTypedInTheSearchBoxIsFollowed() throws Exception {
        typeInSearchBox("it.alvovan://market_search/zoo");

        Intent opened = shadowOf(mMain).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra(WebviewActivity.URL_ADDRESS).contains("search=zoo"));
    }
}
