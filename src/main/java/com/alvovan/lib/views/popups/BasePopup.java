/*
 * Base class for overlay popups, a FrameLayout that starts hidden. Subclasses build their content
 * in getViewForPopup, which runs only once, through prepare or the first show. show runs
 * willBeShown, builds the view if needed, makes it visible and slides viewToAnimate in. onShown
 * runs when that animation ends. hide slides it out, then makes it INVISIBLE and calls onHidden. A
 * PopupListener is told when the popup has appeared or disappeared.
 */
package com.alvovan.lib.views.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.alvovan.lib.R;

public abstract class BasePopup extends FrameLayout {
    protected View popupView;
    private boolean initialized = false;
    private Animation showAnimation;
    private PopupListener listener;
    private boolean isPopoupShown = false;

    public BasePopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts GONE, so nothing shows until show makes it visible.
        setVisibility(View.GONE);
    }

    private void initializeWithView(View contentView) {
        popupView = contentView;
        this.addView(popupView);
        onViewInitialized();
        // Consumes every touch so views under the popup get none while it is up.
        this.setOnTouchListener((view, motionEvent) -> true);
    }

    /**
     * The content view is built only once, but the show animation and its listener are created
     * fresh on every call.
     */
    private void initializeIfNeeded() {
        if (!initialized)
            initializeWithView(getViewForPopup());
        initialized = true;

        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_top);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                onShown();

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationStart(Animation arg0) {

            }
        });

    }

    /**
     * @return The popup view
     */
    protected abstract View getViewForPopup();

    public void prepare() {
        initializeIfNeeded();
    }

    protected void willBeShown() {

    }

    protected void onShown() {

        // Clears the finished show animation before telling the listener.
        clearAnimation();
        if (listener != null)
            listener.popupDidAppear(this);

    }

    protected void onHidden() {

        if (listener != null)
            listener.popupDidDisappear(this);
    }

    public void show() {

        // Runs before initialization, so on the first show subclasses see popupView as null here.
        willBeShown();

        isPopoupShown = true;

        bringToFront();
        // A failure while building the view is only logged. The next block still runs, and its own
        // catch logs the failure too if viewToAnimate is null.
        try {
            initializeIfNeeded();
        } catch (Exception e) {
            String message = (null == e.getMessage()) ? "Error in show()" : e.getMessage();
            Log.e(BasePopup.class.getSimpleName(), message);
        }
        try {
            setVisibility(View.VISIBLE);
            viewToAnimate().startAnimation(showAnimation);
        } catch (Exception e) {
            String message = (null == e.getMessage()) ? "Error in show()" : e.getMessage();
            Log.e(BasePopup.class.getSimpleName(), message);
        }

    }

    protected void onViewInitialized() {

    }

    protected void willBeHidden() {

    }

    /**
     * The flag makes repeated hides do nothing. After the animation the popup is INVISIBLE, not
     * GONE.
     */
    public void hide() {
        if (!isPopoupShown) return;
        isPopoupShown = false;
        willBeHidden();

        Animation hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_top);
        viewToAnimate().startAnimation(hideAnimation);

        hideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                setVisibility(View.INVISIBLE);
                onHidden();
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });

    }

    protected View viewToAnimate() {
        return popupView;
    }

    @Override
    public void bringToFront() {
        if (popupView != null)
            popupView.bringToFront();

        super.bringToFront();
    }

    /**
     * Returns false, leaving back handling to the caller; subclasses may override it to consume
     * back presses.
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean isPopupShown() {
        return isPopoupShown;
    }

    public PopupListener getListener() {
        return listener;
    }

    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    public interface PopupListener {
        void popupDidAppear(BasePopup popup);
        void popupDidDisappear(BasePopup popup);
    }
}
