/*
 * Robolectric tests of how LoginManager keeps the signed-in account and the premium permissions
 * read from a profile. Each test first calls AppServer.pointApp and then logs out without a
 * listener. Asynchronous answers are written into mResult, and AppServer.await polls until it is
 * non-null. The first test registers, logs out, then puts the old token back on a bare Account to
 * check that fetchUser is refused with a bad-token error. The second feeds hand-built profile JSON
 * through ProfileFetchManager and checks which games and sticker packs are open.
 */
package com.alvovan.lib.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.server.ProfileFetchManager;
import com.alvovan.lib.server.common.Server;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.UpdateProfileListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerAccountTest {

    /**
     * Shared by every listener and every wait: any non-null value ends an await, so it has to be
     * cleared before a second request in the same test.
     */
    private final AtomicReference<Object> mResult = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        AppServer.pointApp();
        // No listener is passed, so the logout is not waited for.
        LoginManager.getInstance().logout(null);
    }

    @Test
    public void logoutClearsTheAccountAndTheServerNoLongerKnowsTheCaller() throws Exception {
        // The nanoTime suffix makes a new address on each run, and the registration leaves a
        // current account whose token is read next.
        AppServer.register("leaving" + System.nanoTime() + "@example.com");
        // Captured before logout, because the current account is null afterwards.
        String oldToken = LoginManager.getInstance().getCurrentAccount().getToken();

        LoginManager.getInstance().logout(new LoginListener() {
            @Override
            public void alreadyLoggedIn() {
            }

            @Override
            public void alreadyLoggedOut() {
            }

            @Override
            public void onRequestSucceed(Object result) {
                mResult.set(result);
            }

            @Override
            public void onError(ServerError e) {
                mResult.set(e);
            }
        });
        // Either callback ends the wait, so the assertions below check the manager's state rather
        // than which callback fired.
        AppServer.await(() -> mResult.get() != null);
        assertFalse(LoginManager.getInstance().isLoggedIn());
        assertNull(LoginManager.getInstance().getCurrentAccount());

        // A call that needs the user, sent with the old token, is now refused.
        Account stale = new Account();
        stale.setToken(oldToken);
        LoginManager.getInstance().setCurrentAccount(stale);
        // Cleared so that the wait below is not ended by the logout's result.
        mResult.set(null);
        LoginManager.getInstance().fetchUser(new UpdateProfileListener() {
            @Override
            public void onProfileFetched(int credits) {
                mResult.set(credits);
            }

            @Override
            public void onErrorOccurred(Exception e) {
                mResult.set(e);
            }
        }, false);
        AppServer.await(() -> mResult.get() != null);
        // The cast expects the onErrorOccurred branch; if credits came back instead, the Integer
        // cast throws ClassCastException and the test fails.
        assertTrue(Server.Utils.isBadToken(((ServerError) mResult.get()).getMessage()));
    }

    @Test
    public void theAllAlbumsProductOpensEveryGameWhileAnyOtherOpensOnlyItself() throws Exception {
        LoginManager m = LoginManager.getInstance();
        // The first profile grants the all-albums product plus one sticker pack.
        ProfileFetchManager.getInstance().processProfileObject(profile("it.alvovan.content.allalbums", "it.alvovan.stickers.farm"), true);
        assertTrue(m.isUserHasPermissionsForPremiumGame("it.alvovan.album.zoo"));
        // Under the all-albums grant, a null game id is also allowed.
        assertTrue(m.isUserHasPermissionsForPremiumGame(null));
        assertTrue(m.isUserHasPermissionsForPremiumSticker("it.alvovan.stickers.farm"));
        assertFalse(m.isUserHasPermissionsForPremiumSticker("it.alvovan.stickers.sea"));

        // A second profile replaces the grants: only the zoo album is left, and the null id is now
        // refused.
        ProfileFetchManager.getInstance().processProfileObject(profile("it.alvovan.album.zoo"), true);
        assertTrue(m.isUserHasPermissionsForPremiumGame("it.alvovan.album.zoo"));
        assertFalse(m.isUserHasPermissionsForPremiumGame("it.alvovan.album.farm"));
        assertFalse(m.isUserHasPermissionsForPremiumGame(null));
    }

    /** A profile/me answer granting the products. */
    private static String profile(String... products) {
        // Permission objects are joined with commas, so profile("a", "b") gives
        // [{"product":"a",...},{"product":"b",...}] and no products gives an empty array.
        StringBuilder permissions = new StringBuilder();
        for (String p : products) {
            permissions.append(permissions.length() == 0 ? "" : ",")
                    .append("{\"product\":\"").append(p).append("\",\"remaining_quantity\":1,\"remaining_hours\":0}");
        }
        return "{\"result\":\"success\",\"data\":{\"user_pk\":7,\"token\":\"t\",\"registered\":true,\"feed_unread\":0,"
                + "\"permissions\":[" + permissions + "]}}";
    }
}
