/*
 * A base that holds a grid cell's image and container views, which subclasses fill in;
 * welcomeAnimate bounces the container.
 */
package com.alvovan.lib.views.gamegrid;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvovan.lib.utils.AnimatorUtils;

public class GenericLibraryAlbumView {

    protected ImageView mImageView;
    protected FrameLayout mContainer;

    protected void welcomeAnimate() {
        // Stops any running view animation first, so the bounce starts from a clean state;
        // mContainer must already be set.
        mContainer.clearAnimation();
        AnimatorUtils.bounceView(mContainer);
    }
}
