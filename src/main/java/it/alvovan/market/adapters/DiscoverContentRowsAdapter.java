/*
 * Builds the discover screen's vertical list of collections, each row either a web page or a
 * titled horizontal strip of game items. getItemViewType chooses the row kind from the
 * collection's type string, onCreateViewHolder inflates the matching holder, and onBindViewHolder
 * loads the page or fills the strip and wires its taps to the hosting MarketMainActivity or to the
 * more-click listener. Each strip holder owns a nested DiscoverLineAdapter whose item list it
 * refills in place on every bind. When the collection list is empty the adapter still shows three
 * placeholder rows that are created but never bound.
 */
package it.alvovan.market.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.other.AlvoVanWebClient;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.entities.ModelBase;

import it.alvovan.market.R;
import it.alvovan.market.activities.MarketMainActivity;
import it.alvovan.market.activities.ProfileDetailsActivity;
import it.alvovan.market.entities.GameCollection;
import it.alvovan.market.interfaces.OnRecyclerItemClickListener;
import it.alvovan.market.others.SpaceFirstLastLineItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class DiscoverContentRowsAdapter extends RecyclerBaseAdapter<DiscoverContentRowsAdapter.ViewHolder, GameCollection> {
    private static final int ROOT_TYPE_WEBVIEW = 0;
    private static final int ROOT_TYPE_CONTENT_ROWS = 1;
    private static final int ROOT_TYPE_NO_RESULT = 2;
    /**
     * Share of the strip's width given to each item: 0.75 when the isTablet resource is false, and
     * DISPLAY_PERCENT_LAND (0.2) when it is true; see checkLayoutParams in ContentRowsViewHolder.
     */
    private static final double DISPLAY_PERCENT_PORTRAIT = 0.75;
    private static final double DISPLAY_PERCENT_LAND = 0.2f;
    private Context context;
    /**
     * Receives the whole collection when a strip's title or more view is tapped; while null, those
     * taps do nothing.
     */
    private OnRecyclerItemClickListener<GameCollection> onMoreClickListener;

    public DiscoverContentRowsAdapter(Context context, List<GameCollection> items) {
        super(items);
        this.context = context;
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        // An empty list reports three rows so the screen is not blank; getItemViewType maps every
        // one of them to ROOT_TYPE_NO_RESULT.
        return count == 0 ? 3 : count;
    }

    @Override
    public int getItemViewType(int position) {
        // The empty check comes first because every position is a placeholder then and items.get
        // would throw. Only the exact, case-sensitive type "WebView" gives a web row; any other
        // type string gives a content strip.
        if (items.size() == 0) {
            return ROOT_TYPE_NO_RESULT;
        } else if (items.get(position).type.equals("WebView")) {
            return ROOT_TYPE_WEBVIEW;
        } else {
            return ROOT_TYPE_CONTENT_ROWS;
        }
    }

    @Override
    public DiscoverContentRowsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Fallback holder around a bare View, returned only for a view type outside the three
        // handled below.
        ViewHolder viewHolder = new ViewHolder(new View(context));

        switch (viewType) {
            case ROOT_TYPE_WEBVIEW:
                viewHolder = new WebViewViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discover_content_row_webview, parent, false));
                break;
            case ROOT_TYPE_CONTENT_ROWS:
            case ROOT_TYPE_NO_RESULT:
                // Placeholder rows reuse the strip layout, so they appear as a strip whose title
                // and items are never filled in.
                viewHolder = new ContentRowsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discover_group, parent, false), parent);
                break;
        }

        return viewHolder;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final DiscoverContentRowsAdapter.ViewHolder viewHolder, int position) {
        // Placeholders are checked before items.get, which would throw on the empty list.
        if (viewHolder.getItemViewType() == ROOT_TYPE_NO_RESULT) return;
        final GameCollection collection = items.get(position);
        if (collection == null) {
            return;
        }

        switch (viewHolder.getItemViewType()) {
            case ROOT_TYPE_WEBVIEW:
                WebViewViewHolder webViewViewHolder = (WebViewViewHolder) viewHolder;
                // Holders are recycled, so the top margin is set on both branches: the first row
                // drops it, any other row gets back the margin read when the holder was built.
                // Without the else branch a holder once shown at position 0 would keep a zero
                // margin elsewhere.
                if (viewHolder.getAdapterPosition() == 0) {
                    webViewViewHolder.removeMarginTop();
                } else {
                    webViewViewHolder.restoreMarginTop();
                }
                webViewViewHolder.loadUrl(collection.url);
                break;
            case ROOT_TYPE_CONTENT_ROWS:
                final ContentRowsViewHolder contentRowsViewHolder = (ContentRowsViewHolder) viewHolder;
                contentRowsViewHolder.getGroupNameView().setText(collection.title);
                // The listeners below are set on every bind because the holder, and its line
                // adapter, may have shown another collection before.
                contentRowsViewHolder.setListItems(collection.gameItems);
                contentRowsViewHolder.getLineAdapter().setOnAlbumImageClick(store -> startGame(String.valueOf(store.getPk()), store.getAppleProductId()));
                contentRowsViewHolder.getLineAdapter().setOnAlbumProfileClick(user -> ProfileDetailsActivity.startActivityForResult(context, user));
                contentRowsViewHolder.getLineAdapter().setOnCourseGameClick(courseId -> {
                    if (context instanceof MarketMainActivity) {
                        ((MarketMainActivity) context).openCourse(String.valueOf(courseId));
                    }
                });
                // The progress view is hidden once the collection has game items and shown while
                // it has none.
                contentRowsViewHolder.setVisibility(!collection.gameItems.isEmpty());
                contentRowsViewHolder.getMoreView().setOnClickListener(view -> {
                    if (onMoreClickListener != null) {
                        onMoreClickListener.onClick(collection);
                    }
                });

                contentRowsViewHolder.getGroupNameView().setOnClickListener(view -> {
                    if (onMoreClickListener != null) {
                        onMoreClickListener.onClick(collection);
                    }
                });
                break;
        }
    }

    /**
     * Starts the game of the given album store, asking for a login first when no account is signed in
     *
     * @param pk The pk of the album store to start
     */
    private void startGame(final String pk, String productId) {
        // Taps from any other host context are ignored.
        if (!(context instanceof MarketMainActivity)) {
            return;
        }
        if (LoginManager.getInstance().getCurrentAccount() == null) {
            ((MarketMainActivity) context).showLoginDialog();
            return;
        }
        ((MarketMainActivity) context).playGame(pk, productId);
    }

    /**
     * Can be set after binding; the click lambdas read this field when tapped, not when bound.
     */
    public void setOnMoreClickListener(OnRecyclerItemClickListener<GameCollection> onMoreClickListener) {
        this.onMoreClickListener = onMoreClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class WebViewViewHolder extends ViewHolder {
        WebView view;
        private final View rootView;
        private final int marginTop;

        public WebViewViewHolder(View itemView) {
            super(itemView);
            this.view = itemView.findViewById(R.id.highlights_webview);
            this.rootView = itemView;
            // Captured once from the inflated layout params, which must be MarginLayoutParams, so
            // restoreMarginTop can put back the layout's own margin after removeMarginTop zeroed
            // it.
            this.marginTop = ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).topMargin;
            initWebView(view);
        }

        public void loadUrl(String url) {
            // The collection's url goes through ServerApiManager.getFullURL, with a null second
            // argument, before loading.
            view.loadUrl(ServerApiManager.getFullURL(url, null));
        }

        @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
        private void initWebView(WebView webView) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // Overview mode together with a wide viewport lays the page out at its own width and
            // zooms it out to fit the row.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setWebViewClient(new AlvoVanWebClient(view.getContext(),
                    webView));
            // Page loads skip the HTTP cache; the app cache settings further down are configured
            // separately.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            String cachePath = view.getContext().getCacheDir().getAbsolutePath();
            webView.getSettings().setAppCachePath(cachePath);
            webView.addJavascriptInterface(null, "Android");
            // setWebContentsDebuggingEnabled exists from KitKat on, and here it is switched on
            // only for debuggable builds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Context context = view.getContext();
                if (context != null) {
                    if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        WebView.setWebContentsDebuggingEnabled(true);
                    }
                }
            }
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            // Once a drag moves more than 20 px sideways and under 20 px vertically, the listener
            // stops the parent from intercepting, so the page keeps the gesture.
            webView.setOnTouchListener(new ContentRowTouchListener());
            webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 8MB
            String appCachePath = view.getContext().getCacheDir().getAbsolutePath();
            webView.getSettings().setAppCachePath(appCachePath);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAppCacheEnabled(true);
        }

        void removeMarginTop() {
            // Edits the current layout params object and sets it back so the row is laid out again
            // with no top margin.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
            marginLayoutParams.topMargin = 0;
            rootView.setLayoutParams(marginLayoutParams);
        }

        private void restoreMarginTop() {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
            marginLayoutParams.topMargin = marginTop;
            rootView.setLayoutParams(marginLayoutParams);
        }
    }

    public static class ContentRowsViewHolder extends ViewHolder {
        private View view;
        private ArrayList<ModelBase> items;
        private DiscoverLineAdapter lineAdapter;

        public ContentRowsViewHolder(View view, final ViewGroup parent) {
            super(view);
            this.view = view;

            // This list object is kept for the holder's lifetime and handed to
            // DiscoverLineAdapter; setListItems refills it in place rather than replacing it.
            items = new ArrayList<>();
            lineAdapter = new DiscoverLineAdapter(items);
            RecyclerView recyclerView = getRecyclerListView();
            recyclerView.setAdapter(lineAdapter);

            Resources resources = DiscoverContentRowsAdapter.ContentRowsViewHolder.this.view.getContext().getResources();
            recyclerView.addItemDecoration(new SpaceFirstLastLineItemDecoration((int) resources.getDimension(R.dimen.discover_recycler_horisontal_margin)));
            // Horizontal, non-reversed layout manager whose overrides size the items and block
            // vertical scrolling.
            LinearLayoutManager layoutManager = new LinearLayoutManager(DiscoverContentRowsAdapter.ContentRowsViewHolder.this.view.getContext(), LinearLayoutManager.HORIZONTAL, false) {
                @Override
                public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
                    // Called for each child; it forces the child's width to a share of the strip
                    // and returns true so the changed params are kept. For a 1000 px wide strip an
                    // item becomes 750 px wide when isTablet is false and 200 px when it is true.
                    double percent = AlvoVanApplication.getAppContext().getResources().getBoolean(R.bool.isTablet) ? DISPLAY_PERCENT_LAND : DISPLAY_PERCENT_PORTRAIT;
                    lp.width = (int) (getWidth() * percent);
                    return true;
                }

                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            // Same sideways-drag listener as the web rows, so a horizontal swipe on the strip is
            // not taken over by the parent.
            recyclerView.setOnTouchListener(new ContentRowTouchListener());
            ViewCompat.setNestedScrollingEnabled(recyclerView, true);
            recyclerView.setLayoutManager(layoutManager);
            StartSnapHelper startSnapHelper = new StartSnapHelper();
            startSnapHelper.attachToRecyclerView(recyclerView);
        }

        public View getView() {
            return view;
        }

        public TextView getGroupNameView() {
            return view.findViewById(R.id.group_name);
        }

        public TextView getMoreView() {
            return view.findViewById(R.id.more);
        }

        public RecyclerView getRecyclerListView() {
            return (RecyclerView) view.findViewById(R.id.games_container);
        }

        public DiscoverLineAdapter getLineAdapter() {
            return lineAdapter;
        }

        /**
         * Copies the new entries into the list shared with lineAdapter and refreshes it whole; the
         * passed list is only read, not kept.
         */
        public void setListItems(List<ModelBase> items) {
            this.items.clear();
            this.items.addAll(items);
            this.lineAdapter.notifyDataSetChanged();
        }

        public void setVisibility(boolean visible) {
            // true hides the progress view and false shows it; the strip itself is left unchanged.
            view.findViewById(R.id.progress).setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }
}
