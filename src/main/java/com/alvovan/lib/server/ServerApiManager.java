/*
 * Builds the URLs the app calls on its server, plus a few fixed external links. Nearly every
 * builder joins a relative path to the base URL through concatBaseUrl and then passes it to
 * getFullURL, which appends bundle_id and ver plus any extra parameters as a query string. Some
 * builders then concatenate more parameters with "&", which works because getFullURL has already
 * opened the query. The shared state is the non-final static fields such as SERVER_API_PROD and
 * API_VERSION, which are read each time a URL is built.
 */
package com.alvovan.lib.server;

import android.net.Uri;
import android.text.TextUtils;

import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.enums.SkipReason;
import com.alvovan.lib.managers.LoginManager;

import java.util.HashMap;
import java.util.Map;

public class ServerApiManager {
    public final static String RATE_US_ON_GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=it.alvovan.market";
    public final static String FACEBOOK_NEW_CONNECT_REQUEST_URL = "community/api/facebook_connect/";
    public final static String GOOGLE_CONNECT_REQUEST_URL = "community/api/google_connect/";
    public final static String LOGOUT_REQUEST_URL = "community/api/logout/";
    public final static String REGISTER_GCM_REQUEST_URL = "community/api/gcm/register/";
    public final static String STICKER_REQUEST_URL = "store/api/stickers/";
    public final static String STICKER_REPORT_PATH = "reports/api/sticker/";
    public static final String LIKE_ALBUM_URL = "community/api/album/%s/like";
    public final static String QR_LEARN_MORE_URL = "http://blog.app.example/qr-login/?utm_source=sign-in&utm_medium=app";
    public final static String TT_TOKEN_VALUE = "YOUR_TT_TOKEN";
    public static final String MARKET_PATH = "activities/";
    public static final String RECOVER_PATH = "account/recover/";
    /**
     * Read on every call to the base URL builders rather than captured once, so assigning a new
     * host changes every URL built afterwards.
     */
    public static String SERVER_API_PROD = AlvoVanApplication.DEEP_LINK_HTTP_HOST;
    public static String FAQ_URL = AlvoVanApplication.FAQ_URL;
    public static String TERMS_PRIVACY_URL = AlvoVanApplication.TERMS_PRIVACY_URL;
    public static String SUBSCRIPTION_INFO_URL = AlvoVanApplication.SUBSCRIPTION_INFO_URL;
    /**
     * Sent as the ver parameter of every getFullURL result unless a caller's own ver replaces it,
     * as getUpdateBioURL does.
     */
    public static String API_VERSION = "3.4.4";
    public static String VERSION;

