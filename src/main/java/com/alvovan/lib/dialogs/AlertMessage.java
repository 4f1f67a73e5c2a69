/*
 * Shows a one-button alert whose message comes from the fragment arguments, falling back to a
 * fixed error string resource when none is given. Pressing the button dismisses the dialog, then
 * notifies the optional click listener.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.alvovan.lib.R;

public class AlertMessage extends DialogFragment {
    public final static String TAG = "AlertMessage";
    private Button mButton;
    private TextView mMessage;
    private IOnclickListener mListener;
    private String message;

    public AlertMessage() {
    }

    /**
     * The message goes under the "message" key of the arguments, which a recreated fragment keeps.
     * The listener is not kept: a recreated fragment has none until setClickListener is called
     * again.
     */
    public AlertMessage(String message) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        setArguments(bundle);
    }

    public void setClickListener(IOnclickListener mListener) {
        this.mListener = mListener;
    }

    public static AlertMessage newInstance(String message) {
        return new AlertMessage(message);
    }

    public static AlertMessage newInstance() {
        return new AlertMessage();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message is read again on every creation, so a recreated fragment gets it back from
        // the arguments. The no-arg constructor sets no arguments, so message stays null and the
        // default string is shown.
        if (getArguments() != null) {
            message = getArguments().getString("message");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (message == null) {
            builder.setMessage(R.string.auto_download_alert_error_message);
        } else {
            builder.setMessage(message);
        }
        builder.setPositiveButton(R.string.OK, (dialog, id) -> {
            // Dismisses before the listener runs, and allows state loss, so a press after the
            // activity has saved its state does not throw.
            dismissAllowingStateLoss();
            if (mListener != null) {
                mListener.onClick();
            }
        });
        return builder.create();
    }

    public interface IOnclickListener {

        void onClick();
    }
}
