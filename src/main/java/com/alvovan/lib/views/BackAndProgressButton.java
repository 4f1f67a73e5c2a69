package com.alvovan.lib.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The back button of the creator's side panels. It shows itself pressed from the tap until the
 * panel is left; reset gives it back its resting look.
 */
public class BackAndProgressButton extends AppCompatTextView {

    public BackAndProgressButton(Context context) {
        super(context);
    }

    public BackAndProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        setActivated(true);
        return super.performClick();
    }

    public void reset() {
        setActivated(false);
        setPressed(false);
    }
}
