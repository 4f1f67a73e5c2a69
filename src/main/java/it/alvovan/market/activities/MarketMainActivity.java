/*
 * Hosts the market's tabbed main screen and routes what its tabs, options menu, deep links and bus
 * events ask for. onCreate builds the pager and custom tab bar. It registers mDeepLinkListener
 * with DeepLinksManager, and onDestroy removes it again. A logged-in start also registers for
 * cloud messages under the user's pk. Games reach startPlay through playGame, goPlay or a course,
 * and startPlay launches the play activity with PLAY_REQUEST. onActivityResult can then chain the
 * next game, or open the login when a child screen answers LOGIN_REQUIRED. mCurrentTab remembers
 * the last real tab, so that choosing Profile, which opens a screen rather than a page, can return
 * the pager there.
 */
package it.alvovan.market.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.course.CoursePlayForeverManager;
import com.alvovan.lib.game.events.SaveOfflineEvent;
import com.alvovan.lib.listeners.DeepLinkListener;
import com.alvovan.lib.listeners.DownloadAccessListener;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.listeners.PlayGameListener;
import com.alvovan.lib.listeners.SpinnerListener;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.purchase.events.DoInAppPurchaseEvent;
import com.alvovan.lib.purchase.events.DoSubscriptionEvent;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.repository.model.Course;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.server.Keys;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.views.TabView;

import it.alvovan.market.R;
import it.alvovan.market.adapters.TabsPagerAdapter;
import it.alvovan.market.enums.MarketingConsent;
import it.alvovan.market.enums.TabType;
import it.alvovan.market.fragments.DiscoverBaseFragment;
import it.alvovan.market.fragments.LearningPlanFragment;
import it.alvovan.market.fragments.MarketingConsentFragment;
import it.alvovan.market.fragments.ParentsDashboardFragment;
import it.alvovan.market.fragments.PlayGamesFragment;
import it.alvovan.market.fragments.PrivacyPolicyFragment;

/**
 * The market's main screen: the tabs of TabsPagerAdapter (Discover, Play, Create, Insights and
 * Profile) in a pager, the host of what those tabs ask of their activity, and the receiver of the
 * deep links that DeepLinksManager hands on.
 */
