/*
 * Builds a list-picker dialog: newInstance packs the title, the item strings and a ChoiceListener
 * into the fragment's arguments, and onCreateDialog reads them back to build an AlertDialog whose
 * tapped item string is handed to the listener. The listener goes through the Bundle with
 * putSerializable, so the ChoiceListener type must be Serializable.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.alvovan.lib.listeners.ChoiceListener;

import java.util.ArrayList;

public class SingleChoiceDialog extends SupportShowSafeDialogFragment {
	
	public static final String DIALOG_TITLE = "title";
	public static final String DIALOG_CHOICE_LISTENER = "choiceListener";
	public static final String DIALOG_VALUES = "values";

	public static SingleChoiceDialog newInstance(String title, ArrayList<String> values, ChoiceListener listener){
		SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog();
		Bundle arguments = new Bundle();
		arguments.putString(DIALOG_TITLE, title);
		arguments.putStringArrayList(DIALOG_VALUES, values);
		arguments.putSerializable(DIALOG_CHOICE_LISTENER, listener);
		singleChoiceDialog.setArguments(arguments);
		
		return singleChoiceDialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString(DIALOG_TITLE);
		final ArrayList<String> values = getArguments().getStringArrayList(DIALOG_VALUES);
		// setItems takes a CharSequence array, so the strings are copied into one; values must be
		// non-null here because size() is called on it.
		CharSequence[] items = values.toArray(new CharSequence[values.size()]);
		final ChoiceListener choiceListener = (ChoiceListener) getArguments().getSerializable(DIALOG_CHOICE_LISTENER);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// `which` is the tapped row's index in the same order as items, so values.get(which) gives
		// back the original string, e.g. a tap on the second row passes values.get(1).
		builder.setTitle(title).setItems(items, (dialog, which) -> choiceListener.onChoiceSelected(values.get(which)));
		return builder.create();
	}	
	
}
