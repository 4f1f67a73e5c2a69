/*
 * Single-button note dialog built from a custom layout. Its title, note text and optional button
 * label come from the fragment arguments, and pressing the button dismisses it.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvovan.lib.R;

public class NoteDialog extends SupportShowSafeDialogFragment implements View.OnClickListener {
    public static final String DIALOG_TITLE = "title";
    public static final String DIALOG_NOTE = "note";
    public static final String DIALOG_POSITIVE_BTN_TEXT = "positiveBtnText";
    private TextView mTitleTextView;
    private TextView mNoteTextView;
    private Button mPositiveBtn;
    private View mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with no parent because the dialog owns the view; setViews fills it before it is
        // attached.
        mRootView = getActivity().getLayoutInflater().inflate(R.layout.note_dialog_layout,
                null);
        setViews();
        builder.setView(mRootView);
        AlertDialog alertDialog = builder.create();
        // Setting the view again with zero spacing after create lets the custom layout fill the
        // dialog without the default padding.
        alertDialog.setView(mRootView, 0, 0, 0, 0);
        return alertDialog;
    }

    private void setViews() {
        mTitleTextView = (TextView) mRootView.findViewById(R.id.title);
        mNoteTextView = (TextView) mRootView.findViewById(R.id.question);
        mPositiveBtn = (Button) mRootView.findViewById(R.id.positiveBtn);

        // Arguments must be set before the dialog is shown. A missing title or note key yields
        // null, which leaves that text view empty.
        mTitleTextView.setText(getArguments().getString(DIALOG_TITLE));
        mNoteTextView.setText(getArguments().getString(DIALOG_NOTE));
        mPositiveBtn.setOnClickListener(this);

        String positiveBtnText = getArguments().getString(DIALOG_POSITIVE_BTN_TEXT);
        // An empty or absent label keeps the button text from the layout.
        if (!TextUtils.isEmpty(positiveBtnText)) {
            mPositiveBtn.setText(positiveBtnText);
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
