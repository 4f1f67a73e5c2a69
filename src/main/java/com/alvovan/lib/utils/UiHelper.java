/*
 * Helpers that act on views and windows, sharing no state beyond the pressed colour constant. A
 * pressed look is built in one of two ways: a StateListDrawable that wraps a darkened copy of a
 * drawable, or a touch listener that tints the image while it is touched. Typeface and enabled
 * state are pushed down a view tree by recursion. Keyboard hiding first finds a window token and
 * then asks the InputMethodManager.
 */
package com.alvovan.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View helpers: pressed looks for buttons, fonts and enabled state for whole view trees, the
 * soft keyboard and the system bars.
 */
public class UiHelper {

    /**
     * Multiplied into a pressed button's colours.
     */
    private static final int PRESSED_FILTER_COLOR = 0xFF999999;

    /**
     * The layout flags keep content laid out behind the bars, so showing or hiding the bars does
     * not move it. Immersive sticky lets a swipe reveal the bars only for a short time.
     */
    private static final int FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static void hideNavigationBarAndEnableFullscreen(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = activity.getWindow().getDecorView();
        // The flags are added to the current visibility flags instead of replacing them. The
        // navigation bar is hidden as well, which FULLSCREEN_FLAGS alone does not do.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | FULLSCREEN_FLAGS
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Keeps the status bar hidden and brings the navigation bar back.
     */
    public void showNavigationBarAndEnableFullscreen(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // All visibility flags are replaced here, so the navigation-hiding and immersive flags set
        // by hideNavigationBarAndEnableFullscreen are cleared.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Gives the view's image (or else its background) a darker pressed state. Call again after
     * the image changes.
     */
    public void makeButtonSelectable(View view) {
        if (view == null) {
            return;
        }
        // An ImageView that has an image gets the state list on that image. Any other view, or an
        // ImageView without an image, gets it on its background. A view with neither is left
        // unchanged.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(selectableDrawable(imageView.getDrawable()));
        } else if (view.getBackground() != null) {
            view.setBackground(selectableDrawable(view.getBackground()));
        }
    }

    private static Drawable selectableDrawable(Drawable drawable) {
        // A drawable that already has states is returned as it is, so a second call does not wrap
        // it twice. A drawable without a constant state cannot be copied, so it is also returned
        // unchanged.
        if (drawable instanceof StateListDrawable || drawable.getConstantState() == null) {
            return drawable;
        }
        // mutate keeps the colour filter on this copy only, so other drawables that share its
        // constant state are not darkened.
        Drawable pressed = drawable.getConstantState().newDrawable().mutate();
        pressed.setColorFilter(PRESSED_FILTER_COLOR, PorterDuff.Mode.MULTIPLY);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        // The empty state set matches every state, and a state list uses its first match, so this
        // entry must come after the pressed one.
        states.addState(new int[]{}, drawable);
        return states;
    }

    /**
     * Darkens the image while it is touched. Clicks still reach the view.
     */
    public static void makeButtonSelectableColorFilter(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        // The listener returns false, so the event is not consumed and the view's own click
        // handling still runs. This listener replaces any touch listener the view already had.
        imageView.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    ((ImageView) v).setColorFilter(PRESSED_FILTER_COLOR, PorterDuff.Mode.MULTIPLY);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    ((ImageView) v).clearColorFilter();
                    break;
                default:
                    break;
            }
            return false;
        });
    }

    /**
     * Recurses into ViewGroups. Views that are neither a TextView nor a ViewGroup, and a null
     * view, match neither test and are skipped.
     */
    public void setTypefaceToAllObject(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTypefaceToAllObject(group.getChildAt(i), typeface);
            }
        }
    }

    /**
     * The group itself and every descendant, including nested groups, get the same enabled flag.
     */
    public void setViewGroupEnabled(ViewGroup viewGroup, boolean enabled) {
        viewGroup.setEnabled(enabled);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                setViewGroupEnabled((ViewGroup) child, enabled);
            } else {
                child.setEnabled(enabled);
            }
        }
    }

    public static void hideKeyboard(InputMethodManager inputMethodManager, IBinder windowToken) {
        if (inputMethodManager != null && windowToken != null) {
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * Hides the keyboard open for the activity's focused view, or for its window.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // With no focused view, the token of the decor view is used. It belongs to the same
        // window.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE),
                view.getWindowToken());
    }

    /**
     * Keeps the keyboard from opening by itself when the activity's window gets focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
