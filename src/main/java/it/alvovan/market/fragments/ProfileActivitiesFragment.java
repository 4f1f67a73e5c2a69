/*
 * Provides the activities empty-state strings to ProfileGameFragment: one for the "me" case and
 * one for the "not me" case.
 */
package it.alvovan.market.fragments;

import com.alvovan.lib.application.AlvoVanApplication;

import it.alvovan.market.R;

public class ProfileActivitiesFragment extends ProfileGameFragment {
    @Override
    protected String getMeEmptyString() {
        return AlvoVanApplication.getStr(R.string.empty_activities_layout_me);
    }

    @Override
    protected String getNotMeEmptyString() {
        return AlvoVanApplication.getStr(R.string.empty_activities_layout);
    }
}
