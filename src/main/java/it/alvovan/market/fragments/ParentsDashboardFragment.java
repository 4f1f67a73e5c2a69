/*
 * Shows the parent dashboard's assigned learning plans by loading a server-provided URL into the
 * inherited WebView, and swaps in a shimmer placeholder while a page loads or the device is
 * offline. onCreateView registers a deep-link listener and hooks the web client's loading events
 * to showShimmer/hideShimmer. onResume reloads the page and listens for local
 * "connectivity_change" broadcasts, which onPause stops. Store deep links are forwarded to the
 * host activity, which must implement OnParentsDeepLinks.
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
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.alvovan.lib.listeners.ParentsDashboardListener;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.other.AlvoVanWebClient;
import com.alvovan.lib.server.ServerApiManager;

import it.alvovan.market.R;

import java.util.Map;

/**
 * This class display the assigned learning plans in the parent dashboard.
 * It's a normal fragment, that display information inside a webview
 */
public class ParentsDashboardFragment extends WebviewFragment {

    @SuppressWarnings("unused")
    private static final String TAG = "ParentsDashboardFragment";
    /**
     * Coordinates of the last ACTION_UP on the WebView, cast from float to int, so 12.8 becomes
     * 12.
     */
    int lastX, lastY;

    /**
     * Builds the fragment's arguments from the learning plan URL through the inherited getArgs.
     */
    public static ParentsDashboardFragment getInstance() {
        ParentsDashboardFragment fragment = new ParentsDashboardFragment();
        fragment.setArguments(getArgs(fragment.getUrl()));
        return fragment;
    }

    private OnParentsDeepLinks onParentsDeepLinks;

    private Snackbar snackbar;


    /**
     * This method check if the 'onAttach' event call by the right interface of 'OnParentsDeepLinks'
     *
     * @param context - context parameter
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {

            // Failing here at attach time makes a host that lacks OnParentsDeepLinks crash at
            // once, with the context's name in the message, rather than later in onStore.
            onParentsDeepLinks = (OnParentsDeepLinks) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement listener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the dashboard with changes made while the fragment
        // was away, and shows the shimmer until the page finishes.
        reload();
        if (!RequestsManager.getInstance().isConnectedToInternet()) {
            if (snackbar != null) {
                snackbar.show();
            }
        }
        if (getContext() != null) {
            // Registered here and unregistered in onPause, so connectivity updates reach the
            // fragment only while it is resumed.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mNetworkChangeReceiver,
                    new IntentFilter("connectivity_change"));
        }
    }

    @Override
    public void onPause() {
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mNetworkChangeReceiver);
        }
        if (snackbar != null) {
            snackbar.dismiss();
        }
        super.onPause();
    }

    private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The post queues the shimmer and snackbar update on the main thread, because those
            // views must only be changed there.
            new Handler(Looper.getMainLooper()).post(() -> {
                setInternetConnected(RequestsManager.getInstance().isConnectedToInternet());
            });
        }
    };


    // Listener for deep link
    public interface OnParentsDeepLinks {
        void onStore();
    }

    /**
     * setup snackbar in case of network connection
     * if network available, hide in and stop executing the animation
     *
     * @param isConnected - status of connectivity
     */
    public void setInternetConnected(boolean isConnected) {
        // When offline, the shimmer stays in place of the WebView instead of showing a page that
        // cannot load.
        if (isConnected) {
            hideShimmer();
            if (snackbar != null) {
                snackbar.dismiss();
            }
        } else {
            showShimmer();
            if (snackbar != null) {
                snackbar.show();
            }
        }
    }

    /**
     * Reloading the webview with the learning plan URL
     */
    public void reload() {
        String url = getUrl();
        showShimmer();
        // The shimmer shown just before this stays until the web client reports onLoadingFinished.
        reloadWebviewWithoutProgress(url);
    }

    /**
     * @return getting the initial learning plan assign URL
     **/
    private String getUrl() {
        return ServerApiManager.getAssignmentLearningPlanUrl();
    }


    private ShimmerFrameLayout shimmerLayout;

    private ParentsDashboardListener deepLinkListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        /* Handling deep-link */

        deepLinkListener = new ParentsDashboardListener() {
            @Override
            public void onStart(Map<String, String> parameters) {
                super.onStart(parameters);

            }

            @Override
            public void onSuccess(Map<String, String> parameters) {
                super.onSuccess(parameters);
            }


            @Override
            public void onAssigned() {
                // an assignment was made: the dashboard shows it
                reload();
            }

            @Override
            public void onStore() {
                super.onStore();
                if (onParentsDeepLinks != null) {
                    onParentsDeepLinks.onStore();
                }

            }
        };

        // Paired with the unregister in onDestroyView. The field holds only the newest listener,
        // so that unregister must run before the next onCreateView replaces it.
        DeepLinksManager.getInstance().registerDeepLinkListener(deepLinkListener);

        /** Setup 'findViewById' */
        shimmerLayout = view.findViewById(R.id.shimmerLayout);

        /** add shimmer layout */
        LayoutInflater.from(getContext()).inflate(R.layout.parents_dashboard_shimmer_layout, shimmerLayout, true);

        // When the view is recreated while a page is still loading, onLoadingStarted will not fire
        // again, so the shimmer is shown here instead.
        if (!mWebViewClient.isLoadingFinished()) {
            showShimmer();
        }

        // From now on, every page load shows the shimmer when it starts and reveals the WebView
        // when it ends.
        mWebViewClient.setOnWebLoadingListener(new AlvoVanWebClient.OnWebLoadingListener() {
            @Override
            public void onLoadingStarted() {
                showShimmer();
            }

            @Override
            public void onLoadingFinished() {
                hideShimmer();
            }
        });


        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // remember the last touch position
        mWebView.setOnTouchListener((v, motionEvent) -> {
            // Only the release point is recorded, so a tap that moves from (5, 5) down to (40, 90)
            // stores lastX = 40 and lastY = 90.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                lastX = (int) motionEvent.getX();
                lastY = (int) motionEvent.getY();
                v.performClick();
            }

            // Returning false leaves the event to the WebView, so scrolling and link taps keep
            // working.
            return false;
        });
    }

    @Override
    public void onDestroyView() {
        DeepLinksManager.getInstance().unregisterDeepLinkListener(deepLinkListener);
        super.onDestroyView();
    }

    public void hideShimmer() {
        // Returns early when called before the views exist, for example from a reload or broadcast
        // that arrives before onCreateView has set them.
        if (shimmerLayout == null || mWebView == null) {
            return;
        }
        shimmerLayout.stopShimmer();
        shimmerLayout.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
    }

    public void showShimmer() {
        if (shimmerLayout == null || mWebView == null) {
            return;
        }
        // The inverse of hideShimmer: the animation runs and the WebView is GONE, so a half-loaded
        // page is never visible.
        shimmerLayout.startShimmer();
        shimmerLayout.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
    }
}
