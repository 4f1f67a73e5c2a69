/*
 * Base for two-button question dialogs. A subclass gives the layout, and the title, question,
 * button labels and button backgrounds come from the fragment arguments. Either button notifies
 * the optional selection listener and then dismisses the dialog.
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

public abstract class QuestionDialog extends SupportShowSafeDialogFragment implements View.OnClickListener {
    public static final String DIALOG_TITLE = "title";
    public static final String DIALOG_QUESTION = "question";
    public static final String DIALOG_POSITIVE_BTN_TEXT = "positiveBtnText";
    public static final String DIALOG_NEGATIVE_BTN_TEXT = "negativeBtnText";
    public static final String DIALOG_POSITIVE_BTN_COLOR = "positiveBtnColor";
    public static final String DIALOG_NEGATIVE_BTN_COLOR = "negativeBtnColor";
    protected TextView mTitleTextView;
    protected TextView mQuestionTextView;
    protected Button mPositiveBtn;
    protected Button mNegativeBtn;
    protected View mRootView;

    /**
     * Not kept across fragment recreation, so a recreated dialog needs setSelectionListener again;
     * without a listener, the buttons still dismiss it.
     */
    protected OnDialogSelectionListener mDialogSelectionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The layout from getLayout must contain the title, question, positiveBtn and negativeBtn
        // ids, since setViews looks up each one and uses it directly.
        mRootView = getActivity().getLayoutInflater().inflate(getLayout(), null);
        setViews();
        builder.setView(mRootView);
        AlertDialog alertDialog = builder.create();
        // Zero spacing after create lets the custom layout fill the dialog without the default
        // padding.
        alertDialog.setView(mRootView, 0, 0, 0, 0);
        return alertDialog;
    }

    protected abstract int getLayout();

    private void setViews() {
        mTitleTextView = (TextView) mRootView.findViewById(R.id.title);
        mQuestionTextView = (TextView) mRootView.findViewById(R.id.question);
        mPositiveBtn = (Button) mRootView.findViewById(R.id.positiveBtn);
        mNegativeBtn = (Button) mRootView.findViewById(R.id.negativeBtn);

        // Arguments must be set before the dialog is shown; a missing title or question key leaves
        // that text view empty.
        mTitleTextView.setText(getArguments().getString(DIALOG_TITLE));
        mQuestionTextView.setText(getArguments().getString(DIALOG_QUESTION));
        mPositiveBtn.setOnClickListener(this);
        mNegativeBtn.setOnClickListener(this);

        String positiveBtnText = getArguments().getString(DIALOG_POSITIVE_BTN_TEXT);
        String negativeBtnText = getArguments().getString(DIALOG_NEGATIVE_BTN_TEXT);
        // Labels replace the layout text only when they are non-empty.
        if (!TextUtils.isEmpty(positiveBtnText)) {
            mPositiveBtn.setText(positiveBtnText);
        }
        if (!TextUtils.isEmpty(negativeBtnText)) {
            mNegativeBtn.setText(negativeBtnText);
        }

        // The color values are resource ids applied as button backgrounds. getInt returns 0 for a
        // missing key, and only positive ids are applied, so a button without one keeps its layout
        // background. For example, a bundle with only the positive color set changes only the
        // positive button.
        int positiveBtnColor = getArguments().getInt(DIALOG_POSITIVE_BTN_COLOR);
        int negativeBtnColor = getArguments().getInt(DIALOG_NEGATIVE_BTN_COLOR);
        if (positiveBtnColor > 0) {
            mPositiveBtn.setBackgroundResource(positiveBtnColor);
        }
        if (negativeBtnColor > 0) {
            mNegativeBtn.setBackgroundResource(negativeBtnColor);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from views other than the two buttons are ignored. For either button, the
        // listener runs before dismiss.
        if (v.getId() == R.id.positiveBtn) {
            if (mDialogSelectionListener != null) {
                mDialogSelectionListener.onPositiveSelection();
            }
            dismiss();
        } else if (v.getId() == R.id.negativeBtn) {
            if (mDialogSelectionListener != null) {
                mDialogSelectionListener.onNegativeSelection();
            }
            dismiss();
        }

    }


    public interface OnDialogSelectionListener {
        void onPositiveSelection();

        void onNegativeSelection();
    }

    public void setSelectionListener(QuestionDialog.OnDialogSelectionListener listener) {
        mDialogSelectionListener = listener;
    }
}
