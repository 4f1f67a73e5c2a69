/*
 * Works out the age group, language and user type used by the app, preferring the value on the
 * current account and falling back to values stored locally in ComplexPreferences. The setters
 * write the local keys, and the getters read them back. Two "screen passed" flags record
 * onboarding progress, and a flag only counts while the matching local value is still valid. In
 * these checks 0 means "not set" for age and language, and UNDEFINED or UNKNOWN means no valid
 * user type.
 */
package com.alvovan.lib.utils;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.alvovan.lib.enums.UserType;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.model.Account;

public class AgeLanguageUtils {
    /**
     * The two NOT_SET values are the defaults for missing preference keys. The two ALL_ values are
     * what the getters return when nothing is set anywhere.
     */
    private static final int AGE_NOT_SET = 0;
    private static final int LANG_NOT_SET = 0;
    private static final int ALL_LANGUAGES = -1;
    private static final int ALL_AGES = -1;

    /**
     * A valid account language overrides the local one. For example, with local 3 and account 5
     * the result is 5. With local 0 and no account, or an account language of 0, the result is
     * ALL_LANGUAGES (-1).
     */
    public static int getLanguageId() {
        int idLang = getLocalLanguage();

        if (isServerLangExists()) {
            idLang = LoginManager.getInstance().getCurrentAccount().getPreferredLanguage();
        }

        if (AgeLanguageUtils.LANG_NOT_SET != idLang) {
            return idLang;
        }
        return ALL_LANGUAGES;
    }

    public static int getLocalLanguage() {
        return ComplexPreferences.getInstance().getInteger("app_language_id", LANG_NOT_SET);
    }

    /**
     * Same precedence as getLanguageId: a non-zero account age group wins, then the local value,
     * then ALL_AGES (-1).
     */
    public static int getAgeId() {
        int idAge = getLocalAge();

        if (isServerAgeExists()) {
            idAge = LoginManager.getInstance().getCurrentAccount().getPreferredAgeGroup();
        }

        if (AgeLanguageUtils.AGE_NOT_SET != idAge) {
            return idAge;
        }
        return ALL_AGES;
    }

    public static int getLocalAge() {
        return ComplexPreferences.getInstance().getInteger("app_age_id", AGE_NOT_SET);
    }

    public static int getUserType() {
        return getUserType(false);
    }

    /**
     * A valid account type overrides the local one. An invalid result becomes -1 unless
     * returnUnknown is set. For example, with a local UNDEFINED and no account, the default
     * returns -1, while getUserType(true) returns UNDEFINED's id.
     */
    public static int getUserType(boolean returnUnknown) {
        int result = getLocalType();

        if (isServerUserTypeExists()) {
            result = LoginManager.getInstance().getCurrentAccount().getUserType();
        }

        return isUserTypeValid(result) || returnUnknown ? result : -1;
    }

    public static int getLocalType() {
        return ComplexPreferences.getInstance().getInteger("onboarding_type", UserType.UNDEFINED.getId());
    }

    public static boolean isUserTypeValid(int userType) {
        // UserType.get must map every stored int to a constant. The switch would throw on a null
        // result.
        switch (UserType.get(userType)) {
            case UNDEFINED:
            case UNKNOWN:
                return false;
            default:
                return true;
        }
    }

    /**
     * The flag alone is not enough: resetting the local type to UNDEFINED or UNKNOWN makes this
     * false again.
     */
    public static boolean isUserTypeScreenPassed() {
        return ComplexPreferences.getInstance().getBoolean("user_type_screen_passed", false) && isUserTypeValid(getLocalType());
    }

    public static boolean isAgeLangScreenPassed() {
        return ComplexPreferences.getInstance().getBoolean("age_lang_screen_passed", false) && isAgeValid(getLocalAge()) && isLangValid(getLocalLanguage());
    }

    /**
     * A null account counts as "no server value", so the getters never call methods on a missing
     * account.
     */
    public static boolean isServerUserTypeExists() {
        Account account = LoginManager.getInstance().getCurrentAccount();
        return account != null && isUserTypeValid(account.getUserType());
    }

    public static boolean isUserTypeExists() {
        return isServerUserTypeExists() || isUserTypeValid(getLocalType());
    }

    public static boolean isServerLangExists() {
        Account account = LoginManager.getInstance().getCurrentAccount();
        return account != null && isLangValid(account.getPreferredLanguage());
    }

    public static boolean isServerAgeExists() {
        Account account = LoginManager.getInstance().getCurrentAccount();
        return account != null && isAgeValid(account.getPreferredAgeGroup());
    }

    public static void setSelectedAge(int id) {
        ComplexPreferences.getInstance().putInteger("app_age_id", id);
    }

    public static void ageLangScreenPassed() {
        ComplexPreferences.getInstance().putBoolean("age_lang_screen_passed", true);
    }

    public static void setSelectedLanguage(int id) {
        ComplexPreferences.getInstance().putInteger("app_language_id", id);
    }

    public static void setSelectedType(int id) {
        ComplexPreferences.getInstance().putInteger("onboarding_type", id);
    }

    public static void userTypeScreenPassed() {
        ComplexPreferences.getInstance().putBoolean("user_type_screen_passed", true);
    }

    /**
     * Only the two onboarding flags are removed; the selected age, language and type stay stored.
     * The explicit commit persists the removals.
     */
    public static void clearFlags() {
        ComplexPreferences.getInstance().removeObject("user_type_screen_passed");
        ComplexPreferences.getInstance().removeObject("age_lang_screen_passed");
        ComplexPreferences.getInstance().commit();
    }

    public static boolean isAgeValid(int ageId) {
        return ageId != AGE_NOT_SET;
    }

    public static boolean isLangValid(int langId) {
        return langId != LANG_NOT_SET;
    }
}
