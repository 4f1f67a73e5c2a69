/*
 * Shows a dialog with four single-character fields for confirming a year. Typing into a field
 * moves focus to the next one. Once the last field has text, the four values are joined and
 * compared with the control value, and the listener is told whether they matched. The listener
 * must be set before the fourth field is filled, because its watcher calls the listener without a
 * null check.
 */
package it.alvovan.market.views.onboarding;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.alvovan.lib.dialogs.SupportShowSafeDialogFragment;

import it.alvovan.market.R;

public class OnboardAgeVerificationView extends SupportShowSafeDialogFragment
{
    private View mRootView;
    /**
     * Compared with String.equals against the joined digits; for example "1","9","9","0" becomes
     * "1990".
     */
    private String controlValue;
    private VerifyStatus listener;
    EditText d1, d2, d3, d4;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the dialog, not a view group, hosts it.
        mRootView = inflater.inflate(R.layout.verify_year_dialog, null);
        builder.setView(mRootView);
        // Must run after inflation, since it looks the digit fields up in mRootView.
        setupViews();
        AlertDialog dialog = builder.create();
        // Zero spacing removes the dialog's default inset around the custom view.
        dialog.setView(mRootView, 0, 0, 0, 0);
        return dialog;
    }

    private void setActionListener(final EditText current, final EditText next)
    {
        current.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Clearing a field to empty neither moves focus nor verifies.
                if (current.getText().length() > 0)
                {
                    if (next != null)
                    {
                        next.requestFocus();
                    }
                    else
                    {
                        // Each change that leaves the last field non-empty re-runs the comparison.
                        String enteredYear = d1.getText().toString() + d2.getText()
                                .toString() + d3.getText().toString() + d4.getText().toString();
                        if (enteredYear.equals(controlValue))
                            listener.onVerified();
                        else
                            listener.onDiscarded();
                    }
                }
            }
        });
    }

    private void setupViews()
    {
        d1 = (EditText) mRootView.findViewById(R.id.digit1);
        d2 = (EditText) mRootView.findViewById(R.id.digit2);
        d3 = (EditText) mRootView.findViewById(R.id.digit3);
        d4 = (EditText) mRootView.findViewById(R.id.digit4);

        // Chains the fields; a null next marks the last field, which triggers verification instead
        // of a focus move.
        setActionListener(d1, d2);
        setActionListener(d2, d3);
        setActionListener(d3, d4);
        setActionListener(d4, null);
    }

    public void setListener(VerifyStatus listener)
    {
        this.listener = listener;
    }

    public void setControlValue(String controlValue)
    {
        this.controlValue = controlValue;
    }

    public interface VerifyStatus
    {
        void onVerified();

        void onDiscarded();
    }
}
