/*
 * CoordinatorLayout whose interception of touches can be turned off. While mEnabled is false,
 * onInterceptTouchEvent returns false, so every touch goes through to the children and the layout
 * never takes over a gesture. The flag starts true and changes only through setMovementEnabled.
 */
package it.alvovan.market.activities;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyCoordinatorLayout extends CoordinatorLayout {
    private boolean mEnabled = true;

    public MyCoordinatorLayout(Context context) {
        super(context);
    }

    public MyCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // False means "do not intercept", so the layout and its behaviors never take the gesture
        // away from the child views.
        if (!mEnabled) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public boolean isMovementEnabled() {
        return mEnabled;
    }

    public void setMovementEnabled(boolean mMovementEnabled) {
        this.mEnabled = mMovementEnabled;
    }
}
