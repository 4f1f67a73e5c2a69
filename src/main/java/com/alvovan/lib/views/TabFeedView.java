/*
 * Adds to TabView a public method that passes counter data to the tab's counters view.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.util.AttributeSet;

@SuppressWarnings("unused")
public class TabFeedView extends TabView {

    public TabFeedView(Context context) {
        super(context);
    }

    public TabFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void updateCounters(String data){
        // mIconView is set in TabView.init during construction, so it is ready here.
        mIconView.updateCountersByValue(data);
    }
}
