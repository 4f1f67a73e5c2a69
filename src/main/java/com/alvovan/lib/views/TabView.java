/*
 * Builds a tab from an inflated layout holding a text label and a counters view. init runs from
 * every constructor, inflates the layout returned by getLayoutId, keeps the label and counters
 * child, and adds the layout as this frame's child. The setters forward to these two views.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvovan.lib.R;

public class TabView extends FrameLayout {

    protected TextView mLabel;
    protected FeedsUnreadedCountersView mIconView;

    public TabView(Context context) {
        super(context);
        init();
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init(){
        // Subclasses may override getLayoutId, but it is called during construction, before their
        // own fields are set. The layout's root must be a LinearLayout with label and counters
        // ids.
        LinearLayout rootView = (LinearLayout)inflate(getContext(), getLayoutId(), null);
        mLabel = (TextView) rootView.findViewById(R.id.label);
        mIconView = (FeedsUnreadedCountersView) rootView.findViewById(R.id.counters);
        addView(rootView);
    }

    protected int getLayoutId() {
        return R.layout.feed_tab_view;
    }

    public void setIcon(int resource) {
        mIconView.setIcon(resource);
    }

    public void setLabel(CharSequence text) {
        mLabel.setText(text);
    }

    public void setIcon(BitmapDrawable icon) {
        mIconView.setIcon(icon);
    }
}
