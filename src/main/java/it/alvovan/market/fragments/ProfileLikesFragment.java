package it.alvovan.market.fragments;

import com.alvovan.lib.application.AlvoVanApplication;

import it.alvovan.market.R;

/**
 * Fragment to display the games which liked by the user
 */
public class ProfileLikesFragment extends ProfileGameFragment {

    /**
     * Empty-list text for the viewer's own profile; getNotMeEmptyString covers other users.
     */
    @Override
    protected String getMeEmptyString() {
        return AlvoVanApplication.getStr(R.string.empty_likes_layout_me);
    }

    @Override
    protected String getNotMeEmptyString() {
        return AlvoVanApplication.getStr(R.string.empty_likes_layout);
    }
}
