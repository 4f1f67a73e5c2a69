/*
 * Simulates a cold start from an outside link. The package manager resolves the link intent and it
 * goes to the splash activity, and the main activity is built from the intent the splash starts.
 * coldStart then waits for the main screen to start its own activity and checks that the resulting
 * intent resolves to a declared activity. mMain is kept so tearDown can destroy it after each
 * test.
 */
package it.alvovan.market;

import static com.alvovan.lib.AppServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.activities.PlayCourseGameActivity;
import com.alvovan.lib.repository.Repository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.alvovan.market.activities.MarketMainActivity;
import it.alvovan.market.activities.MarketPlayGameActivity;
import it.alvovan.market.activities.ProfileDetailsActivity;

/**
 * Links sent to the app from outside on a cold start: the launcher takes them, opens the main
 * screen, and the main screen does what the link says.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkStartTest {

    /**
     * Null when a test fails before the main screen is built, which tearDown allows for.
     */
    private ActivityController<MarketMainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        AppServer.pointApp();
        // Each test registers a new account, unique through System.nanoTime(), so the main screen
        // starts with someone logged in.
        AppServer.register("linked" + System.nanoTime() + "@example.com");
    }

    /** The main screen outlives a test in DeepLinksManager's listeners unless it is destroyed. */
    @After
    public void tearDown() {
        // Pause, stop and destroy undo the lifecycle that setup drove the activity through.
        if (mMain != null) mMain.pause().stop().destroy();
    }

    /** Sends the link to the activity that resolves it, and opens the main screen that it starts. */
    private void openMain(String link) {
        // The BROWSABLE category matches how a browser sends a link, so only activities whose
        // filters accept browsable links resolve it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // The manifest must route the link to the splash, not straight to the main activity.
        assertEquals(SplashScreenActivity.class.getName(), target.activityInfo.name);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, view).setup().get();

        // The main activity is built from exactly the intent the splash started, so the link
        // travels with it.
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MarketMainActivity.class.getName(), main.getComponent().getClassName());
        mMain = Robolectric.buildActivity(MarketMainActivity.class, main).setup();
    }

    /** The same; returns what the main screen starts. */
    private Intent coldStart(String link) throws Exception {
        openMain(link);
        // peek leaves the intent queued and get removes it, so the wait does not consume what the
        // next line reads.
        await(() -> shadowOf(mMain.get()).peekNextStartedActivity() != null);
        Intent started = shadowOf(mMain.get()).getNextStartedActivity();
        // Resolution confirms the started activity is declared in the manifest.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(started, 0));
        return started;
    }

    @Test
    public void aProfileLinkOpensTheProfile() throws Exception {
        Intent started = coldStart("it.alvovan://profile/1");
        assertEquals(ProfileDetailsActivity.class.getName(), started.getComponent().getClassName());
        // The id from the link's path arrives as a string extra.
        assertEquals("1", started.getStringExtra("PROFILE_ID"));
    }

    @Test
    public void aCourseLinkOpensTheCoursePlayer() throws Exception {
        Intent started = coldStart("it.alvovan://course/101");
        assertEquals(PlayCourseGameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("101", started.getStringExtra(PlayCourseGameActivity.COURSE_ID));
    }

    @Test
    public void aSaveOfflineLinkDownloadsTheGame() throws Exception {
        // This link starts no activity, so the test waits for the repository to hold a game with
        // store pk 3 instead.
        openMain("it.alvovan://save_offline/3");
        await(() -> Repository.getInstance().getDownloadedItemByStorePK("3") != null);
    }

    @Test
    public void aSharedWebLinkOfAGamePlaysIt() throws Exception {
        // A web address, not the app's own scheme, also passes through the splash to the play
        // screen, and its last path segment becomes the store pk.
        Intent started = coldStart("http://www.kidsgames.example/activities/albumStore/1");
        assertEquals(MarketPlayGameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("game_store_pk"));
    }
}
