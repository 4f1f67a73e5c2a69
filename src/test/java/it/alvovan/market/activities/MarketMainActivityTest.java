/*
 * Exercises the main activity against the ReplacementServer that AppServer.pointApp returns. The
 * tests cover search, categories, the offline shelf, commands and links typed into the search box,
 * the age and language popover, and the marketing and privacy dialogs. setUp builds one resumed
 * activity and waits for Discover rows, and tearDown destroys it because the repository outlives
 * each test. Several tests build extra activity instances to model restarts and register a fresh
 * account, so server-side profile state starts empty.
 */
package it.alvovan.market.activities;

import static com.alvovan.lib.AppServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ProfileFetchManager;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.listeners.UpdateProfileListener;
import com.alvovan.lib.utils.AgeLanguageUtils;
import com.alvovan.lib.views.wheel.AgeWheelView;
import com.alvovan.lib.views.wheel.CountryWheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import it.alvovan.market.MarketStartTest;
import it.alvovan.market.R;
import it.alvovan.market.adapters.DiscoverGridAdapter;
import it.alvovan.market.enums.MarketingConsent;
import it.alvovan.market.enums.TabType;
import it.alvovan.market.fragments.MarketingConsentFragment;
import it.alvovan.market.fragments.PlayGamesFragmentTest;
import it.alvovan.market.fragments.PrivacyPolicyFragment;
import server.ReplacementServer;

