/*
 * Dialog with a custom layout whose single button opens a fixed app store page in an external
 * handler through ShareUtils.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.alvovan.lib.R;
import com.alvovan.lib.utils.ShareUtils;

public class RateUsOnPlayDialog extends ShowSafeDialogFragment {
    private View mRootView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        mRootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_rate_us_on_market, null);
        // Reference that the button lambda uses to reach the activity when the button is clicked.
        RateUsOnPlayDialog dialog = this;
        builder.setView(mRootView).setPositiveButton(R.string.lets_do_it, (d, id) ->
                ShareUtils.openExternalUrl(dialog.getActivity(), "https://play.google.com/store/apps/details?id=it.alvovan.market")
        );

        return builder.create();
    }
}
