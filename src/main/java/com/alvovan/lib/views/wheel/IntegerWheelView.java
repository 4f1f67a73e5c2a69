/*
 * Integer wheel that starts with an empty ArrayWheelAdapter using the year row layout; its values
 * come later through addItem or addAll.
 */
package com.alvovan.lib.views.wheel;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.alvovan.lib.R;
import com.alvovan.lib.utils.LogUtils;
import com.alvovan.lib.views.wheel.adapters.ArrayWheelAdapter;

import java.util.ArrayList;

public class IntegerWheelView extends BaseWheelView<Integer> {

    public IntegerWheelView(@NonNull Context context) {
        super(context);
    }

    public IntegerWheelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setAdapter() {
        LogUtils.log("zwv in");
        ArrayList<Integer> yearsList = new ArrayList<>();

        adapter = new ArrayWheelAdapter<>(getContext());
        adapter.addAll(yearsList);

        adapter.setItemResource(R.layout.wheel_year_list_item);
        adapter.setItemTextResource(R.id.text);
    }
}
