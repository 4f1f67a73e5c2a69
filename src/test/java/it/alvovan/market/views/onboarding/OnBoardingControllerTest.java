/*
 * Drives OnBoardingController through OnBoardingActivity against AppServer. begin starts the
 * onboarding at a given screen, or at the default when null. attach then finds the
 * OnBoardingActivity intent among the started ones and builds that activity. screen() idles the
 * main looper and returns the fragment currently shown. The tests walk from welcome through user
 * type and age to join, and reach join from the user type screen after the age is chosen. They log
 * in from the join screen, both directly and after a login link with a bad token. They also log in
 * after a second login screen opens while the first screen's address lookup is held. The last test
 * checks the age needed to complete registration.
 */
package it.alvovan.market.views.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.listeners.OnBoardingStateListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.views.wheel.AgeWheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import it.alvovan.market.AlvoVanPlayer;
import it.alvovan.market.R;
import it.alvovan.market.SplashScreenActivity;
import it.alvovan.market.activities.OnBoardingActivity;
import it.alvovan.market.views.onboarding.screens.OnBoardPageAgeLanguage;
import it.alvovan.market.views.onboarding.screens.OnBoardPageJoin;
import it.alvovan.market.views.onboarding.screens.OnBoardPageUserType;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingControllerTest {

    /**
     * Replaced by every attach, so after a second begin or requireLogin all helpers act on the
     * newest activity.
     */
    private OnBoardingActivity mActivity;

    @Before
    public void setUp() throws Exception {
        AppServer.pointApp();
    }

    /**
     * Its callbacks do nothing; the tests watch the screens and LoginManager instead.
     */
    private final OnBoardingStateListener mListener = new OnBoardingStateListener() {
        public void onBeginned() { }
        public void onFinished(boolean loggedIn) { }
        public void notRequired() { }
    };

    /** The onboarding as it starts when required: its activity, then screen after screen. */
    private void begin(OnBoardingScreen screen) throws InterruptedException {
        OnBoardingController.getInstance().beginOnBoarding(RuntimeEnvironment.getApplication(), mListener, screen);
        attach();
    }

    /** Opens the onboarding activity that was started, passing over any other started first. */
    private void attach() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] started = {null};
        AppServer.await(() -> {
            // Each poll consumes one started intent. Intents for other activities are dropped, and
            // once the onboarding intent is found it is kept.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && OnBoardingActivity.class.getName().equals(next.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        });
        mActivity = Robolectric.buildActivity(OnBoardingActivity.class, started[0]).setup().get();
        // Idling commits the first fragment transaction before screen() is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment screen() {
        // Without idling first, a click's pending transaction is not yet committed and the
        // previous screen would be returned.
        shadowOf(Looper.getMainLooper()).idle();
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void leadsFromWelcomeThroughUserTypeAndAgeToJoin() throws Exception {
        begin(null);
        screen().getView().findViewById(R.id.letsgo_btn).performClick();

        assertTrue(screen() instanceof OnBoardPageUserType);
        screen().getView().findViewById(R.id.parent_icon).performClick();
        screen().getView().findViewById(R.id.next_button).performClick();

        assertTrue(screen() instanceof OnBoardPageAgeLanguage);
        AgeWheelView ages = screen().getView().findViewById(R.id.age_wheel);
        // The wheel fills after the screen shows; more than one item ensures index 1 exists for
        // setCurrentItem(1).
        AppServer.await(() -> ages.count() > 1);
        ages.setCurrentItem(1);
        screen().getView().findViewById(R.id.next_button).performClick();

        assertTrue(screen() instanceof OnBoardPageJoin);
    }

    /** Logged out, with the age and language already chosen: Next on the user type screen leads to join. */
    @Test
    public void aUserTypeChosenAfterTheAgeAndLanguageLeadsToJoin() throws Exception {
        registerAndLogOut("typed@example.com");
        begin(OnBoardingScreen.LANGUAGE_AGE_SCREEN);
        AgeWheelView ages = screen().getView().findViewById(R.id.age_wheel);
        AppServer.await(() -> ages.count() > 1);
        ages.setCurrentItem(1);
        screen().getView().findViewById(R.id.next_button).performClick();
        assertTrue(screen() instanceof OnBoardPageJoin);

        // A second begin builds a new activity, and mActivity now refers to it.
        begin(OnBoardingScreen.USERTYPE_SELECT_SCREEN);
        screen().getView().findViewById(R.id.parent_icon).performClick();
        screen().getView().findViewById(R.id.next_button).performClick();

        assertTrue(screen() instanceof OnBoardPageJoin);
    }

    /** A new account, logged out again. */
    private static void registerAndLogOut(String email) throws Exception {
        AppServer.register(email);
        // Only onRequestSucceed sets the flag, so the await ends only after a successful logout.
        boolean[] out = {false};
        LoginManager.getInstance().logout(new LoginListener() {
            public void onRequestSucceed(Object response) { out[0] = true; }
            public void alreadyLoggedIn() { }
            public void alreadyLoggedOut() { }
            public void onError(ServerError serverError) { }
        });
        AppServer.await(() -> out[0]);
    }

    @Test
    public void logsInFromTheJoinScreen() throws Exception {
        registerAndLogOut("joiner@example.com");
        ((AlvoVanPlayer) RuntimeEnvironment.getApplication()).requireLogin(mListener);
        // requireLogin starts the onboarding activity, and attach builds it.
        attach();
        typeOnTheJoinScreen("joiner@example.com");
        logInWithTheTypedAddress();
    }

    @Test
    public void aLoginLinkWithABadTokenLeavesTheLoginToThePassword() throws Exception {
        registerAndLogOut("linked@example.com");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("it.alvovan://login/nosuchtoken"));
        // The splash screen receives the login link; attach then skips any other activity it
        // starts and opens the onboarding one.
        Robolectric.buildActivity(SplashScreenActivity.class, link).setup();
        attach();
        typeOnTheJoinScreen("linked@example.com");
        logInWithTheTypedAddress();
    }

    @Test
    public void aLoginReopenedWhileALookupWaitsStillLogsIn() throws Exception {
        registerAndLogOut("reopened@example.com");
        ((AlvoVanPlayer) RuntimeEnvironment.getApplication()).requireLogin(mListener);
        attach();
        // A real second passes, so the address set below comes after the one-second window.
        Thread.sleep(1000);
        // The replacement server answers under its own lock: while it is held here, the lookup of
        // the address pasted past the one-second window waits, and the next is typed on a new screen.
        synchronized (AppServer.pointApp()) {
            ((EditText) screen().getView().findViewById(R.id.email)).setText("nobody@example.com");
            ((AlvoVanPlayer) RuntimeEnvironment.getApplication()).requireLogin(mListener);
            // Built inside the lock, so the address is typed on the new screen while the old
            // screen's lookup still waits.
            attach();
            typeOnTheJoinScreen("reopened@example.com");
        }
        // Leaving the lock lets the held lookup answer, yet the login must still go through with
        // the new screen's address.
        logInWithTheTypedAddress();
    }

    /** Types the e-mail key by key on the join screen. */
    private void typeOnTheJoinScreen(String email) {
        assertTrue(screen() instanceof OnBoardPageJoin);
        EditText box = screen().getView().findViewById(R.id.email);
        // Appending one character at a time fires the box's text watchers once per key, as typing
        // would, rather than once for the whole address.
        for (char key : email.toCharArray()) {
            box.append(String.valueOf(key));
        }
    }

    /** Waits for the lookups and any run again, then logs in with the password and the Login button. */
    private void logInWithTheTypedAddress() throws Exception {
        // Each of the three rounds sleeps one real second so server lookups can answer, then
        // advances the looper one second so posted and delayed work runs.
        for (int second = 0; second < 3; second++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        Button join = screen().getView().findViewById(R.id.join_button);
        // The button must read Login before the password is entered and it is clicked.
        AppServer.await(() -> join.getText().toString().equals(mActivity.getString(R.string.Login)));
        ((PairHintEditText) screen().getView().findViewById(R.id.password)).setText("secret1");
        join.performClick();

        // The wait needs both the login and a move off the join screen before the next screen is
        // checked.
        AppServer.await(() -> LoginManager.getInstance().isLoggedIn() && !(screen() instanceof OnBoardPageJoin));
        assertTrue(screen() instanceof OnBoardPageUserType);
    }

    @Test
    public void completesRegistrationOnlyFromTheMinimumConsentAge() throws Exception {
        AppServer.register("grownup@example.com");
        begin(OnBoardingScreen.COMPLETE_REGISTRATION);
        ((EditText) screen().getView().findViewById(R.id.name)).setText("Ann Lee");
        // Birth years are computed from the current year, so the ages stay fixed whenever the test
        // runs.
        int year = Calendar.getInstance().get(Calendar.YEAR);

        // In a year Y, birth year Y-15 is under the limit: done shows a dialog and the activity
        // keeps running.
        OnBoardingController.getInstance().setSelectedYear(year - 15);
        screen().getView().findViewById(R.id.done_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(mActivity.isFinishing());

        ShadowDialog.getLatestDialog().dismiss();
        // Birth year Y-16 is accepted: the activity finishes and the account stores Y-16 as its
        // year of birth.
        OnBoardingController.getInstance().setSelectedYear(year - 16);
        screen().getView().findViewById(R.id.done_button).performClick();
        AppServer.await(() -> mActivity.isFinishing());
        assertEquals((long) (year - 16), (long) LoginManager.getInstance().getCurrentAccount().getYear_of_birth());
    }
}
