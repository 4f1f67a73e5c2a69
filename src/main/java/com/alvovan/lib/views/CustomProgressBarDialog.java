package com.alvovan.lib.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * A modal dialog that shows only a CustomProgressBar, while a page loads.
 */
public class CustomProgressBarDialog extends Dialog {

    public CustomProgressBarDialog(Context context) {
        super(context);
        setCancelable(false);
        setContentView(new CustomProgressBar(context));
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
