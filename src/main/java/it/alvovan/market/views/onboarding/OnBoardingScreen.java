/*
 * Lists the onboarding screens, pairing each with a numeric index and the Fragment class that
 * renders it. The controller passes getIndex to the activity's setCurrentItem, and valueOf(int)
 * turns an index back into a fresh fragment.
 */
package it.alvovan.market.views.onboarding;

import android.support.v4.app.Fragment;

import com.alvovan.lib.application.AlvoVanApplication;

import it.alvovan.market.views.onboarding.screens.OnBoardPageAgeLanguage;
import it.alvovan.market.views.onboarding.screens.OnBoardPageCompleteRegistration;
import it.alvovan.market.views.onboarding.screens.OnBoardPageJoin;
import it.alvovan.market.views.onboarding.screens.OnBoardPageUserType;
import it.alvovan.market.views.onboarding.screens.OnBoardPageWelcome;

public enum OnBoardingScreen {

    /**
     * Indices run from 1 to 5 in declaration order.
     */
    WELCOME_SCREEN (1, OnBoardPageWelcome.class),
    USERTYPE_SELECT_SCREEN (2, OnBoardPageUserType.class),
    LANGUAGE_AGE_SCREEN(3, OnBoardPageAgeLanguage.class),
    LOGIN_SCREEN (4, OnBoardPageJoin.class),
    COMPLETE_REGISTRATION (5, OnBoardPageCompleteRegistration.class);

    private final int index;
    private final Class<? extends Fragment> type;

    OnBoardingScreen(int index, Class<? extends Fragment> fragmentType) {
        this.index = index;
        this.type = fragmentType;
    }

    /**
     * Overloads the enum's own valueOf(String). It searches the constants in order and, on a
     * match, creates a new fragment by class name on every call. Unmatched indices such as 0 or 6
     * return null.
     */
    public static Fragment valueOf(int index) {
        for (OnBoardingScreen screen : values()) {
            if (screen.index == index) {
                return Fragment.instantiate(AlvoVanApplication.getApplicationInstance().getBaseContext(),
                    screen.type.getName());
            }
        }

        return null;
    }

    public int getIndex() {
        return index;
    }
}
