/*
 * A Robolectric test checking that a failed login with a wrong password reports the localized
 * message for that error. Setup logs out through the shared listener only when someone is logged
 * in, waits for the answer, and then clears mResult. The quickRegister helper creates the account
 * and then logs out, so the test can call login against an existing address with a bad password.
 */
package com.alvovan.lib.managers;

import static org.junit.Assert.assertEquals;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.R;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.listeners.QuickRegisterListener;
import com.alvovan.lib.server.common.ServerError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    private final AtomicReference<Object> mResult = new AtomicReference<>();

    /**
     * Every callback stores something. The two "already" cases store marker strings, so a wait
     * still ends when no request is sent.
     */
    private final LoginListener mLoginListener = new LoginListener() {
        @Override
        public void alreadyLoggedIn() {
            mResult.set("already in");
        }

        @Override
        public void alreadyLoggedOut() {
            mResult.set("already out");
        }

        @Override
        public void onRequestSucceed(Object result) {
            mResult.set(result);
        }

        @Override
        public void onError(ServerError e) {
            mResult.set(e);
        }
    };

    @Before
    public void setUp() throws Exception {
        AppServer.pointApp();
        // Logout is awaited only when logged in; mResult is cleared afterwards so the test's first
        // wait does not see the logout's answer.
        if (LoginManager.getInstance().isLoggedIn()) {
            LoginManager.getInstance().logout(mLoginListener);
            AppServer.await(() -> mResult.get() != null);
        }
        mResult.set(null);
    }

    /** Registers, then logs out, so that a login follows. */
    private void quickRegister(String email, String password) throws InterruptedException {
        // The three "1" arguments are fixed values for the fields after the password.
        RequestsManager.getInstance().quickRegister(email, password, "1", "1", "1", new QuickRegisterListener() {
            @Override
            public void onSuccess(Object data, boolean isObjectData) {
                mResult.set(data);
            }

            @Override
            public void onError(String message) {
                mResult.set(message);
            }
        });
        AppServer.await(() -> mResult.get() != null);
        // The logout is not awaited here; mResult is cleared right away so the next wait starts
        // empty.
        LoginManager.getInstance().logout(mLoginListener);
        mResult.set(null);
    }

    @Test
    public void aWrongPasswordGivesTheMessageOfItsCode() throws Exception {
        quickRegister("other@example.com", "secret2");

        LoginManager.getInstance().login("other@example.com", "nope", mLoginListener);
        AppServer.await(() -> mResult.get() != null);

        // The cast expects onError; if the login succeeded, a non-ServerError result makes the
        // cast throw and the test fail.
        assertEquals(AlvoVanApplication.getStr(R.string.the_password_you_entered_is_incorrect_please_try_again),
                ((ServerError) mResult.get()).getMessage());
    }
}
