/*
 * A non-cancelable OK/Cancel message dialog. newInstanse stores the message in the arguments,
 * setClickListener keeps a callback in a plain field, and onCreateDialog builds the AlertDialog.
 * Each button dismisses the fragment first and then calls the matching listener method if one is
 * set. Because the listener is only a field, it must be set on the same instance that is shown.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.alvovan.lib.R;

public class TwoButtonsAlertMessage extends DialogFragment {

	public static final String TAG = "Alert";
	private AlertDialog.Builder mBuilder;
	private IOnclickListener mListener;

	public interface IOnclickListener {
		public void onPositiveClick();

		public void onNegativeClick();
	}

	public void setClickListener(IOnclickListener listener) {
		mListener = listener;
	}

	public static TwoButtonsAlertMessage newInstanse(String message) {
		TwoButtonsAlertMessage alertFragment = new TwoButtonsAlertMessage();
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		alertFragment.setArguments(bundle);
		return alertFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Without arguments the message stays null and the dialog is still built with both
		// buttons.
		String message = null;
		if (getArguments() != null) {
			message = getArguments().getString("message");
		}
		mBuilder = new AlertDialog.Builder(getActivity());
		
		mBuilder.setMessage(message)
				.setPositiveButton(R.string.OK, (dialog, id) -> {
                    // Dismissal allows state loss, so a click that arrives after the host saved
                    // its state still closes the dialog before the callback runs.
                    dismissAllowingStateLoss();
                    if (mListener != null) {
                        mListener.onPositiveClick();
                    }
                })
				.setNegativeButton(R.string.Cancel, (dialog, id) -> {
                    dismissAllowingStateLoss();
                    if (mListener != null) {
                        mListener.onNegativeClick();
                    }
                });
		// Back presses and outside touches do not dismiss it, so only the two buttons close the
		// dialog.
		setCancelable(false);
		return mBuilder.create();
	}
}
