/*
 * Shows server search results for one query in a grid, with a title, a search box, a toggle
 * between featured and unfiltered results, and a close button. getInstance stores the query in the
 * arguments Bundle and onCreateView wires the views and listeners. Each new search or toggle runs
 * updateViews and then load, which restarts paging at page 1 on an empty list before the base
 * class fetches. buildUrl advances pageNum on every request, and handleResponse allows loading
 * more only after a full page of 30. A ShouldToReloadEvent or a login change reloads at once while
 * resumed; an event that arrives while paused is deferred to onResume.
 */
package it.alvovan.market.fragments;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.enums.ThumbSource;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.entities.ModelBase;
import com.alvovan.lib.utils.AgeLanguageUtils;
import com.alvovan.lib.utils.FallbackImages;
import com.alvovan.lib.views.SearchEditText;

import de.greenrobot.event.EventBus;

import it.alvovan.market.R;
import it.alvovan.market.activities.EasterEggActivity;
import it.alvovan.market.adapters.DiscoverGridAdapter;
import it.alvovan.market.entities.ShouldToReloadEvent;
import it.alvovan.market.utils.SwitchEnvEasterEgg;

import java.util.ArrayList;
import java.util.List;

public class DiscoverSearchFragment extends ModelBaseGridFragment {

    private static final String TAG = DiscoverSearchFragment.class.getName();
    /**
     * Page size sent as per_page; handleResponse compares the response against it, so exactly 30
     * items means another page may exist.
     */
    private static final int ITEMS_PER_PAGE = 30;

    /**
     * Holds the blurred snapshot of the screen that is shown while the search box has focus.
     */
    private ImageView blur;

    {
        {
            // Runs before any constructor body, giving the base class its items list, an adapter
            // built with ThumbSource.Search, and this screen's layout id.
            items = new ArrayList<>();
            adapter = new DiscoverGridAdapter(items, true, ThumbSource.Search, false);
        }
        LAYOUT = R.layout.fragment_discover_search;
    }

    private CoordinatorLayout coordinator;
    private AppBarLayout appBarLayout;
    private TextView titleView;
    private TextView toggleView;
    private ImageView btnClose;
    /**
     * True between onResume and onPause; the reload triggers check it to choose between reloading
     * now and deferring or skipping.
     */
    private boolean isResumed = false;
    /**
     * Starts true, so the first request sends featured=1; the toggle flips it.
     */
    private boolean isFeatured = true;
    /**
     * Next page to request; load resets it to 1 and buildUrl post-increments it.
     */
    private int pageNum = 1;
    private SearchEditText searchEditText;
    /**
     * The committed query, also written into the arguments by setSearchRequest; the search box is
     * reset to this text whenever it loses focus.
     */
    private String searchRequest;
    /**
     * When set, onCreateView opens the keyboard on the search box.
     */
    private boolean isBlur = false;
    private LoginStatusListener loginStatusListener;
    /**
     * Set when a ShouldToReloadEvent arrives while paused; onResume consumes it and reloads once.
     */
    private boolean shouldToReload = false;

    public static DiscoverSearchFragment getInstance(String searchRequest, boolean blur) {
        // Two-argument form; ignoreFirstLoad defaults to false.
        return getInstance(searchRequest, blur, false);
    }

    public static DiscoverSearchFragment getInstance(String searchRequest, boolean blur, boolean ignoreFirstLoad) {
        DiscoverSearchFragment fragment = new DiscoverSearchFragment();
        fragment.setArguments(new Bundle());
        // This flag and the query (via setSearchRequest) go into the arguments Bundle, so they
        // survive the system recreating the fragment. The blur flag is a plain field.
        fragment.getArguments().putBoolean("IGNORE_FIRST_LOAD", ignoreFirstLoad);
        fragment.setSearchRequest(searchRequest);
        fragment.setBlur(blur);
        return fragment;
    }

