/*
 * Confirmation dialog titled from its arguments, with a fixed question, that passes the OK or
 * Cancel choice to a listener and then closes. Callers create it through newInstance and must call
 * setClickListener before either button can be pressed.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class PermissionsAlertDialogFragment extends SupportShowSafeDialogFragment {

    /**
     * Not kept in the arguments, so a recreated fragment has no listener until setClickListener is
     * called again.
     */
    private IOnclickListener mListener;

    public void setClickListener(IOnclickListener listener) {
        mListener = listener;
    }

    public static PermissionsAlertDialogFragment newInstance(String title) {
        PermissionsAlertDialogFragment frag = new PermissionsAlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        builder.setMessage("Are you sure?");
        builder.setPositiveButton("OK",
                (DialogInterface dialog, int which) -> {
                    // The listener runs before the dialog is dismissed; the Cancel button keeps
                    // the same order.
                    mListener.onPositiveClick();
                    dialog.dismiss();
                }
        );
        PermissionsAlertDialogFragment fragment = this;
        builder.setNegativeButton("Cancel", (DialogInterface dialog, int which) -> {
            fragment.mListener.onNegativeClick();
            dialog.dismiss();
        });

        return builder.create();
    }

    public interface IOnclickListener {

        void onPositiveClick();

        void onNegativeClick();

    }

}
