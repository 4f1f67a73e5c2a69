/*
 * Turns link strings into app actions. handleLink checks that a link is an app deep link, records
 * an analytics event, parses it into a DeepLink and switches on its action to a handler. Most
 * handlers notify the registered DeepLinkListeners, and others post EventBus events, start
 * activities or change login state. For EXTERNAL links the main activity is launched first, and
 * the listener work is posted on mHandler after a delay so it runs after that launch. Links
 * starting with "safari" open in an outside viewer, and any other link makes handleLink return
 * false.
 */
package com.alvovan.lib.managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseMonetizationActivity;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.enums.DeepLinkOrigin;
import com.alvovan.lib.enums.DeepLinkSubActionType;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.enums.DeepLinkTypeEnum;
import com.alvovan.lib.game.events.SaveOfflineEvent;
import com.alvovan.lib.listeners.DeepLinkListener;
import com.alvovan.lib.listeners.LearningPlanListener;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.listeners.ParentsDashboardListener;
import com.alvovan.lib.purchase.events.AlreadyPurchasedItemEvent;
import com.alvovan.lib.purchase.events.DoInAppPurchaseEvent;
import com.alvovan.lib.purchase.events.DoSubscriptionEvent;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.common.Server;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.UpdateProfileListener;
import com.alvovan.lib.utils.DeepLink;
import com.alvovan.lib.utils.FileUtils;
import com.alvovan.lib.utils.ShareUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeepLinksManager {
    public final static String TAG = DeepLinksManager.class.getSimpleName();

    private static DeepLinksManager msInstance;

    /**
     * Iteration runs over a snapshot, so a listener that registers or unregisters during a
     * callback causes no ConcurrentModificationException, and a loop already under way does not
     * see that change.
     */
    private CopyOnWriteArrayList<DeepLinkListener> mDeepLinkListeners;

    /**
     * Holds the last parsed link. handleInAppPurchaseLink reads its sub-action from this field
     * rather than from a parameter, so it relies on handleLink having just set it.
     */
    private DeepLink mDeepLink;
    private final Handler mHandler;

    private DeepLinksManager(){
        mDeepLinkListeners = new CopyOnWriteArrayList<>();
        // Handler() with no looper argument binds to the looper of the constructing thread, so
        // init must run on a thread that has one, and every delayed callback here runs on that
        // thread.
        mHandler = new Handler();
    }

    /**
     * Checks the marker extras in order, push first. A null intent, as passed by the
     * three-argument handleLink, and an intent with neither extra both count as Email.
     */
    private DeepLinkOrigin getOrigin(Intent intent) {
        if (intent == null) {
            return DeepLinkOrigin.Email;
        } else if (intent.hasExtra("mp_message_id")) {
            return DeepLinkOrigin.PushNotification;
        } else if (intent.hasExtra("_fbSourceApplicationHasBeenSet")) {
            return DeepLinkOrigin.InAppPush;
        }

        return DeepLinkOrigin.Email;
    }

    /**
     * The first call creates the instance, and later calls return that same one.
     */
    public static DeepLinksManager init(){

        if(msInstance == null){

            msInstance = new DeepLinksManager();
        }

        return msInstance;
    }

    /**
     * Returns null until init has run.
     */
    public static DeepLinksManager getInstance(){

        return msInstance;
    }

    public boolean handleLink(final FragmentActivity activity, String link, DeepLinkType deepLinkType){
        // Passes a null intent, so the tracked origin is always Email.
        return handleLink(activity, null, link, deepLinkType);
    }
    /**
     * Returns true for every recognised deep or outer link, even when the chosen handler then does
     * nothing, as for NON_DEEPLINK or a path too short to use.
     */
    public boolean handleLink(final FragmentActivity activity, Intent intent, String link, DeepLinkType deepLinkType){
        Log.d(TAG, "handleLink: " + link);

        Uri uri = Uri.parse(link);

        if(isDeepLink(uri)){

            // Tracking comes before parsing and dispatch, so every recognised deep link is
            // counted, including NON_DEEPLINK and actions with no case.
            Tinalytics.track(new Events.DeepLinkWasUsed(getOrigin(intent), link));

            mDeepLink = DeepLink.parse(uri);
            // The handOn lambdas capture this final copy. A later handleLink call can replace
            // mDeepLink before a 500 ms delayed runnable runs, and the copy keeps the link handled
            // here.
            final DeepLink deepLink = mDeepLink;

            Log.d(TAG, "deeplink parsed: " + mDeepLink.getAction());

            // ALBUM, ALBUMSTORE and GAME_CONTENT share the album handler, and CREATION_PACK and
            // WEB_SEARCH share one handler. An action with no case shows a coming-soon toast.
            switch (mDeepLink.getAction()) {
                case PLAY:
                    handlePlayDeepLink(mDeepLink, deepLinkType, activity);
                    break;
                case ALBUM:
                case ALBUMSTORE:
                    handleAlbumDeeplink(mDeepLink, deepLinkType, activity);
                    break;
                case PROFILE:
                    handOn(deepLinkType, activity, () -> handleProfileDeepLink(deepLink));
                    break;
                case LOGIN:
                    handleLoginDeepLink(mDeepLink, activity);
                    break;
                case LOGOUT:
                    handleLogoutDeepLink();
                    break;
                case MARKET_SEARCH:
                    handOn(deepLinkType, activity, () -> handleMarketDeepLink(deepLink));
                    break;
                case CREATION_PACK:
                case WEB_SEARCH:
                    handleCreationPackOrArtistWebSearch(mDeepLink, activity);
                    break;
                case NEWS:
                    handleNewsDeepLink(mDeepLink, deepLinkType, activity);
                    break;
                case APPSTORE_POPUP:
                    handleGooglePlayLink(mDeepLink);
                    break;
                case IN_APP_PURCHASE:
                    handleInAppPurchaseLink(activity);
                    break;
                case INVITE:
                    handleInvite(mDeepLink, activity);
                    break;
                case OFFER:
                    handleOffer(mDeepLink, deepLinkType, activity);
                    break;
                case COURSE:
                    handOn(deepLinkType, activity, () -> handleCourseDeepLink(deepLink));
                    break;
                case COURSE_PLAY:
                    handleCoursePlayDeepLink(mDeepLink, deepLinkType, activity);
                    break;
                case SHARE_COURSE:
                    handOn(deepLinkType, activity, () -> handleShareCourse(deepLink));
                    break;
                case SAVE_OFFLINE:
                    handOn(deepLinkType, activity, () -> handleSaveofflineLink(deepLink));
                    break;
                case PRELOAD_COURSE:
                    handlePreloadCourseLink(mDeepLink);
                    break;

                case CURRICULUM_PLAY:
                    handleCurriculumPlayLink(mDeepLink);
                    break;

                case CURRICULUM_SELECTOR:
                    handleCurriculumSelectorLink(mDeepLink);
                    break;

                // The link is consumed silently, and handleLink still returns true.
                case NON_DEEPLINK:
                    break;
                case GAME_CONTENT:
                    handleAlbumDeeplink(mDeepLink, deepLinkType, activity);
                    break;
                case TRACK_EVENT:
                    handleTrackEvent(mDeepLink);
                    break;
                case PARENT_START:
                    handleParentsStartEvent();
                    break;
                case PARENT_SUCCESS:
                    handleParentsSuccessEvent();
                    break;
                case PARENT_STORE:
                    handleParentsStoreEvent();
                    break;
                default:
                    AlvoVanApplication.showToast(R.string.coming_soon);
            }

            return true;
        } else if (isOuterLink(link)) {
            handleOuterLink(link, activity);
            return true;
        }

        return false;
    }

    private void handleParentsStartEvent() {
        // Each ParentsDashboardListener receives an empty map, and listeners of other types are
        // skipped.
        HashMap<String, String> params = new HashMap<>();
        for(DeepLinkListener listener : mDeepLinkListeners){
            if(listener instanceof ParentsDashboardListener) {
                ((ParentsDashboardListener) listener).onStart(params);
            }
        }
    }

    private void handleParentsSuccessEvent() {
        HashMap<String, String> params = new HashMap<>();
        for(DeepLinkListener listener : mDeepLinkListeners){
            if(listener instanceof ParentsDashboardListener) {
                ((ParentsDashboardListener) listener).onSuccess(params);
            }
        }
    }

    private void handleParentsStoreEvent() {
        for(DeepLinkListener listener : mDeepLinkListeners){
            if(listener instanceof ParentsDashboardListener) {
                ((ParentsDashboardListener) listener).onStore();
            }
        }
    }

    private void handleTrackEvent(DeepLink deepLink) {
        // Only Assigned_Successful does anything. Unlike most handlers, it calls onAssigned on
        // every listener with no type check.
        TrackEvent trackEvent = TrackEvent.from(deepLink.getId());

        switch (trackEvent) {
            case Assigned_Successful:
                for(DeepLinkListener listener : mDeepLinkListeners){
                    listener.onAssigned();
                }
                break;
        }
    }

    private void handleCurriculumSelectorLink(DeepLink deepLink) {
        String uri = deepLink.getUri().toString();

        // String.split takes a regular expression, so the action value followed by "/" is read as
        // a pattern. For a link ending in VALUE/grade3 the selector is "grade3". A link without
        // that text yields a single part and returns with nothing sent.
        String[] uriItems = uri.split(DeepLinkTypeEnum.CURRICULUM_SELECTOR.getValue() + "/");
        if (uriItems.length < 2) {
            return;
        }

        final String selector = uriItems[1];

        // A zero delay still defers the callback until the handler's looper takes the next
        // message.
        mHandler.postDelayed(() -> {
            for (DeepLinkListener listener : mDeepLinkListeners) {
                if (listener instanceof LearningPlanListener) {
                    ((LearningPlanListener) listener).onCurriculumSelectorClicked(selector);
                }
            }
        }, 0);
    }

    private void handleCurriculumPlayLink(DeepLink deepLink) {
        String uri = deepLink.getUri().toString();

        // The text after the action value and "/" is split on "/". Its first four segments become
        // assignPage, assignId, curriculumId and lessonId, so "a/b/c/d/e" gives a, b, c and d and
        // drops e. Fewer than four segments returns with nothing sent.
        String[] uriItems = uri.split(DeepLinkTypeEnum.CURRICULUM_PLAY.getValue() + "/");
        if (uriItems.length < 2) {
            return;
        }

        uriItems = uriItems[1].split("/");
        if (uriItems.length < 4) {
            return;
        }

        final String assignPage = uriItems[0];
        final String assignId = uriItems[1];
        final String curriculumId = uriItems[2];
        final String lessonId = uriItems[3];

        // Listeners hear the link 100 ms later, whether it came from outside or inside.
        mHandler.postDelayed(() -> {
            for (DeepLinkListener listener : mDeepLinkListeners) {
                if (listener instanceof LearningPlanListener) {
                    ((LearningPlanListener) listener).
                            onLearningPlanPlayClicked(assignPage, assignId, curriculumId, lessonId);
                }
            }
        }, 100);
    }

    private void handlePreloadCourseLink(DeepLink deepLink) {
        // Passes the link id unchanged to each LearningPlanListener on the next turn of the
        // looper.
        mHandler.postDelayed(() -> {
            for (DeepLinkListener listener : mDeepLinkListeners) {
                if (listener instanceof LearningPlanListener) {
                    ((LearningPlanListener) listener).onPreload(deepLink.getId());
                }
            }
        }, 0);
    }

    private void handleAlbumDeeplink(DeepLink deepLink, DeepLinkType deepLinkType, FragmentActivity activity) {
        String uri = deepLink.getUri().toString();
        // The id is whatever follows the last "/" in the whole URI string, query included, so
        // ".../album/42" gives "42". split drops trailing empty strings, so a trailing "/" gives
        // the segment before it.
        String[] splitedShema = uri.split("/");
        final String id = splitedShema[splitedShema.length - 1];

        // EXTERNAL launches the main activity and notifies listeners 500 ms later. Otherwise
        // listeners are called at once.
        if (deepLinkType == DeepLinkType.EXTERNAL) {
            launchMainActivity(new Bundle(), activity);

            mHandler.postDelayed(() -> {
                for (DeepLinkListener listener : mDeepLinkListeners) {
                    listener.onGameContent(id);
                }

            }, 500);
        } else {
            for (DeepLinkListener listener : mDeepLinkListeners) {
                 listener.onGameContent(id);
            }
        }
    }

    /**
     * Parses the link as handleLink does, with no tracking or dispatch, and returns true only for
     * a deep link whose action is NON_DEEPLINK.
     */
    public boolean isNonDeepLink(String link) {
        Uri uri = Uri.parse(link);
        DeepLink deepLink = isDeepLink(uri) ? DeepLink.parse(uri) : null;

        if(deepLink == null){

            return false;
        }
        else if(deepLink.getAction() == DeepLinkTypeEnum.NON_DEEPLINK){

            return true;
        }

        return false;
    }

    private void handleSaveofflineLink(DeepLink deepLink) {
        // Subscribers receive the whole DeepLink through the default EventBus.
        SaveOfflineEvent saveOfflineEvent = new SaveOfflineEvent(deepLink);
        EventBus.getDefault().post(saveOfflineEvent);
    }

    private void handleInAppPurchaseLink(final Activity activity) {
        // The activity matters only for IN_APP_PURCHASE_ALREADY_COMPLETED, and the sub-action
        // comes from mDeepLink.
        final DeepLinkSubActionType subActionType = mDeepLink.getSubAction();
        Log.i(TAG, "subAction: " + subActionType.getDeepLinkValue());
        // IN_APP_PURCHASE posts a purchase event, and ALREADY_COMPLETED refreshes permissions
        // before posting. Any other sub-action is treated as a subscription request.
        switch (subActionType) {

            case IN_APP_PURCHASE:
                final DoInAppPurchaseEvent doInAppPurchaseEvent = new DoInAppPurchaseEvent(subActionType.getDeepLinkSubActionValueOriginal());
                EventBus.getDefault().post(doInAppPurchaseEvent);
                break;
            case IN_APP_PURCHASE_ALREADY_COMPLETED:
                final AlreadyPurchasedItemEvent alreadyPurchasedItemEvent = new AlreadyPurchasedItemEvent(subActionType.getDeepLinkSubActionValueOriginal());
                // When the activity is not a BaseMonetizationActivity, nothing is posted for an
                // already completed purchase.
                if(activity instanceof BaseMonetizationActivity){
                    BaseMonetizationActivity baseActivity = (BaseMonetizationActivity)activity;
                    baseActivity.updatePermissions(new BaseMonetizationActivity.IOnPermissionsFetched() {
                        @Override
                        public void success() {
                            String sku = alreadyPurchasedItemEvent.getGameSKU();
                            // The event is posted when any of the five checks passes. Only the
                            // first two use the sku, so a user with private upload, image search
                            // or insights permission gets the event for any sku.
                            if(LoginManager.getInstance().isUserHasPermissionsForPremiumGame(sku) || LoginManager.getInstance().isUserHasPermissionsForPremiumSticker(sku)
                                    || LoginManager.getInstance().isUserHasPermissionsForPrivateUpload() || LoginManager.getInstance().isUserHasPermissionsForImageSearch() ||
                                    LoginManager.getInstance().isUserHasPermissionsForInsights()) {
                                EventBus.getDefault().post(alreadyPurchasedItemEvent);
                            }
                        }
                    });
                }
                break;
            default:
                DoSubscriptionEvent doSubscriptionEvent = new DoSubscriptionEvent(subActionType.getDeepLinkSubActionValueOriginal());
                EventBus.getDefault().post(doSubscriptionEvent);
                break;
        }
    }

    private void handleInvite(DeepLink deepLink, Activity activity) {
        // The title is the raw URI text after the invite schema. The URI string must be at least
        // as long as that constant, otherwise substring throws StringIndexOutOfBoundsException.
        String title = deepLink.getUri().toString().substring(Params.DEEP_LINK_INVITE_SCHEMA.length(), deepLink.getUri().toString().length());

        // A link that is exactly the schema leaves an empty title, so the default SMS share
        // message is used instead.
        if(TextUtils.isEmpty(title)){
            title = ShareUtils.getMessageForShareAlvoVanBySms(activity);
        }

        ShareUtils.handleShare(activity, title);
    }

    private void handleShareCourse(DeepLink deepLink) {
        // The id is the raw, undecoded text after the schema. Every listener gets it 100 ms later,
        // and through handOn an EXTERNAL link waits 500 ms before that, 600 ms in all.
        final String id = deepLink.getUri().toString().substring(Params.DEEP_LINK_SHARE_COURSE_SCHEMA.length(), deepLink.getUri().toString().length());
        mHandler.postDelayed(() -> {
            for (DeepLinkListener listener : mDeepLinkListeners) {
                listener.onShareCourse(id);
            }
        }, 100);
    }

    private void handleGooglePlayLink(DeepLink deepLink) {
        String url = "https://play.google.com/store/apps/details?id=";

        // The text after the play schema becomes the id parameter of the store's details page,
        // which is opened with the application context.
        url += deepLink.getUri().toString().substring(Params.DEEP_LINK_PLAY_SCHEMA.length(), deepLink.getUri().toString().length());

        ShareUtils.openExternalUrl(AlvoVanApplication.getAppContext(), url);
    }

    private void handleMarketDeepLink(DeepLink deepLink) {
        String formattedUrl = getMarketSearchUrl(deepLink);

        for(DeepLinkListener listener : mDeepLinkListeners){
            listener.onMarketSearch(formattedUrl);
        }
    }

    private String getMarketSearchUrl(DeepLink deepLink) {
        // getLastPathSegment returns the decoded final segment, and ServerApiManager builds the
        // full search URL from it.
        String slug = deepLink.getUri().getLastPathSegment();
        return ServerApiManager.getDeepLinkMarketSearchUrl(slug);
    }

    private void handleNewsDeepLink(DeepLink deepLink, DeepLinkType deepLinkType, FragmentActivity activity) {
        String openUrl = deepLink.getUri().toString();
        // The news schema is stripped, and getFullURL then expands the rest into the address to
        // open.
        openUrl = openUrl.substring(Params.DEEP_LINK_NEWS_SCHEMA.length(), openUrl.length());
        openUrl = ServerApiManager.getFullURL(openUrl, null);

        // EXTERNAL links reach listeners through onNews after the main activity starts. Internal
        // links open a web view dialog directly and notify no listener.
        if (deepLinkType == DeepLinkType.EXTERNAL) {
            final String url = openUrl;
            handOn(deepLinkType, activity, () -> {
                for (DeepLinkListener listener : mDeepLinkListeners) {
                    listener.onNews(url);
                }
            });
            return;
        }
        UiManager.getInstance().openWebviewDialog(activity, openUrl);
    }

    private void handleOffer(DeepLink deepLink, DeepLinkType deepLinkType, FragmentActivity activity) {
        String uri = deepLink.getUri().toString();
        String offerId = uri.substring(Params.DEEP_LINK_OFFER_SCHEMA.length(), uri.length());

        // The offer id is only stored under "OFFER_ID" for later use. Internal links do nothing
        // beyond this.
        SharedPrefManager.getInstance().putString("OFFER_ID", offerId);

        if (deepLinkType == DeepLinkType.EXTERNAL) {
            launchMainActivity(new Bundle(), activity);
        }
    }

    private void handleCreationPackOrArtistWebSearch(DeepLink deepLink, Activity activity) {
        try {
            Class RequestedClass;
            // The class name comes from CREATION_PACK even for WEB_SEARCH links.
            RequestedClass = Class.forName(DeepLinkTypeEnum.CREATION_PACK.getDestinationClass());

            Intent intent = new Intent(activity, RequestedClass);
            intent.putExtra("newGame", true);
            // Putting the DeepLink as an extra requires it to fit a putExtra overload, as a
            // Parcelable or Serializable.
            intent.putExtra("deeplink", deepLink);

            activity.startActivity(intent);
        } catch (Exception ex) {
            Log.e(TAG, "Error: " + ex.getMessage());
        }
    }

    private void handleOuterLink(String link, Activity activity){
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String modifiedUri = link.replace("safari://", "http://");
        modifiedUri += "&bundle_id="+ AlvoVanApplication.getApplicationInstance().getBaseContext().getPackageName()+"&ver="+ServerApiManager.API_VERSION;

        Uri uri = Uri.parse(modifiedUri);
        intent.setData(uri);

        activity.startActivity(intent);
    }

    private void handleLoginDeepLink(DeepLink deepLink, FragmentActivity activity) {

        // A current account is cleared first, so a login link always replaces the session.
        if(LoginManager.getInstance().isLoggedIn()){

            LoginManager.getInstance().setCurrentAccount(null);
        }

        // A non-empty id is used as the new account's token, and the main activity launches
        // without waiting for the profile fetch. A null or empty id asks the app for a login
        // instead.
        if((deepLink.getId() != null) && (!deepLink.getId().isEmpty())) {

            Account account = new Account();
            account.setToken(deepLink.getId());
            LoginManager.getInstance().setCurrentAccount(account);
            // A token the server doesn't know logs the account out again, so that the login asked
            // for by the bad_token answer can go through.
            LoginManager.getInstance().fetchUser(new UpdateProfileListener() {
                @Override
                public void onProfileFetched(int credits) {
                }

                @Override
                public void onErrorOccurred(Exception exception) {
                    if (Server.Utils.isBadToken(exception.getMessage())) {
                        LoginManager.getInstance().setCurrentAccount(null);
                    }
                }
            }, true);

            launchMainActivity(new Bundle(), activity);
        }
        else{
            AlvoVanApplication.getApplicationInstance().requireLogin(null);
        }
    }

    private void handleLogoutDeepLink(){

        // Only alreadyLoggedOut reacts. It posts its toast to the main looper, so the toast is
        // shown from the main thread whatever thread calls back.
        LoginManager.getInstance().logout(new LoginListener() {
            @Override
            public void alreadyLoggedOut() {
                new Handler(Looper.getMainLooper()).post(() -> AlvoVanApplication.showToast(R.string.logged_out));
            }

            @Override
            public void alreadyLoggedIn() {

            }

            @Override
            public void onRequestSucceed(Object object) {

            }

            @Override
            public void onError(ServerError error) {

            }
        });
    }

    private void handleProfileDeepLink(DeepLink deepLink) {

        // Every listener gets the link id. handleLink reaches this through handOn, so EXTERNAL
        // links arrive after the 500 ms delay.
        for (DeepLinkListener listener : mDeepLinkListeners) {

            listener.onProfileClicked(deepLink.getId());
        }
    }

    private void handlePlayDeepLink(DeepLink deepLink, DeepLinkType deepLinkType, Activity activity) {

        final String id = deepLink.getId();

        // The id is looked up as a store key. Without a local game, free space and then
        // connectivity are checked, each stopping with a toast, before listeners hear that a
        // download is under way. A local game is played from its stored path.
        Game downloadedItem = Repository.getInstance().getDownloadedItemByStorePK(id);
        if (downloadedItem == null) {
            if(!FileUtils.isEnoughFreeSpace()){
                AlvoVanApplication.showToast(R.string.no_enough_space_to_download);
                return;
            }

            if(!RequestsManager.getInstance().isConnectedToInternet()){

                AlvoVanApplication.showToast(R.string.no_internet_connection);

                return;
            }

            //Download missing game and start playing OR start downloading game flow
            Log.i(TAG, "Game is not on device, starting download game flow: " + deepLink.getId());

            if (deepLinkType == DeepLinkType.EXTERNAL) {
                Log.d(TAG, "External Deep Link, open activity (Game doesn't exist)");
                launchMainActivity(new Bundle(), activity);

                mHandler.postDelayed(() -> {
                    for (DeepLinkListener listener : mDeepLinkListeners) {
                        listener.onGameInDownloadProgress(id);
                    }
                }, 500);
            } else {
                for (DeepLinkListener listener : mDeepLinkListeners) {
                    listener.onGameInDownloadProgress(id);
                }
            }
        }
        else {
            //play game
            Log.i(TAG, "Game named: " + downloadedItem.getName() + " exist, open game for playing");
            if (deepLinkType == DeepLinkType.EXTERNAL) {
                Log.d(TAG, "External Deep Link, open activity (Game exist)");
                launchMainActivity(new Bundle(), activity);

                mHandler.postDelayed(() -> {
                    for (DeepLinkListener listener : mDeepLinkListeners) {
                        listener.onPlayGameClicked(downloadedItem.getPath());
                    }
                }, 500);
            } else {
                for (DeepLinkListener listener : mDeepLinkListeners) {
                    listener.onPlayGameClicked(downloadedItem.getPath());
                }
            }
        }
    }

    private boolean isOuterLink(String uri) {
        // Matching is case-sensitive on any string starting with "safari", so an uppercase
        // "Safari" link is not an outer link.
        return uri != null && uri.startsWith("safari");
    }

    private boolean isDeepLink(Uri uri) {
        if (uri == null) {
            return false;
        }

        // A link is a deep link when its scheme equals DEEP_LINK_SCHEMA ignoring case, or when its
        // host equals DEEP_LINK_HTTP_HOST ignoring case and DeepLink.isStartingWithPrefix accepts
        // the link. A null host returns false.
        if ((uri.getScheme() != null) && uri.getScheme().equalsIgnoreCase(Params.DEEP_LINK_SCHEMA)) {

            return true;
        } else if (uri.getHost() == null) {

            return false;
        }
        Log.d(TAG, "isDeepLink: " + uri.getPath());
        Log.d(TAG, "isDeepLink " + uri.getHost() + " is host? " + uri.getHost().equalsIgnoreCase(Params.DEEP_LINK_HTTP_HOST) + " has prefix? " + DeepLink.isStartingWithPrefix(uri));
        if (uri.getHost().equalsIgnoreCase(Params.DEEP_LINK_HTTP_HOST) && (DeepLink.isStartingWithPrefix(uri))) {

            return true;
        }

        Log.d(TAG, "isDeepLink? no");
        return false;
    }

    /**
     * A link from outside opens the main screen first, as play links do, and its listeners hear
     * the link once the screen is there; a link from inside the app is handed on at once.
     */
    private void handOn(DeepLinkType deepLinkType, Activity activity, Runnable handling) {
        if (deepLinkType == DeepLinkType.EXTERNAL) {
            launchMainActivity(new Bundle(), activity);
            mHandler.postDelayed(handling, 500);
        } else {
            handling.run();
        }
    }

    private void launchMainActivity(Bundle bundle, Activity activity) {
        try {
            Class RequestedClass;
            // The main screen is the PLAY action's destination class. The intent is built with the
            // application context but started from the given activity.
            RequestedClass = Class.forName(DeepLinkTypeEnum.PLAY.getDestinationClass());
            Intent intent = new Intent(AlvoVanApplication.getAppContext(),
                    RequestedClass);
            intent.putExtras(bundle);
            activity.startActivity(intent);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void registerDeepLinkListener(DeepLinkListener deepLinkListener){
        // Duplicates are kept, so a listener registered twice is called twice for each event.
        // Unregistering removes only the first occurrence.
        mDeepLinkListeners.add(deepLinkListener);
    }

    public void unregisterDeepLinkListener(DeepLinkListener deepLinkListener){
        mDeepLinkListeners.remove(deepLinkListener);
    }

    private void handleCourseDeepLink(DeepLink deepLink) {
        String uri = deepLink.getUri().toString();

        // The split must give exactly two parts, the second all digits, so ".../course/123" yields
        // "123". "/course/12a", "/course/123/x" or "/course/123?x=1" are ignored.
        String[] uriItems = uri.split("/course/");
        if (uriItems.length != 2 || !uriItems[1].matches("[0-9]+")) {
            return;
        }

        // A 300 ms delay, added to handOn's 500 ms for EXTERNAL links.
        mHandler.postDelayed(() -> {
            for (DeepLinkListener listener : mDeepLinkListeners) {
                listener.onCourseClicked(uriItems[1]);
            }
        }, 300);
    }

    private void handleCoursePlayDeepLink(DeepLink deepLink, DeepLinkType deepLinkType, Activity activity) {
        String uri = deepLink.getUri().toString();

        String[] uriItems = uri.split("/");
        if (uriItems.length != 6) {
            return;
        }

        final String courseId = uriItems[3];
        final String unitId = uriItems[4];
        final String lessonId = uriItems[5];

        // EXTERNAL links launch the main activity and notify listeners 500 ms later. Internal
        // links notify them at once.
        if (deepLinkType == DeepLinkType.EXTERNAL) {
            launchMainActivity(new Bundle(), activity);

            mHandler.postDelayed(() -> {
                for (DeepLinkListener listener : mDeepLinkListeners) {
                    listener.onCoursePlayClicked(courseId, unitId, lessonId);
                }
            }, 500);
        } else {
            for (DeepLinkListener listener : mDeepLinkListeners) {
                listener.onCoursePlayClicked(courseId, unitId, lessonId);
            }
        }
    }
}
