/*
 * Picks the onboarding screen to show from what the user has already answered locally, what the
 * server profile already holds, the login state and the controller's profile flags. Every move
 * goes through scrollTo, which records the screen and then tells the ScrollListener. process
 * starts from the current screen once it is past the welcome screen, and otherwise decides from
 * scratch. Profile updates are asynchronous, and both their success and error callbacks resume the
 * flow by calling process or scrollProcessLoginState again.
 */
package it.alvovan.market.views.onboarding;

import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.server.listeners.UpdateProfileListener;
import com.alvovan.lib.utils.AgeLanguageUtils;

import static it.alvovan.market.views.onboarding.OnBoardingScreen.*;

public class OnBoardingState
{
    /**
     * Null until the first scrollTo, or until the shortcut in process assigns it directly.
     */
    private OnBoardingScreen currentScreen;
    private final ScrollListener listener;

    OnBoardingState(ScrollListener listener)
    {
        this.listener = listener;
    }

    private void scrollTo(OnBoardingScreen screen)
    {
        // Updated before the listener is notified, so a listener that reads getCurrentScreen sees
        // the target screen.
        currentScreen = screen;
        listener.scrollTo(screen);
    }

    void process()
    {
        boolean userTypeScreenPassed = AgeLanguageUtils.isUserTypeScreenPassed();
        boolean ageLangScreenPassed = AgeLanguageUtils.isAgeLangScreenPassed();
        boolean serverUserTypeExists = AgeLanguageUtils.isServerUserTypeExists();
        boolean serverLangAndAgeExists = AgeLanguageUtils
                .isServerLangExists() && AgeLanguageUtils.isServerAgeExists();

        boolean userTypeSet = userTypeScreenPassed || serverUserTypeExists;
        boolean ageAndLangSet = ageLangScreenPassed || serverLangAndAgeExists;

        // Only a screen whose index is above the welcome screen's continues from the current step;
        // null or the welcome screen falls through to the full decision below.
        if (currentScreen != null && currentScreen.getIndex() > WELCOME_SCREEN.getIndex())
        {
            if (currentScreen == USERTYPE_SELECT_SCREEN)
            {
                if (userTypeSet && ageAndLangSet)
                {
                    // Assigned without scrolling so that the re-entrant process() call takes the
                    // language/age branch and skips that screen: anonymous users go to login,
                    // logged-in users go to processLoginState.
                    currentScreen = LANGUAGE_AGE_SCREEN;
                    // A logged-in user whose profile fields are missing gets a profile update
                    // first, and either outcome re-runs process; otherwise process re-runs
                    // immediately.
                    if (LoginManager.getInstance().isLoggedIn() && !OnBoardingController
                            .getInstance().profileFieldsSet())
                        OnBoardingController.getInstance().updateProfile(new
                                                                         UpdateProfileListener
                                                                         ()
                {
                    @Override
                    public void onProfileFetched(int responseCode)
                    {
                        process();
                    }

                    @Override
                    public void onErrorOccurred(Exception error)
                    {
                        process();
                    }
                });
                    else
                        process();
                    return;
                }
                else
                    scrollTo(LANGUAGE_AGE_SCREEN);
            }
            else if (currentScreen == LANGUAGE_AGE_SCREEN)
            {
                // After language and age, an anonymous user must log in before the profile checks
                // in processLoginState.
                if (!LoginManager.getInstance().isLoggedIn())
                {
                    scrollTo(LOGIN_SCREEN);
                    return;
                }
                processLoginState();
            }
            else if (currentScreen == LOGIN_SCREEN)
            {
                processLoginState();
            }
            else if (currentScreen == COMPLETE_REGISTRATION)
            {
                // Reaching this branch while registration completion is current ends onboarding.
                OnBoardingController.getInstance().finish();
            }
            // Any other current screen past welcome leaves the state unchanged.
            return;
        }

        // A user who finished onboarding before skips the selection screens and only needs login
        // or the profile checks.
        if (OnBoardingController.getInstance().isOnBoardingPassedAlready())
        {
            if (!LoginManager.getInstance().isLoggedIn())
                scrollTo(LOGIN_SCREEN);
            else
            {
                processLoginState();
            }
            return;
        }
        // The first launch always shows welcome first; after that, an anonymous user is sent to
        // the first missing step, or to login when both are set.
        if (Repository.getInstance().getSettingsWrapper().isFirstTimeWelcomeLaunch())
            scrollTo(WELCOME_SCREEN);
        else if (!LoginManager.getInstance().isLoggedIn())
        {
            // Example: not logged in, user type passed locally, age and language neither passed
            // nor on the server, so the user goes to the language/age screen.
            if (!ageAndLangSet || !userTypeSet)
            {
                if (userTypeSet)
                    scrollTo(LANGUAGE_AGE_SCREEN);
                else
                    scrollTo(USERTYPE_SELECT_SCREEN);

            }
            else
                scrollTo(LOGIN_SCREEN);
        }
        else if (!OnBoardingController.getInstance().profileFieldsSet())
        {
            // Logged in but without the basic profile fields, the user restarts at user-type
            // selection.
            scrollTo(USERTYPE_SELECT_SCREEN);
        }
        //not complete  reg.and next screen is complete reg.
        else if (!OnBoardingController
                .getInstance().profileExtendedFieldsSet())
            scrollTo(COMPLETE_REGISTRATION);
    }

