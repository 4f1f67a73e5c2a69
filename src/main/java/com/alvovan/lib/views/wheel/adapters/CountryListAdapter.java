package com.alvovan.lib.views.wheel.adapters;

import android.content.Context;

import com.alvovan.lib.views.wheel.CountryWheelView;

/**
 * Wheel adapter of the languages (countries) a user can pick; each row shows the entry's name.
 */
public class CountryListAdapter extends ArrayWheelAdapter<CountryWheelView.CountryValue> {

    public CountryListAdapter(Context context) {
        super(context);
    }
}
