/*
 * Adapts the shared games grid for the market app by building each album cell as a
 * MarketLibraryAlbumView. The constructor passes the fragment, activity, items and click listener
 * on to GamesGridAdapter.
 */
package it.alvovan.market.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.alvovan.lib.listeners.ManageGamesListener;
import com.alvovan.lib.repository.listeners.GamesGridItem;
import com.alvovan.lib.views.gamegrid.DetachListenableConstraintLayout;
import com.alvovan.lib.views.gamegrid.GamesGridAdapter;
import com.alvovan.lib.views.gamegrid.LibraryAlbumView;

import it.alvovan.market.fragments.PlayGamesFragment;
import it.alvovan.market.others.MarketLibraryAlbumView;

import java.util.List;

public class MarketGamesGridAdapter extends GamesGridAdapter {

    public MarketGamesGridAdapter(PlayGamesFragment marketGameListFragment,
                                  FragmentActivity activity,
                                  int gameCount,
                                  List<GamesGridItem> items,
                                  final View.OnClickListener onClickListener) {

        super(marketGameListFragment, activity, items, onClickListener);
    }

    /**
     * The base adapter calls this to build each album cell. The cell is tied to the fragment the
     * base class keeps in mPlayGamesFragment, and to the given parent layout.
     */
    @Override
    protected LibraryAlbumView createLibraryAlbumView(ManageGamesListener listener, FragmentActivity activity, DetachListenableConstraintLayout parentView) {
        return new MarketLibraryAlbumView(mPlayGamesFragment, activity, parentView);
    }
}