    private static final String EMAIL_LOOKUP = "account/api/email_lookup/";
    private static final String REPORT_PURCHASE_PATH = "store/api/validate_google_purchase/";
    private static final String TOKEN_PARAMETER = "token";
    private static final String QR_LOGIN_API_PATH = "account/api/qr_connect/";
    private static final String QUICK_REGISTER = "account/api/quick_register/";
    private static final String SEARCH_PATH = "search";
    private static final String UPDATE_USER_URL = "account/api/user/update/";
    private static final String FEED_PATH = "activities/feed/";
    private static final String PROFILE_ME_PATH = "community/api/profile/me/";
    private static final String PROFILE_API_PATH = "community/api/profile/%s";
    private static final String REQUEST_FOLLOWERS = "community/api/profile/%s/followers";
    private static final String REQUEST_FOLLOWING = "community/api/profile/%s/following";
    /**
     * These paths already carry a query, so getFullURL joins its parameters with "&" instead of
     * opening with "?".
     */
    private static final String NEWSLETTER_OPT_IN = "account/api/profile/marketing_opt_in_out/?opt_in";
    private static final String NEWSLETTER_OPT_OUT = "account/api/profile/marketing_opt_in_out/?opt_out";
    private static final String PRIVACY_OPT_IN = "account/api/profile/set_privacy_policy_opt_in_out/?opt_in";
    private static final String REQUEST_UPLOADED = "store/api/uploaded/";
    private static final String REQUEST_PUBLISH_OPTIONS = "store/api/publish_options/";
    private static final String REQUEST_ALBUM_DOWNLOAD_PATH = "store/album_download_path/";
    private static final String REQUEST_ALBUM_DESCRIPTION = "community/api/album/";
    private static final String ALBUM_PK_PARAMETER = "album_store_id";
    private static final String LEARNING_PLAN_PATH = "store/curriculum/";
    private static final String LOGIN_API_PATH = "community/api/login/";
    public static final String GET_USER_ORDINATED_DATA_ON_GAME = "community/api/album/%s/liked";
    public static final String GET_AUTHOR_OF_A_GAME = "community/api/album/?album_store_id=%s&light=1";
    private static final String REPORT_ALBUM = "reports/api/album/%s/%s/report/";
    private static final String REPORT_ALBUM_PLAYED = "reports/api/albumPlayed/";
    private static final String INITIATE_PURCHASE_API_URL = "store/offer/?product_id=%s";
    private static final String INITIATE_PURCHASE_DEEPLINK_URL = "store/offer/%s/";
    private static final String PURCHASE_ALL_ALBUMS_URL = "it.alvovan.content.allalbums";
    private static final String UPDATE_BIO_PATH = "community/api/profile/%s/bio/";
    private static final String PICTURE_UPDATE_PATH = "account/api/profile/picture/";
    private static final String PROFILE_LIKES_PATH = "community/api/profile/%s/likes/";
    private static final String PROFILE_CREATIONS_PATH = "community/api/profile/%s/creations/";
    private static final String CURRICULUM_ID = "curriculum_id";
    private static final String COURSE_ID = "course_id";
    private static final String SKIP_REASON = "skip_reason";
    private static final String SHARE_BASE_URL = "reports/album/%s/assign/";
    private static final String ASSIGNMENT_LEARNING_PLAN = "reports/insights/";
    private static final String STORE_API_ALBUM = "store/api/album/%s/related/?count=%s";
    private static final String CONTENT_ROWS_URL = "store/api/contentrows/";
    private static final String CATEGORIES_URL = "store/api/categories/";
    private static final String CATEGORY_URL = "activities/api/category/";
    private static final String SEARCH_URL = "activities/api/search/";
    private static final String HIGHLIGHTS_URL = "store/highlights/";
    private static final String IMAGE_SEARCH = "store/api/image_search/";
    private static final String FLAG_ALBUM = "media/images/flags/16/";
    private static final String COURSE_GAME_URL = "store/api/course/";


    /**
     * Returns null for a null pk. The pk is appended with "&" because getFullURL always adds
     * bundle_id and ver, so the query is already open; e.g. pk 12 gives
     * .../reports/api/albumPlayed/?bundle_id=...&ver=3.4.4&album_store_id=12, with the first two
     * in either order.
     */
    public static String getReportPlayedWithPKUrl(String pk) {
        if (pk == null) {
            return null;
        }

        String reportAlbumPlayedUrl = getFullURL(concatBaseUrl(REPORT_ALBUM_PLAYED, true), null);
        reportAlbumPlayedUrl += "&" + ALBUM_PK_PARAMETER + "=" + pk;

        return reportAlbumPlayedUrl;
    }

    /**
     * Both values are checked first, so the inner call cannot return null here; course_id is added
     * after album_store_id.
     */
    public static String getCourseReportPlayedWithPKUrl(String pk, String courseId) {
        if (pk == null || courseId == null) {
            return null;
        }
        String reportAlbumPlayedUrl = getReportPlayedWithPKUrl(pk);
        reportAlbumPlayedUrl += "&" + COURSE_ID + "=" + courseId;

        return reportAlbumPlayedUrl;
    }

    public static String getLoginApiUrl() {
        return getFullURL(concatBaseUrl(LOGIN_API_PATH, true), null);
    }

    public static String getQRLoginApiUrl() {
        return getFullURL(concatBaseUrl(QR_LOGIN_API_PATH, true), null);
    }

    public static String getPictureUpdatePath() {
        return getFullURL(concatBaseUrl(PICTURE_UPDATE_PATH, true), null);
    }

    /**
     * Unlike its neighbours it skips getFullURL, so the result has no query string and no
     * bundle_id or ver.
     */
    public static String getEmailLookupUrl() {
        return concatBaseUrl(EMAIL_LOOKUP, true);
    }

