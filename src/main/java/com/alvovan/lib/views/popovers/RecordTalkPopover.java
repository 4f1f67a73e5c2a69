package com.alvovan.lib.views.popovers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.utils.EnglishNumberToWords;
import com.alvovan.lib.utils.PermissionUtil;

import java.util.List;

/**
 * Drives one speech-recognition session inside a popover. mToggleState decides what the toggle and
 * done buttons do: RECORD_MIC while waiting for speech, RECORD_STOPBUTTON once partial results
 * arrive, GREEN_ARROW after the user finishes. AUDIO_PLAYBACK makes both buttons do nothing.
 */
public class RecordTalkPopover {
	private static final String TAG = "RecordTalkPopover";
	
	public enum ToggleState {AUDIO_PLAYBACK, RECORD_MIC, RECORD_STOPBUTTON, GREEN_ARROW};

	final Context mContext;
	private ToggleState mToggleState;
    final RecordTalkListener mListener;
    private Intent mSpeechRecognizerIntent;

	private boolean mIsListening;
	private ViewGroup mParentView;
	private View mView;
	private Point mPoint;
	private Animation mFadeAnimation;
	private SpeechRecognizer mSpeechRecognizer;
	private String mTextInputLanguage;
	private RecordPopoverView mPopoverView;
	private CountDownTimer mListenTimer;

	public interface RecordTalkListener {
		void onPartialResults(String partialResults);
		void onClickPartialResults();
		void onClickNoResults();
		void onResults(String results);
		void onError();
	}

	public class RecordPopoverView extends PopoverView {
		public RecordPopoverView(Context context, int layoutResourceId, boolean animated) {
			super(context, layoutResourceId, animated);
		}
		/**
		 * A touch outside the popover's rect, when it is not animating and dismiss-on-touch is on,
		 * counts as an error: the popover is hidden, listening stops and onError is called. Every
		 * touch is consumed.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			dismissSubPopups();
			if (!isAnimating && v == this && isDissmissOnTouch()
					&& !eventInBestRect(event)) {
				RecordTalkPopover.this.HandleError();
			}
			return true;
		}

		/**
		 * Dims both the popover and the blur_background view with black at alpha 80 of 255. The
		 * context must be an Activity whose window contains blur_background.
		 */
		public void setColorsDark() {
			this.setBackgroundColor(Color.argb(80, 0, 0, 0));

			Activity act = (Activity) this.getContext();
			act.getWindow().getDecorView().findViewById(R.id.blur_background).setBackgroundColor(Color.argb(80, 0, 0, 0));
		}

		/**
		 * Undoes setColorsDark with fully transparent black.
		 */
		public void setColorsDefault() {
			this.setBackgroundColor(Color.argb(0, 0, 0, 0)); 
			Activity act = (Activity) this.getContext();
			act.getWindow().getDecorView().findViewById(R.id.blur_background).setBackgroundColor(Color.argb(0, 0, 0, 0));  
		}
	}

	/**
	 * Starts in RECORD_MIC but shows nothing. Callers show the popover with safeShowPopover()
	 * before startListening(), which refuses to start on an empty popover. The content size is 70
	 * x 100 dp.
	 */
	public RecordTalkPopover(final Context context, ViewGroup view, View touchedView, String textInputLanguage, RecordTalkListener listener) {
		mContext = context;
		mToggleState = ToggleState.RECORD_MIC;

		mListener = listener;
		mParentView = view;
		mView = touchedView;
		mPoint = new Point((int) AppUtils.convertDpToPixel(70, mContext.getResources()), (int) AppUtils.convertDpToPixel(100, mContext.getResources()));
		mFadeAnimation = AnimationUtils.loadAnimation(mContext, R.anim.button_ease_in_out);
		mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
		mTextInputLanguage = textInputLanguage;

		setSpeechRecognizerListener();
		initSpeechRecognizerIntent();
	}

