/*
 * Feeds a RecyclerView grid of games from a list of GamesGridItem. On tablets, position 0 is
 * always a create button and later positions shift back by one into the list. On other devices, an
 * empty list shows a single empty screen whose button uses the given listener; otherwise every
 * position is a game. Subclasses build the game cells through createLibraryAlbumView. Binding a
 * game first caches its thumbnail colors in ContentManager's shared map, and updateGames detaches
 * the old games' observers before swapping in the new list.
 */
package com.alvovan.lib.views.gamegrid;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.R;
import com.alvovan.lib.common.ColorArt;
import com.alvovan.lib.common.GameColors;
import com.alvovan.lib.listeners.GameCreatorListener;
import com.alvovan.lib.listeners.ManageGamesListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.repository.listeners.GamesGridItem;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;

import java.util.ArrayList;
import java.util.List;

public abstract class GamesGridAdapter extends RecyclerView.Adapter<GamesGridAdapter.GenericViewHolder> {


    protected ManageGamesListener mPlayGamesFragment;
    private List<GamesGridItem> mGameList;
    private LibraryAlbumView.ShowQuestionDialogListener mQuestionDialogListener;
    protected FragmentActivity mContext;
    private final boolean isTablet;

    public GamesGridAdapter(ManageGamesListener playGamesFragment, FragmentActivity context, List<GamesGridItem> gameList, View.OnClickListener lestGoListener) {

        mPlayGamesFragment = playGamesFragment;
        mGameList = gameList;
        mContext = context;
        mStartExploringListener = lestGoListener;
        // Read once from R.bool.isTablet, and a null context counts as non-tablet; it decides both
        // the item count and the position-to-index shift.
        isTablet = context != null && context.getResources().getBoolean(R.bool.isTablet);
    }

