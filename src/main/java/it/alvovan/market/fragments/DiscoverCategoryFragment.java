/*
 * Shows a grid of items for one category, picked from a list the caller passes in, with a spinner
 * popover to switch category, radio tabs for its subcategories and a toggle between featured and
 * unfiltered results. Each control sets url or isFeatured and calls load, which resets paging to
 * page 1 and clears the grid before the base class calls buildUrl. buildUrl advances pageNum, so
 * later pages come from repeated calls. Reloads from ShouldToReloadEvent or login changes run at
 * once only while resumed, and only the event is deferred to onResume; both listeners are
 * registered in onCreateView and removed in onDestroyView.
 */
package it.alvovan.market.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvovan.lib.dialogs.CategoriesPopover;
import com.alvovan.lib.enums.ThumbSource;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.entities.Category;
import com.alvovan.lib.server.entities.ModelBase;
import com.alvovan.lib.server.entities.Subcategory;
import com.alvovan.lib.utils.AgeLanguageUtils;

import de.greenrobot.event.EventBus;

import it.alvovan.market.R;
import it.alvovan.market.adapters.DiscoverGridAdapter;
import it.alvovan.market.entities.ShouldToReloadEvent;

import java.util.ArrayList;
import java.util.List;

public class DiscoverCategoryFragment extends ModelBaseGridFragment {
    public static final String TAG = "it.alvovan.market.fragments.DiscoverCategoryFragment";
    /**
     * Page size that decides whether another page may exist.
     */
    private final static int ITEMS_PER_PAGE = 30;
    private List<Category> categories;
    private String url;
    private TextView spinner;
    private RadioGroup tabGroup;
    private TextView toggleView;
    private int initPosition;
    private boolean isResumed = false;
    /**
     * Next page to request; load resets it to 1 and every buildUrl call consumes one.
     */
    private int pageNum = 1;
    /**
     * True sends featured=1 and false sends featured=0; flipped by the toggle view.
     */
    private boolean isFeatured = true;
    /**
     * Set when a reload event arrives while paused, and cleared by onResume.
     */
    private boolean shouldToReload = false;
    private LoginStatusListener loginStatusListener;
    private ImageView btnClose;

    /**
     * Stores a copy of categoryList, so later changes to the caller's list do not reach this
     * fragment. index must be a valid position in it, since onCreateView reads
     * categories.get(initPosition).
     */
    public static DiscoverCategoryFragment getInstance(List<Category> categoryList, int index) {
        DiscoverCategoryFragment fragment = new DiscoverCategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("IGNORE_FIRST_LOAD", true);
        fragment.setArguments(bundle);

        List<Category> copy = new ArrayList<>();
        copy.addAll(categoryList);
        fragment.setCategories(copy);
        fragment.setInitPosition(index);
        return fragment;
    }

    /**
     * Sets the layout, the items list and the adapter before onCreateView, passing that same items
     * list to the adapter.
     */
    public DiscoverCategoryFragment() {
        LAYOUT = R.layout.fragment_discover_categories;
        items = new ArrayList<>();
        adapter = new DiscoverGridAdapter(items, true, ThumbSource.Market, false);
    }

    /**
     * Delivered by EventBus on the main thread because onCreateView registers this fragment. While
     * paused, the reload waits for onResume.
     */
    public void onEventMainThread(final ShouldToReloadEvent shouldToReloadEvent) {
        mBundleRecyclerViewState = null;
        if (isResumed) {
            load();
        } else {
            shouldToReload = true;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        spinner = view.findViewById(R.id.spinner_categories);
        tabGroup = view.findViewById(R.id.categories_tabs);
        toggleView = view.findViewById(R.id.toggle_search_type);
        // The toggle and the close button may be absent from the layout, so both are null-checked;
        // spinner and tabGroup are expected to be present.
        if (toggleView != null) {
            toggleView.setOnClickListener(v -> {
                isFeatured = !isFeatured;
                updateViews();
                load();
            });
        }
        btnClose = view.findViewById(R.id.close);
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> getActivity().onBackPressed());
        }

        tabGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton button = group.findViewById(checkedId);
            if (button != null) {
                // The tag holds the subcategory id set in selectCategory, so checking a tab loads
                // that subcategory's URL.
                url = ServerApiManager.getCategoryUrl((int) button.getTag());
                load();
            }
        });
        spinner.setOnClickListener(currentView -> {
            // The popover height is 90% of the fragment view minus the spinner's bottom: a 1000 px
            // view with the spinner ending at 200 px gives 700 px.
            CategoriesPopover popover = new CategoriesPopover(getContext(), categories, (int) (view.getHeight() * 0.9f - currentView.getBottom()));
            popover.safeShowPopover((ViewGroup) view, currentView, this::selectCategory);
        });
        if (categories != null) {
            // Shows the category at the index given to getInstance, which loads it and builds its
            // subcategory tabs.
            selectCategory(categories.get(initPosition));
        }
        updateViews();

        loginStatusListener = new LoginStatusListener() {
            @Override
            public void onLogin() {
                // Login changes reload only while resumed; unlike the reload event, they are not
                // remembered for onResume.
                if (isResumed) {
                    load();
                }
            }

            @Override
            public void onLogout() {
                if (isResumed) {
                    load();
                }
            }
        };

        // Registered here and removed in onDestroyView, so each view creation adds one pair of
        // registrations and its teardown removes them.
        LoginManager.getInstance().registerListener(loginStatusListener);
        EventBus.getDefault().register(this);
        return view;
    }

    private void selectCategory(Category category) {
        spinner.setText(category.getTitle());
        // Old subcategory tabs and items are removed before the new category is loaded.
        tabGroup.removeAllViews();
        clearItems();
        this.url = ServerApiManager.getCategoryUrl(category.getId());
        load();

        if (category != null && category.getSubcategories() != null) {
            // Tabs are added after load has started; each tag carries the subcategory id that the
            // checked-change listener reads back.
            for (Subcategory subcategory : category.getSubcategories()) {
                RadioButton button = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.item_radio_category, tabGroup, false);
                button.setText(subcategory.getTitle());
                button.setTag(subcategory.getId());
                tabGroup.addView(button);
            }
        }
    }

    private void updateViews() {
        if (toggleView != null) {
            toggleView.setText(isFeatured ? "See unfiltered results" : "See featured results");
        }
    }

    @Override
    protected String buildUrl() {
        // Post-increment: the URL uses the current page and leaves pageNum one higher, so the
        // first call after load asks for page 1 and the next for page 2.
        return url
                + "&ageGroup=" + AgeLanguageUtils.getAgeId()
                + "&language=" + AgeLanguageUtils.getLanguageId()
                + "&page_num=" + pageNum++
                + "&per_page=" + 30
                + "&featured=" + (isFeatured ? "1" : "0");
    }

    @Override
    protected void handleResponse(List<ModelBase> items) {
        // Only a full page enables loading more: 30 items set isLoadMore to true, while 12 leave
        // it as it was.
        if (items.size() == ITEMS_PER_PAGE) {
            isLoadMore = true;
        }
    }

    @Override
    protected void load() {
        // Every reload starts again at page 1 with an empty grid, so results from the previous URL
        // or filter are not mixed in.
        pageNum = 1;
        clearItems();
        super.load();
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // Runs, once, a reload that arrived while paused.
        if (shouldToReload) {
            shouldToReload = false;
            load();
        }
    }

    @Override
    public void onDestroyView() {
        // Balances the registrations made in onCreateView.
        LoginManager.getInstance().unregisterListener(loginStatusListener);
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        isResumed = false;
        super.onPause();
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public void setInitPosition(int initPosition) {
        this.initPosition = initPosition;
    }
}
