/*
 * Market variant of the library album view that draws a placeholder thumbnail and stops observing
 * its game once the grid item is detached. The placeholder is decoded when views are set up, and
 * getDrawThumbBitmap hands it back each time a thumbnail is drawn.
 */
package it.alvovan.market.others;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;

import com.alvovan.lib.listeners.ManageGamesListener;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.views.gamegrid.DetachListenableConstraintLayout;
import com.alvovan.lib.views.gamegrid.LibraryAlbumView;

import it.alvovan.market.R;

public class MarketLibraryAlbumView extends LibraryAlbumView {

    private Bitmap mLoadingThumbBitmap;

    public MarketLibraryAlbumView(ManageGamesListener manageGamesListener, FragmentActivity context, DetachListenableConstraintLayout gridItem) {
        super(manageGamesListener, context, gridItem);
    }

    @Override
    public void bind(Game game, ShowQuestionDialogListener showQuestionDialogListener) {
        super.bind(game, showQuestionDialogListener);

        // Each bind installs this listener. Removing the observer on detach stops the game from
        // updating a view that is off screen.
        mGridItem.setDetachListener(() -> {
            if (mGame != null) mGame.deleteObserver(this);
        });
    }

    @Override
    protected void setViews() {
        super.setViews();
        // Decoded once here, not on every draw.
        mLoadingThumbBitmap = BitmapFactory.decodeResource(mApplicationContext.getResources(), R.drawable.ic_thumb_place_holder);
    }

    @Override
    protected Bitmap getDrawThumbBitmap() {
        return mLoadingThumbBitmap;
    }
}
