/*
 * Shows a vertical list of content rows, each holding a collection that is filled by its own later
 * request. onRequestSucceed parses the row list off the main thread, builds one GameCollection per
 * row that has a path, and adds them all to the list at once. It then fires loadCollection for
 * each non-WebView row, and each result comes back on the main thread and refreshes only that row.
 * changeBaseUrl lets a stored server host replace the default host in row URLs before they are
 * requested, and the custom layout manager keeps the outer list from scrolling sideways.
 */
package it.alvovan.market.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.common.GsonBaseToTypeModelDeserializer;
import com.alvovan.lib.server.common.GsonModelBaseResponseToContentRowItemDeserializer;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.entities.ContentRow;
import com.alvovan.lib.server.entities.ModelBase;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.responses.ContentRowsResponse;
import com.alvovan.lib.server.responses.CoursesAlbumsCollectionResponse;
import com.alvovan.lib.server.responses.CoursesAlbumsResponse;
import com.alvovan.lib.server.responses.ModelBaseResponse;
import com.alvovan.lib.utils.AgeLanguageUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import it.alvovan.market.adapters.DiscoverContentRowsAdapter;
import it.alvovan.market.entities.GameCollection;
import it.alvovan.market.interfaces.LoadListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Abstract: subclasses inherit the row loading, and onRequestSucceed is final so they cannot
 * replace how rows are parsed.
 */
public abstract class ContentRowsLineFragment extends UrlBaseListFragment<DiscoverContentRowsAdapter, GameCollection> {

