/*
 * Robolectric tests of RequestsManager's account requests. One test stores the onboarding choices
 * through AgeLanguageUtils and sends them with quickRegister. It then passes the returned profile
 * string through ProfileFetchManager and checks that the current account carries the email, a
 * positive user id and each choice. The other test registers an address and checks that
 * emailLookup returns that account's id for it and -1 for an unknown address. Callbacks write into
 * mResult, which AppServer.await polls.
 */
package com.alvovan.lib.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.enums.UserType;
import com.alvovan.lib.listeners.EmailLookupListener;
import com.alvovan.lib.listeners.QuickRegisterListener;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.server.ProfileFetchManager;
import com.alvovan.lib.utils.AgeLanguageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RequestsManagerAccountsTest {

    /**
     * Any non-null value ends an await; lookUp clears it before each request.
     */
    private final AtomicReference<Object> mResult = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        AppServer.pointApp();
        LoginManager.getInstance().logout(null);
    }

    @Test
    public void quickRegisterCreatesTheAccountWithTheOnboardingChoices() throws Exception {
        // The onboarding's screens, passed: a teacher, age group 2, language 3.
        AgeLanguageUtils.setSelectedType(UserType.TEACHER.getId());
        // Each screen-passed call follows that screen's choices, in the order the onboarding makes
        // them.
        AgeLanguageUtils.userTypeScreenPassed();
        AgeLanguageUtils.setSelectedAge(2);
        AgeLanguageUtils.setSelectedLanguage(3);
        AgeLanguageUtils.ageLangScreenPassed();
        // The nanoTime suffix keeps the address new on every run.
        String email = "teacher" + System.nanoTime() + "@example.com";
        // isObjectData is captured separately because mResult holds only the data.
        AtomicReference<Boolean> isObject = new AtomicReference<>();

        // As OnBoardingController.quickRegister sends them; its caller reads the answer as the profile.
        RequestsManager.getInstance().quickRegister(email, "secret1", String.valueOf(AgeLanguageUtils.getUserType()),
                String.valueOf(AgeLanguageUtils.getLanguageId()), String.valueOf(AgeLanguageUtils.getAgeId()),
                new QuickRegisterListener() {
                    @Override
                    public void onSuccess(Object data, boolean isObjectData) {
                        isObject.set(isObjectData);
                        mResult.set(data);
                    }

                    @Override
                    public void onError(String message) {
                        mResult.set(message);
                    }
                });
        AppServer.await(() -> mResult.get() != null);
        // Comparing with Boolean.TRUE also fails when the error branch ran and the flag was never
        // set.
        assertEquals(Boolean.TRUE, isObject.get());
        // The data is cast to String and handed to the profile processor; the current account read
        // next is the one it produced.
        ProfileFetchManager.getInstance().processProfileObject((String) mResult.get(), true);

        Account account = LoginManager.getInstance().getCurrentAccount();
        assertEquals(email, account.getEmail());
        assertTrue(account.getUser_pk() > 0);
        assertEquals(UserType.TEACHER.getId(), account.getUserType());
        assertEquals(2, account.getPreferredAgeGroup());
        assertEquals(3, account.getPreferredLanguage());
    }

    @Test
    public void emailLookupGivesTheIdOfAKnownAddressAndMinusOneOtherwise() throws Exception {
        String email = "lookup" + System.nanoTime() + "@example.com";
        // Registering makes this account current, so its user_pk is the id the lookup should
        // return.
        AppServer.register(email);

        assertEquals(LoginManager.getInstance().getCurrentAccount().getUser_pk(), lookUp(email));
        // An unknown fresh address is expected to give -1 instead of an error.
        assertEquals(-1, lookUp("nobody" + System.nanoTime() + "@example.com"));
    }

    /**
     * Returns whatever the callback stored: a boxed id on success or the message String on error,
     * so an error fails the equality check instead of throwing.
     */
    private Object lookUp(String email) throws InterruptedException {
        mResult.set(null);
        RequestsManager.getInstance().emailLookup(email, new EmailLookupListener() {
            @Override
            public void onUserSearch(int userId) {
                mResult.set(userId);
            }

            @Override
            public void onError(String message) {
                mResult.set(message);
            }
        });
        AppServer.await(() -> mResult.get() != null);
        return mResult.get();
    }
}