    public static String getQuickRegisterUrl() {
        return getFullURL(concatBaseUrl(QUICK_REGISTER, true), null);
    }

    public static String getUpdateUserURL() {
        return getFullURL(concatBaseUrl(UPDATE_USER_URL, true), null);
    }

    static String getProfileMeApiUrl() {
        return getFullURL(concatBaseUrl(PROFILE_ME_PATH, true), null);
    }

    public static String getPurchaseReportUrl() {
        return getFullURL(concatBaseUrl(REPORT_PURCHASE_PATH, true), null);
    }

    public static String getPasswordRecoverUrl() {
        return getFullURL(concatBaseUrl(RECOVER_PATH, true), null);
    }

    public static String getPublishOptionUrl() {
        return getFullURL(concatBaseUrl(REQUEST_PUBLISH_OPTIONS, true), null);
    }

    /**
     * Requires a logged-in account, since the token is read through getCurrentAccount with no
     * checks; the token is appended as is after the general parameters.
     */
    public static String getUploadedRequestUrl() {
        return getFullURL(concatBaseUrl(REQUEST_UPLOADED, true), null) + "&token=" + LoginManager.getInstance().getCurrentAccount().getToken();
    }

    public static String getAssignmentLearningPlanUrl() {
        HashMap<String, String> params = new HashMap<>();
        params.put("hideCancelButton", "true");
        return getFullURL(concatBaseUrl(ASSIGNMENT_LEARNING_PLAN, true), params);
    }

    public static String getFeedURL() {
        return getFullURL(concatBaseUrl(FEED_PATH, false), null);
    }

    public static String getMarketURL() {
        return getFullURL(concatBaseUrl(MARKET_PATH, false), null);
    }

    /**
     * The user id fills the path slot, e.g. 5 gives community/api/profile/5 with no trailing slash
     * before the general query.
     */
    public static String getProfileApiURL(String userId) {
        return getFullURL(concatBaseUrl(String.format(PROFILE_API_PATH, userId), false), null);
    }

    public static String getProfileApiFollowers(String userId) {
        return getFullURL(concatBaseUrl(String.format(REQUEST_FOLLOWERS, userId), false), null);
    }

    public static String getProfileApiFollowing(String userId) {
        return getFullURL(concatBaseUrl(String.format(REQUEST_FOLLOWING, userId), false), null);
    }

    /**
     * Fixed placeholder values are sent for the transaction, retina and id parameters. The
     * smartplay flag is appended as a bare key with no value after getFullURL has opened the
     * query.
     */
    public static String getRequestAlbumDownloadPathUrl(String productId, boolean smartPlay) {
        HashMap<String, String> params = new HashMap<>();
        params.put("product_id", productId);
        params.put("transaction_id", "NONE");
        params.put("retina_version", "true");
        params.put("uniuqe_id", "NONE");
        String url = getFullURL(concatBaseUrl(REQUEST_ALBUM_DOWNLOAD_PATH, false), params);
        if (smartPlay) {
            url += "&smartplay";
        }
        return url;
    }

    /**
     * The product id lands inside the path's own query, so getFullURL adds the general parameters
     * with "&"; e.g. id X gives .../store/offer/?product_id=X&bundle_id=...&ver=3.4.4, with the
     * last two in either order.
     */
    private static String getPurchaseOfferPopupUrl(String productId) {
        return getFullURL(concatBaseUrl(String.format(INITIATE_PURCHASE_API_URL, productId), true), null);
    }

    public static String getAllProductsOfferPopupUrl() {
        return getPurchaseOfferPopupUrl(PURCHASE_ALL_ALBUMS_URL);
    }

    public static String getOptInUrl() {
        return getFullURL(concatBaseUrl(NEWSLETTER_OPT_IN, true), null);
    }

    public static String getOptOutUrl() {
        return getFullURL(concatBaseUrl(NEWSLETTER_OPT_OUT, true), null);
    }

    /**
     * Each invite and purchase builder here delegates to the same offer URL; only the smart-play
     * variant adds a bare smartplay flag.
     */
    public static String getPremiumGameSubscriptionInviteUrl(String productId) {
        return getPurchaseOfferPopupUrl(productId);
    }

