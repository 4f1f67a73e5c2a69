package it.alvovan.market.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.alvovan.lib.server.ServerApiManager;

import it.alvovan.market.R;
import it.alvovan.market.enums.TabType;
import it.alvovan.market.fragments.DiscoverBaseFragment;
import it.alvovan.market.fragments.LearningPlanFragment;
import it.alvovan.market.fragments.ParentsDashboardFragment;
import it.alvovan.market.fragments.PlayGamesFragment;

import java.util.ArrayList;

/**
 * Each entry of mTabs is one pager page; its index in the list is the position used by getItem,
 * getPageTitle and getTabIcon.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<TabPagerItem> mTabs = new ArrayList<>();

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Sets up the Market application tabs
     */
    public void setMarketApp() {
        // The order of the adds below fixes positions 0 to 4: Discover, LP, Offline, Insights,
        // Profile. Each call appends five more tabs, so calling it twice makes getCount() return
        // 10.
        TabPagerItem tab = new TabPagerItem(TabType.DISCOVER.getTitle(), R.drawable.tabbar_explore, ServerApiManager.getMarketURL());
        tab.createDiscoverFragment();
        mTabs.add(tab);

        tab = new TabPagerItem(TabType.LP.getTitle(), R.drawable.tabbar_play, null);
        tab.createLearningPlanFragment();
        mTabs.add(tab);

        tab = new TabPagerItem(TabType.OFFLINE.getTitle(), R.drawable.tabbar_middle, null);
        tab.createPlayerFragment();
        mTabs.add(tab);

        tab = new TabPagerItem(TabType.INSIGHTS.getTitle(), R.drawable.tabbar_assign, ServerApiManager.getFeedURL());
        tab.createParentsDashboardFragment();
        mTabs.add(tab);

        tab = new TabPagerItem(TabType.PROFILE.getTitle(), R.drawable.tabbar_login, null);
        // The Profile tab gets a plain empty Fragment, so getItem never returns null for position
        // 4.
        tab.mFragment = new Fragment();
        mTabs.add(tab);
    }

    @Override
    public Fragment getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getCount()-1, and returns
        // null if the item's fragment was released.
        return mTabs.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are prefixed with two spaces. An out-of-range position yields an empty title
        // instead of throwing, unlike getItem and getTabIcon.
        try {
            return "  " + mTabs.get(position).getTitle();

        } catch (IndexOutOfBoundsException e) {
            return "";
        }
    }

    public int getTabIcon(int position) {
        return mTabs.get(position).getIcon();
    }

    /**
     * Drops every item's fragment reference, then empties the list, so getCount() becomes 0 until
     * setMarketApp() is called again.
     */
    public void release() {
        for (TabPagerItem tab : mTabs) {
            tab.release();
        }
        mTabs.clear();
    }

    /**
     * A non-static inner class, so each item keeps a reference to its adapter.
     */
    public class TabPagerItem {
        private CharSequence mTitle;
        private int mIcon;
        private String mUrl;
        private Fragment mFragment;

        /**
         * Initializes a new item of tab
         *
         * @param title the {@code TabPagerItem} title
         * @param icon  the {@code TabPagerItem} icon
         * @param url   the {@code TabPagerItem} url
         */
        TabPagerItem(CharSequence title, int icon, String url) {
            this.mTitle = title;
            this.mIcon = icon;
            this.mUrl = url;
        }

        /**
         * Sets the Discover Fragment
         */
        void createDiscoverFragment() {
            mFragment = DiscoverBaseFragment.getInstance();
        }

        /**
         * Sets the Parents Dashboard Fragment
         */
        void createParentsDashboardFragment() {
            mFragment = ParentsDashboardFragment.getInstance();
        }

        /**
         * Creates a new instance of Games Fragment
         */
        void createPlayerFragment() {
            mFragment = PlayGamesFragment.newInstance();
        }

        /**
         * Creates a new instance of Learning Plan Fragment
         */
        void createLearningPlanFragment() {
            mFragment = LearningPlanFragment.newInstance();
        }


        /**
         * Gets the {@code TabPagerItem} title
         *
         * @return instance of a {@link CharSequence} title
         */
        CharSequence getTitle() {
            return mTitle;
        }

        /**
         * Sets the {@code TabPagerItem} title
         */
        void setTitle(String title) {
            this.mTitle = title;
        }

        /**
         * Gets the {@code TabPagerItem} url
         *
         * @return instance of a {@link String} url
         */
        String getUrl() {
            return mUrl;
        }

        /**
         * Returns the {@code TabPagerItem} icon
         *
         * @return the resource identifier of the desired icon
         */
        int getIcon() {
            return mIcon;
        }

        /**
         * Sets the {@code TabPagerItem} icon
         *
         * @param newSelected the resource identifier of the new desired icon
         */
        void setIcon(int newSelected) {
            mIcon = newSelected;
        }

        /**
         * Returns the fragment associated with this {@code TabPagerItem}
         *
         * @return instance of a {@link Fragment}
         */
        Fragment getFragment() {
            return mFragment;
        }

        void release() {
            this.mFragment = null;
        }
    }
}
