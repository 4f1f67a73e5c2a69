/*
 * Grid fragment that shows album stores, courses and creations from a URL-based list request.
 * onCreateView sets the column count and page size and binds the adapter's click handlers.
 * onRequestSucceed parses the raw response off the main thread into ModelBase items, then hands
 * them to addItems and handleResponse on the main thread. Game taps are routed to the host
 * activity, and a logged-out user is sent to sign in instead.
 */
package it.alvovan.market.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvovan.lib.activities.BaseMonetizationActivity;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.server.common.GsonBaseResponseToContentRowItemDeserializer;
import com.alvovan.lib.server.common.GsonBaseToTypeModelDeserializer;
import com.alvovan.lib.server.entities.ModelBase;
import com.alvovan.lib.server.responses.BaseResponse;
import com.alvovan.lib.server.responses.CollectionResponse;
import com.alvovan.lib.server.responses.CreationsResponse;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import it.alvovan.market.R;
import it.alvovan.market.activities.MarketMainActivity;
import it.alvovan.market.activities.ProfileDetailsActivity;
import it.alvovan.market.adapters.DiscoverGridAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ModelBaseGridFragment extends UrlBaseListFragment<DiscoverGridAdapter, ModelBase> {

    protected int rowCount;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The page size is set before calling super; for example, a row count of 3 gives a page of
        // 6 items.
        rowCount = getRowCount();
        paginationItemCount = 2 * rowCount;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The row count is used as the grid's span count.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), rowCount));
        // Each adapter tap is routed here: an album image starts its game by pk and product id, a
        // creator opens the profile screen, and a course opens only when the context is a
        // BaseMonetizationActivity.
        adapter.setOnAlbumImageClick(albumStore -> startGame(String.valueOf(albumStore.getPk()), albumStore.getAppleProductId()));
        adapter.setOnAlbumProfileClick(creator -> ProfileDetailsActivity.startActivityForResult(getContext(), creator));
        adapter.setOnCourseGameClick(integer -> {
            Context context = getContext();
            if (context instanceof BaseMonetizationActivity) {
                ((BaseMonetizationActivity) context).handleOpenPrefCourse(String.valueOf(integer));
            }
        });
        return view;
    }


    /**
     * Acts only in MarketMainActivity or ProfileDetailsActivity. With no account, the main screen
     * shows its login dialog, and the profile screen finishes with result 1744 for its caller to
     * handle. With an account, the host's playGame runs.
     */
    private void startGame(String gameId, String productId) {
        if (getActivity() != null
                && (getActivity() instanceof MarketMainActivity
                || getActivity() instanceof ProfileDetailsActivity)) {
            if (LoginManager.getInstance().getCurrentAccount() == null) {
                if (getActivity() instanceof MarketMainActivity) {
                    ((MarketMainActivity) getActivity()).showLoginDialog();
                }
                if (getActivity() instanceof ProfileDetailsActivity) {
                    getActivity().setResult(1744);
                    getActivity().finish();
                }
            } else {
                if (getActivity() instanceof MarketMainActivity) {
                    ((MarketMainActivity) getActivity()).playGame(gameId, productId);
                }
                if (getActivity() instanceof ProfileDetailsActivity) {
                    ((ProfileDetailsActivity) getActivity()).playGame(gameId, productId);
                }
            }
        }
    }

    protected int getRowCount() {
        return getResources().getInteger(R.integer.recycler_row_count);
    }

    @Override
    protected final void onRequestSucceed(Object result) {
        Observable.just(result)
                .map(s -> {
                    List<ModelBase> subjects = new ArrayList<>();
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(ModelBase.class, new GsonBaseToTypeModelDeserializer())
                            .registerTypeAdapter(BaseResponse.class, new GsonBaseResponseToContentRowItemDeserializer())
                            .create();
                    BaseResponse baseResponse = gson.fromJson(String.valueOf(s), BaseResponse.class);

                    if (baseResponse instanceof CollectionResponse) {
                        subjects.addAll(((CollectionResponse) baseResponse).getAlbumStores());
                    } else if (baseResponse instanceof CreationsResponse) {
                        List<ModelBase> creations = new ArrayList<>();
                        if (((CreationsResponse) baseResponse).getCreations().getCourses() != null
                                && !((CreationsResponse) baseResponse).getCreations().getCourses().isEmpty()) {
                            creations.addAll(((CreationsResponse) baseResponse).getCreations().getCourses());
                        }
                        if (((CreationsResponse) baseResponse).getCreations().getAlbumStores() != null
                                && !((CreationsResponse) baseResponse).getCreations().getAlbumStores().isEmpty()) {
                            creations.addAll(((CreationsResponse) baseResponse).getCreations().getAlbumStores());
                        }
                        subjects.addAll(creations);
                    }
                    return subjects;
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subjects -> {
                    addItems(subjects);
                    handleResponse(subjects);
                }, throwable -> Log.d(TAG, "onRequestSucceed: " + throwable.getMessage()));
    }


}
