/*
 * Shows a paged grid of games for a profile list, with the empty-state text chosen by connection
 * state, loading progress and whether the profile is the viewer's own. getInstance stores the full
 * URL, and buildUrl appends page_num and per_page to it, restarting at page 1 on each load().
 * handleResponse allows further paging only when a full page of 30 arrives, and sets isLoaded so
 * the empty text changes from the loading text to the me or not-me string. A local
 * "connectivity_change" broadcast, registered between onResume and onPause, feeds
 * onConnectionChange, which refreshes the empty text and reloads when connected with no items.
 */
package it.alvovan.market.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.enums.ThumbSource;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.entities.ModelBase;
import com.alvovan.lib.utils.IEmptyLayout;
import com.alvovan.lib.utils.IInternetConnection;

import it.alvovan.market.R;
import it.alvovan.market.adapters.DiscoverGridAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to display a list of games according to the specific type of profile list.
 */
public abstract class ProfileGameFragment extends ModelBaseGridFragment implements IEmptyLayout, IInternetConnection {
    /**
     * Page size sent as per_page and compared in handleResponse; a response of exactly this size
     * is taken to mean more pages may exist.
     */
    private static final int ITEMS_PER_PAGE = 30;
    /**
     * Chooses between getMeEmptyString and getNotMeEmptyString; it is set through
     * setEmptyLayout(boolean).
     */
    protected boolean isMe;
    protected boolean isConnected;
    /**
     * Next page to request; reset to 1 in load() and post-incremented in buildUrl.
     */
    private int pageNum = 1;
    private String url;
    /**
     * False from load() until handleResponse runs, so the empty layout shows the loading text in
     * between.
     */
    protected boolean isLoaded;

    public ProfileGameFragment() {
        items = new ArrayList<>();
        adapter = new DiscoverGridAdapter(items, false, ThumbSource.Profile, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncs with the current connection state on each resume, since broadcasts sent while
        // paused are not received; this can also start load() if the list is still empty.
        onConnectionChange(RequestsManager.getInstance().isConnectedToInternet());
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mNetworkChangeReceiver, new IntentFilter("connectivity_change"));
        }

    }

    @Override
    public void onPause() {
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mNetworkChangeReceiver);
        }
        super.onPause();
    }

    private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Posted to the main looper because onConnectionChange updates the adapter and may
            // start a load.
            new Handler(Looper.getMainLooper()).post(
                    () -> onConnectionChange(RequestsManager.getInstance().isConnectedToInternet()));
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Each regular item takes one of rowCount spans, so with rowCount 3 three games share a
        // row, while a type-4 item takes all three.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), rowCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 4 spans the whole row
                if (adapter.getItemViewType(position) != 4) {
                    return 1;
                } else {
                    return rowCount;
                }

            }
        });
        recyclerView.setLayoutManager(layoutManager);
        return view;
    }

    public static ProfileGameFragment getInstance(ProfileGameFragment fragment, String url) {
        Bundle bundle = new Bundle();
        // An empty Bundle is set so getArguments() is non-null for code that reads flags from it;
        // absent keys fall back to their defaults.
        fragment.setArguments(bundle);
        fragment.setUrl(ServerApiManager.getFullURL(url, null));
        return fragment;
    }

    @Override
    protected int getRowCount() {
        return getResources().getInteger(R.integer.game_preview_row_count);
    }

    @Override
    protected String buildUrl() {
        // With pageNum 1 this yields url + "&page_num=1&per_page=30" and leaves pageNum at 2, so
        // the next call asks for page 2.
        return url + "&page_num=" + String.valueOf(pageNum++) + "&per_page=" + ITEMS_PER_PAGE;
    }

    @Override
    protected void load() {
        // Order matters: the loading text is shown, the page counter and items are reset, and
        // paging is disabled before super.load() issues the first request.
        isLoaded = false;
        setEmptyLayout();
        pageNum = 1;
        clearItems();
        isLoadMore = false;
        super.load();
    }

    @Override
    protected void handleResponse(List<ModelBase> list) {
        // A shorter page leaves isLoadMore false, so scrolling stops requesting further pages.
        if (list.size() == ITEMS_PER_PAGE) {
            isLoadMore = true;
        }
        if (items.isEmpty()) {
            ((DiscoverGridAdapter) adapter).showEmptyLayout();
        }
        isLoaded = true;
        setEmptyLayout();
    }

    protected abstract String getMeEmptyString();

    protected abstract String getNotMeEmptyString();

    public void setUrl(String url) {
        this.url = url;
    }


    /**
     * When disconnected this shows the no-internet text; when connected it shows the loading text
     * until isLoaded, then the me or not-me text.
     */
    public void setEmptyLayout() {
        if (isConnected) {
            if (!isLoaded) {
                ((DiscoverGridAdapter) adapter).setEmptyLayout(AlvoVanApplication.getStr(R.string.Loading));
            } else {
                ((DiscoverGridAdapter) adapter).setEmptyLayout(isMe ? getMeEmptyString() : getNotMeEmptyString());
            }
        } else {
            ((DiscoverGridAdapter) adapter).setEmptyLayout(AlvoVanApplication.getStr(R.string.no_internet_connection));
        }
    }

    @Override
    public void setEmptyLayout(boolean isMe) {
        this.isMe = isMe;
        setEmptyLayout();
    }

    @Override
    public void onConnectionChange(boolean flag) {
        isConnected = flag;
        setEmptyLayout();
        // Reloads only when items are empty, so regaining a connection after a successful load
        // does not refetch.
        if (flag && items.isEmpty()) {
            load();
        }
    }
}
