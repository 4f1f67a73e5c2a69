/*
 * Shows a connection-lost popup at most once per activity by adding it as a full-size child of the
 * activity's content view. It leaves that view again once it is hidden. showPopup is the entry
 * point. getViewForPopup supplies the layout, whose OK button calls hide. onHidden then detaches
 * the popup.
 */
package com.alvovan.lib.views.popups;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.R;

/**
 * Tells that the connection was lost, over the activity's content, until OK is tapped.
 */
public class NoInternetPopup extends BasePopup {

    public NoInternetPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing while the activity already shows one.
     */
    public static void showPopup(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        // Only the direct children of the content view are checked, since that is where showPopup
        // adds its popups.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof NoInternetPopup) {
                return;
            }
        }
        NoInternetPopup popup = new NoInternetPopup(activity, null);
        content.addView(popup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        popup.show();
    }

    @Override
    protected View getViewForPopup() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.popup_no_internet, this, false);
        view.findViewById(R.id.no_internet_ok_button).setOnClickListener(v -> hide());
        return view;
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        // Leaves its parent after the hide animation's callback has returned.
        post(() -> {
            // The parent check covers a popup that is already detached by the time the posted
            // runnable runs.
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
        });
    }
}
