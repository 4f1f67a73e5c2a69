/*
 * Keeps its own reference to the checked-change listener, so the checked state can be changed with
 * or without notifying it. The two-argument setChecked and toggle detach the listener, change the
 * state, and reattach the saved listener.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

@SuppressWarnings("unused")
public class VerifiableSwitchCompat extends SwitchCompat {

    private OnCheckedChangeListener mListener;

    public VerifiableSwitchCompat(Context context) {
        super(context);
    }

    public VerifiableSwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerifiableSwitchCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // The saved copy is the only way to restore the listener after a silent change.
        mListener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public void setChecked(boolean checked, boolean withListener) {
        if (!withListener) {
            // The order matters: without detaching first, the listener would fire, and without
            // reattaching afterward, later user changes would go unreported.
            super.setOnCheckedChangeListener(null);
            super.setChecked(checked);
            super.setOnCheckedChangeListener(mListener);
        } else {
            super.setChecked(checked);
        }
    }

    public void toggle(boolean withListener) {
        if (!withListener) {
            super.setOnCheckedChangeListener(null);
            super.toggle();
            super.setOnCheckedChangeListener(mListener);
        } else {
            super.toggle();
        }
    }
}
