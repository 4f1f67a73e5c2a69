/*
 * Rating dialog that marks the app as already rated once it is built, and again on cancel, dismiss
 * and OK. The flag is therefore set whatever the user does. On OK, a rating of three or fewer
 * shows a thank-you toast, while a higher rating opens RateUsOnPlayDialog.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.views.StarRating;

public class RateUsDialog extends ShowSafeDialogFragment {
    private View mRootView;
    private TextView mRatingText;
    private StarRating mRatingBar;

    @Override
    public void onCancel(DialogInterface dialog) {
        SharedPrefManager.getInstance().putBoolean(sharedPrefKey.RATED_THE_APP_ALREADY.getValue(), true);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        SharedPrefManager.getInstance().putBoolean(sharedPrefKey.RATED_THE_APP_ALREADY.getValue(), true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SharedPrefManager.getInstance().putBoolean(sharedPrefKey.RATED_THE_APP_ALREADY.getValue(), true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // mRootView is set here because onCreateView looks up its widgets in it. That lookup
        // relies on onCreateDialog having run before onCreateView.
        mRootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_rate_us, null);
        RateUsDialog dialog = this;
        builder.setView(mRootView)
                .setPositiveButton(R.string.OK, (d, id) -> {
                    // The rating is read from the star bar at click time. For example, 3 shows the
                    // toast, while 4 opens the store dialog through the same fragment manager.
                    if (dialog.mRatingBar.getRating() <= 3) {
                        Toast.makeText(dialog.getActivity(), dialog.getString(R.string.thanks), Toast.LENGTH_LONG).show();
                    } else {
                        RateUsOnPlayDialog rateUsOnPlayDialog = new RateUsOnPlayDialog();
                        rateUsOnPlayDialog.show(dialog.getFragmentManager(), "RateUsOnPlayDialog");
                    }
                    SharedPrefManager.getInstance().putBoolean(sharedPrefKey.RATED_THE_APP_ALREADY.getValue(), true);
                });

        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Widgets are taken from the dialog layout rather than from a view inflated here; the
        // superclass result is returned unchanged.
        mRatingBar = (StarRating) mRootView.findViewById(R.id.rateUsRatingBar);
        mRatingText = (TextView) mRootView.findViewById(R.id.rateUsRatingText);

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
