/*
 * Checks when a bad_token answer makes the app ask for login, and which response bodies
 * Server.Utils.isBadToken treats as bad_token. The test application overrides requireLogin with a
 * static counter that is reset before each test. The two fetches in the first test share one
 * listener and error slot, so each wait is for the latest request's error.
 */
package com.alvovan.lib.server.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.listeners.OnBoardingStateListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.server.ProfileFetchManager;
import com.alvovan.lib.server.listeners.UpdateProfileListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import it.alvovan.market.HostApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = AlvoVanRetrofitRequestTest.LoginCountingPlayer.class)
public class AlvoVanRetrofitRequestTest {

    /** The app on the host's shared setup, counting the times it is asked to show the login. */
    public static class LoginCountingPlayer extends HostApplication {
        /**
         * Static because Robolectric creates the application instance itself; the test reaches the
         * count through the class.
         */
        static final AtomicInteger sLoginRequests = new AtomicInteger();

        @Override
        public void requireLogin(OnBoardingStateListener onBoardingStateListener) {
            // Only counts: super is not called, so no login screen opens and the request flow goes
            // on to its error callback.
            sLoginRequests.incrementAndGet();
        }
    }

    private final AtomicReference<Exception> mError = new AtomicReference<>();

    private final UpdateProfileListener mListener = new UpdateProfileListener() {
        @Override
        public void onProfileFetched(int credits) {
        }

        @Override
        public void onErrorOccurred(Exception e) {
            // Both requests report here, so the slot must be cleared before the second one is
            // awaited.
            mError.set(e);
        }
    };

    @Before
    public void setUp() throws Exception {
        AppServer.pointApp();
        LoginManager.getInstance().logout(null);
        // The counter outlives a test, so it is zeroed and counts only the current test's
        // requests.
        LoginCountingPlayer.sLoginRequests.set(0);
    }

    @Test
    public void aBadTokenAnswerAsksForLoginUnlessTheCallerSkipsTheCheck() throws Exception {
        // Nobody is logged in: profile/me is refused with bad_token.
        LoginManager.getInstance().fetchUser(mListener, false);
        // Once the refused request's error arrives, the login count has already moved from 0 to 1.
        AppServer.await(() -> mError.get() != null);
        assertEquals(1, LoginCountingPlayer.sLoginRequests.get());

        // OnBoardingController's check passes forceNetwork, which skips the bad-token check.
        mError.set(null);
        // The same refusal comes back through the same listener, yet the count must stay at 1.
        ProfileFetchManager.getInstance().fetchProfile("OnBoardingCheck", false, true, mListener);
        AppServer.await(() -> mError.get() != null);
        assertEquals(1, LoginCountingPlayer.sLoginRequests.get());
    }

    @Test
    public void onlyAFailWhoseDataIsBadTokenIsABadToken() {
        // Only the first body qualifies, with result fail and data the plain string bad_token; a
        // success result, other data, bad_token nested in an object, non-JSON text and an empty
        // body are all rejected.
        assertTrue(Server.Utils.isBadToken("{\"result\":\"fail\",\"data\":\"bad_token\"}"));
        assertFalse(Server.Utils.isBadToken("{\"result\":\"success\",\"data\":\"bad_token\"}"));
        assertFalse(Server.Utils.isBadToken("{\"result\":\"fail\",\"data\":\"1\"}"));
        assertFalse(Server.Utils.isBadToken("{\"result\":\"fail\",\"data\":{\"reason\":\"bad_token\"}}"));
        assertFalse(Server.Utils.isBadToken("<html>bad_token</html>"));
        assertFalse(Server.Utils.isBadToken(""));
    }
}