    public static String getPremiumSmartPlayGameSubscriptionInviteUrl(String productId) {
        return getPurchaseOfferPopupUrl(productId) + "&smartplay";
    }

    public static String getPremiumStickerInviteUrl(String productId) {
        return getPurchaseOfferPopupUrl(productId);
    }

    public static String getPrivateUploadInviteUrl(String productId) {
        return getPurchaseOfferPopupUrl(productId);
    }

    public static String getPremiumProductPurchaseUrl(String productId) {
        return getPurchaseOfferPopupUrl(productId);
    }

    public static String getAlbumDescriptionWithStorePkUrl(String storePk) {
        // The token is added only when the login manager, its current account and a non-empty
        // token all exist; otherwise the URL is returned without it.
        String url = getFullURL(concatBaseUrl(REQUEST_ALBUM_DESCRIPTION, true), null) + "&" + ALBUM_PK_PARAMETER + "=" + storePk + "&light=1";
        if (LoginManager.getInstance() != null && LoginManager.getInstance().getCurrentAccount() != null && !TextUtils.isEmpty(LoginManager.getInstance().getCurrentAccount().getToken())) {
            url += "&" + TOKEN_PARAMETER + "=" + LoginManager.getInstance().getCurrentAccount().getToken();
        }
        return url;
    }

    /**
     * pk and version fill the two path slots in that order.
     */
    public static String getReportAlbumUrl(String pk, String version) {
        return getFullURL(concatBaseUrl(String.format(REPORT_ALBUM, pk, version), true), null);
    }

    /**
     * course_id is always put, while curriculum_id and skip_reason are added only when given; the
     * skip reason is sent as its numeric id.
     */
    public static String getCourseReportAlbumUrl(String pk, String version, String courseId, String curriculumId, SkipReason skippedReason) {
        HashMap<String, String> params = new HashMap<>();
        params.put(COURSE_ID, courseId);
        if (curriculumId != null) {
            params.put(CURRICULUM_ID, curriculumId);
        }
        if (skippedReason != null) {
            params.put(SKIP_REASON, String.valueOf(skippedReason.getSkipReasonId()));
        }

        return getFullURL(concatBaseUrl(String.format(REPORT_ALBUM, pk, version), true), params);
    }

    public static String getContentRowsUrl() {
        return getFullURL(concatBaseUrl(CONTENT_ROWS_URL, true), null);
    }

    public static String getCategoriesUrl() {
        return getFullURL(concatBaseUrl(CATEGORIES_URL, true), null);
    }

    /**
     * The id is appended with no trailing slash, e.g. 7 gives .../activities/api/category/7
     * followed by the general query.
     */
    public static String getCategoryUrl(int categoryId) {
        return getFullURL(concatBaseUrl(CATEGORY_URL + categoryId, true), null);
    }

    public static String getSearchUrl() {
        return getFullURL(concatBaseUrl(SEARCH_URL, true), null);
    }

    public static String getHighlightsUrl() {
        return getFullURL(concatBaseUrl(HIGHLIGHTS_URL, true), null);
    }

    /**
     * The query is wrapped in percent-encoded apostrophes, and none of the values are encoded
     * here, so they are sent exactly as the caller passes them.
     */
    public static String getImageSearchApi(String query, int count, int offset, String type, String license) {
        return getFullURL(concatBaseUrl(IMAGE_SEARCH, false), null)
                + "&Query=%27" + query + "%27/&count=" + count + "&offset=" + offset + "&type=" + type
                + "&license=" + license;
    }

    /**
     * Skips getFullURL, returning only the base plus a path whose query already holds count, so
     * anything appended later must start with "&".
     */
    public static String getRelatedGamesBaseURL(String pk, long count) {
        return concatBaseUrl(String.format(STORE_API_ALBUM, pk, count), true);
    }

    public static String getDeepLinkOfferUrl(String productId) {
        return getFullURL(concatBaseUrl(String.format(INITIATE_PURCHASE_DEEPLINK_URL, productId), false), null);
    }

    /**
     * The search term is added only when non-empty and is percent-encoded.
     */
    public static String getDeepLinkMarketSearchUrl(String search) {
        String url = getFullURL(concatBaseUrl(MARKET_PATH, false), null);
        if (!TextUtils.isEmpty(search)) {
            url += "&search=" + Uri.encode(search);
        }
        return url;
    }

