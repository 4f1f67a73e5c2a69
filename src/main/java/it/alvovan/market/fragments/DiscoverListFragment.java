/*
 * Builds the discover screen: a highlights web page, a language and age chip, category tabs with a
 * popover, a search bar and an overflow menu, all above the content rows loaded by the parent
 * class. reloadView refreshes the screen in a fixed order: the language and age label, then
 * categories, then highlights, then rows. It runs only while the fragment is attached. Logout,
 * connectivity broadcasts and a ShouldToReloadEvent on the event bus trigger refreshes; an event
 * that arrives while the fragment is not resumed sets shouldToReload, and onResume consumes it
 * once. Taps on see all, on a category and on search are forwarded to the mapper instead of being
 * handled here.
 */
package it.alvovan.market.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alvovan.lib.dialogs.CategoriesPopover;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.listeners.PublishOptionsListener;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.other.AlvoVanWebClient;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.entities.Category;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.responses.CategoriesResponse;
import com.alvovan.lib.utils.AgeLanguageUtils;
import com.alvovan.lib.utils.Flags;
import com.alvovan.lib.utils.PublishOptionsManager;
import com.alvovan.lib.views.SearchEditText;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import it.alvovan.market.R;
import it.alvovan.market.AlvoVanPlayer;
import it.alvovan.market.adapters.DiscoverContentRowsAdapter;
import it.alvovan.market.entities.GameCollection;
import it.alvovan.market.entities.ShouldToReloadEvent;
import it.alvovan.market.enums.MarketingConsent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Subclass of the content rows fragment that supplies its own layout and URL, and leaves the
 * spinner and response hooks empty.
 */
public class DiscoverListFragment extends ContentRowsLineFragment {



    static final String TAG = DiscoverListFragment.class.getSimpleName();

    private ImageView imgFlag;
    private TextView textAgeGroup;
    private LinearLayout langAgeContainer;
    /**
     * Set through getInstance; when it is null, taps on the flag and age area do nothing.
     */
    private DiscoverBaseFragment.CallAgeLangDialog callAgeLangDialog;

    /**
     * The mapper and the dialog callback live only in fields, and the arguments Bundle stays
     * empty, so an instance built through the no-arg constructor has neither.
     */
    public static DiscoverListFragment getInstance(DiscoverBaseFragment.DiscoverListMapper mapper , DiscoverBaseFragment.CallAgeLangDialog callAgeLangDialog) {
        DiscoverListFragment fragment = new DiscoverListFragment();
        fragment.setArguments(new Bundle());
        fragment.setMapper(mapper);
        fragment.setCallAgeLangDialog(callAgeLangDialog);
        return fragment;
    }

    public DiscoverListFragment() {
        super();
        // LAYOUT is an inherited field, assigned here before any view is created.
        LAYOUT = R.layout.fragment_discover_list;
    }

    WebView webView;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        Flags.storeFlags();

        // The items list and the adapter are created before the parent's onCreateView runs, so
        // both already exist when it does.
        items = new ArrayList<>();
        adapter = new DiscoverContentRowsAdapter(getActivity(), items);
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        final DiscoverListFragment fragment = this;
        DiscoverContentRowsAdapter discoverAdapter = (DiscoverContentRowsAdapter) adapter;
        // A see-all tap on a row hands its group to the mapper, and does nothing while the mapper
        // is null.
        discoverAdapter.setOnMoreClickListener(group -> {
            if (fragment.mapper != null) {
                fragment.mapper.onSeeAllClicked(group);
            }
        });
        webView = (WebView) rootView.findViewById(R.id.container_highlights);
        appBarLayout = (AppBarLayout)rootView.findViewById(R.id.appBarLayout);
        imgFlag = (ImageView) rootView.findViewById(R.id.img_flag);
        textAgeGroup = (TextView) rootView.findViewById(R.id.age_group);
        langAgeContainer = (LinearLayout) rootView.findViewById(R.id.flag_age_container);
        categoriesSpinner = (TextView)rootView.findViewById(R.id.spinner_categories);
        tabContainer = (LinearLayout) rootView.findViewById(R.id.tabs_container);

        // One listener is shared by the container and the age text, so a tap on either opens the
        // same dialog, anchored on the tapped view with the root view as parent.
        View.OnClickListener langAgeClickListener = view -> {
            if(callAgeLangDialog != null){
                callAgeLangDialog.createDialog((ViewGroup) fragment.rootView,view);
            }
        };