    /**
     * Created in onCreateView with an XScrollDetector; null until then.
     */
    private GestureDetector mGestureDetector;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // CustomLinearLayoutManager reports no horizontal scrolling, so the outer list only ever
        // scrolls vertically.
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mGestureDetector = new GestureDetector(getContext(), new XScrollDetector());
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // stop a running fling as soon as the list is touched
                if (e.getAction() == MotionEvent.ACTION_DOWN && rv.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                    rv.stopScroll();
                }
                return super.onInterceptTouchEvent(rv, e) && mGestureDetector.onTouchEvent(e);
            }
        });
        return view;
    }

    @Override
    protected final void onRequestSucceed(final Object data) {
        // Filled inside the subscriber and handed to addItems once every row has been turned into
        // a collection.
        final List<GameCollection> collections = new ArrayList<>();
        // Parsing runs on the computation scheduler and row handling on the main thread, since it
        // touches the adapter; data must be the response JSON as a String, or the cast fails and
        // only the error log runs.
        Observable.just(data)
                .map(input -> new Gson().fromJson((String) input, ContentRowsResponse.class))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    Log.d(TAG, "getContentRows response " + response.toString());
                    ArrayList<ContentRow> rows = response.getContentRows();
                    // Applies only with at least three rows and a WebView second. Each swap moves
                    // it one place: with six rows the loop runs for i = 1 to 3 and it ends at
                    // index 4; with three rows it runs once and it ends last, at index 2.
                    if (rows.size() > 2 && rows.get(1).getType().equals("WebView")) {
                        // move the web view row a few positions down
                        for (int i = 1; i < Math.min(4, rows.size() - 1); i++) {
                            Collections.swap(rows, i, i + 1);
                        }
                    }
                    for (final ContentRow contentRow : rows) {
                        // Rows with an empty path are skipped entirely and get no collection.
                        if (!contentRow.getPath().equals("")) {
                            final GameCollection collection = new GameCollection(contentRow.getUrl(), contentRow.getTitle(), contentRow.getId(), contentRow.getType());
                            collections.add(collection);
                            // WebView rows stay in the list, but no items are ever loaded for them
                            // here.
                            if (!contentRow.getType().equals("WebView")) {
                                // addItems below runs first, in this same main-thread pass,
                                // because the callback arrives later through the main-thread
                                // scheduler; the callback then looks the collection up in the
                                // current items to refresh just that row.
                                loadCollection(contentRow.getUrl(), items -> {
                                    collection.setGameItems(items);
                                    adapter.notifyItemChanged(this.items.indexOf(collection));
                                });
                            }
                        }
                    }
                    // All collections are added in one call before handleResponse sees them, so
                    // rows appear before their items arrive.
                    addItems(collections);
                    handleResponse(collections);
                }, error -> {
                    // A parse failure is only logged: no rows are added and handleResponse is not
                    // called.
                    Log.d(TAG, "onRequestSucceed: " + error.getMessage());
                });
    }

    /**
     * Requests the first page of one collection and hands the parsed items to loadListener on the
     * main thread. Server errors are only logged, so loadListener is not called for them. A
     * response that fails to parse reaches it as an empty list.
     */
    public void loadCollection(String url, LoadListener loadListener) {
        // The stored host override is applied before the URL is expanded to a full server URL.
        url = ServerApiManager.getFullURL(changeBaseUrl(url), null);

        // Sent empty; every query parameter is appended to the URL string instead.
        HashMap<String, String> params = new HashMap<>();
        String ageGroup = String.valueOf(AgeLanguageUtils.getAgeId());
        String language = String.valueOf(AgeLanguageUtils.getLanguageId());
        int pageNum = 1;
        int itemsPerPage = 30;
        // The parameters begin with '&', so they extend a query string the full URL already
        // carries; only page 1 with up to 30 items is requested here.
        url += "&ageGroup=" + ageGroup + "&language=" + language + "&page_num=" + pageNum + "&per_page=" + itemsPerPage;

        RequestsManager.getInstance().getRequest(url, false, params, null, new RequestListener() {
            @Override
            public void onRequestSucceed(final Object data) {
                Observable.just(data)
                        .map(input -> {
                            List<ModelBase> items = new ArrayList<>();
                            try {
                                // The registered deserializers are what can yield a response
                                // subclass, and the instanceof checks below branch on that
                                // subclass.
                                ModelBaseResponse response = new GsonBuilder().
                                        registerTypeAdapter(ModelBaseResponse.class, new GsonModelBaseResponseToContentRowItemDeserializer()).
                                        registerTypeAdapter(ModelBase.class, new GsonBaseToTypeModelDeserializer()).
                                        create().fromJson(String.valueOf(input), ModelBaseResponse.class);

                                // A collection response contributes its album stores. A creations
                                // response contributes courses first, then album stores, each only
                                // when non-null and non-empty. Any other response type leaves the
                                // list empty.
                                if (response instanceof CoursesAlbumsCollectionResponse) {
                                    items.addAll(((CoursesAlbumsCollectionResponse) response).getAlbumStores());
                                } else if (response instanceof CoursesAlbumsResponse) {
                                    if (((((CoursesAlbumsResponse) response).getCreations().getCourses()) != null) &&
                                            !(((CoursesAlbumsResponse) response).getCreations().getCourses()).isEmpty()) {
                                        items.addAll(((CoursesAlbumsResponse) response).getCreations().getCourses());
                                    }
                                    if (((((CoursesAlbumsResponse) response).getCreations().getAlbumStores()) != null) &&
                                            !(((CoursesAlbumsResponse) response).getCreations().getAlbumStores()).isEmpty()) {
                                        items.addAll(((CoursesAlbumsResponse) response).getCreations().getAlbumStores());
                                    }
                                }
                            } catch (final Exception e) {
                                Log.d(TAG, "getCollection error handling response", e);
                            }
                            return items;
                        })
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(collection -> {
                            // A null listener is allowed; the result is then dropped.
                            if (loadListener != null) {
                                loadListener.onLoad(collection);
                            }
                        });
            }

            @Override
            public void onError(ServerError error) {
                Log.d(TAG, "getCollection error: " + error);
            }
        });
    }

    /**
     * Replaces the default deep-link host with the host stored in shared preferences. With a
     * stored host X that differs from the default, every occurrence of the default host in the URL
     * becomes X; a missing, empty or equal stored value returns the URL unchanged.
     */
    private String changeBaseUrl(String oldUrl) {
        String chosenUrl = SharedPrefManager.getInstance().getString(sharedPrefKey.SERVER_API_PROD.getValue());
        String defaultHttpHost = AlvoVanApplication.DEEP_LINK_HTTP_HOST;
        if ((chosenUrl != null) && !chosenUrl.equals(defaultHttpHost) && !chosenUrl.equals("")) {
            oldUrl = oldUrl.replace(defaultHttpHost, chosenUrl);
        }
        return oldUrl;
    }

    /**
     * Used for the outer list so it never scrolls horizontally.
     */
    public class CustomLinearLayoutManager extends LinearLayoutManager {
        CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public boolean canScrollHorizontally() {
            return false;
        }
    }

    /**
     * onScroll returns true only for mostly horizontal drags: distanceX 10 with distanceY 3 gives
     * true, distanceX 3 with distanceY 10 gives false, and equal distances give false.
     */
    class XScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return Math.abs(distanceY) < Math.abs(distanceX);
        }
    }

}