    @NonNull
    @Override
    public GamesGridAdapter.GenericViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View createButtonView = null;
        GenericLibraryAlbumView libraryAlbumView = null;
        switch (GridViewType.fromId(viewType)) {
            case CREATE: {

                createButtonView = LayoutInflater.from(parent.getContext()).inflate(R.layout.librarycreatebutton, parent, false);
                // Requires the ManageGamesListener to also be a GameCreatorListener, and the
                // layout root to be a DetachListenableConstraintLayout, or a ClassCastException is
                // thrown.
                libraryAlbumView = new CreateImageView((GameCreatorListener) mPlayGamesFragment, (DetachListenableConstraintLayout) createButtonView);

                break;
            }
            case GAME: {
                createButtonView = LayoutInflater.from(parent.getContext()).inflate(R.layout.libraryalbum, parent, false);
                libraryAlbumView = createLibraryAlbumView(mPlayGamesFragment, mContext, (DetachListenableConstraintLayout) createButtonView);
                break;
            }
            default: {
                // The empty screen has no album view, so its holder gets a null libraryAlbumView.
                createButtonView = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_empty_layout, parent, false);
                createButtonView.findViewById(R.id.letsgo_btn).setOnClickListener(mStartExploringListener);
                break;
            }
        }


        return new GenericViewHolder(createButtonView, libraryAlbumView);
    }


    @Override
    public void onBindViewHolder(@NonNull GenericViewHolder holder, int position) {
        switch (GridViewType.fromId(holder.getItemViewType())) {
            case CREATE: {
                break;
            }
            case GAME: {
                // Positions become list indexes first; on a tablet, position 3 maps to index 2.
                analyzeBitmapColoring(getListIndex(position));
                LibraryAlbumView libraryAlbumView = (LibraryAlbumView) holder.libraryAlbumView;
                // Every item at a GAME position must be a Game, or this cast throws.
                libraryAlbumView.bind((Game) mGameList.get(getListIndex(position)), mQuestionDialogListener);
                break;
            }
            default: {
            }
        }
    }

    private int getListIndex(int index) {
        // on tablets the create button takes the first position
        return isTablet ? index - 1 : index;
    }

    /**
     * each app type creates its own album views
     */
    protected abstract LibraryAlbumView createLibraryAlbumView(ManageGamesListener playGamesFragment, FragmentActivity context, DetachListenableConstraintLayout containerView);

    @Override
    public int getItemCount() {
        // On a tablet this is the games plus the create button, so 4 games give 5 items. Otherwise
        // it is at least 1, so an empty list still shows the empty screen: 0 games give 1 item and
        // 4 games give 4.
        return isTablet ? mGameList.size() + 1 : Math.max(mGameList.size(), 1);
    }

    @Override
    public int getItemViewType(int position) {
        return getItemViewEnum(position).id;
    }

    private GridViewType getItemViewEnum(int position) {
        if (isTablet) {
            if (position == 0) {
                return GridViewType.CREATE;
            }

            return GridViewType.GAME;
        }

        // On non-tablets an empty list has only position 0, which becomes the empty screen.
        if (mGameList.size() == 0) {
            return GridViewType.EMPTY_SCREEN;
        }

        return GridViewType.GAME;
    }

    // caches the colors of the game's first ready photo thumbnail, keyed by the album id
    private void analyzeBitmapColoring(int index) {
        GamesGridItem gridItem = mGameList.get(index);

        if (gridItem instanceof Game) {
            Game game = (Game) gridItem;
            // Stays empty when the game has no album, and the isEmpty check then skips caching.
            String uniqueId = "";
            if (game.getAlbum() != null) {
                uniqueId = game.getAlbum().getUniqueId();
            }
            // Computed once per album id, until resetItemsColoring clears the shared map.
            if (!TextUtils.isEmpty(uniqueId) && !ContentManager.getInstance().getGameColorsHashMap().containsKey(uniqueId)) {
                // Colors come from the first ready photo, so an album with no ready photos is
                // skipped.
                if (index >= mGameList.size() || game.getAlbum().getReadyPhotos().size() == 0) {
                    return;
                }
                // The screen density selects which thumbnail is fetched.
                int densityDpi = mContext.getResources().getDisplayMetrics().densityDpi;
                Bitmap thumbImage = ((Photo) game.getAlbum().getReadyPhotos().get(0)).getThumbImage(densityDpi);
                // With no bitmap nothing is cached, so the next bind tries again.
                if (thumbImage == null) {
                    return;
                }
                ColorArt colorArt = new ColorArt(thumbImage);
                GameColors gameColors = new GameColors(colorArt.getPrimaryColor(), colorArt.getBackgroundColor());
                ContentManager.getInstance().getGameColorsHashMap().put(uniqueId, gameColors);
            }
        }
    }


    public void clearObservers() {
        if (mGameList != null) {
            for (GamesGridItem gridItem : mGameList) {
                if (gridItem instanceof Game) {
                    Game game = (Game) gridItem;
                    game.setLibraryAlbumObserver(null);
                }
            }
        }
    }

    public void updateGames(ArrayList<GamesGridItem> gameList) {
        // Detaches the current games' observers before the list is replaced, so the old games no
        // longer hold them.
        clearObservers();
        setGameList(gameList);
        notifyDataSetChanged();
    }

    private void setGameList(ArrayList<GamesGridItem> gameList) {
        this.mGameList = gameList;
    }

    public void resetItemsColoring() {
        // Clears the shared ContentManager map, so colors are recomputed on the next bind; this
        // also affects any other reader of that map.
        ContentManager.getInstance().getGameColorsHashMap().clear();
    }

    /**
     * Set in the constructor and attached to letsgo_btn on each empty-screen holder.
     */
    private View.OnClickListener mStartExploringListener;


    public void setQuestionListener(LibraryAlbumView.ShowQuestionDialogListener showQuestionListener) {
        // Passed to each game cell when it binds, so cells bound before this call keep the
        // listener that was set at that time.
        mQuestionDialogListener = showQuestionListener;
    }

    public class GenericViewHolder extends RecyclerView.ViewHolder {

        private View view;
        /**
         * Null for empty-screen holders and a CreateImageView for the create button.
         */
        private GenericLibraryAlbumView libraryAlbumView;

        GenericViewHolder(View itemView, GenericLibraryAlbumView libraryAlbumView) {
            super(itemView);
            view = itemView;
            this.libraryAlbumView = libraryAlbumView;
        }

        public View getView() {
            return view;
        }
    }
}