    public static String getShareURL(String pk) {
        return getFullURL(concatBaseUrl(String.format(SHARE_BASE_URL, pk), true), null);
    }

    /**
     * The course id becomes a path segment with a trailing slash before the general query is
     * added.
     */
    public static String getCourseDataURL(String courseId) {
        return getFullURL(concatBaseUrl(COURSE_GAME_URL, false) + courseId + "/", null);
    }

    // Appends the general params plus the given ones as a query string
    public static String getFullURL(String url, HashMap<String, String> params) {
        StringBuilder urlStringBuilder = new StringBuilder(url);

        // A url that already holds "?" gets every parameter joined with "&"; otherwise the first
        // one opens the query with "?".
        boolean isFirst = !url.contains("?");

        // General parameters go in first so that caller params with the same key replace them,
        // e.g. ver=3 from getUpdateBioURL wins over API_VERSION. HashMap iteration order is
        // unspecified, so the order of parameters in the result is not fixed.
        HashMap<String, String> postValues = new HashMap<>(getGeneralParams());

        if (params != null) {
            postValues.putAll(params);
        }

        // Keys and values are appended without any encoding.
        for (Map.Entry<String, String> entry : postValues.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (isFirst) {
                urlStringBuilder.append("?");
                urlStringBuilder.append(key);
                urlStringBuilder.append("=");
                urlStringBuilder.append(value);

                isFirst = false;
            } else {
                urlStringBuilder.append("&");
                urlStringBuilder.append(key);
                urlStringBuilder.append("=");
                urlStringBuilder.append(value);
            }
        }

        return urlStringBuilder.toString();
    }

    /**
     * A new map is built on each call, reading the package name from the application context, so
     * that context must be available.
     */
    public static HashMap<String, String> getGeneralParams() {
        HashMap<String, String> generalValues = new HashMap<>();
        generalValues.put("bundle_id", AlvoVanApplication.getAppContext().getPackageName());
        generalValues.put("ver", API_VERSION);

        return generalValues;
    }

    public static Object getCountryFlagURL(String code) {
        return concatBaseUrl(FLAG_ALBUM, true) + code + ".png";
    }

    /**
     * Both base builders produce the same string, so the secured flag of concatBaseUrl does not
     * change the result.
     */
    public static String getServerApiBaseUrl() {
        return AlvoVanApplication.HTTPS_PREFIX + SERVER_API_PROD + "/";
    }

    public static String getSecuredServerApiBaseUrl() {
        return AlvoVanApplication.HTTPS_PREFIX + SERVER_API_PROD + "/";
    }

    /**
     * The path is appended as given; paths here have no leading slash because the base already
     * ends in one.
     */
    public static String concatBaseUrl(String path, boolean secured) {
        return (secured ? getSecuredServerApiBaseUrl() : getServerApiBaseUrl()) + path;
    }

    /**
     * Age and language go through the params map, so they are merged with the general parameters
     * and sent unencoded.
     */
    public static String getLearningPlanURL(String playerAge, String playerLanguage) {
        HashMap<String, String> params = new HashMap<>();
        params.put("ageGroup", playerAge);
        params.put("language", playerLanguage);
        return getFullURL(concatBaseUrl(LEARNING_PLAN_PATH, false), params);
    }

    /**
     * An empty map behaves like null in getFullURL, adding only the general parameters.
     */
    public static String getLikesURL(String userId) {
        return getFullURL(concatBaseUrl(String.format(PROFILE_LIKES_PATH, userId), true), new HashMap<>());
    }

    public static String getCreationsURL(String userId) {
        return getFullURL(concatBaseUrl(String.format(PROFILE_CREATIONS_PATH, userId), true), new HashMap<>());
    }

    /**
     * The ver=3 put here replaces the general ver value for this request only.
     */
    public static String getUpdateBioURL(String id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("ver", "3");

        return getFullURL(concatBaseUrl(String.format(UPDATE_BIO_PATH, id), true), params);
    }

    public static String getPrivacyPolicyOptInUrl() {
        return getFullURL(concatBaseUrl(PRIVACY_OPT_IN, true), null);
    }

}
