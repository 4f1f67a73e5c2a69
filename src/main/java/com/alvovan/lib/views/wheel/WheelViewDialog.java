/*
 * Builds a dialog in code with an IntegerWheelView above an OK button in a vertical layout. fill
 * and setListener return the dialog, so the calls can be chained before it is shown. OK dismisses
 * the dialog and passes the wheel's selected item to the listener; cancelling the dialog calls
 * onCancelled instead.
 */
package com.alvovan.lib.views.wheel;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Dialog with one wheel of values and an OK button: OK hands the chosen value to the listener and
 * closes it; back or a touch outside cancels.
 */
public class WheelViewDialog extends Dialog {

    private final IntegerWheelView mWheel;
    /**
     * May stay null, and both callbacks check it before calling.
     */
    private WheelViewListener mListener;

    public interface WheelViewListener {
        void onSelected(Object value);

        void onCancelled();
    }

    public WheelViewDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        mWheel = new IntegerWheelView(context);
        layout.addView(mWheel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            // Dismissing is not cancelling, so tapping OK calls only onSelected and never
            // onCancelled.
            dismiss();
            if (mListener != null) {
                mListener.onSelected(mWheel.getSelectedItem());
            }
        });
        layout.addView(ok);
        setContentView(layout);
        setOnCancelListener(dialog -> {
            if (mListener != null) {
                mListener.onCancelled();
            }
        });
    }

    @SuppressWarnings("unchecked")
    public WheelViewDialog fill(ArrayList values) {
        mWheel.addAll(values);
        return this;
    }

    public WheelViewDialog setListener(WheelViewListener listener) {
        mListener = listener;
        return this;
    }

    public void setCurrentItem(int index) {
        mWheel.setCurrentItem(index);
    }
}
