package com.alvovan.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that gives up focus when the keyboard is closed with back, and becomes focusable again
 * on the next touch.
 */
public class NoCursorEditText extends EditText {

    public NoCursorEditText(Context context) {
        this(context, null);
    }

    public NoCursorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Restores the touch-mode focusability that the back key cleared. Returning false still
        // lets the EditText handle the touch.
        setOnTouchListener((v, event) -> {
            //This bit is called when screen is touched
            setFocusableInTouchMode(true);
            return false;
        });
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //this is called when auto-suggest Keyboard is called and 'back' button pressed
            if (event.getAction() == KeyEvent.ACTION_UP) {
                //action is needed only on Button Up
                setFocusable(false);
                return false;
            }
        }
        //this runs for all other buttons, i.e. typing data
        return super.onKeyPreIme(keyCode, event);
    }
}
