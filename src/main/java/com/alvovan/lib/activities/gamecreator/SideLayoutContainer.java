/*
 * Builds and drives the side panels of the game creator screen, one root view per editor state:
 * normal, photo, question audio, trace, reading, puzzle, soundboard and text input. The
 * constructor looks up every view through the activity and wires listeners that forward taps to
 * GameCreatorActivity, or to ViewContainer for edit mode and the traced shape. Afterwards the
 * activity calls the update methods to keep enabled flags, icons, button titles, timer labels and
 * the fade animation in step with its selection, recording and playback state. getLayoutForState
 * maps a State to its panel and setupWidth sizes all panels. The question list view and its
 * adapter are shared between the photo panel listeners and setQuestionListAdapter, which swaps the
 * adapter at any time.
 */
package com.alvovan.lib.activities.gamecreator;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvovan.lib.activities.gamecreator.GameCreatorActivity.AudioType;
import com.alvovan.lib.activities.gamecreator.GameCreatorActivity.State;
import com.alvovan.lib.adapters.QuestionArrayAdapter;
import com.alvovan.lib.dialogs.QuestionDialog;
import com.alvovan.lib.dslv.DragSortListView;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.views.BackAndProgressButton;

import it.alvovan.creator.R;

import java.util.Collections;

/**
 * Holds only view references and listeners; all editor data is read from the activity on each
 * update call. Because every view is found with activity.findViewById, it must be built after the
 * activity's content view contains these ids.
 */
class SideLayoutContainer {
	//==============================================================================================
	// Constants
	//==============================================================================================

	static final String TAG = "SideLayoutContainer";

	//==============================================================================================
	// Members
	//==============================================================================================

	GameCreatorActivity activity;
	/**
	 * Supplies the trace container, the edit mode flag and the per-panel minimum widths used by
	 * setupWidth.
	 */
	private ViewContainer viewContainer;

	/**
	 * Panel roots, one per State handled in getLayoutForState; setupLayouts hides them all and no
	 * method here shows one again.
	 */
	private ViewGroup normalLayout;
	private ViewGroup soundboardLayout;
	private ViewGroup puzzleLayout;
	private ViewGroup readingLayout;

	private ViewGroup nonemptyPhotoLayout;
	private ViewGroup questionAudioLayout;
	private ViewGroup traceAnswerLayout;
	private ViewGroup mTextInputLayout;

	/**
	 * Alternative halves of the question audio panel; setupQuestionSublayouts leaves exactly one
	 * VISIBLE and the other GONE, based on whether the question is completed.
	 */
	private ViewGroup questionEmptySubLayout;
	private ViewGroup questionFullSubLayout;

	private TextView emptyQuestionRecord;

	private TextView fullQuestionRecord;
	private TextView fullTraceAnswer;
	private TextView fullAnswerRecord;
	private TextView fullWrongRecord;
	private TextView puzzleRecord;
	private TextView soundboardRecord;
	private TextView readingRecord;
	private TextView readingRecordLabel;
	private TextView puzzleRecordLabel;
	private TextView soundboardRecordLabel;

	private ImageView emptyQuestionPlayButton;
	private ImageView readingRecordPlay;
	private ImageView puzzleRecordPlay;
	private ImageView mConfigureChallengeMode;
	private ImageView soundboardRecordPlay;

	/**
	 * One Animation instance is shared by every record button that animateTimeButtons and the
	 * answer/wrong methods start; it is loaded by setupAnimations during construction.
	 */
	private Animation fadeAnimation;

	private ImageView fullQuestionPlay;
	private ImageView fullAnswerPlay;
	private ImageView fullWrongPlay;

	/**
	 * All six are returned to their initial state together by resetBackButtons.
	 */
	private BackAndProgressButton backSoundButton;
	private BackAndProgressButton backPuzzleButton;
	private BackAndProgressButton backTraceButton;
	private BackAndProgressButton backQuestionButton;
	private BackAndProgressButton backReadingButton;
	private BackAndProgressButton backTextInputButton;

	private ImageView traceShapeImageView;
	private ImageView imageView;
	private TextView timeQuestionLabel;
	private TextView timeFullTraceQuestionLabel;
	private TextView timeFullTraceAnswerLabel;
	private TextView timeFullTraceMistakeLabel;
	private TextView mTextInputRecord;
	private ImageView mTextInputRecordPlay;
	private TextView mTextInputRecordLabel;

	/**
	 * Package-visible so the activity can reach the list; the adapter is replaced both by
	 * setQuestionListAdapter and by the negative branch of the delete dialog.
	 */
	DragSortListView questionsListView;
	QuestionArrayAdapter questionAdapterList;

