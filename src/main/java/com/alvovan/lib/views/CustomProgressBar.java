/*
 * Spinner that is always indeterminate: both short constructors chain to the three-argument one
 * with the platform's default progress bar style, which turns indeterminate mode on, and show only
 * makes it visible.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Indeterminate spinner shown while something loads.
 */
public class CustomProgressBar extends ProgressBar {

    public CustomProgressBar(Context context) {
        this(context, null);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }

    public void show() {
        setVisibility(VISIBLE);
    }
}
