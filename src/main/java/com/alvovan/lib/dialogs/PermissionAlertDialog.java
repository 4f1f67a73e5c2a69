/*
 * Dialog with a fixed error icon, title and message, and with OK and Cancel buttons. Each button
 * only shows a short toast as the dialog closes. It uses the support-library AlertDialog builder,
 * while the other dialogs here use the platform one.
 */
package com.alvovan.lib.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

public class PermissionAlertDialog extends SupportShowSafeDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Named reference that the button lambdas use to reach the fragment's activity at click
        // time.
        PermissionAlertDialog fragment = this;
        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.stat_notify_error)
                .setTitle("Alert dialog fragment example")
                .setMessage("This is a message")
                .setPositiveButton("OK", (dialog, which) ->
                        Toast.makeText(fragment.getActivity(),
                                "Pressed OK", Toast.LENGTH_SHORT).show()
                )
                .setNegativeButton("Cancel", (dialog, which) ->
                        Toast.makeText(fragment.getActivity(),
                                "Cancel", Toast.LENGTH_SHORT).show())
                .create();
    }
}
