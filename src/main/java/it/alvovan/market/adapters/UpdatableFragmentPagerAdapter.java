package it.alvovan.market.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Base of the pager adapters whose subclasses change their page titles and call
 * notifyDataSetChanged so that the pager reads them again.
 */
public abstract class UpdatableFragmentPagerAdapter extends FragmentPagerAdapter {

    public UpdatableFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