	//==============================================================================================
	// Constructors and Initialization
	//==============================================================================================
	SideLayoutContainer(GameCreatorActivity activity, ViewContainer viewContainer) {
		this.activity = activity;
		this.viewContainer = viewContainer;
		// Fields are assigned first because every listener created in setupLayouts captures
		// activity or viewContainer.
		setupLayouts();
	}

	/**
	 * The photo panel listeners read questionAdapterList only when they fire, so the adapter may
	 * still be null while the layouts are built here.
	 */
	private void setupLayouts() {
		setupNormalLayout();
		setupQuestionShapeLayout();
		setupPhotoLayout();
		setupQuestionAudioLayout();
		setupReadingLayout();
		setupPuzzleLayout();
		setupSoundboardLayout();
		setupTextInputLayout();
		setupAnimations();

		// Every panel starts hidden; nothing in this class makes one visible again.
		questionAudioLayout.setVisibility(View.INVISIBLE);
		nonemptyPhotoLayout.setVisibility(View.INVISIBLE);
		traceAnswerLayout.setVisibility(View.INVISIBLE);
		readingLayout.setVisibility(View.INVISIBLE);
		puzzleLayout.setVisibility(View.INVISIBLE);
		soundboardLayout.setVisibility(View.INVISIBLE);
		normalLayout.setVisibility(View.INVISIBLE);
		mTextInputLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Reading, puzzle, soundboard and text input panels share one pattern: back leaves the
	 * activity, settings opens a popover anchored to the tapped view, and play/record go to the
	 * intro handlers.
	 */
	private void setupReadingLayout() {
		readingLayout = (ViewGroup) activity.findViewById(R.id.reading_layout);
		backReadingButton = (BackAndProgressButton) readingLayout.findViewById(R.id.back_reading_button);
		backReadingButton.setOnClickListener(v -> activity.backFromActivity());
		readingLayout.findViewById(R.id.settings_label).setOnClickListener(v -> activity.showReadingSettingsPopover(v));

		readingRecord = (TextView) readingLayout.findViewById(R.id.read_record_button);
		readingRecordLabel = (TextView) readingLayout.findViewById(R.id.read_record_timer_label);
		// The timer label stays hidden until setTimeLabelsVisibility shows it while recording.
		readingRecordLabel.setVisibility(View.INVISIBLE);
		readingRecordPlay = (ImageView) readingLayout.findViewById(R.id.read_play_button);
		readingRecordPlay.setOnClickListener(v -> activity.introPlayTapped());
		readingRecord.setOnClickListener(v -> activity.introRecordTapped());
	}

	/**
	 * Leaves the button untouched when neither an activity type nor a question is selected.
	 * isQuestion is true if the current record or play type is QUESTION, and the icon is picked
	 * from that flag and whether the selected activity has a recording. The button is enabled if a
	 * recording exists or a question is being recorded; for example, no recording, record type
	 * UNDEFINED and play type QUESTION gives the question-style icon but a disabled button.
	 */
	private void updatePlayButton(ImageView button) {
		if(!activity.hasSelectedActivityType() && !activity.hasSelectedQuestion()) {
			return;
		}

		AudioType rType = activity.currentRecordType();
		AudioType pType = activity.currentPlayType();

		boolean isQuestion = rType == AudioType.QUESTION || pType == AudioType.QUESTION;

		final boolean hasIntro = activity.hasSelectedActivityRecording();
		button.setImageResource(ImageUtils.imageResourceForPlayButtonEmpty(isQuestion, hasIntro));
		button.setEnabled(hasIntro || rType == AudioType.QUESTION);
	}

	void updateReadingButton() {
		updatePlayButton(readingRecordPlay);
	}

	private void setupPuzzleLayout() {
		puzzleLayout = (ViewGroup) activity.findViewById(R.id.puzzle_layout);
		backPuzzleButton = (BackAndProgressButton) puzzleLayout.findViewById(R.id.back_puzzle_button);
		backPuzzleButton.setOnClickListener(v -> activity.backFromActivity());
		puzzleLayout.findViewById(R.id.settings_label).setOnClickListener(v -> activity.showPuzzleSettingsPopover(v));

		puzzleRecord = (TextView) puzzleLayout.findViewById(R.id.puzzle_record_button);
		puzzleRecordLabel = (TextView) puzzleLayout.findViewById(R.id.puzzle_record_timer_label);
		puzzleRecordLabel.setVisibility(View.INVISIBLE);
		puzzleRecordPlay = (ImageView) puzzleLayout.findViewById(R.id.puzzle_play_button);
		puzzleRecordPlay.setOnClickListener(v -> activity.introPlayTapped());
		puzzleRecord.setOnClickListener(v -> activity.introRecordTapped());
	}

	void updatePuzzleButton() {
		updatePlayButton(puzzleRecordPlay);
	}

	private void setupTextInputLayout() {
		mTextInputLayout = (ViewGroup) activity.findViewById(R.id.text_input_layout);
		backTextInputButton = (BackAndProgressButton) mTextInputLayout.findViewById(R.id.back_text_input_button);
		backTextInputButton.setOnClickListener(v -> activity.backFromActivity());
		mTextInputLayout.findViewById(R.id.settings_label).setOnClickListener(v -> activity.showTextInputSettingsPopover(v));

		mTextInputRecord = (TextView) mTextInputLayout.findViewById(R.id.text_input_record_button);
		mTextInputRecordLabel = (TextView) mTextInputLayout.findViewById(R.id.text_input_record_timer_label);
		mTextInputRecordLabel.setVisibility(View.INVISIBLE);
		mTextInputRecordPlay = (ImageView) mTextInputLayout.findViewById(R.id.text_input_play_button);
		mTextInputRecordPlay.setOnClickListener(v -> activity.introPlayTapped());
		mTextInputRecord.setOnClickListener(v -> activity.introRecordTapped());
	}

	private void setupSoundboardLayout() {
		soundboardLayout = (ViewGroup) activity.findViewById(R.id.soundboard_layout);
		backSoundButton = (BackAndProgressButton) soundboardLayout.findViewById(R.id.back_soundboard_button);
		backSoundButton.setOnClickListener(v -> activity.backFromActivity());
		soundboardLayout.findViewById(R.id.settings_label).setOnClickListener(v -> activity.showSoundboardSettingsPopover(v));

		soundboardRecord = (TextView) soundboardLayout.findViewById(R.id.soundboard_record_button);
		soundboardRecordLabel = (TextView) soundboardLayout.findViewById(R.id.soundboard_record_timer_label);
		soundboardRecordLabel.setVisibility(View.INVISIBLE);
		soundboardRecordPlay = (ImageView) soundboardLayout.findViewById(R.id.soundboard_play_button);
		soundboardRecordPlay.setOnClickListener(v -> activity.introPlayTapped());
		soundboardRecord.setOnClickListener(v -> activity.introRecordTapped());
	}

	void updateSoundboardButton() {
		updatePlayButton(soundboardRecordPlay);
	}

	void updateTextInputButton() {
		updatePlayButton(mTextInputRecordPlay);
	}

	/**
	 * Both the done text in the full sublayout and the back button in the empty sublayout return
	 * through backFromQuestion.
	 */
	private void setupQuestionAudioLayout() {
		questionAudioLayout = (ViewGroup) activity.findViewById(R.id.question_audio_layout);

		questionEmptySubLayout = (ViewGroup) questionAudioLayout.findViewById(R.id.question_audio_record_sublayout);
		questionFullSubLayout = (ViewGroup) questionAudioLayout.findViewById(R.id.question_audio_recorded_sublayout);

		questionFullSubLayout.findViewById(R.id.question_audio_done_text_view).setOnClickListener(v -> activity.backFromQuestion());

		backQuestionButton = (BackAndProgressButton) questionEmptySubLayout.findViewById(R.id.back_question_button);
		backQuestionButton.setOnClickListener(v -> activity.backFromQuestion());
		emptyQuestionPlayButton = (ImageView) questionEmptySubLayout.findViewById(R.id.play_question_button);
		emptyQuestionPlayButton.setOnClickListener(v -> activity.introPlayTapped());

		timeQuestionLabel = (TextView) questionEmptySubLayout.findViewById(R.id.record_question_timer_label);
		timeFullTraceQuestionLabel = (TextView) questionFullSubLayout.findViewById(R.id.full_record_question_timer_label);
		timeFullTraceAnswerLabel = (TextView) questionFullSubLayout.findViewById(R.id.full_record_answer_timer_label);
		timeFullTraceMistakeLabel = (TextView) questionFullSubLayout.findViewById(R.id.full_record_wrong_timer_label);
		// The four question timers stay hidden until recording starts.
		timeQuestionLabel.setVisibility(View.INVISIBLE);
		timeFullTraceAnswerLabel.setVisibility(View.INVISIBLE);
		timeFullTraceQuestionLabel.setVisibility(View.INVISIBLE);
		timeFullTraceMistakeLabel.setVisibility(View.INVISIBLE);

		emptyQuestionRecord = (TextView) questionEmptySubLayout.findViewById(R.id.record_question_button);

		fullQuestionRecord = (TextView) questionFullSubLayout.findViewById(R.id.full_record_question_button);
		fullQuestionPlay = (ImageView) questionFullSubLayout.findViewById(R.id.full_play_question_button);
		fullAnswerRecord = (TextView) questionFullSubLayout.findViewById(R.id.full_record_answer_button);
		fullAnswerPlay = (ImageView) questionFullSubLayout.findViewById(R.id.full_play_answer_button);
		fullWrongRecord = (TextView) questionFullSubLayout.findViewById(R.id.full_record_wrong_button);
		fullWrongPlay = (ImageView) questionFullSubLayout.findViewById(R.id.full_play_wrong_button);

		// This image lives in the question audio panel, not in the trace panel, and is filled from
		// the activity by updateTraceImage.
		traceShapeImageView = (ImageView) questionAudioLayout.findViewById(R.id.question_image_view);

		// The empty and full question record buttons both record QUESTION audio, so either one
		// replaces the same recording.
		emptyQuestionRecord.setOnClickListener(v -> activity.recordTapped(AudioType.QUESTION));
		fullTraceAnswer = (TextView) questionFullSubLayout.findViewById(R.id.trace_answer_button_recorded);
		fullTraceAnswer.setOnClickListener(v -> activity.goTrace());
		fullQuestionRecord.setOnClickListener(v -> activity.recordTapped(AudioType.QUESTION));
		fullQuestionPlay.setOnClickListener(v -> activity.playTapped(AudioType.QUESTION));
		fullAnswerRecord.setOnClickListener(v -> activity.recordTapped(AudioType.ANSWER));
		fullAnswerPlay.setOnClickListener(v -> activity.playTapped(AudioType.ANSWER));
		fullWrongRecord.setOnClickListener(v -> activity.recordTapped(AudioType.WRONG));
		fullWrongPlay.setOnClickListener(v -> activity.playTapped(AudioType.WRONG));

		// Its visibility is set by setupQuestionSublayouts: shown only once the question has a
		// recording.
		questionEmptySubLayout.findViewById(R.id.trace_answer_button).setOnClickListener(v -> activity.goTrace());
	}

	/**
	 * updateFullLayoutState first sets the baseline, where every control is enabled only when
	 * nothing plays or records, and play icons are taken from that baseline. When something is
	 * active, the switches re-enable only the controls of the active type and give its play button
	 * the stop icon. Example: record type ANSWER with nothing playing disables every button, then
	 * enables only fullAnswerRecord and fullAnswerPlay, showing stop_blue.
	 */
	private void updateQuestionFullSublayout() {
		boolean recording = updateFullLayoutState();
		fullQuestionPlay.setImageResource(ImageUtils.imageResourceForPlayButton(false, fullQuestionPlay.isEnabled()));
		fullAnswerPlay.setImageResource(ImageUtils.imageResourceForPlayButton(false, fullAnswerPlay.isEnabled()));
		fullWrongPlay.setImageResource(ImageUtils.imageResourceForPlayButton(false, fullWrongPlay.isEnabled()));

		AudioType rType = activity.currentRecordType();
		AudioType pType = activity.currentPlayType();

		// Only playback disables this button; an active recording leaves it enabled.
		emptyQuestionRecord.setEnabled(pType == AudioType.UNDEFINED);

		// recording is also false when no question is selected; in that case the switches still
		// run, against enabled flags left from the last update.
		if (!recording) {

			switch(pType) {
			case QUESTION:
				fullQuestionPlay.setEnabled(true);
				fullQuestionPlay.setImageResource(R.drawable.stop_blue);
				break;
			case ANSWER:
				fullAnswerPlay.setEnabled(true);
				fullAnswerPlay.setImageResource(R.drawable.stop_blue);
				break;
			case WRONG:
				fullWrongPlay.setEnabled(true);
				fullWrongPlay.setImageResource(R.drawable.stop_blue);
				break;
			default:
				break;
			}

			switch(rType) {
			case QUESTION:
				fullQuestionRecord.setEnabled(true);
				fullQuestionPlay.setEnabled(true);
				fullQuestionPlay.setImageResource(R.drawable.stop_blue);
				break;
			case ANSWER:
				fullAnswerRecord.setEnabled(true);
				fullAnswerPlay.setEnabled(true);
				fullAnswerPlay.setImageResource(R.drawable.stop_blue);
				break;
			case WRONG:
				fullWrongRecord.setEnabled(true);
				fullWrongPlay.setEnabled(true);
				fullWrongPlay.setImageResource(R.drawable.stop_blue);
				break;
			default:
				break;
			}
		}

		// Record icons are read from the final enabled flags, so these lines must follow the
		// switches; a disabled button shows the pressed variant.
		fullQuestionRecord.setCompoundDrawablesWithIntrinsicBounds(0, fullQuestionRecord.isEnabled() ? R.drawable.icon_record_red_white : R.drawable.icon_record_red_white_pressed, 0, 0);
		fullWrongRecord.setCompoundDrawablesWithIntrinsicBounds(0, fullWrongRecord.isEnabled() ? R.drawable.icon_record_red_white : R.drawable.icon_record_red_white_pressed, 0, 0);
		fullAnswerRecord.setCompoundDrawablesWithIntrinsicBounds(0, fullAnswerRecord.isEnabled() ? R.drawable.icon_record_red_white : R.drawable.icon_record_red_white_pressed, 0, 0);
		emptyQuestionRecord.setCompoundDrawablesWithIntrinsicBounds(0, emptyQuestionRecord.isEnabled() ? R.drawable.icon_record_red_white : R.drawable.icon_record_red_white_pressed, 0, 0);
	}

	/**
	 * Returns false without touching any view when no question is selected. Otherwise every
	 * full-sublayout control is enabled only when both play and record types are UNDEFINED, and
	 * the answer and mistake play buttons also need their audio to be loaded. Returns that idle
	 * flag.
	 */
	private boolean updateFullLayoutState() {
		if (!activity.hasSelectedQuestion())
			return false;

		AudioType rType = activity.currentRecordType();
		boolean isEnabled = activity.currentPlayType() == AudioType.UNDEFINED && rType == AudioType.UNDEFINED;

		boolean isAnswerLoaded = activity.hasQuestionAnswer();
		boolean isMistakeLoaded = activity.hasQuestionWrongAnswer();

		fullQuestionRecord.setEnabled(isEnabled);
		fullQuestionPlay.setEnabled(isEnabled);
		fullAnswerRecord.setEnabled(isEnabled);
		fullAnswerPlay.setEnabled(isEnabled&& isAnswerLoaded);
		fullWrongRecord.setEnabled(isEnabled);
		fullWrongPlay.setEnabled(isEnabled && isMistakeLoaded);
		fullTraceAnswer.setEnabled(isEnabled);

		return isEnabled;
	}

	/**
	 * The traced shape is cleared before backFromTrace, so leaving the trace panel discards an
	 * unfinished trace.
	 */
	private void setupQuestionShapeLayout() {
		traceAnswerLayout = (ViewGroup) activity.findViewById(R.id.trace_answer_side_layout);
		backTraceButton = (BackAndProgressButton) traceAnswerLayout.findViewById(R.id.back_trace_image_view);
		backTraceButton.setOnClickListener(v -> {
			viewContainer.traceContainer.cleanTraceShape();
			activity.backFromTrace();
		});

		traceAnswerLayout.findViewById(R.id.trace_done_text_view).setOnClickListener(v -> activity.traceDoneTapped());
	}

	/**
	 * Done is enabled only when the trace container holds a shape; the checkmark icon is chosen
	 * after the flag is set, so it matches.
	 */
	void setupTraceSublayout() {
		TextView doneTextView = (TextView) traceAnswerLayout.findViewById(R.id.trace_done_text_view);
		doneTextView.setEnabled(viewContainer.traceContainer.hasTracedShape());
		doneTextView.setCompoundDrawablesWithIntrinsicBounds(0, doneTextView.isEnabled() ? R.drawable.checkmark_green : R.drawable.checkmark_green_, 0, 0);
	}

	private void setupPhotoLayout() {
		Log.i(TAG, "setupPhotoLayout ");

		nonemptyPhotoLayout = (ViewGroup)activity.findViewById(R.id.photo_side_layout);

		nonemptyPhotoLayout.findViewById(R.id.photo_done_button).setOnClickListener(v -> activity.backFromPhoto());
		// Edit mode and drag sorting are toggled together; while edit mode is on, the item click
		// listener below ignores taps.
		nonemptyPhotoLayout.findViewById(R.id.photo_edit_button).setOnClickListener(v -> {
			questionAdapterList.setEditMode(!questionAdapterList.isEditMode());
			questionsListView.setDragEnabled(questionAdapterList.isEditMode());
			Log.i(TAG, "photo_edit_button clicked");
		});

		nonemptyPhotoLayout.findViewById(R.id.photo_add_question_button).setOnClickListener(v -> {
			Log.i(TAG, "addQuestion ");
			activity.addQuestion();
		});

		// Called by the list with the row position; it does nothing without a selected photo and
		// otherwise asks for confirmation. The photo check is repeated in each answer because the
		// dialog is answered later, after the selection may have changed.
		final DragSortListView.RemoveListener removeListener = position -> {
			Log.i(TAG, "remove clicked " + position);
			if (!activity.hasSelectedPhoto()) return;

			final QuestionDialog dialog = activity.getQuestionDialog();
			final Bundle args = new Bundle();
			args.putString("title", activity.getString(R.string.delete_question));
			args.putString("question", activity.getString(R.string.delete_this_question));
			dialog.setArguments(args);
			dialog.setSelectionListener(new QuestionDialog.OnDialogSelectionListener() {
				@Override
				public void onPositiveSelection() {
					if(!activity.hasSelectedPhoto()) {
						Log.e(TAG, "remove clicked mSelectedPhoto is null");
						return;
					}
					// The item is looked up and removed from the adapter before the activity
					// deletes the same position, so both use the index the row had when remove was
					// triggered.
					questionAdapterList.remove(questionAdapterList.getItem(position));
					questionAdapterList.notifyDataSetChanged();
					activity.deleteQuestion(position);
				}

				@Override
				public void onNegativeSelection() {
					if(!activity.hasSelectedPhoto()) return;
					// Declining rebuilds the adapter from the activity's data and reattaches it,
					// so the list again matches the stored questions.
					questionAdapterList = activity.createQuestionAdapter();
					questionsListView.setAdapter(questionAdapterList);
				}
			});
			dialog.show(activity.getSupportFragmentManager(), "QuestionDialog");
		};

		questionsListView = (DragSortListView)nonemptyPhotoLayout.findViewById(R.id.photo_list_of_question);
		questionsListView.setDragEnabled(false);
		questionsListView.setRemoveListener(removeListener);
		// Each drag step swaps the two positions in the adapter's list and reports the same pair
		// to the activity; for example, from 2 to 3 exchanges elements 2 and 3. Collections.swap
		// throws IndexOutOfBoundsException if either index is outside the list. Redrawing waits
		// for the drop listener.
		questionsListView.setDragListener((from, to) -> {
			Log.i(TAG, "drag " + from + " to " + to);
			Collections.swap(questionAdapterList.getQuestions(), from, to);
			activity.dragQuestion(from, to);
		});
		questionsListView.setDropListener((from, to) -> {
			Log.i(TAG, "drop " + from + " " + to);
			questionAdapterList.notifyDataSetChanged();
		});
		// Taps open a question only outside edit mode, so in edit mode a tap cannot start question
		// editing.
		questionsListView.setOnItemClickListener((parent, view, position, id) -> {
			Log.i(TAG, "onItemClick " + position);
			if(questionAdapterList.isEditMode()) return;
			activity.questionTapped(questionAdapterList.getItem(position));
		});
	}

	/**
	 * Does nothing without a selected question. An incomplete question shows the empty sublayout,
	 * whose trace button is VISIBLE only once a question recording exists and GONE otherwise. A
	 * completed question shows the full sublayout with refreshed controls and the traced image.
	 */
	void setupQuestionSublayouts() {
		if (!activity.hasSelectedQuestion()) {
			return;
		}

		final boolean isCompleted = activity.isQuestionCompleted();

		if (!isCompleted) {
			questionEmptySubLayout.setVisibility(View.VISIBLE);
			updateEmptyQuestionPlayButtonState();
			final int visibility = activity.hasQuestionRecording() ? View.VISIBLE : View.GONE;
			questionEmptySubLayout.findViewById(R.id.trace_answer_button).setVisibility(visibility);
			questionFullSubLayout.setVisibility(View.GONE);
		} else {

			questionEmptySubLayout.setVisibility(View.GONE);
			questionFullSubLayout.setVisibility(View.VISIBLE);
			updateQuestionFullSublayout();
			updateTraceImage();
		}
	}

	private void updateEmptyQuestionPlayButtonState() {
		updatePlayButton(emptyQuestionPlayButton);
	}

	private void updateTraceImage() {
		traceShapeImageView.setImageBitmap(activity.getTracedImage());
	}

	/**
	 * Updates the record button titles depending on whether the selected activity has a recording
	 */
	void updateRecordButtonTitle() {
		// Without a selected activity type the titles keep whatever text they had, including the
		// blank text set by animateTimeButtons.
		if(!activity.hasSelectedActivityType()) {
			return;
		}

		final boolean hasRecording = activity.hasSelectedActivityRecording();

		// Reading uses start_recording before a recording exists, while the other three panels use
		// record_intro; all four switch to record_again afterwards.
		final String readingRecordButtonText = activity.getString(hasRecording ? R.string.record_again : R.string.start_recording);
		readingRecord.setText(readingRecordButtonText);

		final String recordButtonText = activity.getString(hasRecording ? R.string.record_again : R.string.record_intro);
		puzzleRecord.setText(recordButtonText);
		soundboardRecord.setText(recordButtonText);
		mTextInputRecord.setText(recordButtonText);
	}

	void resetBackButtons() {
		backPuzzleButton.reset();
		backSoundButton.reset();
		backReadingButton.reset();
		backTraceButton.reset();
		backQuestionButton.reset();
		backTextInputButton.reset();
	}

	/**
	 * Unlike updateAudioButtons, this only refreshes the full-sublayout enabled flags without
	 * repainting their icons, and it also updates the trace done button.
	 */
	void updateLayouts() {
		updateFullLayoutState();
		updateEmptyQuestionPlayButtonState();
		setupTraceSublayout();

		updateReadingButton();
		updatePuzzleButton();
		updateSoundboardButton();
		updateTextInputButton();
	}

	void updateAudioButtonsDelayed() {
		// The no-argument Handler binds to the calling thread's Looper, so this must be called on
		// a thread that has one, normally the main thread; the refresh runs about 100 ms later and
		// keeps this object referenced until then.
		new Handler().postDelayed(this::updateAudioButtons, 100);
	}

	/**
	 * setupQuestionSublayouts at the end also runs updateQuestionFullSublayout for completed
	 * questions, so unlike updateLayouts this repaints the play and record icons.
	 */
	void updateAudioButtons() {
		updateReadingButton();
		updatePuzzleButton();
		updateSoundboardButton();
		updateTextInputButton();
		setupQuestionSublayouts();
	}

	/**
	 * The space right of rect is width minus rect.right, and each panel gets at least its own
	 * minimum from ViewContainer. Example: width 1280 and rect.right 1000 give 280, so a panel
	 * whose minimum is larger takes the minimum instead; a negative result is clamped the same
	 * way. Puzzle, soundboard and text input share the trace panel's minimum. Each panel's layout
	 * params must be RelativeLayout.LayoutParams, or the cast fails.
	 */
	void setupWidth(Rect rect, int width) {
		width -= rect.right;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)normalLayout.getLayoutParams();
		params.width = Math.max(width, viewContainer.NORMAL_LEFT_OFFSET);
		normalLayout.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams)questionAudioLayout.getLayoutParams();
		params.width = Math.max(width, viewContainer.QUESTION_AUDIO_LEFT_OFFSET);
		questionAudioLayout.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams)traceAnswerLayout.getLayoutParams();
		params.width = Math.max(width, viewContainer.QUESTION_PATH_LEFT_OFFSET);
		traceAnswerLayout.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams)nonemptyPhotoLayout.getLayoutParams();
		params.width = Math.max(width, viewContainer.PHOTO_LEFT_OFFSET);
		nonemptyPhotoLayout.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams)readingLayout.getLayoutParams();
		params.width = Math.max(width, viewContainer.READING_LEFT_OFFSET);
		readingLayout.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams)puzzleLayout.getLayoutParams();
		params.width = Math.max(width, viewContainer.QUESTION_PATH_LEFT_OFFSET);
		puzzleLayout.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams)soundboardLayout.getLayoutParams();
		params.width = Math.max(width, viewContainer.QUESTION_PATH_LEFT_OFFSET);
		soundboardLayout.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams)mTextInputLayout.getLayoutParams();
		params.width = Math.max(width, viewContainer.QUESTION_PATH_LEFT_OFFSET);
		mTextInputLayout.setLayoutParams(params);
	}

	/**
	 * The same text goes to all eight timer labels whether or not their panel is showing, so
	 * whichever panel is on screen shows the current time.
	 */
	void setTimeLabelsText(String timeText) {
		timeQuestionLabel.setText(timeText);
		timeFullTraceAnswerLabel.setText(timeText);
		timeFullTraceQuestionLabel.setText(timeText);
		timeFullTraceMistakeLabel.setText(timeText);
		readingRecordLabel.setText(timeText);
		puzzleRecordLabel.setText(timeText);
		soundboardRecordLabel.setText(timeText);
		mTextInputRecordLabel.setText(timeText);
	}

	/**
	 * Shows or hides all eight timers at once; the answer and wrong methods below show a single
	 * one instead.
	 */
	void setTimeLabelsVisibility(int visibility) {
		timeQuestionLabel.setVisibility(visibility);
		timeFullTraceAnswerLabel.setVisibility(visibility);
		timeFullTraceQuestionLabel.setVisibility(visibility);
		timeFullTraceMistakeLabel.setVisibility(visibility);
		readingRecordLabel.setVisibility(visibility);
		puzzleRecordLabel.setVisibility(visibility);
		soundboardRecordLabel.setVisibility(visibility);
		mTextInputRecordLabel.setVisibility(visibility);
	}

	/**
	 * Stops the fade on all eight record buttons, including the answer and wrong ones started
	 * separately.
	 */
	void cleanTimeButtonsAnimation() {
		fullQuestionRecord.clearAnimation();
		fullAnswerRecord.clearAnimation();
		fullWrongRecord.clearAnimation();
		emptyQuestionRecord.clearAnimation();
		readingRecord.clearAnimation();
		puzzleRecord.clearAnimation();
		soundboardRecord.clearAnimation();
		mTextInputRecord.clearAnimation();
	}

	/**
	 * Animates six record buttons, not answer or wrong, and blanks their text to a single space.
	 * setTextToTimeButtons and updateRecordButtonTitle restore the titles.
	 */
	void animateTimeButtons() {
		emptyQuestionRecord.startAnimation(fadeAnimation);
		fullQuestionRecord.startAnimation(fadeAnimation);
		readingRecord.startAnimation(fadeAnimation);
		puzzleRecord.startAnimation(fadeAnimation);
		soundboardRecord.startAnimation(fadeAnimation);
		mTextInputRecord.startAnimation(fadeAnimation);
		emptyQuestionRecord.setText(" ");
		fullQuestionRecord.setText(" ");
		readingRecord.setText(" ");
		puzzleRecord.setText(" ");
		soundboardRecord.setText(" ");
		mTextInputRecord.setText(" ");
	}

	/**
	 * Shows only the mistake timer and animates only the wrong-answer record button.
	 */
	void animateWrongAnswerButtons() {
		timeFullTraceMistakeLabel.setVisibility(View.VISIBLE);
		fullWrongRecord.setText(" ");
		fullWrongRecord.startAnimation(fadeAnimation);
	}

	/**
	 * Shows only the answer timer and animates only the answer record button.
	 */
	void animateRightAnswerButtons() {
		timeFullTraceAnswerLabel.setVisibility(View.VISIBLE);
		fullAnswerRecord.setText(" ");
		fullAnswerRecord.startAnimation(fadeAnimation);
	}

	/**
	 * A null adapter is accepted and logged; the photo list listeners would then fail on their
	 * next event until a real adapter is set.
	 */
	void setQuestionListAdapter(QuestionArrayAdapter adapter) {
		Log.i(TAG, "setQuestionListAdapter " + (adapter == null ? "null" : adapter));
		questionAdapterList = adapter;
		questionsListView.setAdapter(questionAdapterList);
	}

	/**
	 * Restores titles blanked by the animate methods; the full question button gets the shorter
	 * question title, not record_question.
	 */
	void setTextToTimeButtons() {
		fullWrongRecord.setText(activity.getString(R.string.record_mistake));
		fullAnswerRecord.setText(activity.getString(R.string.record_answer));
		emptyQuestionRecord.setText(activity.getString(R.string.record_question));
		fullQuestionRecord.setText(activity.getString(R.string.question));
	}

	/**
	 * The edit button toggles edit mode in ViewContainer; updateEditButtonState repaints its icon.
	 */
	private void setupNormalLayout() {
		normalLayout = (ViewGroup) activity.findViewById(R.id.normal_side_layout);

		normalLayout.findViewById(R.id.home_button).setOnClickListener(v -> activity.goHome());
		normalLayout.findViewById(R.id.music_button).setOnClickListener(v -> activity.musicTapped(v));
		normalLayout.findViewById(R.id.play_button).setOnClickListener(v -> activity.goPlay());
		normalLayout.findViewById(R.id.edit_button).setOnClickListener(v -> viewContainer.switchEditMode());

		mConfigureChallengeMode = (ImageView) normalLayout.findViewById(R.id.challenge_mode_options);
		mConfigureChallengeMode.setOnClickListener(v -> activity.configureChallengeMode(v));
	}

	/**
	 * A null game leaves the icon unchanged. Challenge shows as enabled only when the game has an
	 * album with quiz mode on.
	 */
	public void updateChallengeButton(Game game){
		if(game == null) return;

		Album album = game.getAlbum();
		final boolean enabled = album != null && album.isQuizModeEnabled();
		mConfigureChallengeMode.setImageResource(enabled ? R.drawable.challenge_enabled_icon : R.drawable.challenge_disabled_icon);
	}

	void updateUIDueToBookCoverType(int type) {
		if(imageView != null) {
			imageView.setImageResource(BookCoverType.coverResourceFromInt(type));
		}
	}

	/**
	 * The play button is looked up on each call; its icon and enabled flag always follow hasGame
	 * together.
	 */
	void updatePlayGameButtonState(boolean hasGame) {
		ImageView playButton = (ImageView)normalLayout.findViewById(R.id.play_button);
		playButton.setImageResource(hasGame ? R.drawable.play_glyph : R.drawable.play_glyph_disabled);
		playButton.setEnabled(hasGame);
	}

	/**
	 * Blue pencil outside edit mode, red inside it.
	 */
	void updateEditButtonState() {
		((ImageView)normalLayout.findViewById(R.id.edit_button)).setImageResource(!viewContainer.isEditMode() ? R.drawable.pencil_blue : R.drawable.pencil_red);
	}

	/**
	 * Any State value not listed here yields null, and a null state makes the switch throw
	 * NullPointerException.
	 */
	ViewGroup getLayoutForState(State state) {
		switch(state){
		case NORMAL:        return normalLayout;
		case PHOTO:         return nonemptyPhotoLayout;
		case QUESTION_AUDIO:   return questionAudioLayout;
		case QUESTION_SHAPE:	return traceAnswerLayout;
		case PUZZLE:			return puzzleLayout;
		case SOUNDBOARD:		return soundboardLayout;
		case TEXT_INPUT:		return mTextInputLayout;
		case READING:			return readingLayout;
		}
		return null;
	}

    /**
     * Loaded last in setupLayouts; the animate methods use this instance.
     */
    private void setupAnimations() {
        fadeAnimation = AnimationUtils.loadAnimation(activity, R.anim.record_button);
    }

}