    /**
     * EventBus calls this on the main thread while the fragment is registered, from onCreateView
     * to onDestroyView. While paused it only sets shouldToReload, so the reload happens in
     * onResume.
     */
    public void onEventMainThread(ShouldToReloadEvent event) {
        mBundleRecyclerViewState = null;
        if (isResumed) {
            reloadView();
        } else {
            shouldToReload = true;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // After the system recreates the fragment the field is null, so the query is read back
        // from the arguments that setSearchRequest wrote.
        if (searchRequest == null && getArguments() != null) {
            searchRequest = getArguments().getString("SEARCH_REQUEST");
        }
        coordinator = v.findViewById(R.id.coordinator);
        appBarLayout = v.findViewById(R.id.appBarLayout);
        titleView = v.findViewById(R.id.title);
        toggleView = v.findViewById(R.id.toggle_search_type);
        if (toggleView != null) {
            toggleView.setOnClickListener(view -> {
                // Switching mode rebuilds the title and toggle text, and load restarts from page 1
                // with the other featured value. isLoadMore stays false until handleResponse sees
                // a full page.
                isFeatured = !isFeatured;
                isLoadMore = false;
                updateViews();
                load();
            });
        }
        btnClose = v.findViewById(R.id.close);
        if (btnClose != null) {
            btnClose.setOnClickListener(view -> {
                // With a non-empty query and the box focused, close only ends editing: clearFocus
                // fires the focus listener, which hides the keyboard and blur and restores the
                // committed text. Otherwise close acts as back.
                if (searchRequest != null && !searchRequest.equals("") && searchEditText != null && searchEditText.hasFocus()) {
                    searchEditText.clearFocus();
                } else {
                    getActivity().onBackPressed();
                }

            });
        }
        blur = v.findViewById(R.id.blur_background);
        // Results stay hidden until the first search action shows them.
        coordinator.setVisibility(View.GONE);


        searchEditText = v.findViewById(R.id.search_edit_text);
        if (searchEditText != null) {
            searchEditText.setOnEditorActionListener((v1, actionId, event) -> {
                // Only the keyboard's search action commits the text; other actions return false
                // so default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    coordinator.setVisibility(View.VISIBLE);
                    String search_string = searchEditText.getText().toString();
                    // The typed text becomes the committed query before clearFocus, because the
                    // focus listener writes searchRequest back into the box.
                    setSearchRequest(search_string);
                    searchEditText.clearFocus();
                    // Text starting with "switchenv " is passed to SwitchEnvEasterEgg only when
                    // the app is built with FLAG_DEBUGGABLE set.
                    if (searchEditText.getText().toString().startsWith("switchenv ") && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        SwitchEnvEasterEgg.switchDevEnvironment(search_string, getActivity());
                    }
                    // These special-input checks are independent of one another, and after any of
                    // them the text still runs as a normal search below.
                    if (searchEditText.getText().toString().equals("swenvqa")) {
                        EasterEggActivity.startActivityForResult(getContext());
                    }
                    if(searchEditText.getText().toString().startsWith("it.alvovan://")){
                        DeepLinksManager.getInstance().handleLink(getActivity(), searchEditText.getText().toString(), DeepLinkType.INTERNAL);
                    }
                    isLoadMore = false;
                    updateViews();
                    load();
                    // Returning true marks the action as handled.
                    return true;
                }
                return false;
            });
            searchEditText.setOnFocusChangeListener((v2, hasFocus) -> {
                // Gaining focus shows a blurred snapshot behind the editor. Losing focus hides the
                // blur and the keyboard and puts the committed query back, discarding any edits
                // that were not committed.
                if (hasFocus) {
                    blur();
                } else {
                    if (blur != null) {
                        blur.setVisibility(View.GONE);
                    }
                    InputMethodManager imm = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                    searchEditText.setText(searchRequest);
                }
            });
            if (isBlur) {
                KeyboardUtilsKt.showKeyboard(getActivity(), searchEditText);
            }
        }

        updateViews();
        // Login and logout reload only while resumed; unlike ShouldToReloadEvent, a change that
        // happens while paused is not remembered.
        loginStatusListener = new LoginStatusListener() {
            @Override
            public void onLogin() {
                if (isResumed)
                    reloadView();
            }

            @Override
            public void onLogout() {
                if (isResumed)
                    reloadView();
            }
        };
        // Both registrations are undone in onDestroyView, so each view creation registers exactly
        // once.
        LoginManager.getInstance().registerListener(loginStatusListener);
        EventBus.getDefault().register(this);
        return v;
    }

    private void reloadView() {
        updateViews();
        load();
    }

