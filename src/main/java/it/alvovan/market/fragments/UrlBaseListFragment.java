/*
 * Base for RecyclerView lists filled page by page from a URL built by subclasses. onCreateView
 * attaches an endless-scroll listener and calls load(), which swaps in a fresh BehaviorSubject and
 * requests the first page; later pages come from loadMore when the scroll listener fires and
 * isLoadMore is set. Each response is pushed into the subject that was current when its request
 * started, and it reaches onRequestSucceed only if that subject has not completed, so replies for
 * a replaced or detached list are dropped. If the hosting activity implements SpinnerListener, it
 * shows a spinner for each request.
 */
package it.alvovan.market.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.listeners.SpinnerListener;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.RequestListener;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import it.alvovan.market.others.EndlessRecyclerListScrollListener;

import java.util.HashMap;
import java.util.List;

public abstract class UrlBaseListFragment<A extends RecyclerView.Adapter<? extends RecyclerView.ViewHolder>, T> extends
        ListBaseFragment<A, T> {

    public static final String TAG = UrlBaseListFragment.class.getCanonicalName();

    protected boolean isLoadMore = false;
    /**
     * Handed to the EndlessRecyclerListScrollListener constructor; it must be changed before
     * onCreateView to take effect.
     */
    protected int paginationItemCount = 2;
    protected static final String IGNORE_FIRST_LOAD = "IGNORE_FIRST_LOAD";
    /**
     * When true, the next loadMore call is consumed without sending a request, and the flag is
     * then cleared.
     */
    public boolean ignoreFirstLoad;
    private Subject<Object> subject;
    private SpinnerListener mSpinner;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
        // getArguments() is dereferenced directly, so arguments must be set before the view is
        // created; a missing flag defaults to false.
        ignoreFirstLoad = args.getBoolean(IGNORE_FIRST_LOAD, false);

        recyclerView.addOnScrollListener(new EndlessRecyclerListScrollListener(paginationItemCount) {
            @Override
            public void onLoadMoreItems() {
                if (isLoadMore) {
                    // Cleared before loadMore so repeated scroll callbacks start only one request;
                    // a subclass sets it again once a response shows there is more data.
                    isLoadMore = false;
                    loadMore();
                }
            }
        });

        load();

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof SpinnerListener) {
            // Without a SpinnerListener host, mSpinner stays null and the show and hide calls do
            // nothing.
            mSpinner = (SpinnerListener) context;
        } else {
            Log.e(TAG, "onAttach: Not a SpinnerListener");
        }

    }

    protected void load() {
        makeNewObserver();
        loadMore();
    }

    @Override
    public void onDetach() {
        // Completes the current subject so a response arriving after detach is not delivered.
        subject.onComplete();
        super.onDetach();
    }

    private void makeNewObserver() {
        if (subject != null) {
            // Completing the old subject keeps requests still pending on it from delivering their
            // responses.
            subject.onComplete();
        }
        subject = BehaviorSubject.create();
        subject.subscribe(this::onRequestSucceed);
    }

    protected abstract String buildUrl();

    protected abstract void handleResponse(List<T> list);

    protected abstract void onRequestSucceed(Object response);

    protected void loadMore() {
        if (ignoreFirstLoad) {
            ignoreFirstLoad = false;
            return;
        }

        HashMap<String, String> extraHeaders = new HashMap<>();
        // Captured now because load() may replace subject before the reply arrives; the check
        // below then sees the old, completed subject.
        Subject<Object> currentSubject = subject;
        showSpinner();
        RequestsManager.getInstance().getRequest(buildUrl(), false, extraHeaders, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object object) {
                if (currentSubject != null && !currentSubject.hasComplete()) {
                    currentSubject.onNext(object);
                }

                hideSpinner();

            }

            @Override
            public void onError(ServerError serverError) {
                hideSpinner();
                Log.e(TAG, serverError.getMessage());
            }
        });
    }

    protected void showSpinner() {
        if (mSpinner != null) {
            mSpinner.showSpinner();
        }
    }

    protected void hideSpinner() {
        if (mSpinner != null) {
            mSpinner.hideSpinner();
        }
    }

}