	private void initSpeechRecognizerIntent() {
		mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mContext.getPackageName());
		// Partial results must be on for onPartialResults to fire, which is the only place the
		// stop-button state is entered.
		mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, mTextInputLanguage);
	}

	private void setSpeechRecognizerListener() {
		mSpeechRecognizer.setRecognitionListener(new RecognitionListener() {
			@Override
			public void onError(int error) {
				RecordTalkPopover.this.HandleError();
			}
			@Override
			public void onBeginningOfSpeech() {}
			@Override
			public void onEndOfSpeech() {}
			@Override
			public void onEvent(int eventType, Bundle params) {}
			@Override
			public void onPartialResults(Bundle partialResults) {
				// Only the top hypothesis is used. An empty result list throws
				// IndexOutOfBoundsException.
				List<String> partial_results = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				String partialResultsString = ProcessNumbers(partial_results.get(0));
				HandlePartialResults(partialResultsString, false);
			}
			@Override
			public void onReadyForSpeech(Bundle params) {}
			@Override
			public void onResults(Bundle results) {
				List<String> final_results = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				String finalResults = ProcessNumbers(final_results.get(0));
				// Final results do not change mToggleState; they only clear the listening flag and
				// pass the text on.
				afterTakingResults(finalResults);
			}
			@Override
			public void onRmsChanged(float rmsdB) {}
			@Override
			public void onBufferReceived(byte[] buffer) {}
		});
	}

	/**
	 * Starts listening and initializes Handlers for automatic STOP and ERROR
	 */
	public void startListening() {
		// Unavailable recognition and missing record-audio permission both end the session through
		// HandleError. Only the first also shows a toast.
		if (! SpeechRecognizer.isRecognitionAvailable(mContext)) {
			HandleError();
			Toast.makeText(mContext, R.string.no_recognition_message, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (!PermissionUtil.isRecordAudioPermission(mContext)) {
			this.HandleError();
			return;
		}
		
		// Guards against a second start while listening and against starting with no popover
		// shown.
		if (mSpeechRecognizer != null && !mIsListening && !popoverEmpty()) {
			mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
			// After 30 000 ms listening is stopped, not cancelled, so the recognizer can still
			// deliver the speech heard so far through onResults.
			if (mListenTimer != null) {
				mListenTimer.cancel();
			}
			mListenTimer = new CountDownTimer(30000, 1000) {
				public void onTick(long millisUntilFinished) {}
				public void onFinish() {
					StopListening(); /* Just stop listening, *NOT* cancel (STOP/cancel) */
				}
			}.start();
			mPopoverView.setColorsDark();
			SetRecordMicState();
			mIsListening = true;
		}
		
	}

	public void safeShowPopover() {
		// Shows a popover only when none is shown or the current one has no children, so a second
		// popover is never stacked.
		if(popoverEmpty()) {
			showPopover((BaseActivity) mContext, mParentView, mView, mListener);
			mPopoverView.setColorsDark();
		}
		
	}

	public boolean popoverEmpty() {
		// A null popover counts as empty.
		return (mPopoverView != null) ? (mPopoverView.getChildCount() == 0) : true;
	}

	/**
	 * STOP listening
	 */
	public void StopListening() {
		// stopListening() lets the recognizer finish and report results. Both this and
		// CancelListening do nothing when not listening.
		if (mIsListening && mSpeechRecognizer != null) {
			mSpeechRecognizer.stopListening();
			mIsListening = false;
		}
	}

	/**
	 * CANCEL listening
	 */
	public void CancelListening() {
		// cancel() discards the session, so no onResults follows.
		if (mIsListening && mSpeechRecognizer != null) {
			mSpeechRecognizer.cancel();
			mIsListening = false;
		}
	}
	
	/**
	 * Function: 
	 * 		Starts the animation for the Record Microphone button
	 */
	public void StartAnimation() {
		View micView = mPopoverView.findViewById(R.id.inside_imageview);
		if (micView != null) {
			micView.startAnimation(mFadeAnimation);
		}
	}
	
	/**
	 * Function: 
	 * 		Stops the animation for the Record Microphone button
	 */
	public void StopAnimation() {
		View micView = mPopoverView.findViewById(R.id.inside_imageview);
		if (micView != null) {
			micView.clearAnimation();
		}
	}
	
	/**
	 * Sets the popover's image and done button text
	 * @param imageResource = The image shown on the toggle button and inside image view
	 * @param stringResource = The text of the done button
	 */
	public void setResources(int imageResource, String stringResource) {
		
		// Each view is null-checked, so a layout missing any of them is tolerated.
		ImageButton imageButton = (ImageButton) mPopoverView.findViewById(R.id.record_toggle_button);
		
		ImageView imageView = (ImageView) mPopoverView.findViewById(R.id.inside_imageview);
		
		Button doneButton = (Button) mPopoverView.findViewById(R.id.record_done_button);
		
		if (imageButton != null) {
			imageButton.setImageResource(imageResource);
		}
		if (imageView != null) {
			imageView.setImageResource(imageResource);
		}
		if (doneButton != null) {
			doneButton.setText(stringResource);
		}
	}
	
	/**
	 * The function takes the resources in the view that is currently displayed and changes them to match the state 
	 * that the display is supposed to be in
	 */
	public void SetRecordMicState() {
		if (mToggleState != ToggleState.RECORD_MIC) {
			mToggleState = ToggleState.RECORD_MIC;
		}
		
		setResources(R.drawable.icon_record_red_white, mContext.getResources().getString(R.string.talk_popup_done));
		StartAnimation();
	}
	
	/**
	 * The function takes the resources in the view that is currently displayed and changes them to match the state 
	 * that the display is supposed to be in
	 */
	public void SetFinalResultsState() {
		if (mToggleState != ToggleState.GREEN_ARROW) {
			mToggleState = ToggleState.GREEN_ARROW;
		}
		
		setResources(R.drawable.ic_v, mContext.getResources().getString(R.string.talk_popup_retry));
		StopAnimation();
	}
	
	/**
	 * The function takes the resources in the view that is currently displayed and changes them to match the state 
	 * that the display is supposed to be in
	 */
	public void SetAudioPlaybackState() {
		if (mToggleState != ToggleState.AUDIO_PLAYBACK) {
			mToggleState = ToggleState.AUDIO_PLAYBACK;
		}
		
		setResources(R.drawable.speaker, mContext.getResources().getString(R.string.talk_popup_done));
		StartAnimation();
	}
	
	/**
	 * The function takes the resources in the view that is currently displayed and changes them to match the state 
	 * that the display is supposed to be in
	 */
	private void SetRecordStopButtonState() {
		if (mToggleState != ToggleState.RECORD_STOPBUTTON) {
			mToggleState = ToggleState.RECORD_STOPBUTTON;
		}
		
		setResources(R.drawable.stop_mic, mContext.getResources().getString(R.string.talk_popup_done));
		StopAnimation();
	}
	
	public void HidePopoverView() {
		if (mPopoverView != null) {
			mPopoverView.setColorsDefault();
			mPopoverView.dissmissPopover(true);
		}
	}
	
	public void showPopover(final BaseActivity activity, ViewGroup view, View touchedView, final RecordTalkListener listener) {
		mPopoverView = new RecordPopoverView(this.mContext, R.layout.record_talk_popover_layout, false);
		mPopoverView.setContentSizeForViewInPopover(mPoint);
		mPopoverView.showPopoverFromRectInViewGroup(view, PopoverView.getFrameForView(touchedView, -1, -1),
                15, true, -1, -1);

		final RecordTalkPopover popover = this; /* In order to use inside of the onClicks */
		// RECORD_MIC ends with no results, RECORD_STOPBUTTON finishes with the partial results,
		// and GREEN_ARROW closes with an error.
		mPopoverView.findViewById(R.id.record_toggle_button).setOnClickListener(v -> {
			if (popover.mToggleState == ToggleState.RECORD_MIC) {
				popover.HandleNoResults();
			} else if (popover.mToggleState == ToggleState.RECORD_STOPBUTTON) {
				popover.HandlePartialResults("", true);
			} else if (popover.mToggleState == ToggleState.GREEN_ARROW) {
				popover.HandleWrongResults(false);
			}
		});
		
		// Same as the toggle button, except that GREEN_ARROW retries here, matching the
		// talk_popup_retry label set in that state.
		mPopoverView.findViewById(R.id.record_done_button).setOnClickListener(v -> {
			if (popover.mToggleState == ToggleState.RECORD_MIC) {
				popover.HandleNoResults();
			} else if (popover.mToggleState == ToggleState.RECORD_STOPBUTTON) {
				popover.HandlePartialResults("", true);
			} else if (popover.mToggleState == ToggleState.GREEN_ARROW) {
				popover.HandleWrongResults(true);
			}
		});
	}
	
	/**
	 * Takes in a string and parses it through, looking for number strings. If a number string is found it converts it to 
	 * words. And returns a string with the numbers being words instead of intergers
	 * @param un_processed = A String that needs to have its numbers converted into words
	 * @return processed = A String that  has all its numbers converted into words
	 */
	private String ProcessNumbers(String un_processed) {
		// Splits on whitespace runs and rejoins with single spaces, so spacing is collapsed. A
		// leading space survives as an empty first token: " 12 apples" becomes ["", "12",
		// "apples"] and then " " + convert(12) + " apples".
		String[] split = un_processed.split("\\s+");

		for (int i = 0; i < split.length; i++) {
			split[i] = parseNumber(split[i]);
		}

		return TextUtils.join(" ", split);
	}

	/**
	 * Only tokens Integer.parseInt accepts are converted, such as "7", "+7" or "-3". "3.5", "3,"
	 * and values outside the int range are returned unchanged.
	 */
	private String parseNumber(String possibleNumber) {
		String returnNumber = possibleNumber;
		int number = 0;

		try {
			number = Integer.parseInt(possibleNumber);
			returnNumber = EnglishNumberToWords.convert(number);
		} catch (NumberFormatException e) {
		}
		return returnNumber;
	}
	
	/**
	 * Handles partial recognition results, or the user finishing the recording with a click.
	 * 
	 * @param results = The partial results text, empty when the user clicked
	 * @param goodResults = True if the user clicked to finish the recording
	 */
	private void HandlePartialResults(String results, boolean goodResults) {
		// User click: the listener is told first, then listening stops, so the recognizer may
		// still send onResults afterwards.
		if (goodResults) {			
			mListener.onClickPartialResults();
			StopListening();
			SetFinalResultsState();
		} else {		
			// The first partial result switches the buttons to the stop state.
			SetRecordStopButtonState();
			mListener.onPartialResults(results);
		}
	}
	
	/**
	 * Hides the popover before stopping the recognizer, then notifies the listener.
	 */
	private void HandleError() {
		HidePopoverView();
		CancelListening();
		mListener.onError();
	}

	private void afterTakingResults(String results) {
		// The recognizer has already ended the session, so only the flag is cleared, letting
		// startListening() run again.
		mIsListening = false;
		mListener.onResults(results);
	}
	
	/**
	 * The function is called if the user clicks a button while the final results are shown
	 * 		- On retry it restarts listening, otherwise it hides the popover view and reports an error to the listener
	 */
	private void HandleWrongResults(boolean retry) {
		// The popover stays shown on retry, so startListening()'s non-empty check passes.
		if(retry) {
			CancelListening();
			startListening();
		}else{
			StopListening();
			this.HidePopoverView();
			mListener.onError();
		}
		// Runs in both branches, including the one that has just hidden the popover.
		SetRecordMicState();
	}
	
	/**
	 * The function is called if the user clicks a button in the RecordTalk Popover while recording
	 */
	private void HandleNoResults() {
		// Cancelling discards the audio, so no onResults arrives after onClickNoResults.
		SetFinalResultsState();
		CancelListening();
		mListener.onClickNoResults();
	}
}
