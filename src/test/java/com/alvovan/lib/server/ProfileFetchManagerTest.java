/*
 * Checks that fetching the profile overwrites locally held values with what the server returns for
 * a freshly registered account. Both listener callbacks write one AtomicReference, so the wait
 * ends on either a credit count or an exception. The assertions then tell which of the two
 * arrived.
 */
package com.alvovan.lib.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.repository.model.Permission;
import com.alvovan.lib.server.listeners.UpdateProfileListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ProfileFetchManagerTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts with the app pointed through AppServer.pointApp and no account logged
        // in.
        AppServer.pointApp();
        LoginManager.getInstance().logout(null);
    }

    @Test
    public void theFetchedProfileReplacesTheFeedCountAndPermissionsWithTheServers() throws Exception {
        // System.nanoTime() makes the registered address unique per run, so the server holds a new
        // account.
        AppServer.register("profile" + System.nanoTime() + "@example.com");
        // Stale local values: the server holds no unread feed and no permission for a new account.
        LoginManager.getInstance().getCurrentAccount().setUnreadedFeedsCounter(5);
        // The local account is given a count of 5 and an all-games permission, so values that stay
        // unchanged would fail the assertions below.
        LoginManager.getInstance().setUserPermissions(
                Collections.singletonList(new Permission(Permission.ALL_GAMES_PERMISSION, 1, 0)));
        AtomicReference<Object> result = new AtomicReference<>();

        // As OnBoardingController checks the onboarding state.
        ProfileFetchManager.getInstance().fetchProfile("OnBoardingCheck", false, true, new UpdateProfileListener() {
            @Override
            public void onProfileFetched(int credits) {
                result.set(credits);
            }

            @Override
            public void onErrorOccurred(Exception e) {
                result.set(e);
            }
        });
        AppServer.await(() -> result.get() != null);

        Account account = LoginManager.getInstance().getCurrentAccount();
        // An Integer 0 is compared here, so an exception stored in result fails this line instead
        // of passing as success.
        assertEquals(0, result.get());
        assertEquals(0, account.getUnreadedFeedsCounter());
        assertTrue(account.getPermissions().isEmpty());
        // With the permission list emptied by the fetch, the premium check for a game id is
        // refused.
        assertFalse(LoginManager.getInstance().isUserHasPermissionsForPremiumGame("it.alvovan.album.zoo"));
    }
}
