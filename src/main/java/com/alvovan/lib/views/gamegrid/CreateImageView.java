/*
 * Wraps the grid's create button. It fills the inherited image and container fields from the
 * inflated layout and forwards image clicks to the GameCreatorListener.
 */
package com.alvovan.lib.views.gamegrid;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvovan.lib.R;
import com.alvovan.lib.listeners.GameCreatorListener;

public class CreateImageView extends GenericLibraryAlbumView {
	private GameCreatorListener mGameCreatorListener;

	public CreateImageView(GameCreatorListener gameCreatorListener, DetachListenableConstraintLayout containerView) {
		// The container must include grid_item_image and container, or the casts and the click
		// setup fail.
		mImageView = (ImageView) containerView.findViewById(R.id.grid_item_image);
		mGameCreatorListener = gameCreatorListener;
		mContainer = (FrameLayout) containerView.findViewById(R.id.container);
		mImageView.setOnClickListener(v -> mGameCreatorListener.onGameCreatorClicked());
	}

}
