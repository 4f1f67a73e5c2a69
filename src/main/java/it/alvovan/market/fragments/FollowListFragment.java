/*
 * Base list of users for follower and following screens, fetched from a server URL 30 at a time,
 * with follow, unfollow and open-profile actions on each row. Connectivity drives loading:
 * onResume checks the connection and listens for a local "connectivity_change" broadcast until
 * onPause, and onConnectionChange loads when the device is connected and the list is empty.
 * setEmptyLayout derives the adapter's empty-state text from isConnected, isLoaded and isMe, and
 * both load and handleResponse call it. Subclasses supply only the two empty-state messages.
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
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.entities.User;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.utils.IEmptyLayout;
import com.alvovan.lib.utils.IInternetConnection;

import it.alvovan.market.R;
import it.alvovan.market.activities.ProfileDetailsActivity;
import it.alvovan.market.adapters.FollowListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FollowListFragment extends UrlBaseListFragment<FollowListAdapter, User> implements IEmptyLayout, IInternetConnection {

    private static final int ITEMS_PER_PAGE = 30;
    public static final int SINGLE_ROW = 1;
    /**
     * Rows per list; onCreateView sets it to SINGLE_ROW.
     */
    protected int rowCount;
    private String url;
    private int pageNum = 1;
    /**
     * Whether the list belongs to the current user; it picks which subclass message the empty
     * state shows.
     */
    protected boolean isMe;
    /**
     * False from load until handleResponse; while it is false and the device is connected, the
     * empty state reads Loading.
     */
    protected boolean isLoaded;
    protected boolean isConnected;

    {
        items = new ArrayList<>();
        adapter = new FollowListAdapter(items);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checking the connection on each resume can trigger the first load, because
        // onConnectionChange loads when connected and no items are present.
        onConnectionChange(RequestsManager.getInstance().isConnectedToInternet());
        if(getContext() != null){
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mNetworkChangeReceiver,
                    new IntentFilter("connectivity_change"));
        }
    }

    @Override
    public void onPause() {
        if(getContext() != null){
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mNetworkChangeReceiver);
        }
        super.onPause();
    }

    /**
     * Takes a subclass instance built by the caller, such as new FollowersListFragment(), and
     * gives it an arguments Bundle and the expanded URL.
     */
    public static FollowListFragment newInstance(FollowListFragment instance, String url) {
        instance.setArguments(new Bundle());
        instance.setUrl(ServerApiManager.getFullURL(url, null));
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rowCount = SINGLE_ROW;
        // With one row this is 2; it is set before super.onCreateView runs.
        paginationItemCount = rowCount * 2;
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The follow and unfollow clicks below send requests through a listener that ignores both
        // success and error, so the list is not refreshed after them.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ((FollowListAdapter) adapter).setFollowClick(userId -> RequestsManager.getInstance().followRequest(getRequestListener(), String.valueOf(userId)));
        ((FollowListAdapter) adapter).setUnfollowClick(userId -> RequestsManager.getInstance().unFollowRequest(getRequestListener(), String.valueOf(userId)));
        ((FollowListAdapter) adapter).setProfileClick(s -> {
                    Intent intent = new Intent(getActivity(), ProfileDetailsActivity.class).putExtra("PROFILE_OBJ", s);
                    // Finishing this activity before starting the profile screen removes it from
                    // the back stack.
                    getActivity().finish();
                    startActivity(intent);
                }
        );
        return v;
    }

    @NonNull
    private RequestListener getRequestListener() {
        return new RequestListener() {
            @Override
            public void onRequestSucceed(Object response) {
            }

            @Override
            public void onError(ServerError error) {

            }
        };
    }

    @Override
    final protected void onRequestSucceed(Object response) {
        // The response is a JSON object whose "data" field holds the user array, which Gson
        // parses. On a JSONException the stack trace is printed and neither the items nor the
        // paging state change.
        String responseText = (String) response;
        try {
            String data = new JSONObject(responseText).getString("data");
            List<User> models = new Gson().fromJson(data, new TypeToken<List<User>>() {
            }.getType());
            Log.d(TAG, "onRequestSucceed: " + responseText);
            addItems(models);
            handleResponse(models);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String buildUrl() {
        // Post-increment: page 1 for the first request after load, then 2, and so on.
        return url + "&page_num=" + String.valueOf(pageNum++) + "&per_page=" + String.valueOf(ITEMS_PER_PAGE);
    }

    @Override
    protected void load() {
        // isLoaded is cleared and the empty state refreshed first, so an empty list shows Loading
        // while connected; paging then restarts at page 1 with isLoadMore off.
        isLoaded = false;
        setEmptyLayout();
        pageNum = 1;
        clearItems();
        isLoadMore = false;
        super.load();
    }

    @Override
    protected void handleResponse(List<User> models) {
        // A full page of 30 allows loading more; when there are no items at all, the adapter shows
        // its empty layout.
        if (models.size() == ITEMS_PER_PAGE) {
            isLoadMore = true;
        }
        if (items.size() == 0) {
            adapter.showEmptyLayout();
        }
        isLoaded = true;
        setEmptyLayout();
    }


    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * No connection takes priority; connected but not yet loaded shows Loading; once loaded it
     * shows the message for the current user or for another user. The adapter is notified every
     * time.
     */
    public void setEmptyLayout() {
        if (isConnected) {
            if (!isLoaded) {
                adapter.setEmptyLayout(AlvoVanApplication.getStr(R.string.Loading));
            } else {
                adapter.setEmptyLayout(isMe ? getMeEmptyString() : getNotMeEmptyString());
            }
        } else {
            adapter.setEmptyLayout(AlvoVanApplication.getStr(R.string.no_internet_connection));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setEmptyLayout(boolean isMe) {
        this.isMe = isMe;
        setEmptyLayout();
    }

    @Override
    public void onConnectionChange(boolean connected) {
        isConnected = connected;
        setEmptyLayout();
        if (isConnected && items.isEmpty()) {
            load();
        }
    }

    protected abstract String getMeEmptyString();

    protected abstract String getNotMeEmptyString();

    /**
     * Posts to the main looper and reads the connection state again from RequestsManager instead
     * of using the intent's contents.
     */
    private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Handler(Looper.getMainLooper()).post(() -> {
                        onConnectionChange(RequestsManager.getInstance().isConnectedToInternet());
                    }
            );

        }
    };
}
