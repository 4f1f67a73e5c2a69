/*
 * Gives fragments access to the host's support action bar, which is null when the host is not an
 * AppCompatActivity.
 */
package it.alvovan.market.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public abstract class MarketCompatFragment extends Fragment {


    protected ActionBar getSupportActionBar() {
        ActionBar actionBar = null;
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        }
        return actionBar;
    }
}
