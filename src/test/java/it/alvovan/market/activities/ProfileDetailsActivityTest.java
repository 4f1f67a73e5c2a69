/*
 * Tests the profile screen of the server's store account against AppServer. Before each test a
 * newly registered viewer asks the application to show profile "1" from a plain host activity, and
 * ProfileDetailsActivity is built from the intent that call started. One test waits for the name
 * to load, then checks the header, the four tabs and the first game in the activities list. The
 * other follows and unfollows, pausing and resuming the activity so the fourth tab's title shows
 * the new follower count.
 */
package it.alvovan.market.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.application.AlvoVanApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.alvovan.market.R;
import it.alvovan.market.fragments.ProfileActivitiesFragment;

@RunWith(RobolectricTestRunner.class)
public class ProfileDetailsActivityTest {

    /** The server's store account, its first user, which owns the games it serves. */
    private static final String STORE_PK = "1";

    private ActivityController<ProfileDetailsActivity> mController;
    private ProfileDetailsActivity mProfile;

    @Before
    public void setUp() throws Exception {
        // Pointing the app at AppServer comes before the registration and the activity build, so
        // both use it.
        AppServer.pointApp();
        // System.nanoTime gives each run a new address to register.
        AppServer.register("viewer" + System.nanoTime() + "@example.com");
        // showProfile needs a context to start from, so a bare activity is set up to host it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AlvoVanApplication.getApplicationInstance().showProfile(host, STORE_PK);
        // The profile activity is built from the intent showProfile started, so it gets the same
        // extras the app would pass.
        mController = Robolectric.buildActivity(ProfileDetailsActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        mProfile = mController.get();
    }

    /**
     * TabLayout.getTabAt returns null for a position past the last tab, so a bad position fails
     * here with a NullPointerException.
     */
    private String tabTitle(int position) {
        return String.valueOf(((TabLayout) mProfile.findViewById(R.id.tabs)).getTabAt(position).getText());
    }

    /**
     * Returns null while no ProfileActivitiesFragment is attached, and the caller dereferences the
     * result, so the tabs must already be set up.
     */
    private Fragment activities() {
        for (Fragment f : mProfile.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfileActivitiesFragment) return f;
        }
        return null;
    }

    @Test
    public void showsTheUserWithActivitiesLikesFollowingAndFollowersTabs() throws Exception {
        TextView name = mProfile.findViewById(R.id.user_name);
        // The profile loads after setup, and the name stays empty until it arrives.
        AppServer.await(() -> name.getText().length() > 0);

        assertEquals("Store", name.getText().toString().trim());
        assertEquals(4, ((TabLayout) mProfile.findViewById(R.id.tabs)).getTabCount());
        assertEquals("Activities", tabTitle(0));
        assertEquals("Likes", tabTitle(1));
        RecyclerView games = activities().getView().findViewById(R.id.items_container);
        // A row may be laid out before it holds a game_name view, so both are awaited before the
        // text is read.
        AppServer.await(() -> games.getChildCount() > 0 && games.getChildAt(0).findViewById(R.id.game_name) != null);
        assertEquals("Sums", ((TextView) games.getChildAt(0).findViewById(R.id.game_name)).getText().toString());
    }

    @Test
    public void followsAndUnfollows() throws Exception {
        TextView button = mProfile.findViewById(R.id.action_button);
        AppServer.await(() -> ((TextView) mProfile.findViewById(R.id.user_name)).getText().length() > 0);

        // The button label switches at once, before the tab titles change.
        button.performClick();
        assertEquals(mProfile.getString(R.string.following), button.getText().toString());
        // The pause and resume let the tabs be refreshed, and the await polls until the fourth tab
        // reads "Followers (1)".
        mController.pause().resume();
        AppServer.await(() -> tabTitle(3).equals("Followers (1)"));

        button.performClick();
        assertEquals(mProfile.getString(R.string.follow), button.getText().toString());
        mController.pause().resume();
        // With no followers, the tab shows plain "Followers" with no count rather than "(0)".
        AppServer.await(() -> tabTitle(3).equals("Followers"));
    }
}
