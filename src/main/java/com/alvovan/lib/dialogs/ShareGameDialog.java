/*
 * Share dialog with an update button and a system share button, both forwarded to a
 * ShareInnerListener. When showUpdate is false, it triggers the system share on resume and closes
 * without waiting for a choice. The update button also stays hidden for logged-out users.
 */
package com.alvovan.lib.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.alvovan.lib.R;
import com.alvovan.lib.listeners.ShareInnerListener;
import com.alvovan.lib.managers.LoginManager;

public class ShareGameDialog extends ShowSafeDialogFragment implements View.OnClickListener {

    private ShareInnerListener mShareInnerListener;
    /**
     * Boxed, and null after the no-arg constructor. Both checks below test the listener for null
     * first, so a null value here is never unboxed.
     */
    private Boolean mShowUpdate;


    public ShareGameDialog() {
    }

    @SuppressLint("ValidFragment")
    public ShareGameDialog(ShareInnerListener shareInnerListener, boolean showUpdate) {
        this.mShareInnerListener = shareInnerListener;
        mShowUpdate = showUpdate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.share_game_dialog_layout, null);
        builder.setView(view);

        Button updateButton = (Button) view.findViewById(R.id.updateBtn);
        if (!LoginManager.getInstance().isLoggedIn()) {
            updateButton.setVisibility(View.GONE);
        }

        // Hidden when there is no listener to forward to or updates are not offered, as well as
        // when the user is logged out.
        if (mShareInnerListener == null || !mShowUpdate) {
            updateButton.setVisibility(View.GONE);
        }
        ImageButton shareButton = (ImageButton) view.findViewById(R.id.shareBtn);
        updateButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        AlertDialog alertDialog = builder.create();
        alertDialog.setView(view, 0, 0, 0, 0);
        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With showUpdate false, the dialog never waits for a choice. It starts the system share
        // on resume and dismisses itself. A dialog recreated without its listener dismisses itself.
        if (mShareInnerListener == null) {
            dismiss();
        } else if (!mShowUpdate) {
            mShareInnerListener.onSystemShare();
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Any view other than the update button is treated as the share button; either choice
        // dismisses the dialog afterwards.
        if (v.getId() == R.id.updateBtn) {
            mShareInnerListener.onUpdate();
        } else {
            mShareInnerListener.onSystemShare();
        }
        dismiss();

    }
}