        langAgeContainer.setOnClickListener(langAgeClickListener);
        textAgeGroup.setOnClickListener(langAgeClickListener);

        if (appBarLayout != null)
        {
            appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (layout, verticalOffset) ->
            {
                // The blur view is looked up again on every offset change, and a layout without it
                // is simply skipped.
                View blurLayer = fragment.rootView.findViewById(R.id.blur_view);
                if (blurLayer!=null) {
                    // The offset is 0 when the bar is expanded and grows negative as it collapses.
                    // With a height of 300 the test is offset < -299, so the blur appears only
                    // once the offset reaches -300, meaning the bar is fully collapsed.
                    if (verticalOffset < (1-layout.getHeight())) {
                        blurLayer.setVisibility(View.VISIBLE);
                    }
                    else {
                        blurLayer.setVisibility(View.GONE);
                    }
                }
            });
        }

        menu = (ImageView) rootView.findViewById(R.id.menu);
        if (menu != null)
        {
            menu.setOnClickListener(localMenu-> {
                PopupMenu popupMenu = new PopupMenu(getContext(), localMenu);
                popupMenu.getMenuInflater().inflate(R.menu.main_menu_without_search, popupMenu.getMenu());

                // A logged-out user sees the Login title; a logged-in user sees the logout text,
                // coloured red as rgb(234, 79, 61).
                MenuItem menuItem = popupMenu.getMenu().findItem(R.id.actionLogin);

                if(menuItem != null) {
                    SpannableString s = new SpannableString(getResources().getString(R.string.logout));
                    s.setSpan(new ForegroundColorSpan(Color.rgb(234, 79, 61)), 0, s.length(), 0);

                    menuItem.setTitle(!LoginManager.getInstance().isLoggedIn() ?
                            getResources().getString(R.string.Login) :
                            s);
                }

                MenuItem menuItemNewsletter = popupMenu.getMenu().findItem(R.id.actionNewsletterToggle);

                // The newsletter title is set only when an account exists; otherwise the title
                // from the menu resource stays. OPTED_IN offers unsubscribe, and every other
                // consent value offers subscribe.
                if(LoginManager.getInstance().getCurrentAccount() != null) {
                    MarketingConsent consent = MarketingConsent.retrieveFromId(LoginManager.getInstance().getCurrentAccount().getSubscribedToMarketing());

                    switch (consent) {
                        case OPTED_IN: {
                            menuItemNewsletter.setTitle(R.string.unsubscribe_from_newsletter);
                            break;
                        }
                        default: {
                            menuItemNewsletter.setTitle(R.string.subscribe_to_newsletter);
                            break;
                        }
                    }
                }

                MenuItem menuItemAppVersion = popupMenu.getMenu().findItem(R.id.actionAppVersion);

                SpannableString s = new SpannableString(AlvoVanPlayer.version);
                s.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.dimmed_color)), 0, s.length(), 0);

                // The version item is dimmed and disabled, so it only displays the version.
                menuItemAppVersion.setTitle(s);
                menuItemAppVersion.setEnabled(false);

                popupMenu.show();

                // The tabs mask stays visible while the popup is open and hides on dismiss. Item
                // clicks go to the activity's onOptionsItemSelected. Without an activity, the
                // popup still shows but no click handler is attached.
                if (fragment.getActivity() != null)
                {
                    final ImageView tabsMask = (ImageView)fragment.getActivity().findViewById(R.id.tabs_mask);
                    tabsMask.setVisibility(View.VISIBLE);
                    popupMenu.setOnDismissListener((dismissedMenu) -> tabsMask.setVisibility(View.GONE));

                    popupMenu.setOnMenuItemClickListener(fragment.getActivity()::onOptionsItemSelected);
                }
            });
        }

        // The first load; reloadView returns at once if the fragment is not attached.
        reloadView();

        setupSearchBar();

        // Login needs no refresh here. Logout reloads the screen only while the fragment is
        // resumed; otherwise nothing happens.
        loginStatusListener = new LoginStatusListener()
        {
            @Override
            public void onLogin() {
                //currently need to do nothing here
            }

            @Override
            public void onLogout()
            {
                if (isResumed) {
                    reloadView();
                }
            }
        };

        // Both registrations are undone in onDestroyView, so each created view holds exactly one
        // registration of each.
        LoginManager.getInstance().registerListener(loginStatusListener);
        EventBus.getDefault().register(this);

        return rootView;
    }

    @Override
    protected String buildUrl() {

        String strUrl = ServerApiManager.getContentRowsUrl();
        // Adds the current age and language ids as query parameters. Age id 3 with language id -1
        // appends "&ageGroup=3&language=-1", where -1 is the value loadLangAgeView treats as all.
        strUrl += "&ageGroup=" + String.valueOf(AgeLanguageUtils.getAgeId()) + "&language=" + String.valueOf(AgeLanguageUtils.getLanguageId());

        return strUrl ;

    }



    public void setCallAgeLangDialog(DiscoverBaseFragment.CallAgeLangDialog callAgeLangDialog) {
        this.callAgeLangDialog = callAgeLangDialog;
    }

    /**
     * Left empty, so this screen shows no loading indicator.
     */
    @Override
    protected void showSpinner() {

    }

    @Override
    protected void hideSpinner() {

    }

    /**
     * Empty, so this class does nothing extra with the loaded groups.
     */
    @Override
    protected void handleResponse(List<GameCollection> groups) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // isAttached gates reloadView, so refreshes triggered before attach or after detach do
        // nothing.
        isAttached = true;
    }

    @Override
    public void onDetach() {
        isAttached = false;
        super.onDetach();
    }

    /**
     * The four loads are started in sequence and each one completes on its own schedule; load also
     * clears the current rows first.
     */
    private void reloadView() {

        if(!isAttached) {
            return;
        }

        loadLangAgeView();
        loadCategories();
        loadHighlights();
        load();
    }

    @Override
    protected void load() {

        // The old rows are cleared and the adapter notified before the parent starts a new load,
        // so stale rows never sit beside new ones.
        items.clear();
        adapter.notifyDataSetChanged();
        super.load();
    }

    private void loadHighlights() {

        // webView is null after onDestroyView, so late reloads skip the highlights.
        if(webView == null) {
            return;
        }

        String url = ServerApiManager.getHighlightsUrl();
        initWebView(webView);
        webView.loadUrl(url);
    }

    private void loadLangAgeView () {

        // The language and age ids are resolved to display text through the publish options
        // dictionaries, and -1 means all. For example, language -1 with age 2 and an ageGroupById
        // entry of 2 to "6-8" gives the world icon and the ages_prefix text filled with "6-8". If
        // either lookup returns null, the views keep their old content and an error is logged.
        PublishOptionsManager.loadPublishOptions(new PublishOptionsListener() {
            @Override
            public void onResponse(PublishOptionsResponse response) {

                int languageId = AgeLanguageUtils.getLanguageId();
                int ageGroupID = AgeLanguageUtils.getAgeId();
                String flagName = null;
                String ageGroup = null;
                if (languageId != -1) {
                    flagName = response.idToDescription.get(languageId);
                }
                else
                {
                    // This internal marker, not a server value, selects the world icon below.
                    flagName = "All Langs";
                }
                if (ageGroupID != -1) {
                    ageGroup = response.ageGroupById.get(ageGroupID);
                } else {
                    ageGroup = getString(R.string.all_ages);
                }
                if (flagName != null && ageGroup != null) {
                    if (flagName.equals("All Langs")) {
                        if(getContext() != null) {
                            imgFlag.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_iconworld_blue));
                        }
                    } else {
                        Flags.loadIntoImageView(flagName,imgFlag);
                    }
                    // An age label that equals the all_ages string is shown without the ages
                    // prefix.
                    if(ageGroup.equals(getString(R.string.all_ages))) {
                        textAgeGroup.setText(getString(R.string.all_ages));
                    }
                    else
                    {
                        textAgeGroup.setText(getString(R.string.ages_prefix,ageGroup));
                    }
                } else {
                    Log.e(TAG, "loadLangAgeView: PublishOptions dictionary missing languageId " + languageId  + " or ageId " + ageGroupID);
                }
            }

            // Offline leaves the flag and age views as they were.
            @Override
            public void onOffline() {

            }
        });

    }

    /**
     * Replaced by each successful categories response. The tab and popover handlers look up
     * indexes in the list held at click time.
     */
    ArrayList<Category> categories;

    private void loadCategories() {

        // Without a context, nothing is requested.
        if(getContext() == null) {
            return;
        }

        String urlAppend = ServerApiManager.getCategoriesUrl();

        // Left empty; all filters travel in the URL.
        HashMap<String, String> params = new HashMap<>();

        urlAppend +="&ageGroup=" + String.valueOf(AgeLanguageUtils.getAgeId()) + "&language=" + String.valueOf(AgeLanguageUtils.getLanguageId());
        RequestListener listener = new RequestListener() {
            @Override
            public void onRequestSucceed(Object response) {

                // The response is treated as a JSON string and parsed on a computation thread, and
                // the result is applied on the main thread. A parse or cast failure reaches the
                // error consumer, which only logs it.
                Observable.just(response).map(data -> {
                    return new Gson().fromJson((String)data, CategoriesResponse.class);
                }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                        categoriesResponse -> {



                            Log.d(TAG, "getContentRows response "+categoriesResponse.toString());
                            categories = categoriesResponse.getCategories();

                            if (tabContainer != null) {
                                // The tabs are rebuilt from scratch on each response, so repeated
                                // reloads do not pile up duplicates.
                                tabContainer.removeAllViews();
                                for (Category category : categories) {
                                    TextView view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_simple_text_gray, tabContainer, false);
                                    view.setText(category.getTitle());
                                    view.setOnClickListener(view1 -> {
                                        mapper.onCategorySelected(categories, categories.indexOf(category));
                                    });
                                    tabContainer.addView(view);
                                }
                            }


                            categoriesSpinner.setOnClickListener(view -> {
                                // The popover height is 90% of the root height minus the spinner's
                                // bottom. A root of 1000 px with the bottom at 200 gives 900 - 200
                                // = 700 px, truncated to an int.
                                CategoriesPopover popover = new CategoriesPopover(getContext(),categories,(int)((rootView.getHeight() * .9f - view.getBottom())));

                                // The chosen category is passed with its index in the list, and
                                // only when a mapper is set.
                                popover.safeShowPopover((ViewGroup)rootView, view, selectedCategory -> {
                                    if (mapper != null) {
                                        mapper.onCategorySelected(categories, categories.indexOf(selectedCategory));
                                    }
                                });

                            });

                        },
                        e -> {
                            Log.d(TAG, "onRequestSucceed: " + e.getMessage());
                        }


                );

            }

            @Override
            public void onError(ServerError error) {
            }
        };

        RequestsManager.getInstance().getRequest(urlAppend,
                false, params, null, listener);
    }

    private boolean isResumed = false;
    private boolean isAttached = false;

    private boolean shouldToReload = false;
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // A reload deferred by the event runs once here, and the flag is cleared first so it does
        // not run again.
        if (shouldToReload)
        {
            shouldToReload = false;
            reloadView();

        }

        // When there is no connection at resume, the rows are cleared and the offline snackbar is
        // shown.
        if (!RequestsManager.getInstance().isConnectedToInternet()) {
            setInternetConnected(false);
            if (snackbar != null) {
                snackbar.show();
            }
        }

        if (getContext() != null) {
            // Registered here and unregistered in onPause, so connectivity updates arrive only
            // while the fragment is resumed.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mNetworkChangeReceiver, new IntentFilter("connectivity_change"));
        }
    }

    @Override
    public void onPause() {
        isResumed = false;
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mNetworkChangeReceiver);
        }

        if (snackbar != null) {
            snackbar.dismiss();
        }

        super.onPause();
    }

    /**
     * Posts to the main looper so the views are touched on the UI thread. Each broadcast re-reads
     * the connection state, and every broadcast received while connected triggers a full reload.
     */
    private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // Code for UI components
                setInternetConnected(RequestsManager.getInstance().isConnectedToInternet());
            });
        }
    };

    /**
     * Connected: reload everything and hide the snackbar. Disconnected: empty the rows and show
     * it.
     */
    public void setInternetConnected(boolean isConnected) {
        if (isConnected) {
            reloadView();
            if (snackbar != null) {
                snackbar.dismiss();
            }
        } else {
            items.clear();
            adapter.notifyDataSetChanged();

            if (snackbar != null) {
                snackbar.show();
            }
        }
    }



    /**
     * Supports two layouts: an inline search field, or an icon that asks the mapper to open
     * search. When both are present, the inline field takes precedence.
     */
    private void setupSearchBar() {

        searchEditText = (SearchEditText) rootView.findViewById(R.id.search_edit_text);
        searchView = (ImageView) rootView.findViewById(R.id.searchView);


        if (searchEditText != null) {
            final DiscoverListFragment fragment = this;
            // Returns true only after the query has been handed to the mapper. Returning false
            // leaves the editor action to the default handling. Clearing focus after a search
            // fires the focus listener below, which hides the keyboard.
            searchEditText.setOnEditorActionListener((v, actionId, event) -> {
                String query = fragment.searchEditText.getText().toString();
                boolean performedSearch = false;

                // Typing "switchenv <url>" in a debug build redirects the app to another server API
                if (query.startsWith("switchenv ") && (fragment.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    switchDevEnvironment(query);
                } else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (fragment.mapper != null) {
                        fragment.mapper.performSearch(query);
                        fragment.searchEditText.setText("");
                        fragment.searchEditText.clearFocus();
                        performedSearch = true;
                    }
                }



                return performedSearch;
            });

            searchEditText.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    if (fragment.getContext() != null) {
                        InputMethodManager imm = (InputMethodManager) fragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(fragment.searchEditText.getWindowToken(), 0);
                    }
                }
            });

        } else if (searchView != null) {
            final DiscoverListFragment fragment = this;
            searchView.setOnClickListener(v -> fragment.mapper.openSearch());
            // Tints the search icon a fixed grey.
            searchView.setColorFilter(Color.parseColor("#a9a9a9"));
        }
    }

    private void switchDevEnvironment(String userInput) {

        // "switchenv abc" splits into "" and "abc", so "abc" becomes the new base. "switchenv "
        // with nothing after it splits to a single empty string, because split drops trailing
        // empties, and nothing changes.
        String[] splitUrl = userInput.split("switchenv ");
        if (splitUrl.length > 1) {
            // A logged-in user is logged out through an internal deep link before the base
            // changes. The new base is then stored in the static field and in shared preferences,
            // and the publish options are loaded again.
            if (LoginManager.getInstance().isLoggedIn()) {
                if (getActivity() != null) {
                    DeepLinksManager.getInstance().handleLink(getActivity(), "it.alvovan://logout/", DeepLinkType.INTERNAL);
                }
            }

            ServerApiManager.SERVER_API_PROD = splitUrl[1];
            SharedPrefManager.getInstance().putString(sharedPrefKey.SERVER_API_PROD.getValue(), ServerApiManager.SERVER_API_PROD);
            PublishOptionsManager.loadPublishOptions(null, true);
        }
    }

    /**
     * Configures the highlights page with JavaScript, DOM storage and a wide viewport, with loads
     * bypassing the cache.
     */
    protected void initWebView(WebView webView) {

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);


        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new AlvoVanWebClient(getActivity(), webView));
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        String appCachePath = getActivity().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);


        webView.addJavascriptInterface(null, "Android");
        // setWebContentsDebuggingEnabled exists from KitKat on, and it is enabled only for
        // debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Context context = getContext();
            if (context != null) {
                int flags = context.getApplicationInfo().flags;
                if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }
        }
        // 8 * 1024 * 1024 = 8,388,608 bytes.
        webView.getSettings().setAppCacheMaxSize( 8 * 1024 * 1024);
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess( true );
        webView.getSettings().setAppCacheEnabled( true );
        // On touch down the parent is told not to intercept, so gestures stay inside the page; on
        // up, a click is performed and interception is allowed again. Every event is passed to the
        // WebView and then consumed.
        webView.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    view.performClick();
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }

            view.onTouchEvent(motionEvent);
            return true;
        });
    }




    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroyView() {
        // The login and event bus registrations from onCreateView are removed before the view is
        // torn down.
        LoginManager.getInstance().unregisterListener(loginStatusListener);
        EventBus.getDefault().unregister(this);

        // The WebView is cleared, destroyed and set to null, so later calls to loadHighlights
        // return early.
        if (webView != null) {
            webView.clearCache(true);
            webView.removeAllViews();
            webView.destroy();
            webView=null;
        }

        super.onDestroyView();

    }


    private LoginStatusListener loginStatusListener;

    public void setMapper(DiscoverBaseFragment.DiscoverListMapper mapper) {
        this.mapper = mapper;
    }


    /**
     * Holds the view returned by the parent's onCreateView, and is used for lookups and as the
     * dialog parent.
     */
    View rootView;
    DiscoverBaseFragment.DiscoverListMapper mapper;

    private ImageView menu;
    private SearchEditText searchEditText;
    private ImageView searchView;
    private Snackbar snackbar;
    private AppBarLayout appBarLayout;
    LinearLayout tabContainer;
    TextView categoriesSpinner ;

    /**
     * EventBus delivers this on the main thread. The saved list state in the inherited field is
     * dropped, and the screen reloads now if resumed; otherwise the reload waits for the next
     * onResume.
     */
    public void onEventMainThread(ShouldToReloadEvent shouldToReloadEvent) {
        this.mBundleRecyclerViewState = null;
        if (isResumed)
        {
            reloadView();
        }
        else
        {
            shouldToReload = true;
        }

    }

}