/** The jobs of the main screen's shell, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MarketMainActivityTest {

    /**
     * Passed as the caller name for this class's profile fetches.
     */
    private static final String TAG = MarketMainActivityTest.class.getSimpleName();

    /**
     * Kept so a test can use the port it listens on.
     */
    private ReplacementServer mServer;
    private ActivityController<MarketMainActivity> mController;
    private MarketMainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mServer = AppServer.pointApp();
        mController = Robolectric.buildActivity(MarketMainActivity.class).setup();
        mMain = mController.get();
        // A test starts only after the Discover rows have loaded, so later lookups see a settled
        // screen.
        await(() -> MarketStartTest.rowsShown(mMain) > 0);
    }

    /** The repository outlives a test: the screen stops observing it. */
    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    /** Opens the search of the Discover tab, types into its box and presses the keyboard's search. */
    private void typeInSearchBox(String text) throws Exception {
        // The search box appears only after the search view is clicked, so it is awaited before
        // use.
        mMain.findViewById(R.id.searchView).performClick();
        await(() -> mMain.findViewById(R.id.search_edit_text) != null);
        EditText box = mMain.findViewById(R.id.search_edit_text);
        box.setText(text);
        // Calling onEditorAction with IME_ACTION_SEARCH plays the keyboard's search key, which
        // submits the text.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The game names shown by the grid of results (search, category) now in the Discover tab. */
    private String shownNames() {
        RecyclerView list = mMain.findViewById(R.id.items_container);
        StringBuilder names = new StringBuilder();
        // Result grids use DiscoverGridAdapter; while the rows list is showing, an empty string is
        // returned and callers keep waiting.
        if (list == null || !(list.getAdapter() instanceof DiscoverGridAdapter)) return "";
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.game_name);
            // Each name is followed by a bar, so contains can match one whole name among several.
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
        // The server's first category chip reads Language, and clicking it must list the sample
        // game.
        assertEquals("Language", ((TextView) categories.getChildAt(0)).getText().toString());
        categories.getChildAt(0).performClick();
        await(() -> shownNames().contains("Sample Game"));
    }

    /** A copy of the sample game named title, downloaded into folder: its path. */
    private static String downloadedSampleGame(String folder, String title) throws Exception {
        // The sample game in the test resources is copied file by file into the app's download
        // folder.
        Path from = Paths.get("src/test/resources/games/sample-game");
        Path to = Paths.get(SettingsWrapper.DESTINATION_FOLDER, folder);
        // Files.walk yields the root folder first, so copying it creates the destination folder
        // before the files inside.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.copy throws if a target already exists, so each test passes its own folder
                // name.
                Files.copy(file, to.resolve(from.relativize(file).toString()));
            }
        }
        Path plist = to.resolve("albumModal.plist");
        // The copy's plist gets a new title, so the shelf can be searched for a name no other game
        // has.
        Files.write(plist, new String(Files.readAllBytes(plist), "UTF-8").replace("Sample Game", title).getBytes("UTF-8"));
        // Registering the folder lets getDownloadedItem find the game by this path.
        Repository.getInstance().createOrUpdateGame(to.toString());
        return to.toString();
    }

    /** The item of the Play tab's shelf that shows the game with that title, if any. */
    private View shelfItem(String title) {
        return PlayGamesFragmentTest.shelfItem(mMain.findViewById(R.id.gamesGridView), title);
    }

    @Test
    public void theShelfShowsADownloadedGame() throws Exception {
        Game game = Repository.getInstance().getDownloadedItem(downloadedSampleGame("shelf-sample", "Shelf Game"));
        await(game::isLoaded);

        ((android.support.v4.view.ViewPager) mMain.findViewById(R.id.pager)).setCurrentItem(TabType.OFFLINE.getPosition());
        // Once the pager is on the offline tab, the shelf item appears when the game is loaded.
        await(() -> shelfItem("Shelf Game") != null);
    }

    /** A game tapped on the shelf while it is loading again, as after an edit, starts to play once it loads. */
    @Test
    public void aGameTappedWhileItLoadsStartsItsPlayOnce() throws Exception {
        String path = downloadedSampleGame("tapped-sample", "Tapped Game");
        Game first = Repository.getInstance().getDownloadedItem(path);
        await(() -> first.getAlbum() != null && first.getAlbum().isLoaded());
        ((android.support.v4.view.ViewPager) mMain.findViewById(R.id.pager)).setCurrentItem(TabType.OFFLINE.getPosition());
        await(() -> shelfItem("Tapped Game") != null);

        // Saved again, as after an edit, the game loads anew; its reading is held until it is tapped
        // (the shelf's item still shows it loaded).
        List<Runnable> held = new ArrayList<>();
        // From here on, AsyncTasks are queued in held rather than run, so the reload is still
        // unfinished when the item is tapped.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Repository.getInstance().createOrUpdateGame(path);
        shelfItem("Tapped Game").performClick();
        // Passing null restores the default executor.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held work then runs on plain threads, which finishes the load after the tap.
        held.forEach(task -> new Thread(task).start());

        Game game = Repository.getInstance().getDownloadedItem(path);
        await(() -> game.getAlbum() != null && game.getAlbum().isLoaded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first get returns one started activity and the second finds none, so the tap started
        // play only once.
        assertNotNull(shadowOf(mMain).getNextStartedActivity());
        assertNull(shadowOf(mMain).getNextStartedActivity());
    }

    @Test
    public void switchenvInTheSearchBoxPointsTheAppAtAnotherHost() throws Exception {
        // The flag is set on the activity's ApplicationInfo to make a debug build; together the
        // two tests show the command is honoured only when the flag is set.
        mMain.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; // a debug build
        // The test server's own port is used, so the switched host is one that answers.
        String host = "127.0.0.1:" + mServer.getPort();
        typeInSearchBox("switchenv " + host);

        // Both the static field and the saved preference hold the new host.
        assertEquals(host, ServerApiManager.SERVER_API_PROD);
        assertEquals(host, SharedPrefManager.getInstance().getString(sharedPrefKey.SERVER_API_PROD.getValue()));
    }

    @Test
    public void switchenvInTheSearchBoxOfAReleaseBuildKeepsTheHost() throws Exception {
        mMain.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // The host before the command, which both the field and the preference must still equal
        // afterwards.
        String host = ServerApiManager.SERVER_API_PROD;
        typeInSearchBox("switchenv other.example:8443");

        assertEquals(host, ServerApiManager.SERVER_API_PROD);
        assertEquals(host, SharedPrefManager.getInstance().getString(sharedPrefKey.SERVER_API_PROD.getValue()));
    }

    @Test
    public void aDeepLinkTypedInTheSearchBoxIsFollowed() throws Exception {
        typeInSearchBox("it.alvovan://market_search/zoo");

        Intent opened = shadowOf(mMain).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), opened.getComponent().getClassName());
        // A search link opens a web view whose URL carries the term as the search parameter.
        assertTrue(opened.getStringExtra(WebviewActivity.URL_ADDRESS).contains("search=zoo"));
    }

    @Test
    public void aSearchLinkKeepsATermWithAnAmpersand() throws Exception {
        typeInSearchBox("it.alvovan://market_search/salt & pepper");

        Intent opened = shadowOf(mMain).getNextStartedActivity();
        // Reading the query parameter back gives the whole term, so the ampersand was encoded and
        // did not cut it.
        assertEquals("salt & pepper", Uri.parse(opened.getStringExtra(WebviewActivity.URL_ADDRESS)).getQueryParameter("search"));
    }

    @Test
    public void theDashboardsStoreLinkTurnsOnlyTheOpenScreenToDiscover() throws Exception {
        // A second main screen is left on Insights and destroyed; the link must not move that
        // closed screen's pager, only the open one.
        ActivityController<MarketMainActivity> closed = Robolectric.buildActivity(MarketMainActivity.class).setup();
        ViewPager closedPager = closed.get().findViewById(R.id.pager);
        closedPager.setCurrentItem(TabType.INSIGHTS.getPosition());
        closed.pause().stop().destroy();
        ViewPager pager = mMain.findViewById(R.id.pager);
        pager.setCurrentItem(TabType.INSIGHTS.getPosition());

        DeepLinksManager.getInstance().handleLink(mMain, "it.alvovan://store", DeepLinkType.INTERNAL);
        assertEquals(TabType.DISCOVER.getPosition(), pager.getCurrentItem());
        assertEquals(TabType.INSIGHTS.getPosition(), closedPager.getCurrentItem());
    }

    /** Taps "Ages" on Discover, and in the popover that shows picks a language and an age and presses its button. */
    private void chooseLanguageAndAge(String language, String age) throws Exception {
        // Waits until any earlier popover has closed, so the next wait sees the new one.
        await(() -> mMain.findViewById(R.id.my_age_language_view) == null);
        mMain.findViewById(R.id.age_group).performClick();
        await(() -> mMain.findViewById(R.id.my_age_language_view) != null
                && mMain.findViewById(R.id.my_age_language_view).getGlobalVisibleRect(new Rect()));
        CountryWheelView languages = mMain.findViewById(R.id.country_wheel);
        AgeWheelView ages = mMain.findViewById(R.id.age_wheel);
        // The wheels fill asynchronously, and more than one entry means their lists have loaded.
        await(() -> languages.count() > 1 && ages.count() > 1);
        // Entries are matched by display name; a name not found leaves the wheel where it was.
        for (int i = 0; i < languages.count(); i++) if (language.equals(languages.getItem(i).name)) languages.setCurrentItem(i);
        for (int i = 0; i < ages.count(); i++) if (age.equals(ages.getItem(i).name)) ages.setCurrentItem(i);
        mMain.findViewById(R.id.age_language_default_nextbutton).performClick();
    }

    /** The games that the rows of the Discover list show. */
    private String rowGames() {
        RecyclerView list = mMain.findViewById(R.id.items_container);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView games = list.getChildAt(i).findViewById(R.id.games_container);
            // A row without an inner games list is skipped by the null check in the loop
            // condition.
            for (int j = 0; games != null && j < games.getChildCount(); j++) {
                TextView name = games.getChildAt(j).findViewById(R.id.game_name);
                if (name != null) names.append(name.getText()).append('|');
            }
        }
        return names.toString();
    }

    @Test
    public void theAgesPopoverShowsAndItsChoiceReloadsTheRowsAndIsKept() throws Exception {
        // A fresh account, so the choice is saved to a new profile on the server.
        AppServer.register("ages" + System.nanoTime() + "@example.com");
        chooseLanguageAndAge("Italiano", "5+");

        // Stelle is the one game in Italian for 5+.
        TextView ages = mMain.findViewById(R.id.age_group);
        // Both the button label and the row contents must change, so the wait ends only after the
        // reload.
        await(() -> "Ages 5+".contentEquals(ages.getText()) && rowGames().equals("Stelle|"));
        // The account's profile on the server keeps the choice.
        fetchProfile();
        // The ids AgeLanguageUtils now holds must match the ones in the refetched account.
        assertEquals(AgeLanguageUtils.getLanguageId(), LoginManager.getInstance().getCurrentAccount().getPreferredLanguage());
        assertEquals(AgeLanguageUtils.getAgeId(), LoginManager.getInstance().getCurrentAccount().getPreferredAgeGroup());
        chooseLanguageAndAge("All Languages", "All Ages"); // the account outlives the test
    }

    @Test
    public void theCategoryChipsAreShownOnceAfterReloads() throws Exception {
        LinearLayout chips = mMain.findViewById(R.id.tabs_container);
        await(() -> chips.getChildCount() > 0);
        // Each choice reloads the rows; the wait compares the last chip view by identity, so it
        // ends only once the chips are rebuilt.
        for (String[] choice : new String[][]{{"Italiano", "5+"}, {"All Languages", "All Ages"}}) {
            View last = chips.getChildAt(chips.getChildCount() - 1);
            chooseLanguageAndAge(choice[0], choice[1]);
            await(() -> chips.getChildAt(chips.getChildCount() - 1) != last);
        }
        // After two reloads there are still five chips, not a second set appended.
        assertEquals(5, chips.getChildCount());
    }

    /** Fetches the current account's profile from the server again. */
    private void fetchProfile() throws InterruptedException {
        AtomicBoolean fetched = new AtomicBoolean();
        // Both callbacks set the flag, so the wait ends either way and callers read whatever
        // account state resulted.
        ProfileFetchManager.getInstance().fetchProfile(TAG, false, true, new UpdateProfileListener() {
            @Override
            public void onProfileFetched(int credits) {
                fetched.set(true);
            }

            @Override
            public void onErrorOccurred(Exception e) {
                fetched.set(true);
            }
        });
        await(fetched::get);
    }

    /** The marketing answer of the current account, as the server's profile gives it. */
    private MarketingConsent fetchedMarketingAnswer() throws InterruptedException {
        fetchProfile();
        return MarketingConsent.retrieveFromId(LoginManager.getInstance().getCurrentAccount().getSubscribedToMarketing());
    }

    @Test
    public void theMarketingAnswerHoldsAfterARestart() throws Exception {
        AppServer.register("news" + System.nanoTime() + "@example.com");
        ActivityController<MarketMainActivity> first = Robolectric.buildActivity(MarketMainActivity.class).setup();
        String tag = MarketingConsentFragment.class.getSimpleName();
        // The consent dialog is a fragment whose tag is its class's simple name.
        await(() -> first.get().getSupportFragmentManager().findFragmentByTag(tag) != null);
        MarketingConsentFragment consent = (MarketingConsentFragment) first.get().getSupportFragmentManager().findFragmentByTag(tag);
        // button4 is the choice that the assertions below show is an opt-in.
        consent.getDialog().findViewById(R.id.button4).performClick();
        first.pause().stop().destroy();

        // The opt-in is sent without waiting for its answer; a restart reads the profile from the server again.
        MarketingConsent answer = fetchedMarketingAnswer();
        // Up to 20 more fetches are made, since the opt-in may not have reached the server yet.
        for (int i = 0; i < 20 && answer != MarketingConsent.OPTED_IN; i++) answer = fetchedMarketingAnswer();
        assertEquals(MarketingConsent.OPTED_IN, answer);
        ActivityController<MarketMainActivity> second = Robolectric.buildActivity(MarketMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        second.get().findViewById(R.id.menu).performClick();
        // The menu is the ListView of the latest popup window, and its item titles are joined so
        // one can be searched.
        ListView menu = (ListView) shadowOf(second.get().getApplication()).getLatestPopupWindow().getContentView();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) titles.append(menu.getAdapter().getItem(i)).append('|');
        assertTrue(titles.toString(), titles.toString().contains("Unsubscribe from newsletter"));
        // The restarted screen does not show the answered consent dialog again.
        assertTrue(second.get().getSupportFragmentManager().findFragmentByTag(tag) == null);
        second.pause().stop().destroy();
    }

    @Test
    public void thePrivacyPolicyIsAskedAfterTheMarketingAnswerUntilAccepted() throws Exception {
        AppServer.register("policy" + System.nanoTime() + "@example.com");
        String consent = MarketingConsentFragment.class.getSimpleName();
        ActivityController<MarketMainActivity> first = Robolectric.buildActivity(MarketMainActivity.class).setup();
        await(() -> first.get().getSupportFragmentManager().findFragmentByTag(consent) != null);
        ((MarketingConsentFragment) first.get().getSupportFragmentManager().findFragmentByTag(consent)).getDialog().findViewById(R.id.button4).performClick();
        first.pause().stop().destroy();

        String tag = PrivacyPolicyFragment.class.getSimpleName();
        ActivityController<MarketMainActivity> second = Robolectric.buildActivity(MarketMainActivity.class).setup();
        await(() -> second.get().getSupportFragmentManager().findFragmentByTag(tag) != null);
        Dialog policy = ((PrivacyPolicyFragment) second.get().getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // The first URL span of the dialog's link text must be the terms and privacy URL.
        assertEquals(ServerApiManager.TERMS_PRIVACY_URL, ((TextView) policy.findViewById(R.id.link_text)).getUrls()[0].getURL());
        // button3 accepts the policy, as the empty consent value below shows.
        policy.findViewById(R.id.button3).performClick();
        second.pause().stop().destroy();

        // The acceptance is sent without waiting for its answer; the profile is read until it holds.
        fetchProfile();
        // An empty consent string marks acceptance; up to 20 more fetches are made until it reads
        // empty.
        for (int i = 0; i < 20 && !LoginManager.getInstance().getCurrentAccount().getPrivacyPolicyConsent().isEmpty(); i++) fetchProfile();
        assertEquals("", LoginManager.getInstance().getCurrentAccount().getPrivacyPolicyConsent());
        ActivityController<MarketMainActivity> third = Robolectric.buildActivity(MarketMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A third start asks neither the policy question nor the marketing one.
        assertTrue(third.get().getSupportFragmentManager().findFragmentByTag(tag) == null);
        assertTrue(third.get().getSupportFragmentManager().findFragmentByTag(consent) == null);
        third.pause().stop().destroy();
    }
}
