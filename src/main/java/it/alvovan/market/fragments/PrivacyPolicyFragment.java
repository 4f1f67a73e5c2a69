/*
 * A dialog fragment that shows a link to a privacy policy URL passed in its arguments and one
 * button that notifies an optional listener and then dismisses. The dialog has no title and cannot
 * be cancelled, so the button is the only way to close it.
 */
package it.alvovan.market.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.alvovan.lib.dialogs.SupportShowSafeDialogFragment;

import it.alvovan.market.R;

public class PrivacyPolicyFragment extends SupportShowSafeDialogFragment {

    /**
     * Argument key under which newInstance stores the URL.
     */
    private static String PRIVACY_POLICY_URL = "PRIVACY_POLICY_URL";
    /**
     * Set only through setListener after creation; it is not kept in the arguments.
     */
    private PrivacyPolicyListener listener;

    public static PrivacyPolicyFragment newInstance(String url) {
        PrivacyPolicyFragment fragment = new PrivacyPolicyFragment ();
        Bundle args = new Bundle();
        args.putString(PRIVACY_POLICY_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(PrivacyPolicyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resizes the window on every resume so it wraps its content instead of using the dialog's
        // default size.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.privacy_policy_dialog, null);
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.tt_alert_dialog);
        TextView link = (TextView)dialogView.findViewById(R.id.link_text);
        // Without arguments the link target is an empty string.
        String url = this.getArguments() != null ?
                this.getArguments().getString(PRIVACY_POLICY_URL) : "";
        // The text already in the link view becomes the anchor's label and the URL its target;
        // LinkMovementMethod makes the anchor respond to clicks.
        link.setText(Html.fromHtml("<a href=\"" + url+"\">"+link.getText()+"</a>"));
        link.setMovementMethod(LinkMovementMethod.getInstance());
        alertDialog.setView(dialogView);

        dialogView.findViewById(R.id.button3).setOnClickListener(v -> {
            // After recreation the listener is not restored and is null.
            if (listener != null) {
                listener.onClicked();
            }
            dismiss();
        });

        return alertDialog.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back presses and taps outside do not close the dialog.
        this.setCancelable(false);
        return v;
    }

    public interface PrivacyPolicyListener {
        void onClicked();
    }
}