    /**
     * Routes a logged-in user to user type first, then language/age, before any completion step.
     */
    private void processLoginState()
    {
        boolean userTypeScreenPassed = AgeLanguageUtils.isUserTypeScreenPassed();
        boolean ageLangScreenPassed = AgeLanguageUtils.isAgeLangScreenPassed();
        boolean serverUserTypeExists = AgeLanguageUtils.isServerUserTypeExists();
        boolean serverLangExist = AgeLanguageUtils.isServerLangExists();
        boolean serverLangAndAgeExists = serverLangExist && AgeLanguageUtils.isServerAgeExists();

        boolean userTypeSet = userTypeScreenPassed || serverUserTypeExists;
        boolean ageAndLangSet = ageLangScreenPassed || serverLangAndAgeExists;
        if (!userTypeSet)
            scrollTo(USERTYPE_SELECT_SCREEN);
        else if (!ageAndLangSet)
            scrollTo(LANGUAGE_AGE_SCREEN);
        else if (!serverLangAndAgeExists || !serverUserTypeExists)
        {
            // Both answers are known, but at least one comes only from local screens, so the
            // profile is pushed to the server before continuing on success or error.
            OnBoardingController.getInstance().updateProfile(new UpdateProfileListener()
            {
                @Override
                public void onProfileFetched(int responseCode)
                {
                     scrollProcessLoginState();
                }

                @Override
                public void onErrorOccurred(Exception error)
                {
                    scrollProcessLoginState();
                }

            });
        }
        else
            scrollProcessLoginState();

    }

    /**
     * Extended profile fields decide between the registration-completion screen and finishing
     * onboarding.
     */
    private void scrollProcessLoginState()
    {
        if (!OnBoardingController.getInstance().profileExtendedFieldsSet())
            scrollTo(COMPLETE_REGISTRATION);
        else
            OnBoardingController.getInstance().finish();
    }


    /**
     * A non-null screen is shown without any checks; null recomputes the screen through process.
     */
    public void processTo(final OnBoardingScreen screen)
    {
        if (screen != null)
        {
            scrollTo(screen);
            return;
        }
        process();
    }

    public OnBoardingScreen getCurrentScreen()
    {
        return currentScreen;
    }


    /**
     * Receives each screen change; the implementation performs the actual scrolling.
     */
    interface ScrollListener
    {
        void scrollTo(OnBoardingScreen screen);
    }
}
