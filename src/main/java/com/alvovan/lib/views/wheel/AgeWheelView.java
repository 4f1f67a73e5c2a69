/*
 * Wheel of AgeValue items, each with a name shown in the list and an id compared for equality.
 * Items arrive later through addItem, because setAdapter starts the adapter empty.
 */
package com.alvovan.lib.views.wheel;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.alvovan.lib.R;
import com.alvovan.lib.utils.LogUtils;
import com.alvovan.lib.views.wheel.adapters.ArrayWheelAdapter;

import java.util.ArrayList;

public class AgeWheelView extends BaseWheelView<AgeWheelView.AgeValue> {

    private int itemresource;

    public AgeWheelView(@NonNull Context context) {
        super(context);
        init();
    }

    public AgeWheelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * BaseWheelView's constructor calls setAdapter before this class's fields are set, so
     * itemresource is still 0 at that point; this re-applies the default layout to the adapter
     * once the constructor body runs.
     */
    protected void init() {
        itemresource = R.layout.wheel_country_list_item;
        setItemResource(itemresource);
    }

    @Override
    protected void setAdapter() {
        ArrayList<AgeValue> ageList = new ArrayList<>();

        adapter = new ArrayWheelAdapter<>(getContext());
        adapter.addAll(ageList);
        adapter.setTextSize(18);

        LogUtils.loge("itemresource="+itemresource+"/"+R.layout.wheel_country_list_item);
        adapter.setItemResource(itemresource);
        adapter.setItemTextResource(R.id.text);
    }

    /**
     * Stores the layout for later and, when the adapter already exists, passes it on at once.
     */
    protected void setItemResource(@LayoutRes int resId){
        itemresource=resId;
        if(adapter!=null) adapter.setItemResource(resId);
    }

    /**
     * Needs the adapter, which BaseWheelView builds during construction.
     */
    protected void setTextSize(int size) {
        adapter.setTextSize(size);
    }



    public static class AgeValue{

        public String name;
        public int id;

        public AgeValue(String name, int id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object obj) {
            // Two AgeValues are equal when their ids match, whatever their names;
            // BaseWheelView.setSelectedItem relies on this.
            if (obj == null || !(obj instanceof  AgeValue)){
                return false;
            }
            return id == ((AgeValue) obj).id;
        }

    }
}
