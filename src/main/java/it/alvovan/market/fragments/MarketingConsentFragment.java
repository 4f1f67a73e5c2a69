/*
 * Shows a modal, non-cancelable consent dialog with a refuse and an accept button. The result goes
 * to a listener set through setListener, and the window is sized to its content each time it
 * resumes. With no listener set, a button only closes the dialog.
 */
package it.alvovan.market.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.alvovan.lib.dialogs.SupportShowSafeDialogFragment;

import it.alvovan.market.R;

public class MarketingConsentFragment extends SupportShowSafeDialogFragment {
    private MarketingConsentListener listener;

    public interface MarketingConsentListener {
        void onAccept();

        void onRefuse();
    }

    public static MarketingConsentFragment newInstance() {
        MarketingConsentFragment fragment = new MarketingConsentFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(MarketingConsentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();

        Window window = getDialog().getWindow();
        // Resizes the window on every resume so it wraps its content rather than using the theme's
        // default width.
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.marketing_consent_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.tt_alert_dialog);
        builder.setView(view);

        // button3 refuses and button4 accepts. Each reports to the listener before dismissing; after
        // recreation the listener is not restored and is null.
        view.findViewById(R.id.button3).setOnClickListener(v -> {
            if (listener != null) {
                listener.onRefuse();
            }
            dismiss();
        });
        view.findViewById(R.id.button4).setOnClickListener(v -> {
            if (listener != null) {
                listener.onAccept();
            }
            dismiss();
        });

        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Removes the title bar. With setCancelable(false), back presses and outside taps cannot
        // close the dialog, so only the two buttons can.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);

        return view;
    }
}
