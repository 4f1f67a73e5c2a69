/*
 * Base fragment for sticker panels that holds the shared root view, progress layout and pack list;
 * setFragmentWidth makes the root one third of the device width and full height.
 */
package com.alvovan.lib.artist;

import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alvovan.lib.server.entities.StickerPack;
import com.alvovan.lib.utils.DeviceUtils;

import java.util.ArrayList;

public class StickerFragment extends Fragment {

    protected View mRootView;
    protected LinearLayout mProgressBarLayout;
    protected ViewGroup.LayoutParams mLayoutParams;
    protected ArrayList<StickerPack> mStickerPackArrayList;

    /**
     * Call only after mRootView is set and while the fragment is attached to an activity; a device
     * 1080 pixels wide gives a root 360 pixels wide.
     */
    protected void setFragmentWidth() {

        DisplayMetrics displayMetrics = this.getActivity().getResources().getDisplayMetrics();

        int width = DeviceUtils.getDeviceMetrics(displayMetrics).getWidth() / 3;

        mLayoutParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);

        mRootView.setLayoutParams(mLayoutParams);
    }
}
