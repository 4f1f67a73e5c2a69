package com.alvovan.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.listeners.PublishOptionsListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.listeners.UpdateProfileListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PublishOptionsManagerTest {

    private final AtomicReference<Object> mResult = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        AppServer.pointApp();
        LoginManager.getInstance().logout(null);
    }

    @Test
    public void theAgeAndLanguageChosenFromTheOptionsAreSentAndKept() throws Exception {
        AppServer.register("options" + System.nanoTime() + "@example.com");

        // As AgeLanguageView fills its wheels.
        PublishOptionsManager.loadPublishOptions(new PublishOptionsListener() {
            @Override
            public void onResponse(PublishOptionsResponse response) {
                mResult.set(response);
            }

            @Override
            public void onOffline() {
                mResult.set("offline");
            }
        });
        AppServer.await(() -> mResult.get() != null);
        PublishOptionsResponse.Data options = ((PublishOptionsResponse) mResult.get()).data;
        assertFalse(options.languages.isEmpty());
        int language = options.languages.get(options.languages.size() - 1).id;
        int age = options.age_groups.get(options.age_groups.size() - 1).id;

        // As AgeLanguageView.nextButtonClick saves the choice and sends it.
        AgeLanguageUtils.setSelectedAge(age);
        AgeLanguageUtils.setSelectedLanguage(language);
        Account account = LoginManager.getInstance().getCurrentAccount();
        account.setPreferredLanguage(language);
        account.setPreferredAgeGroup(age);
        mResult.set(null);
        RequestsManager.getInstance().updateAgeLanguage("Onboarding_profile_update", new RequestListener() {
            @Override
            public void onRequestSucceed(Object response) {
                LoginManager.getInstance().setCurrentAccount(account);
                mResult.set(response);
            }

            @Override
            public void onError(ServerError error) {
                mResult.set(error);
            }
        });
        AppServer.await(() -> mResult.get() != null);

        // The server's profile now holds them, and the app's requests carry them.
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
        assertEquals(0, mResult.get());
        assertEquals(age, LoginManager.getInstance().getCurrentAccount().getPreferredAgeGroup());
        assertEquals(language, LoginManager.getInstance().getCurrentAccount().getPreferredLanguage());
        assertEquals(age, AgeLanguageUtils.getAgeId());
        assertEquals(language, AgeLanguageUtils.getLanguageId());
    }
}
