/*
 * Supplies FollowListFragment's empty-state messages for a followers list: one for the current
 * user's own profile and one for other profiles.
 */
package it.alvovan.market.fragments;

import com.alvovan.lib.application.AlvoVanApplication;

import it.alvovan.market.R;

public class FollowersListFragment extends FollowListFragment {


    @Override
    protected String getMeEmptyString() {
       return AlvoVanApplication.getStr(R.string.empty_followers_layout_me);
    }

    @Override
    protected String getNotMeEmptyString() {
        return AlvoVanApplication.getStr(R.string.empty_followers_layout);
    }
}
