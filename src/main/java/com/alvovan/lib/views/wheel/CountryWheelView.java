/*
 * Wheel of countries, built on a CountryListAdapter with the country row layout and a text size of
 * 15. Entries come in as CountryValue objects, each holding a name, an id and a country code.
 */
package com.alvovan.lib.views.wheel;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.alvovan.lib.R;
import com.alvovan.lib.views.wheel.adapters.CountryListAdapter;

public class CountryWheelView extends BaseWheelView<CountryWheelView.CountryValue>{

    public CountryWheelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

    }

    public CountryWheelView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void setAdapter() {
        adapter = new CountryListAdapter(getContext());
        adapter.setTextSize(15);
        adapter.setItemResource(R.layout.wheel_country_list_item);
        adapter.setItemTextResource(R.id.text);
    }

    public static class CountryValue{

        public String name;
        public int id;
        /**
         * Kept with the entry but not part of equality.
         */
        private final String countryCode;

        public CountryValue(String name, int id, String countryCode) {
            this.name = name;
            this.id = id;
            this.countryCode = countryCode;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof  CountryValue)){
                return false;
            }

            return id == ((CountryValue) obj).id;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }
}
