/*
 * Drives a text-entry shape on the drawing board. It lays a single-line edit field over the shape,
 * checks typed or spoken answers against the shape's list of accepted answers, and gives feedback
 * through a looping background-tint animation, confetti and letter hints. Touching the field plays
 * the shape's first recording and, in speaking mode while online, opens a speech popover whose
 * results are written into the field. validateAnswer is reached from the Done key, focus loss and
 * speech results; it reports to the TextInputListener and records mistakes on the ShapeState.
 * addAllViews must run first because it creates the field and its container, and finilize releases
 * the player, animation, listener and bus registration.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.game.events.DisableIntroEvent;
import com.alvovan.lib.game.events.OpenMenuEvent;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.newdrawing.shapes.ShapeTop;
import com.alvovan.lib.newdrawing.shapes.SoundboardShapeTop;
import com.alvovan.lib.newdrawing.shapes.listeners.TextInputListener;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.purchase.events.ShowTextInputToolTip;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.views.AutoResizeEditText;
import com.alvovan.lib.views.popovers.RecordTalkPopover;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TextInputItem extends ShapeDrawer {

	private static final String TAG = "TextInputItem";
	public static final int SHOW_TOOLTIP_DELAY = 5000;
	/**
	 * Created in initTextInputView, so it stays null until addAllViews runs; requestFocus,
	 * validateAnswer and adjustTextSize check for that.
	 */
	protected AutoResizeEditText mInputView;
	private TextInputListener mTextInputItemListener;
	/**
	 * Holds the one running tint animation; cancelAnimation stops and clears it before any new one
	 * starts, so two animators never tint the background at once.
	 */
	private ValueAnimator mColorAnimation;
	/**
	 * Holds the text taken from the field by validateAnswer, or the empty string after a
	 * speaking-mode touch; the no-argument isRightAnswered judges this value, not the live field
	 * text.
	 */
	private String mEnteredAnswer;
	private GamePlayer mGamePlayer;
	/**
	 * Hint state: mPossibleTooltipChars holds every character of the first answer, mToolTipsChars
	 * the ones revealed so far, and mTooltipText the answer with underscores in the unrevealed
	 * positions.
	 */
	private TooltipDrawer mActiveTooltip;
	private List<Character> mToolTipsChars;
	private ArrayList<Character> mPossibleTooltipChars;
	private StringBuilder mTooltipText;
	private EventBus mEventBus;
	private Handler mHandler;
	private ArrayList<String> mAnswers;
	/**
	 * Reused rectangle for the field's on-screen bounds; it is filled on ACTION_UP and passed to
	 * the listener and to the confetti position.
	 */
	private Rect mGlobalPos = new Rect();
	private OnConfettiListener onConfettiListener;
	/**
	 * Set by the text watcher on any edit and cleared by validateAnswer, so a validation with no
	 * edit since the previous one neither re-checks the answer nor counts a mistake.
	 */
	private boolean mIsChanged;
	private boolean mUsingSpeakingMode;
	private String mTextInputLanguage;
	private RecordTalkPopover popOver;
	private View.OnTouchListener mToolTipOnTouchListener;
	private MediaPlayer mPlayer;
	private Context mContext;
	private ShapeState mShapeState;
	protected LinearLayout mTextContainer;
	protected ShapeTop mTop;

	public interface OnConfettiListener {
		void show(int x, int y);
	}

	/**
	 * EventBus calls this on the main thread for every posted event while this object is
	 * registered; only OpenMenuEvent is acted on, and it stops item sound through the listener.
	 */
	public void onEventMainThread(Object eventData) {
		if (eventData instanceof OpenMenuEvent) {
			mTextInputItemListener.cancelTextInputItemSoundPlaying();	
		}
	}

	public void setOnConfettiListener(OnConfettiListener onConfettiListener) {
		this.onConfettiListener = onConfettiListener;
	}
	
	public void setGamePlayer(GamePlayer gamePlayer) {
		mGamePlayer = gamePlayer;
	}

	/**
	 * The top view starts fully transparent. registerEventBus subscribes only when the shape has a
	 * first recording, and the answers, speaking mode and language are read from the top's shape
	 * state, so mTop must be built before them.
	 */
	public TextInputItem(Context context, ShapeState shapeState, float density) {
		super(shapeState);
		mContext = context;
		mTop = new SoundboardShapeTop(context, shapeState, density);
		mTop.setAlpha(0);
		mShapeState = shapeState;
		registerEventBus();
		mAnswers = parseAnswersArray();
	}
	
	/**
	 * Besides returning the answers, sets the speaking-mode flag and recognition language as side
	 * effects.
	 */
	private ArrayList<String> parseAnswersArray(){
		mAnswers = mTop.getShapeState().getShape().getTextInputAnswers();
		mUsingSpeakingMode = mTop.getShapeState().getShape().getUsingSpeakingMode();
		mTextInputLanguage = mTop.getShapeState().getShape().getTextInputLanguage();
		
		return mAnswers;
	}

	/**
	 * Drops any visible hint. Only when the field exists and is not yet solved does it stop the
	 * flashing and count a tap on the shape state.
	 */
	public void requestFocus() {
		removeTooltip();
		if(mInputView == null)
			return;

		if(isRightAnswered())
			return;
		
		cancelAnimation();

		getShapeState().incrementTapsCount();
	}

	public boolean checkForChallengeMode() {
		return mGamePlayer != null && mGamePlayer.isPlayerInChallengeMode();
	}

	/**
	 * Both sides are trimmed and lower-cased, and a PRIMARY-strength Collator also ignores
	 * accents, so an entry of "Café " matches an answer of "cafe". Returns true at the first
	 * accepted answer that matches.
	 */
	public boolean isRightAnswered() {
		if(mEnteredAnswer == null)
			return false;
		for(String answer : mAnswers) {
			
		    // primary strength ignores accents when comparing
			Collator collator = Collator.getInstance();
			collator.setStrength(Collator.PRIMARY);
			if (collator.compare(answer.trim().toLowerCase(), mEnteredAnswer.trim().toLowerCase()) == 0)
				return true;
		}
		return false;		
	}
	
	/**
	 * Stricter check used for speech results: trimmed, case-insensitive equality with no accent
	 * folding, so "cafe" does not match "café".
	 */
	public boolean isRightAnswered(String answer) {
		if (answer == null)
			return false;
		for(String correctAnswer : mAnswers) {
			if(correctAnswer.trim().equalsIgnoreCase(answer.trim())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void bringSpotToFront() {
	}

	public ShapeTop getTop() {
		return mTop;
	}

	@Override
	public void bringAdditionToFront() {
	}

	@Override
	public void removeAllViews() {
		// Both views are removed only when mTop is attached to a ViewGroup; the text container is
		// taken to share that parent.
		if(mTop.getParent() instanceof ViewGroup){
			ViewGroup parent = (ViewGroup) mTop.getParent();

			parent.removeView(mTop);
			parent.removeView(mTextContainer);
		}
	}

	@Override
	public void addAllViews(ViewGroup parent) {
		// mTop is added first, so the text container added later by initTextInputView is drawn
		// above it.
		parent.addView(mTop);
		mTop.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT));
		initTextInputView(parent);		
	}

	/**
	 * Sizes the font so that a single "H" fills the container's height. The glyph is measured with
	 * the field's typeface, and the size is shrunk one pixel at a time while the glyph is too
	 * tall, then grown until it is at least the container height. Then the size is applied and the
	 * probe text is cleared. It is posted so that it runs after layout, when the container has a
	 * height. If "H" is 60 px tall in an 80 px container, only the second loop runs and stops at
	 * the first size whose glyph reaches 80 px.
	 */
	public void adjustTextSize(final EditText editText) {
		
		if (editText == null) {
			return;
		}
		
		final TextInputItem shapeDrawer = this;

		mInputView.post(new Runnable() {

			@Override
			public void run() {
				
				editText.setText("H");
				Paint textPaint = new Paint();
				Rect bounds = new Rect();
				
				textPaint.setTypeface(editText.getTypeface());
				float currentTextSize = editText.getTextSize();
				textPaint.setTextSize(currentTextSize);
				String currentTestString = editText.getText().toString();
				textPaint.getTextBounds(currentTestString, 0, currentTestString.length(), bounds);

				int parentHeight = shapeDrawer.mTextContainer.getHeight();

				while (bounds.height() > parentHeight) {
					currentTextSize--;
					textPaint.setTextSize(currentTextSize);
					textPaint.getTextBounds(currentTestString, 0, currentTestString.length(), bounds);
				}
				
				while (bounds.height() < parentHeight) {
					currentTextSize++;
					textPaint.setTextSize(currentTextSize);
					textPaint.getTextBounds(currentTestString, 0, currentTestString.length(), bounds);
				}
				
				editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
				editText.setText("");
			}
		});
	}
	
	/**
	 * Returns the length of the longest accepted answer, which becomes the field's maximum length;
	 * the answers "cat" and "horse" give 5.
	 */
	private int getTextFieldLength() {
		int maxLength = 0;
		for (String text : mAnswers) {
			if (maxLength < text.length()) {
				maxLength = text.length();
			}
		}
		
		return maxLength;
	}

	@SuppressWarnings("deprecation")
	protected void initTextInputView(ViewGroup parent){
		// The container takes the shape bitmap's size and is later moved to the top's original
		// position, so it sits exactly over the shape.
		int w = mTop.getShapeState().getShapeBitmap().getWidth();
		int h = mTop.getShapeState().getShapeBitmap().getHeight();

		FrameLayout.LayoutParams baseRelativeParams = new FrameLayout.LayoutParams(w, h);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;

		mTextContainer = new LinearLayout(mContext);
		mInputView = new AutoResizeEditText(mContext);		
		mInputView.setSingleLine();
		mInputView.setTextColor(Color.BLACK);
		mInputView.setGravity(Gravity.CENTER);
		

		// The length filter rejects input beyond the longest answer.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(getTextFieldLength());
		mInputView.setFilters(FilterArray);		

		setInputViewBackgroundResource();

		mInputView.setAlpha(0);
		mInputView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
		mInputView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
		mInputView.setImeActionLabel(mInputView.getResources().getString(R.string.done), EditorInfo.IME_ACTION_DONE);
		// setRawInputType is applied after setInputType, so the keyboard receives the
		// visible-password variation with no suggestions.
		mInputView.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		// Reflection sets TextView's private cursor drawable; any failure is swallowed and the
		// default cursor stays.
		try {
			Field fCursor = TextView.class.getDeclaredField("mCursorDrawableRes");
			fCursor.setAccessible(true);
			fCursor.set(mInputView, R.drawable.cursor);
		} catch (Exception ignored) {
		}

		// Can replace the input type just set with a numeric keyboard when every answer is a
		// number.
		setNumbersInputModeIfNeeded(mInputView, mAnswers);

		parent.addView(mTextContainer, baseRelativeParams);
		mTextContainer.addView(mInputView, layoutParams);
		mTextContainer.setX(mTop.getOriginalXPosition());
		mTextContainer.setY(mTop.getOriginalYPosition());

		final TextInputItem shapeDrawer = this;

		// Returns true for every action, so the IME never handles an action itself; only Done
		// triggers validation.
		mInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					shapeDrawer.validateAnswer();
				}

				return true;
			}
		});

		mInputView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit marks the field as changed and cancels pending hint tasks and the
				// visible hint at once.
				mIsChanged = true;
				removePendingTasks();
				removeTooltip();
			}
		});

		mInputView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// Skips validation when the views are detached or the activity is no longer
				// running, so losing focus during teardown does not grade an answer.
				if (v == null || v.getContext() == null || shapeDrawer.getTop() == null
						|| shapeDrawer.getTop().getParent() == null) {
					return;
				}
				
				if (v.getContext() instanceof Activity && !AppUtils.isActivityRunning(((Activity) v.getContext()))) {
					return;
				}
				
				if(!hasFocus)
					shapeDrawer.validateAnswer();
			}
		});

		// The speech popover writes partial and final results into the field. setText fires the
		// text watcher, which sets mIsChanged, so validateAnswer below does grade the text. A
		// final result that matches an answer validates and hides the popover; otherwise the
		// popover shows its final-results state for another try.
		popOver = new RecordTalkPopover((BaseActivity)mContext, parent, mInputView, mTextInputLanguage, new RecordTalkPopover.RecordTalkListener() {

			@Override
			public void onResults(String text) {

				mInputView.setText(text);
				mInputView.clearFocus();
				
				if (isRightAnswered(text)){
					validateAnswer();
					popOver.HidePopoverView();

				} else {
					popOver.SetFinalResultsState();

				}
			}

			@Override
			public void onPartialResults(String text) {
				mInputView.setText(text);
				
			}

			@Override
			public void onClickPartialResults() {				
			}

			@Override
			public void onClickNoResults() {		
			}

			// On a recognizer error the field loses focus, and validation runs only if a listener
			// is set.
			@Override
			public void onError() {		
				mInputView.clearFocus();				
				if (mTextInputItemListener != null){
					validateAnswer();
				}

			}
		});

		mInputView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// On a down-press in speaking mode while online, an unsolved field is cleared, the
				// intro and item sound are stopped, and the recording plays, which also opens the
				// popover. The touch is then consumed so the keyboard path below does not run.
				// Offline speaking mode shows a toast and falls back to typing.
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					boolean isConnected = RequestsManager.getInstance().isConnectedToInternet();
					if (mUsingSpeakingMode && isConnected){
						try {
							if (!isRightAnswered()){
								mInputView.setText("");
								mEnteredAnswer = "";
							}							
              
              EventBus.getDefault().post(new DisableIntroEvent());
              mTextInputItemListener.cancelTextInputItemSoundPlaying();
							
							playShapeAudio();
		      
							mInputView.setBackgroundResource(R.drawable.shadows);
							
							animateBackgroundColor();

						} catch (ActivityNotFoundException a) { }

						return true;
					} 
					else if (mUsingSpeakingMode && !isConnected){
						AlvoVanApplication.showToast(R.string.talk_or_type_offline);
					}
          
					handleTouchEvent();

				}

				// On release over an unsolved field, the field's screen bounds are recorded and
				// the listener is told it gained focus, except in online speaking mode. Returning
				// false lets the EditText still handle the touch itself.
				if (event.getAction() == MotionEvent.ACTION_UP && mInputView != null && !isRightAnswered()){

					mInputView.getGlobalVisibleRect(mGlobalPos);
					if (!getSpeakingModeAndOnline()){
						mTextInputItemListener.onFocuseChanged(true, mGlobalPos);
					}				}


				return false;
			}
		});
		
		// The field was made transparent above; it is sized, faded in over 500 ms, and then starts
		// flashing.
		adjustTextSize(mInputView);

		mInputView.animate().alpha(1)
		.setDuration(500)
		.start();

		animateBackgroundColor();
	}

	private boolean getSpeakingModeAndOnline(){
		return mUsingSpeakingMode && RequestsManager.getInstance().isConnectedToInternet();
	}

	/**
	 * Switches to a signed decimal keyboard only when every answer parses as a float, such as "3"
	 * or "-2.5"; a single answer like "ten" returns early and keeps the text keyboard. A null
	 * transformation keeps the digits visible despite the password variation.
	 */
	private void setNumbersInputModeIfNeeded(AutoResizeEditText editText, ArrayList<String> answers) {

		for (String answer : answers) {
			try {
				Float.parseFloat(answer);
			} catch (Exception e){
				return;
			}
		}
		
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		editText.setTransformationMethod(null);
	}
	
	/**
	 * Chooses the microphone or keyboard variant of the idle background according to speaking
	 * mode.
	 */
	private void setInputViewBackgroundResource(){
		if (mUsingSpeakingMode){
			mInputView.setBackgroundResource(R.drawable.shadows_mic);
			
		} else {
			mInputView.setBackgroundResource(R.drawable.shadows_keyboard);
			
		}
	}

	/**
	 * Does the same preparation as a speaking-mode touch, but also stops the flashing and, when
	 * the field is unsolved, clears it and tints it white; mEnteredAnswer is left as it was.
	 */
	public void handleTouchEvent() {
    EventBus.getDefault().post(new DisableIntroEvent());
		mTextInputItemListener.cancelTextInputItemSoundPlaying();
		
		playShapeAudio();
		mInputView.setBackgroundResource(R.drawable.shadows);
		
		cancelAnimation();
		if (!isRightAnswered()){
			mInputView.setText("");
			setBackgroundSolidColor(Color.WHITE);
		}
	}


	/**
	 * Success feedback: a repeating light-to-gray tint starting after 500 ms with 1500 ms cycles,
	 * then confetti. On large screens x is the field's left edge (a rect from 100 to 300 gives
	 * centerX 200 minus half-width 100, so 100); otherwise x is the top's original x plus 50. In
	 * both cases y is the field's vertical centre.
	 */
	private void animateBackgroundColorOnWriteAnswer(AnimationRepeatMode repeatMode,	ValueAnimator.AnimatorUpdateListener animatorUpdateListener,	Animator.AnimatorListener a) {
		
		Resources resources = mInputView.getResources();
		animateBackgroundColorInternal(resources.getColor(R.color.text_input_light),
				resources.getColor(R.color.text_input_gray), 
				true, repeatMode, 500, 1500, animatorUpdateListener, a);

		int screenLayout = mContext.getResources().getConfiguration().screenLayout;

		int x = 0, y = 0;
		if(AppUtils.isLargeScreen(screenLayout) || AppUtils.isExtraLargeScreen(screenLayout)) {
			x = mGlobalPos.centerX() - (mGlobalPos.width() / 2);
			y = mGlobalPos.centerY();
		} else {
			x = (int)mTop.getOriginalXPosition() + 50;
			y = mGlobalPos.centerY();

		}

		if(onConfettiListener != null)
			onConfettiListener.show(x, y);
	}

	/**
	 * Any previous animation is cancelled first. An infinite repeat count makes the tint loop
	 * until cancelAnimation; the listeners passed in are attached before start.
	 */
	private void animateBackgroundColorInternal(Integer colorFrom, Integer colorTo, boolean infinite, AnimationRepeatMode repeatMode, int startDelay, 
			int duration,  ValueAnimator.AnimatorUpdateListener animatorUpdateListener,Animator.AnimatorListener a) {
		
		cancelAnimation();
		mColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
		if(infinite)
			mColorAnimation.setRepeatCount(Animation.INFINITE);

		mColorAnimation.setRepeatMode(repeatMode.getMode());
		mColorAnimation.setDuration(duration);
		mColorAnimation.setStartDelay(startDelay);
		
		if (animatorUpdateListener != null){
			mColorAnimation.addUpdateListener(animatorUpdateListener);
		}
		
		if (a != null){
			mColorAnimation.addListener(a);
		}
		
		mColorAnimation.start();
	}

	/**
	 * Maps to Animation's repeat-mode constants, which are passed straight to
	 * ValueAnimator.setRepeatMode.
	 */
	enum AnimationRepeatMode {
		RESTART(Animation.RESTART),REVERSE(Animation.REVERSE);

		public int getMode() {
			return mMode;
		}

		private int mMode;

		AnimationRepeatMode(int mode) {
			mMode = mode;
		}
	}

	/**
	 * Picks the colour to pulse towards: a solved field goes from light to light, which is a
	 * steady tint; a wrong, non-empty entry pulses to light red; no entry pulses to gray. In
	 * reverse mode it pulses back and forth, starting after 1000 ms with 1200 ms each way.
	 */
	private void animateBackgroundColor() {
		Resources resources = mInputView.getResources();
		Integer toColor = resources.getColor(R.color.text_input_light);

		// cancel all animations
		// set solid background color
		// start flashing animation
		cancelAnimation();
		setDefaultBackgroundSolidColor();

		if (!isRightAnswered()) {
			if (mEnteredAnswer != null && !mEnteredAnswer.isEmpty()) {
				toColor = resources.getColor(R.color.text_input_light_red);
			} else {
				toColor = resources.getColor(R.color.text_input_gray);
			}
		}

		animateBackgroundColorInternal(resources.getColor(R.color.text_input_light),
		toColor, true, AnimationRepeatMode.REVERSE, 1000, 1200, new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			setBackgroundSolidColor((Integer) animation.getAnimatedValue());
		}
		}, null);
	}

	private void setDefaultBackgroundSolidColor() {
		if (mInputView == null)
			return;
		Integer toColor = mInputView.getResources().getColor(R.color.text_input_light);
		setBackgroundSolidColor(toColor);
	}

	/**
	 * A MULTIPLY colour filter tints the background drawable; white leaves it unchanged.
	 */
	private void setBackgroundSolidColor(int color) {
		Drawable mBackground = mInputView.getBackground();	 
		if (mBackground != null){
			mBackground.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
	}

	/**
	 * cancel() runs before the listeners are removed, so the animator's own cancel and end
	 * callbacks still fire during this call.
	 */
	private void cancelAnimation() {
		if(mColorAnimation != null) {
			mColorAnimation.cancel();
			mColorAnimation.removeAllUpdateListeners();
			mColorAnimation.removeAllListeners();
			mColorAnimation = null;
		}
	}

	private void removeTooltip() {

		if (mActiveTooltip == null)
			return;

		mActiveTooltip.dissmissPopover();
		mActiveTooltip = null;
	}

	/**
	 * Every path tells the listener that focus was lost, even when the field was never created.
	 */
	public void validateAnswer() {
		if (mInputView == null) {
			Log.d(TAG, "mInputView == null close");
			mTextInputItemListener.onFocuseChanged(false, mGlobalPos);
			return;
		}
		mTextInputItemListener.onFocuseChanged(false, mGlobalPos);

		// When nothing was edited, the flashing restarts for an unsolved field and an empty field
		// gets its idle background back; no result or mistake is reported.
		if (!mIsChanged) {
			if (!isRightAnswered()) {
        animateBackgroundColor();
      }
			if(mInputView.getText().toString().isEmpty()){
				setInputViewBackgroundResource();
			}
			return;
		} else {
			mIsChanged = false;
		}

		// Takes a snapshot of the text; isRightAnswered and the mistake log both use this value.
		mEnteredAnswer = mInputView.getText().toString();

		// An empty entry restores the flashing and idle background without reporting anything.
		if (mEnteredAnswer.isEmpty()) {
			animateBackgroundColor();
			setInputViewBackgroundResource();
			return;
		}

		boolean isRightAnswer = isRightAnswered(); 

		animateBackgroundColor();

		mTextInputItemListener.onTextEntered(isRightAnswer,	getShapeState());
		if (isRightAnswer) {

			// if we finished the game, remove all pending tooltips tasks
			removePendingTasks();

			// The solved answer is stored on the shape state, and TYPE_NULL stops further keyboard
			// input into the solved field.
			getShapeState().setTextInputCorrectAnswer(mEnteredAnswer);
			mInputView.setInputType(InputType.TYPE_NULL);

			mTextInputItemListener.onCompleted();

			animateBackgroundColorOnWriteAnswer(AnimationRepeatMode.RESTART, new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					setBackgroundSolidColor((Integer) animation.getAnimatedValue());
				}
			}, new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
				}
				
				// On the first repeat, cancelAnimation calls cancel(), which fires onAnimationEnd
				// before the listeners are removed. So the success flash plays one cycle and the
				// background ends up white.
				@Override
				public void onAnimationRepeat(Animator animation) {
					cancelAnimation();
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					setBackgroundSolidColor(Color.WHITE);
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					
				}
			});
			mInputView.clearFocus();
		}

		else {
			// A wrong entry is logged as a mistake, the next hint is built, and the listener hears
			// of the error.
			animateBackgroundColor();
			getShapeState().addMistake(mEnteredAnswer);

			buildToolTipAndNotifyListeners();

			if (mTextInputItemListener != null) {
				mTextInputItemListener.onErrorOccured();
			}
		}
	
	}

	private void removePendingTasks() {
		if(mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	private Handler getHandler() {
		if(mHandler == null) {
			mHandler = new Handler();
		}

		return mHandler;
	}

	/**
	 * Hints come from the first accepted answer only and are skipped in challenge mode. The state
	 * is created on the first call and kept afterwards, so each call reveals one more unrevealed
	 * character. For "dog", "___" can become "_o_". When nothing is left to reveal, the whole
	 * answer becomes the tooltip. Any created tooltip is posted as ShowTextInputToolTip after
	 * pending tasks are cleared.
	 */
	public void buildToolTipAndNotifyListeners() {

		if(checkForChallengeMode())
			return;
		
		if (mAnswers == null)
      return;

		String answer = mAnswers.get(0).trim();
		if(mTooltipText == null) {
			mTooltipText = new StringBuilder();
			for(int i=0; i<answer.length(); i++)
				mTooltipText.append("_");
		}
		if(mPossibleTooltipChars == null) {
			char[] answerChars = answer.toCharArray();
			mPossibleTooltipChars = new ArrayList<Character>();
			for(int i=0; i<answerChars.length; i++)
				mPossibleTooltipChars.add(answerChars[i]);
		}
		if(mToolTipsChars == null)
			mToolTipsChars = new ArrayList<Character>();

		// Lists the answer's characters that have not been revealed yet.
		List<Character> uncommon = getUncommonElementsList(mPossibleTooltipChars, mToolTipsChars);
		if(uncommon == null || uncommon.isEmpty()) {
			// every character has already been revealed,
			// adding the correct answer as tooltip
			mShapeState.getShape().setTooltipText(answer); 
			mActiveTooltip = new TooltipDrawer(mInputView.getContext(), mShapeState);
		}
		else {
			removeTooltip();
			int index = uncommon.size() != 1 ? uncommon.size() - 1 : 1;
			index = new Random().nextInt(index);
			Character ch = uncommon.get(index);
			mToolTipsChars.add(ch);

			// Rebuilds the mask by placing each revealed character at its position in the answer.
			for(int i=0; i<mToolTipsChars.size(); i++) {
				char currentCh = mToolTipsChars.get(i);
				index = answer.indexOf(currentCh);
				mTooltipText.setCharAt(index, currentCh);
			}

			if(!mToolTipsChars.isEmpty()) {
				mShapeState.getShape().setTooltipText(mTooltipText.toString());
				mActiveTooltip = new TooltipDrawer(mInputView.getContext(), mShapeState);
			}
		}
		
		if(mActiveTooltip != null) {

			removePendingTasks();
			EventBus.getDefault().post(new ShowTextInputToolTip(mActiveTooltip));
		}
	}

	/**
	 * Removes the current hint after SHOW_TOOLTIP_DELAY (5000 ms), replacing any task already
	 * pending on the handler.
	 */
	private void hideToolTip() {
		
		if(mInputView == null)
			return;

		removePendingTasks();
		getHandler().postDelayed(new Runnable(){
			@Override
			public void run() {
				removeTooltip();
			}
		}, SHOW_TOOLTIP_DELAY);
	}

	/**
	 * Returns the elements of list1 that are absent from list2, keeping order and duplicates;
	 * returns null if either list is null.
	 */
	private <T> List<T> getUncommonElementsList(List<T> list1, List<T> list2) {
		List<T> list = null;

		if(list1 != null && list2 != null) {
			list = new ArrayList<T>();
			for (T t : list1) {
				if (!list2.contains(t))
					list.add(t);
			}
		}

		return list;
	}

	/**
	 * In online speaking mode the popover is shown in its playback state before the recording
	 * plays; any exception skips playback and starts listening.
	 */
	private void playShapeAudio() {
		try {
			if (getSpeakingModeAndOnline()){
				popOver.safeShowPopover();
				popOver.SetAudioPlaybackState();
			}
			playAudio(getShapeState().getShape().getFilePathFirstRecording());
         
		} catch (Exception e) { 
			e.printStackTrace();
			startListeningOnSpeakingMode();
     }
	}
	
	public void cancelAudioPlaying(){
		releasePlayer();
	}

	/**
	 * The call is ignored while audio is already playing. The path's Uri string is checked as a
	 * file; a missing file or an IOException starts listening at once. Otherwise the player
	 * prepares asynchronously, starts when prepared, and starts listening when playback completes.
	 */
	private void playAudio(String path) {

		if (path == null)
			return;

		if (mPlayer != null && mPlayer.isPlaying())
            return;

		// Open Events
		registerEventBus();

		Uri audioUri = Uri.parse(path);

		releasePlayer();	

		mPlayer = new MediaPlayer();

		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try {
			File audioFile = new File(audioUri.toString());
			if (audioFile.exists()) {
				mPlayer.setDataSource(mContext.getApplicationContext(), audioUri);
				mPlayer.prepareAsync();
				
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						startListeningOnSpeakingMode();
					}
				});
			}
			else {
				startListeningOnSpeakingMode();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			startListeningOnSpeakingMode();
		}

		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mPlayer.start();
			}
		});
	}

	private void startListeningOnSpeakingMode(){
		if (getSpeakingModeAndOnline()){
			popOver.startListening();

		}
	}

	/**
	 * pause and stop can throw IllegalStateException in some player states; catching it lets
	 * release always run.
	 */
	private void releasePlayer() {
		if (mPlayer != null) {
			try {
				mPlayer.pause();
				mPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void bringTopToFront() {
		if (mTop != null) {
			mTop.bringToFront();
		}

	}

	public void setListener(TextInputListener listener) {
		mTextInputItemListener = listener;
	}

	/**
	 * Releases audio and animation and drops the listener, player reference and bus subscription;
	 * after this, callbacks that use the listener must not run.
	 */
	@Override
	public void finilize() {
		releasePlayer();
		cancelAnimation();
		mTextInputItemListener = null;
		mGamePlayer = null;
		releaseEventBus();
	}

	/**
	 * Subscribes only when the shape has a first recording; a non-null mEventBus also marks that
	 * registration was already done.
	 */
	private void registerEventBus() {
		if (getShapeState() == null)
			return;

		if (getShapeState().getShape().getFilePathFirstRecording() == null)
			return;
		if(mEventBus == null){
			mEventBus = EventBus.getDefault();
			if (!mEventBus.isRegistered(this)) {
				mEventBus.register(this);
			}
		}
	}

	private void releaseEventBus() {

		if(mEventBus != null) {
			if (mEventBus.isRegistered(this)) {
				mEventBus.unregister(this);
			}
			mEventBus = null;
		}
	}
	
	/**
	 * Acts only on an empty field: it restores the idle background, fades the field in and
	 * restarts the flashing.
	 */
	public void revertInputIfEmpty(){
		if(!mInputView.getText().toString().isEmpty())
			return;
		
		setInputViewBackgroundResource();
		
		//Animate again
		mInputView.clearFocus();
		mInputView.animate().alpha(1)
		.setDuration(500)
		.start();
		animateBackgroundColor();

	}
	
	public void setTextAnswer(ShapeState shapeState){
		
	}

}
