/*
 * Lists the items behind a server URL in a titled grid, loading pages of 30. getInstance stores
 * the title and the expanded URL in fields, and buildUrl appends age group, language and paging to
 * that URL, advancing pageNum on each request. load restarts from page 1 on an empty list, and
 * handleResponse allows loading more only after a full page. ShouldToReloadEvent and login changes
 * call load while resumed; an event received while paused is deferred to onResume.
 */
package it.alvovan.market.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.enums.ThumbSource;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.entities.ModelBase;
import com.alvovan.lib.utils.AgeLanguageUtils;

import de.greenrobot.event.EventBus;

import it.alvovan.market.R;
import it.alvovan.market.adapters.DiscoverGridAdapter;
import it.alvovan.market.entities.ShouldToReloadEvent;

import java.util.ArrayList;
import java.util.List;

public class DiscoverSeeAllFragment extends ModelBaseGridFragment {

    public static final String TAG = DiscoverSeeAllFragment.class.getName();
    private static final int ITEMS_PER_PAGE = 30;

    private String url;
    private String title;

    {
        {
            items = new ArrayList<>();
            adapter = new DiscoverGridAdapter(items, true, ThumbSource.Market, false);
        }
        LAYOUT = R.layout.fragment_discover_see_all;
    }


    TextView titleView;
    ImageView btnClose;
    private boolean isResumed = false;
    private int pageNum = 1;
    private LoginStatusListener loginStatusListener;
    private boolean shouldToReload = false;

    public static DiscoverSeeAllFragment getInstance(String title, String url) {
        DiscoverSeeAllFragment fragment = new DiscoverSeeAllFragment();
        fragment.setArguments(new Bundle());
        fragment.setTitle(title);
        // ServerApiManager expands the given path before it is stored.
        fragment.setUrl(ServerApiManager.getFullURL(url, null));
        return fragment;
    }

    /**
     * EventBus calls this on the main thread while the fragment is registered. While paused it
     * only sets shouldToReload, which onResume consumes.
     */
    public void onEventMainThread(ShouldToReloadEvent event) {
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
        View v = super.onCreateView(inflater, container, savedInstanceState);
        titleView = v.findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        }
        btnClose = v.findViewById(R.id.close);
        if (btnClose != null) {
            // Close always acts as back.
            btnClose.setOnClickListener(view -> getActivity().onBackPressed());
        }
        // Login and logout reload only while resumed and are not remembered if the fragment is
        // paused.
        loginStatusListener = new LoginStatusListener() {
            @Override
            public void onLogin() {
                if (isResumed)
                    load();
            }

            @Override
            public void onLogout() {
                if (isResumed)
                    load();
            }
        };
        LoginManager.getInstance().registerListener(loginStatusListener);
        EventBus.getDefault().register(this);
        return v;
    }

    @Override
    protected String buildUrl() {
        // The parameters are joined with '&', continuing the query on the stored URL. pageNum is
        // post-incremented, so successive calls after load request page 1, then 2, and so on.
        return url + "&ageGroup=" + String.valueOf(AgeLanguageUtils.getAgeId()) + "&language=" + String.valueOf(AgeLanguageUtils.getLanguageId())
                + "&page_num=" + String.valueOf(pageNum++) + "&per_page=" + String.valueOf(ITEMS_PER_PAGE);
    }

    @Override
    protected void handleResponse(List<ModelBase> models) {
        // Exactly 30 items means another page may exist; fewer items leave isLoadMore unchanged.
        if (models.size() == ITEMS_PER_PAGE) {
            isLoadMore = true;
        }
    }

    @Override
    protected void load() {
        // Resetting before super.load makes the new request start at page 1 on an empty grid.
        pageNum = 1;
        clearItems();
        super.load();
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        if (shouldToReload) {
            shouldToReload = false;
            // Runs a reload deferred while paused, after clearing the flag so that it runs only
            // once.
            load();
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the registrations made in onCreateView.
        LoginManager.getInstance().unregisterListener(loginStatusListener);
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        isResumed = false;
        super.onPause();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
