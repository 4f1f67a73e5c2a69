/*
 * Lists MutableQuestion items as preview rows whose drag handle, delete button and disclosure
 * indicator change with an edit-mode flag. The adapter keeps its own copy of the question list and
 * overrides getCount, getItem and remove to use it instead of ArrayAdapter's storage. Changing
 * edit mode refreshes the list only when the flag actually changes, which rebinds every visible
 * row through getView.
 */
package com.alvovan.lib.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.alvovan.lib.repository.model.mutable.MutableQuestion;
import com.alvovan.lib.utils.ImageUtils;

import it.alvovan.creator.R;

import java.util.ArrayList;
import java.util.List;

public class QuestionArrayAdapter extends ArrayAdapter<MutableQuestion> {
	
	private boolean editMode = false;

	static class QuestionCellWrapper {
		ImageView previewImageView;
		View moveView;
		View deleteView;
		View disclosureView;
		
		MutableQuestion question;
		
		QuestionCellWrapper(View view) {
			previewImageView = (ImageView) view.findViewById(R.id.question_preview);
			moveView = view.findViewById(R.id.drag_handle);
			deleteView = view.findViewById(R.id.click_remove);
			disclosureView = view.findViewById(R.id.disclosure_indicator);
		}
		
		void updateWithQuestion(MutableQuestion question, boolean editing) {
			// The preview is decoded only when the wrapper receives a different question from the
			// one it last showed. getView builds a new wrapper on every call, so question starts
			// out null there and the preview is decoded on each bind. With no shape image path,
			// the launcher icon is shown.
			if (this.question != question) {
				Bitmap bitmap;
				if (question.getShapeImagePath() != null) {
					bitmap = ImageUtils.decodeFile(question.getShapeImagePath());
				} else {
					bitmap = ImageUtils.decodeResource(previewImageView.getResources(), R.drawable.ic_launcher);
				}
				
				previewImageView.setImageBitmap(bitmap);
			}
			
			// Edit mode shows the move and delete controls and hides the disclosure indicator;
			// normal mode does the reverse.
			moveView.setVisibility(editing ? View.VISIBLE : View.GONE);
			deleteView.setVisibility(editing ? View.VISIBLE : View.GONE);
			disclosureView.setVisibility(editing ? View.GONE : View.VISIBLE);
		}
	}
	
	private List<MutableQuestion> questions;

	public QuestionArrayAdapter(Context context, List<MutableQuestion> questions) {
		// Only the layout id goes to super; the items live in questions.
		super(context, R.layout.question_list_cell);
		
		// The list is copied, so later changes to the caller's list do not reach the adapter.
		this.questions = new ArrayList<MutableQuestion>(questions);
	}
	
	@Override
	public int getCount() {
		return questions.size();
	}
	
	@Override
	public MutableQuestion getItem(int position) {
		return questions.get(position);
	}
	
	@Override
	public void remove(MutableQuestion question) {
		// Changes only the adapter's list and does not notify, so the caller must refresh the
		// view.
		questions.remove(question);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
        Log.e("GameCreatorActivity" , "getView " + position + " " + this + "");
		
		if (parent != null) {
			QuestionCellWrapper vw = null ; 
			
			if (convertView == null) {
				convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.question_list_cell, null);
				vw = new QuestionCellWrapper(convertView);
                convertView.setTag(vw);
			} else {
                vw = new QuestionCellWrapper(convertView);
			}
			
			vw.updateWithQuestion(getItem(position), editMode);
			return convertView;
		}
		
		return null;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		// Calling setEditMode(true) twice in a row triggers only one refresh.
		boolean shouldNotify = (this.editMode != editMode);
		this.editMode = editMode;
		
		if (shouldNotify) notifyDataSetChanged();
	}

	/**
	 * Returns the live internal list, so changes made to it alter what the adapter shows.
	 */
	public List<MutableQuestion> getQuestions() {
		return questions;
	}

	/**
	 * Stores the given list as it is, with no copy and no refresh.
	 */
	public void setQuestions(List<MutableQuestion> questions) {
		this.questions = questions;
	}
}
