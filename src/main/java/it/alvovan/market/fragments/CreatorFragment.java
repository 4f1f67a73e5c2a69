/*
 * A fragment with no view of its own whose openCreator starts MarketArtistActivity with the
 * boolean extra newGame set to true. It must be attached when openCreator is called, since
 * getActivity supplies the intent's context.
 */
package it.alvovan.market.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import it.alvovan.market.activities.MarketArtistActivity;

public class CreatorFragment extends Fragment {
    private static final String TAG = "CreatorFragment";

    public static CreatorFragment newInstance() {
        CreatorFragment fragment = new CreatorFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void openCreator() {
        Intent intent = new Intent(getActivity(), MarketArtistActivity.class);
        intent.putExtra("newGame", true);
        startActivity(intent);
    }

}
