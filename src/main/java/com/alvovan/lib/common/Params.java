/*
 * Gathers shared constants for the app: keys for preferences and screen state, deep-link schemes
 * and paths, store link parts, and a few numeric limits. The deep-link prefixes are built from
 * AlvoVanApplication's scheme and host when this class initializes, so changing those two values
 * changes every prefix below.
 */
package com.alvovan.lib.common;

import com.alvovan.lib.application.AlvoVanApplication;

public class Params {

    public static final String CONTEXT_PREFIX = "context";
    public static final String ALBUM_PREFIX_ON_SERVER = "AndroidGame";
    public static String ALVOVAN_TEMP_FOLDER_NAME = "AlvovanTemp";
    public static final String SHARED_PREF_KEY_ACCOUNT = "Account";
    public static final String OUTER_LINK_SCHEMA = "safari";
    public static final String DEEP_LINK_SCHEMA = AlvoVanApplication.DEEP_LINK_SCHEMA;
    public static final String DEEP_LINK_HTTP_HOST = AlvoVanApplication.DEEP_LINK_HTTP_HOST;
    public static final String DEEP_LINK_HTTP_PATH_PREFIX = "/application";
    public static final String DEEP_LINK_HTTP_ACTIVITIES_PREFIX = "/activities";
    public static final String DEEP_LINK_NEWS_SCHEMA = DEEP_LINK_SCHEMA + "://news/";
    public static final String DEEP_LINK_PLAY_SCHEMA = DEEP_LINK_SCHEMA + "://appstore_popup/";
    public static final String DEEP_LINK_INVITE_SCHEMA = DEEP_LINK_SCHEMA + "://invite/";
    public static final String DEEP_LINK_SHARE_COURSE_SCHEMA = DEEP_LINK_SCHEMA + "://share_url/";
    public static final String DEEP_LINK_OFFER_SCHEMA = DEEP_LINK_SCHEMA + "://offer/";
    public static final String DEEP_LINK_GAME_ID = "http://www.kidsgames.example/activities/albumStore/";
    public static final String GAME_PATH = "game_app_path";
    public static final String NEWS_URL = "news_url";
    public static final String GAME_STORE_PK = "game_store_pk";

    /**
     * Keys for the stored age and language choices, and flags recording whether the age/language
     * and user-type screens have been passed.
     */
    public static final String APP_AGE_ID = "app_age_id";
    public static final String APP_LANGUAGE_ID = "app_language_id";
    public static final String AGE_LANG_SCREEN_PASSED = "age_lang_screen_passed";
    public static final String USER_TYPE_SCREEN_PASSED = "user_type_screen_passed";

    public static final String ONBOARDING_TYPE = "onboarding_type";
    public static final String OPEN_LOGIN_POPOVER_KEY = "open_login_popover";
    public static final String PLAY_FOREVER_MODE_STATE_KEY = "play_forever_mode_state";

    /**
     * A length in characters; passwords shorter than six fall below this minimum.
     */
    public static final int MIN_DIGITS_OF_PASSWORD = 6;
    public static final String MAIN_PACKAGE_NAME = "it.alvovan.market";
    /**
     * Ends with the "id=" query parameter, so a package name such as MAIN_PACKAGE_NAME is appended
     * straight after it with no separator.
     */
    public static final String GOOGLE_PLAY_SEARCH_PREFIX = "https://play.google.com/store/apps/details?id=";
    public static final int GAMES_THRESHOLD_FOR_SHOWING_RATE_US = 7;
    public static final String OPEN_SOURCE_LICENSES = "open_source_licenses";
    public static final String ARTIST_SEARCH_KEY = "ARTIST_SEARCH_KEY";
}
