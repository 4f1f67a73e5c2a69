/*
 * FrameLayout that can only be created from code; its invalidate and setVisibility overrides just
 * call FrameLayout's versions.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

public class GifLayerFrameLayout extends FrameLayout {

    public GifLayerFrameLayout(@NonNull Context context) {
        super(context);
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }
}