public class MarketMainActivity extends BaseMainActivity implements
        DiscoverBaseFragment.AgeLangListener,
        LearningPlanFragment.AgeLangListener,
        ParentsDashboardFragment.OnParentsDeepLinks,
        SpinnerListener,
        PlayGameListener {

    private static final String TAG = MarketMainActivity.class.getSimpleName();

    /** Result of ProfileDetailsActivity when a login is needed first. */
    public static final int LOGIN_REQUIRED = 1744;
    /**
     * Request code of the play activity; a next game is chained only from results that carry this
     * code.
     */
    private static final int PLAY_REQUEST = 1;

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private TabsPagerAdapter mTabsPagerAdapter;
    private View mSpinner;
    /**
     * Last tab shown other than Profile. It starts at Discover, and onTabChosen sends the pager
     * back to it.
     */
    private int mCurrentTab = TabType.DISCOVER.getPosition();

    /**
     * Maps each deep-link kind onto this screen's actions. Game links by store pk or id go through
     * playGame with no product id, so its login, download and access checks all apply to them.
     */
    private final DeepLinkListener mDeepLinkListener = new DeepLinkListener() {
        @Override
        public void onPlayGameClicked(String path) {
            onPlayGame(path);
        }

        @Override
        public void onGameInDownloadProgress(String storePk) {
            playGame(storePk, null);
        }

        @Override
        public void onGameContent(String id) {
            playGame(id, null);
        }

        @Override
        public void onProfileClicked(String userId) {
            AlvoVanApplication.getApplicationInstance().showProfile(MarketMainActivity.this, userId);
        }

        @Override
        public void onMarketSearch(String url) {
            WebviewActivity.newInstance(MarketMainActivity.this, url);
        }

        @Override
        public void onNews(String url) {
            UiManager.getInstance().openWebviewDialog(MarketMainActivity.this, url);
        }

        @Override
        public void onShareCourse(String id) {
            ShareUtils.handleShare(MarketMainActivity.this, id);
        }

        @Override
        public void onCourseClicked(String courseId) {
            openCourse(courseId);
        }

        @Override
        public void onCoursePlayClicked(String courseId, String unitId, String lessonId) {
            openCourse(courseId);
            // the unit the link names, set on the manager openCourse just made, before its units arrive
            CoursePlayForeverManager.getInstance().setCurrentUnitId(unitId);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(parentView());

        mSpinner = findViewById(R.id.market_progress_bar);
        mViewPager = findViewById(R.id.pager);
        mTabLayout = findViewById(R.id.tabs);

        mTabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        mTabsPagerAdapter.setMarketApp();
        // An offscreen limit equal to the page count keeps every tab's page alive once created, so
        // switching tabs does not tear pages down.
        mViewPager.setOffscreenPageLimit(mTabsPagerAdapter.getCount());
        mViewPager.setAdapter(mTabsPagerAdapter);
        // setupWithViewPager creates the tabs from the adapter, so the custom views below can only
        // be attached after it. getTabAt(i) relies on there being one tab per page.
        mTabLayout.setupWithViewPager(mViewPager);
        for (int i = 0; i < mTabsPagerAdapter.getCount(); i++) {
            TabView tabView = new TabView(this);
            tabView.setIcon(mTabsPagerAdapter.getTabIcon(i));
            tabView.setLabel(mTabsPagerAdapter.getPageTitle(i));
            mTabLayout.getTabAt(i).setCustomView(tabView);
        }
        // Reselection is routed as well, so tapping Profile again still opens the profile or the
        // login.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                onTabChosen(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabChosen(tab.getPosition());
            }
        });

        // Registered for the activity's lifetime; onDestroy unregisters this same listener
        // instance.
        DeepLinksManager.getInstance().registerDeepLinkListener(mDeepLinkListener);
        // Registration needs the user's pk, so a logged-out start skips it.
        if (LoginManager.getInstance().isLoggedIn()) {
            registerGoogleCloudMessages(LoginManager.getInstance().getCurrentUserPK());
        }
    }

    /**
     * The Profile tab has no page of its own: it opens the user's profile, or the login when no
     * one is logged in, and the pager and the tab bar's underline go back to the tab shown before.
     */
    private void onTabChosen(int position) {
        // Any tab other than Profile is simply recorded as the current one; only Profile goes on.
        if (position != TabType.PROFILE.getPosition()) {
            mCurrentTab = position;
            return;
        }
        // Posted so that the pager switches back only after the selection that triggered this call
        // has been applied. setScrollPosition moves the tab bar's indicator to the same tab.
        mViewPager.post(() -> {
            mViewPager.setCurrentItem(mCurrentTab);
            mTabLayout.setScrollPosition(mCurrentTab, 0f, true);
        });
        if (LoginManager.getInstance().isLoggedIn()) {
            ProfileDetailsActivity.startActivityForResult(this, LoginManager.getInstance().getCurrentUser());
        } else {
            showLoginDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a pending consent is also asked for after returning from login
        // or another screen.
        askForConsents();
        // the offer an offer/ deep link left
        String offerId = SharedPrefManager.getInstance().getString(Keys.OFFER_ID);
        // The stored id is removed before the dialog opens, so each offer shows once; a missing or
        // empty id does nothing.
        if (!TextUtils.isEmpty(offerId)) {
            SharedPrefManager.getInstance().removePreference(Keys.OFFER_ID);
            UiManager.getInstance().openWebviewDialog(this, ServerApiManager.getDeepLinkOfferUrl(offerId));
        }
    }

    /**
     * The games that save_offline links download to the device (by store pk, as the play-forever
     * and course games are downloaded), and the purchases that the offer pages' links ask for
     * while this screen is shown (the screen shown is the one whose offer it is).
     */
    public void onEventMainThread(Object event) {
        // Offline downloads start whatever the screen's state. The purchase events are acted on
        // only while isActive() is true, so an inactive instance starts no purchase.
        if (event instanceof SaveOfflineEvent) {
            String storePk = ((SaveOfflineEvent) event).getDeepLink().getId();
            new GameMetaInfo(storePk, GameMetaInfo.GameType.DOWNLOADED).initiateDownload();
        } else if (isActive() && event instanceof DoSubscriptionEvent) {
            purchaseGame(((DoSubscriptionEvent) event).getGameSKU(), null);
        } else if (isActive() && event instanceof DoInAppPurchaseEvent) {
            purchaseSticker(((DoInAppPurchaseEvent) event).getStickerSKU());
        }
    }

    /**
     * A logged-in account may owe answers the server asks for: the marketing consent and the
     * acceptance of a new privacy policy (its address).
     */
    private void askForConsents() {
        Account account = LoginManager.getInstance().getCurrentAccount();
        // Nothing is asked unless there is both a current account and a logged-in state.
        if (account == null || !LoginManager.getInstance().isLoggedIn()) return;
        // Marketing consent comes first. Because of the else-if, a privacy policy that is also
        // pending is shown on a later resume, one dialog per call.
        if (account.getMarketingConsent()) {
            // The flag is cleared before the dialog shows, so a resume while it is up does not
            // stack a second one.
            account.setMarketingConsent(false);
            MarketingConsentFragment consent = MarketingConsentFragment.newInstance();
            consent.setListener(new MarketingConsentFragment.MarketingConsentListener() {
                @Override
                public void onAccept() {
                    setNewsletter(account, true);
                }

                @Override
                public void onRefuse() {
                    setNewsletter(account, false);
                }
            });
            consent.show(getSupportFragmentManager(), MarketingConsentFragment.class.getSimpleName());
        } else if (!TextUtils.isEmpty(account.getPrivacyPolicyConsent())) {
            PrivacyPolicyFragment policy = PrivacyPolicyFragment.newInstance(account.getPrivacyPolicyConsent());
            // The address is handed to the fragment first and only then cleared on the account, so
            // the policy is not prompted again.
            account.setPrivacyPolicyConsent(null);
            // Only acceptance is handled: it sends the privacy-policy request.
            policy.setListener(() -> RequestsManager.getInstance().getPrivacyPolicyRequest());
            policy.show(getSupportFragmentManager(), PrivacyPolicyFragment.class.getSimpleName());
        }
    }

    /**
     * Sends the opt-in or opt-out request and records the choice on the local account at once,
     * without waiting for the server, so the menu toggle reads the new state next time.
     */
    private void setNewsletter(Account account, boolean subscribe) {
        if (subscribe) {
            RequestsManager.getInstance().getOptInRequest();
        } else {
            RequestsManager.getInstance().getOptOutRequest();
        }
        account.setSubscribedToMarketing(subscribe ? MarketingConsent.OPTED_IN.getId() : MarketingConsent.OPTED_OUT.getId());
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the base teardown, so no later deep link is delivered to this
        // screen.
        DeepLinksManager.getInstance().unregisterDeepLinkListener(mDeepLinkListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.actionLogin) {
            if (LoginManager.getInstance().isLoggedIn()) {
                // Logout is handled as an internal deep link by DeepLinksManager, like any other
                // link.
                DeepLinksManager.getInstance().handleLink(this, "it.alvovan://logout/", DeepLinkType.INTERNAL);
            } else {
                showLoginDialog();
            }
            return true;
        } else if (id == R.id.actionNewsletterToggle) {
            Account account = LoginManager.getInstance().getCurrentAccount();
            if (account == null) {
                showLoginDialog();
            } else {
                // The toggle flips the stored state. An account stored as OPTED_IN sends opt-out
                // and becomes OPTED_OUT; any other stored value counts as not opted in, so it opts
                // in.
                boolean optedIn = MarketingConsent.retrieveFromId(account.getSubscribedToMarketing()) == MarketingConsent.OPTED_IN;
                setNewsletter(account, !optedIn);
            }
            return true;
        } else if (id == R.id.actionFaq) {
            WebviewActivity.newInstance(this, ServerApiManager.FAQ_URL);
            return true;
        } else if (id == R.id.actionTermsPrivacy) {
            WebviewActivity.newInstance(this, ServerApiManager.TERMS_PRIVACY_URL);
            return true;
        } else if (id == R.id.actionOpenSourceLicenses) {
            OpenSourceLicensesActivity.startActivityForResult(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showLoginDialog() {
        // No listener is passed, so this screen is not told how the login ends.
        AlvoVanApplication.getApplicationInstance().requireLogin(null);
    }

    /**
     * A game already downloaded plays straight away. Otherwise access is checked and the game is
     * downloaded first; a denied game is offered for purchase. Logged out, the login comes first.
     */
    public void playGame(final String storePk, final String productId) {
        // A logged-out user only gets the login; the game is not played afterwards and has to be
        // chosen again.
        if (!LoginManager.getInstance().isLoggedIn()) {
            showLoginDialog();
            return;
        }
        // A local copy skips the server access check entirely.
        Game downloaded = Repository.getInstance().getDownloadedItemByStorePK(storePk);
        if (downloaded != null) {
            startPlay(downloaded.getPath(), storePk);
            return;
        }
        // The spinner stays up until the download listener answers; both of its branches hide it.
        showSpinner();
        PlayForeverManager.getInstance().downloadGameEntity(storePk, new DownloadAccessListener() {
            @Override
            public void onAllowed() {
                hideSpinner();
                Game entity = PlayForeverManager.getInstance().getGameByStorePK(storePk);
                // If the manager has no entity for the pk after access is allowed, an empty path
                // is passed on.
                startPlay(entity != null ? entity.getPath() : "", storePk);
            }

            @Override
            public void onDenied(String deniedProductId) {
                hideSpinner();
                // Login is checked again because it can change while the download is pending. A
                // logged-out user only sees the spinner go away.
                if (LoginManager.getInstance().isLoggedIn()) {
                    initiatePremiumGameSubscription(deniedProductId, false);
                }
            }
        });
    }

    /**
     * storePk is optional: goPlay and the result chain pass null, and the play activity then gets
     * only the path. CLEAR_TOP reuses a play activity already in the task, clearing those above
     * it, instead of stacking another.
     */
    private void startPlay(String path, String storePk) {
        Intent intent = new Intent(this, playActivityClass());
        intent.putExtra("GAME_PATH", path);
        if (storePk != null) intent.putExtra("game_store_pk", storePk);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, PLAY_REQUEST);
    }

    /**
     * The market stays under the player (the base would finish it), so the player returns here.
     */
    @Override
    public void goPlay(String gamePath) {
        // A path that the base class reports as not loaded is dropped without playing.
        if (gameNotLoaded(gamePath)) return;
        startPlay(gamePath, null);
    }

    @Override
    public void handleOpenPrefCourse(String courseId) {
        openCourse(courseId);
    }

    /**
     * Each call builds a new Course. Its listener shows the spinner while the next game is
     * fetched, and hides it when a game starts or a download finishes.
     */
    public void openCourse(final String courseId) {
        final Course course = new Course();
        course.initCourse(courseId, new Course.CourseGameListener() {
            @Override
            public void onGameStart(Game game) {
                hideSpinner();
                startPlayCourseActivity(course, game, null);
            }

            @Override
            public void onDownloadStarted() {
            }

            @Override
            public void onDownloadFinished(String packageName) {
                hideSpinner();
            }

            @Override
            public void onGetPlayNext(String packageName, int lastPlayedIndex) {
                showSpinner();
                // The last played index goes to playCourse as a string, so index 3 becomes "3".
                course.playCourse(packageName, String.valueOf(lastPlayedIndex), courseId);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // LOGIN_REQUIRED is checked whatever the request code, so any child screen returning it
        // opens the login.
        if (resultCode == LOGIN_REQUIRED) {
            showLoginDialog();
        } else if (requestCode == PLAY_REQUEST && resultCode == RESULT_OK && data != null) {
            // A played game may hand back the path of the next one.
            String gamePath = data.getStringExtra("GAME_PATH");
            // An empty or missing path ends the chain of games.
            if (!TextUtils.isEmpty(gamePath)) {
                startPlay(gamePath, null);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment current = mTabsPagerAdapter.getItem(mViewPager.getCurrentItem());
        // The page shown gets the back press first; a Discover page that can go back within itself
        // consumes it.
        if (current instanceof DiscoverBaseFragment && ((DiscoverBaseFragment) current).goBack()) {
            return;
        }
        // The Play tab leaves edit and share mode, but the back press still goes on to the base
        // handler.
        if (current instanceof PlayGamesFragment) {
            ((PlayGamesFragment) current).closeEditAndShareMode();
        }
        super.onBackPressed();
    }

    //region hosts of the tabs

    @Override
    public void onDiscoverUpdated() {
        // An update in one tab reloads the other. Discover refreshes the learning plan only when
        // that fragment is added; the plan refreshes Discover.
        Fragment plan = mTabsPagerAdapter.getItem(TabType.LP.getPosition());
        if (plan instanceof LearningPlanFragment && plan.isAdded()) {
            ((LearningPlanFragment) plan).reload();
        }
    }

    @Override
    public void onLearningPlanUpdated() {
        Fragment discover = mTabsPagerAdapter.getItem(TabType.DISCOVER.getPosition());
        if (discover instanceof DiscoverBaseFragment) {
            ((DiscoverBaseFragment) discover).reload();
        }
    }

    @Override
    public void onStore() {
        // Going to the store means switching the pager to the Discover tab.
        setToolbarToTab(TabType.DISCOVER.getPosition());
    }

    @Override
    public void showSpinner() {
        // findViewById returns null when the layout has no such view, so both spinner calls then
        // do nothing.
        if (mSpinner != null) mSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSpinner() {
        if (mSpinner != null) mSpinner.setVisibility(View.GONE);
    }

    @Override
    public void onPlayGame(String path) {
        goPlay(path);
    }

    @Override
    public void setToolbarToTab(int position) {
        mViewPager.setCurrentItem(position);
    }

    @Override
    public void switchForeverMode(boolean enabled) {
        if (enabled) {
            PlayForeverManager.getInstance().enableForeverMode();
        } else {
            PlayForeverManager.getInstance().disableForeverMode();
        }
    }

    //endregion

    @Override
    protected boolean waitUntilFullGameLoaded() {
        // A game counts as loaded once its first question is ready, not the whole game.
        return false;
    }

    @Override
    protected boolean waitUntilFirstQuestionLoaded() {
        return true;
    }

    @Override
    protected int layoutForActivity() {
        return R.layout.activity_market_main;
    }

    @Override
    protected void gameLoadingFailed(Game game) {
        Toast.makeText(this, R.string.cant_open_game, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected Class<? extends PlayGameActivity> playActivityClass() {
        return MarketPlayGameActivity.class;
    }

    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return MarketMainActivity.class;
    }
}