    /**
     * Captures the current window as a bitmap and loads it into the blur view through Glide, using
     * blur options from FallbackImages. It does nothing when there is no blur view or no activity.
     */
    private void blur() {

        if (blur != null) {
            if (getActivity() == null) return;
            Window w = getActivity().getWindow();
            View dView = w.getDecorView();
            View rootView = dView.getRootView();
            rootView.setDrawingCacheEnabled(true);
            Bitmap cache = rootView.getDrawingCache();
            // The copy is taken before the drawing cache is disabled below, which releases the
            // cache bitmap; a null cache gives a null capture.
            Bitmap capture = cache != null ? cache.copy(Bitmap.Config.ARGB_8888, false) : null;
            Glide.with(getActivity())
                    .load(capture)
                    .apply(FallbackImages.getBlurOptions(ITEMS_PER_PAGE, 10, Color.argb(179, 255, 255, 255)))
                    .into(blur);
            rootView.setDrawingCacheEnabled(false);
            blur.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Refreshes the title, the search box text and the toggle label from searchRequest and
     * isFeatured.
     */
    private void updateViews() {
        if (titleView != null) {
            String string = (isFeatured
                    ? "Featured results for "
                    : "Unfiltered results for ")
                    + (getResources().getBoolean(R.bool.isTablet) ? "\""
                    : "\n\"")
                    + searchRequest + "\"";

            SpannableStringBuilder text = new SpannableStringBuilder(string);
            // Bolds the query where it first appears in the title. Example: for query "cat" on a
            // phone the title is "Featured results for \n\"cat\"". The prefix is 21 characters and
            // the newline and quote add 2, so the span covers 23 to 26. On a tablet there is no
            // newline, so it covers 22 to 25.
            if (searchRequest != null && !searchRequest.isEmpty()) {
                int start = string.indexOf(searchRequest);
                int len = searchRequest.length();
                text.setSpan(new StyleSpan(Typeface.BOLD), start, start + len,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            titleView.setText(text);
        }
        if (searchEditText != null) {
            searchEditText.setText(searchRequest);
        }

        if (toggleView != null) {
            toggleView.setText(isFeatured ? "See unfiltered results" : "See featured results");
        }

    }

    /**
     * Each call uses up one page: pageNum++ is a post-increment, so the first request after load()
     * asks for page 1 and the next for page 2. The term is percent-encoded.
     */
    @Override
    protected String buildUrl() {
        return ServerApiManager.getSearchUrl()
                + "&ageGroup=" + String.valueOf(AgeLanguageUtils.getAgeId())
                + "&language=" + String.valueOf(AgeLanguageUtils.getLanguageId())
                + "&searchTerm=" + (searchRequest != null ? Uri.encode(searchRequest) : "")
                + "&page_num=" + String.valueOf(pageNum++)
                + "&per_page=" + String.valueOf(ITEMS_PER_PAGE)
                + "&featured=" + (isFeatured ? "1" : "0");
    }

    @Override
    protected void handleResponse(List<ModelBase> models) {
        // A full page signals that more may follow; a shorter page leaves isLoadMore unchanged
        // here, and the callers clear it before new searches.
        if (models.size() == ITEMS_PER_PAGE) {
            isLoadMore = true;
        }
    }

    @Override
    protected void load() {
        // Setting the app bar behavior's offset to 0 expands a collapsed header again for the new
        // results.
        if (appBarLayout != null && coordinator != null) {
            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
            if (behavior != null) {
                behavior.setTopAndBottomOffset(0);
            }
        }
        // The page counter is reset and the list cleared before super.load, so the fresh request
        // starts at page 1 on an empty grid.
        pageNum = 1;
        clearItems();
        super.load();
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // isLoadMore is cleared on every resume, and then a reload deferred by onEventMainThread
        // runs once.
        isLoadMore = false;
        if (shouldToReload) {
            shouldToReload = false;
            reloadView();
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registrations in onCreateView, so no callback reaches this fragment after
        // its views are gone.
        LoginManager.getInstance().unregisterListener(loginStatusListener);
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so reload triggers arriving after this point are deferred
        // or skipped.
        isResumed = false;
        super.onPause();
    }

    public void setBlur(boolean isBlur) {
        this.isBlur = isBlur;
    }

    public void setSearchRequest(String searchRequest) {
        // Writing into the arguments, when they exist, lets onCreateView recover the query after
        // recreation.
        this.searchRequest = searchRequest;
        if (getArguments() != null) {
            getArguments().putString("SEARCH_REQUEST", searchRequest);
        }
    }
}
