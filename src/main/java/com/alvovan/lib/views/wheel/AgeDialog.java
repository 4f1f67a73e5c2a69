/*
 * Shows a dialog holding an age wheel filled from the publish options response: an all-ages entry
 * with id -1 comes first, then each age group. An id passed to setCurrentValue before the list
 * arrives is kept in currentId and applied once the response has filled the wheel. Pressing OK
 * reports the chosen id and name to the OnSelectedListener, if one is set, and then closes the
 * dialog.
 */
package com.alvovan.lib.views.wheel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.alvovan.lib.R;
import com.alvovan.lib.listeners.PublishOptionsListener;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.utils.PublishOptionsManager;
import com.alvovan.lib.views.BaseDialogFragment;

public class AgeDialog extends BaseDialogFragment{

    OnSelectedListener listener;
    AgeWheelView ageWheel;

    private View rootView;
    private int selectedage;
    /**
     * Pending id to select; it is non-null only while setCurrentValue was called before the wheel
     * had items.
     */
    private Integer currentId=null;
    Button okButton;

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        if (getActivity() == null) {
            return null;
        }

        rootView = LayoutInflater.from(getContext()).inflate(R.layout.age_dialog,null);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        AlertDialog dialog = alert.create();
        // Zero spacing on all four sides lets the inflated layout fill the dialog.
        dialog.setView(rootView, 0, 0, 0, 0);

        okButton = rootView.findViewById(R.id.ok_button);
        ageWheel = rootView.findViewById(R.id.age_wheel);
        okButton.setOnClickListener(this::okClicked);

        ageWheel = rootView.findViewById(R.id.age_wheel);
        ageWheel.setItemResource(R.layout.child_age_list_item);
        ageWheel.setTextSize(16);

        // The wheel stays empty until this answers; if only onOffline is called, OK simply
        // dismisses the dialog.
        PublishOptionsManager.loadPublishOptions(new PublishOptionsListener() {
            @Override
            public void onResponse(PublishOptionsResponse response) {
                ageWheel.addItem(new AgeWheelView.AgeValue(getString(R.string.all_ages), -1));
                for (PublishOptionsResponse.IDTitle age : response.data.age_groups) {
                    ageWheel.addItem(new AgeWheelView.AgeValue(age.getTitle(), age.id));
                }
                // Replays a selection that was requested before the items existed.
                if (currentId != null) {
                    setCurrentValue(currentId);
                }
            }

            @Override
            public void onOffline() {

            }
        });

        return dialog;

    }

    /**
     * Picks the item whose id matches. For example, with items [all ages -1, id 3, id 5], an id of
     * 5 selects index 2. If the wheel has no items yet, the id is only stored for later. Otherwise
     * the stored id is cleared, even when no item matches.
     */
    public void setCurrentValue(int id) {
        currentId = id;

        if (ageWheel == null || ageWheel.adapter==null || ageWheel.adapter.getItemsCount() == 0) return;

        currentId = null;

        for (int i = 0; i < ageWheel.adapter.getItemsCount(); i++) {
            if (ageWheel.adapter.getByIndex(i) != null && ((AgeWheelView.AgeValue) ageWheel.adapter.getByIndex(i)).id == id) {
                currentId = null;
                ageWheel.setCurrentItem(i);
                break;
            }
        }
    }

    private void okClicked(View view) {
        // With no items there is nothing to report, so the dialog closes without calling the
        // listener; choosing all ages reports id -1.
        AgeWheelView.AgeValue selected = ageWheel.adapter == null || ageWheel.adapter.getItemsCount() == 0
                ? null : (AgeWheelView.AgeValue) ageWheel.getSelectedItem();
        if (selected == null) {
            dismiss();
            return;
        }
        selectedage = selected.id;
        String selectedText = selected.name;
        if (listener != null) {
            listener.onSelected(selectedage,selectedText);
        }
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogDimensions();
    }

    /**
     * Sets a fixed width from resources and a height fitted to the content; it runs in onResume,
     * after onCreateDialog has built the dialog.
     */
    private void setDialogDimensions() {
        int width = getResources().getDimensionPixelSize(R.dimen.age_dialog_width);

        getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Adds this fragment under the tag AgeDialog; commitAllowingStateLoss lets the commit go
     * through even after the host has saved its state.
     */
    public AgeDialog show(Context context, FragmentTransaction transaction) {
        transaction.add(this, "AgeDialog").commitAllowingStateLoss();
        return this;
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnSelectedListener {
        void onSelected(int id, String age);
    }
}
