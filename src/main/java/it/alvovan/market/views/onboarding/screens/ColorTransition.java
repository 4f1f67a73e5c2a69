/*
 * Swaps a view's background between the two layers of a TransitionDrawable, one step every period
 * milliseconds. start posts itself again on the view and flips the direction on each run, so it
 * stops only at the first run after the view is no longer shown.
 */
package it.alvovan.market.views.onboarding.screens;

import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.DrawableRes;
import android.util.Log;
import android.view.View;

public class ColorTransition {
    private View  view;
    private @DrawableRes int drawable;
    private int period;
    private boolean forwardTransition;

    /**
     * Leaves drawable and period at zero, so setDrawable must be called before start to give the
     * view a TransitionDrawable background.
     */
    public ColorTransition(View view) {
        this.view = view;

    }

    public ColorTransition(View view,@DrawableRes int drawable, int period) {
        this.view = view;
        this.drawable = drawable;
        this.period = period;
        view.setBackground(view.getResources().getDrawable(drawable));
    }

    public ColorTransition setDrawable(@DrawableRes int drawable) {
        this.drawable = drawable;
        view.setBackground(view.getResources().getDrawable(drawable));
        return this;
    }

    public ColorTransition setPeriod(int period) {
        this.period = period;
        return this;
    }

    public void start() {
        if (!view.isShown()) {
            return;
        }
        Log.d("Colortransition ","show "+forwardTransition);

        view.postDelayed(this::start, period);
        // Flipped before use, so the first run goes forward and each later run reverses the one
        // before.
        forwardTransition = !forwardTransition;
        TransitionDrawable d = (TransitionDrawable) view.getBackground();
        if (forwardTransition)
            d.startTransition(period);
        else
            d.reverseTransition(period);

    }
}
