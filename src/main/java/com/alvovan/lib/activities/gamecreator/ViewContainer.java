/*
 * Builds and drives the game creator screen: it inflates the creator layout into the activity,
 * creates the trace-area and side-layout helpers, sizes the drawing area from the screen height,
 * and wires the photo grid to the activity. switchToState reconfigures the grid and trace area for
 * each editor state and then slides in that state's side-panel layout, sliding the currently shown
 * one out first. viewToAppear and viewToDisappear carry the layouts between the two animation
 * listeners. While a slide or a trace resize animation runs, state switches are refused.
 * setupAnimations runs in the constructor, so the animation fields exist before any switch.
 */
package com.alvovan.lib.activities.gamecreator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.repository.model.mutable.MutableQuestion;
import com.alvovan.lib.shelf.GameCreatorGrid;
import com.alvovan.lib.shelf.GameCreatorGridAdapter;
import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.utils.DeviceUtils;
import com.alvovan.lib.utils.UiHelper;

import it.alvovan.creator.R;

/**
 * This is a helper container class for the GameCreatorActivity.
 * It handles the trace area of the creator, grid view and side layout.
 **/
class ViewContainer {

	//**********  Constants  **********//

	private static final String TAG = ViewContainer.class.getSimpleName();

	/**
	 * The drawing area keeps a 4:3 width-to-height shape, with the width derived from the height
	 * in setLayoutParams.
	 */
	private static final int WIDTH_RATIO = 4;
	private static final int HEIGHT_RATIO = 3;

	//**********  Members  **********//

	GameCreatorActivity mActivity;

	// Trace area
	TraceViewContainer traceContainer;

	// Side layout
	SideLayoutContainer sideLayoutContainer;

	// Grid
	private GameCreatorGrid gridView;

	// Parent view
	private ViewGroup parentView;

	// Offset
	int NORMAL_LEFT_OFFSET = 1;
	/**
	 * These start at 1 and are replaced in the constructor with pixel values converted from dp;
	 * getMinOffset picks one by creator state.
	 */
	int PHOTO_LEFT_OFFSET = 1;
	int QUESTION_AUDIO_LEFT_OFFSET = 1;
	int QUESTION_PATH_LEFT_OFFSET = 1;
	int READING_LEFT_OFFSET = 1;

	// Animation
	private Animation slideLeftAnimation;
	/**
	 * viewToAppear is the side layout being brought in; viewToDisappear is the one currently on
	 * screen, slid out before the next appears, and stays null until the first slide-in ends.
	 */
	Animation slideRightAnimation;
	ViewGroup viewToAppear;
	ViewGroup viewToDisappear;
	
    /**
     * Last state passed to switchToState, read by showFingerAnimation; null until the first
     * switch.
     */
    private GameCreatorActivity.State mState;
	private LinearLayout mDrawingAreaLayout;
	private LinearLayout.LayoutParams mDrawingAreaLayoutParams;
	/**
	 * Set once the finger hint has been scheduled in QUESTION_SHAPE and cleared on entering
	 * NORMAL, so the hint shows once per visit to shape questions.
	 */
	private boolean mAlreadyShownFingerAnimation;

	//**********  Constructors  **********//

	ViewContainer(GameCreatorActivity activity) {
		mActivity = activity;
		// Get parent view
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and then installed as the content view, so the later
		// findViewById calls in this class can resolve.
		parentView = (ViewGroup) inflater.inflate(R.layout.game_creator_layout, null, false);
		activity.setContentView(parentView);
		
		// Init sub views
		traceContainer = new TraceViewContainer(activity, this);
		sideLayoutContainer = new SideLayoutContainer(activity, this);
		// setLayoutParams and setupGridView both look up views in the activity, so they must run
		// after setContentView above.
		setLayoutParams();
		
		// Init grid view
		setupGridView();
		
		// Setup animations
		setupAnimations();
		
		// Setup offsets
		NORMAL_LEFT_OFFSET = (int) AppUtils.convertDpToPixel(100, activity.getResources());
		// The cast to int drops any fractional pixel from the dp conversion.
		PHOTO_LEFT_OFFSET = (int) AppUtils.convertDpToPixel(150, activity.getResources());
		QUESTION_AUDIO_LEFT_OFFSET = (int) AppUtils.convertDpToPixel(150, activity.getResources());
		QUESTION_PATH_LEFT_OFFSET = (int) AppUtils.convertDpToPixel(100, activity.getResources());
		READING_LEFT_OFFSET = (int) AppUtils.convertDpToPixel(150, activity.getResources());
	}

	//**********  Public API  **********//

	public void showTraceAfterFirstShape() {
		// Guarded so the call is a no-op if the trace container is absent.
		if (traceContainer != null) {
			traceContainer.showTraceAfterFirstShape();
		}
	}

	//**********  Helpers  **********//

	private int getMinOffset() {
		// Reads the activity's current state, not mState; PUZZLE, SOUNDBOARD and TEXT_INPUT reuse
		// the question-path offset, and UNDEFINED gives 0.
		GameCreatorActivity.State currentState = mActivity.getCurrentState();
		switch (currentState) {
			case UNDEFINED:
				return 0;
			case NORMAL:
				return NORMAL_LEFT_OFFSET;
			case PHOTO:
				return PHOTO_LEFT_OFFSET;
			case QUESTION_AUDIO:
				return QUESTION_AUDIO_LEFT_OFFSET;
			case QUESTION_SHAPE:
				return QUESTION_PATH_LEFT_OFFSET;
			case READING:
				return READING_LEFT_OFFSET;
			case PUZZLE:
				return QUESTION_PATH_LEFT_OFFSET;
			case SOUNDBOARD:
				return QUESTION_PATH_LEFT_OFFSET;
			case TEXT_INPUT:
				return QUESTION_PATH_LEFT_OFFSET;
		}
		// Reached for any state without a case above.
		return 0;
	}

	void updateChallengeButton(Game game) {
		sideLayoutContainer.updateChallengeButton(game);
	}

	boolean switchToState(GameCreatorActivity.State newState, MutableActivityType activity, MutableQuestion question) {
		ViewGroup toAppear = null;
		
		// Returns false without touching state or views while an animation is running, so the
		// caller can tell the switch was dropped.
		if (isAnimationRunning()) return false;

		GameCreatorActivity.State prevState = mState;
		// mState is updated before the slide-out, so showFingerAnimation, run when the slide-out
		// ends, sees the new state.
		mState = newState;
		
		switch (newState) {
			case NORMAL:
				// Clearing the flag lets the finger hint show again on the next visit to
				// QUESTION_SHAPE.
				mAlreadyShownFingerAnimation = false;
				sideLayoutContainer.updatePlayGameButtonState(mActivity.canPlayGame());
				sideLayoutContainer.setQuestionListAdapter(null);
				traceContainer.hideTraceView();
				// NORMAL is the only state that enables the grid; every other case disables it,
				// which blocks grid clicks.
				enableGrid();
				break;
			case PHOTO:
				disableGrid();
				traceContainer.disableTrace();
				traceContainer.setTraceImageIfNeeded();
				sideLayoutContainer.setQuestionListAdapter(mActivity.createQuestionAdapter());
				traceContainer.showTraceView();
				break;
			case QUESTION_AUDIO:
				sideLayoutContainer.resetBackButtons();
				disableGrid();
				traceContainer.disableTrace();
				traceContainer.setTraceImageIfNeeded();
				// question must be non-null here, since its points are handed to the trace area.
				traceContainer.setShapePoints(question.getPoints());
				sideLayoutContainer.setupQuestionSublayouts();
				traceContainer.showTraceView();
				break;
			case QUESTION_SHAPE:
				sideLayoutContainer.resetBackButtons();
				disableGrid();
				traceContainer.enableTrace();
				traceContainer.setTraceImageIfNeeded();
				sideLayoutContainer.setupTraceSublayout();
				traceContainer.showTraceView();
				break;
			case READING:
				sideLayoutContainer.resetBackButtons();
				disableGrid();
				traceContainer.disableTrace();
				traceContainer.setTraceImageIfNeeded();
				traceContainer.showTraceView();
				sideLayoutContainer.updateReadingButton();
				sideLayoutContainer.updateRecordButtonTitle();
				break;
			case PUZZLE:
				sideLayoutContainer.resetBackButtons();
				disableGrid();
				traceContainer.enableTrace();
				traceContainer.setTraceImageIfNeeded();
				// PUZZLE, SOUNDBOARD and TEXT_INPUT all pass the given activity type to the trace
				// area; the other states ignore that argument.
				traceContainer.processShapesFrom(activity, true);
				traceContainer.showTraceView();
				sideLayoutContainer.updatePuzzleButton();
				sideLayoutContainer.updateRecordButtonTitle();
				break;
			case SOUNDBOARD:
				sideLayoutContainer.resetBackButtons();
				disableGrid();
				traceContainer.enableTrace();
				traceContainer.setTraceImageIfNeeded();
				traceContainer.processShapesFrom(activity, true);
				traceContainer.showTraceView();
				sideLayoutContainer.updateSoundboardButton();
				sideLayoutContainer.updateRecordButtonTitle();
				break;
			case TEXT_INPUT:
				sideLayoutContainer.resetBackButtons();
				disableGrid();
				traceContainer.enableTrace();
				traceContainer.setTraceImageIfNeeded();
				traceContainer.processShapesFrom(activity, true);
				traceContainer.showTraceView();
				sideLayoutContainer.updateRecordButtonTitle();
				sideLayoutContainer.updateTextInputButton();
				break;
		}

		// Runs for every state, so a state with no case above still gets its side layout swapped
		// in.
		toAppear = sideLayoutContainer.getLayoutForState(newState);
		animateViewIn(toAppear);
		
		return true;
	}

    //**********  Getters & Setters   **********//

	ViewGroup getParentView() {
		return parentView;
	}

	//**********  Grid handling   **********//

	/**
	 * Set up grid view.
	 */
	private void setupGridView() {

		// The view with this id must be a GameCreatorGrid, or the cast throws.
		gridView = (GameCreatorGrid) mActivity.findViewById(R.id.movable_grid);
		
		gridView.setQuestionDialog(mActivity.getQuestionDialog());
		// Photo selection and deletion from the grid are forwarded unchanged to the activity.
		gridView.setGameAction(new GameCreatorGrid.GameEdit() {

			@Override
			public void selectPhoto(MutablePhoto photoModel, View photoView) {
				mActivity.selectPhoto(photoModel, photoView);			
			}

			@Override
			public void deletePhoto(MutablePhoto photoModel) {
				mActivity.deletePhoto(photoModel);
			}
			
		});
		gridView.setClickListener((view -> {					
			// Clicks are ignored while the grid is disabled, which is every state except NORMAL.
			if (!gridView.isEnabled()) 
				return;

			// The clicked view's tag must be a PhotoViewWrapper; only the add-photo cell reacts
			// here, by opening the artist activity.
			GameCreatorGridAdapter.PhotoViewWrapper viewTag = (GameCreatorGridAdapter.PhotoViewWrapper)view.getTag();
			if (viewTag.isAddPhotoView()) {
				mActivity.openArtistActivity();
			}			
		}));
		
		gridView.setBackgroundColor(Color.LTGRAY);
	}

	void updateGridWithName(String name) {
		// The grid data is refreshed before the name is written into its text field.
		gridView.notifyDataSetChanged();		
		gridView.getEditText().setText(name);
	}

	/**
	 * Disables grid view.
	 */
	private void disableGrid() {
		gridView.setEnabled(false);
	}

	/**
	 * Enables grid view.
	 */
	private void enableGrid() {
		gridView.setEnabled(true);
	}

	/**
	 * Updates grid on UI thread.
	 */
	void updateGridOnUiThread() {
		// Posting to the main looper lets callers on other threads request a refresh; the update
		// runs later, not before this method returns.
		new Handler(Looper.getMainLooper()).post(this::updateGrid);
	}

	/**
	 * Updates grid.
	 */
	void updateGrid() {
		gridView.notifyDataSetChanged();
	}

	/**
	 * Hides grid view.
	 */
	void hideGridView() {
		gridView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows grid view.
	 */
	void showGridView() {
		gridView.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets adapter to grid view.
	 *
	 * @param adapter Adapter to set.
	 */
	void setGridAdapter(GameCreatorGridAdapter adapter) {
		gridView.setAdapter(adapter);
	}

	//**********  Miscellaneous   **********//

	/**
	 * Returns whether grid view is in edit mode.
	 *
	 * @return Edit mode.
	 */
	boolean isEditMode() {
		return gridView.isEditMode();
	}

	/**
	 * Sets edit mode to grid view.
	 *
	 * @param editMode Edit mode to set.
	 */
	void setEditMode(boolean editMode) {
		gridView.setEditMode(editMode);
		sideLayoutContainer.updateEditButtonState();		
	}

	/**
	 * Updates UI due to book cover type.
	 *
	 * @param bookCoverInt Book cover int value.
	 */
	void updateUIDueToBookCoverType(int bookCoverInt) {
		// The integer is mapped to a cover type to pick the background color, while the side
		// layout receives the raw integer.
		BookCoverType.Type bookCoverType = BookCoverType.typeWithInt(bookCoverInt);
		parentView.setBackgroundColor(BookCoverType.colorForType(bookCoverType));
		sideLayoutContainer.updateUIDueToBookCoverType(bookCoverInt);		
	}

	/**
	 * Returns edited string from grid text view.
	 *
	 * @return Name given to the edited game play.
	 */
	String getEnteredGameName() {
		return gridView.getEditText().getText().toString();
	}


	void switchEditMode() {
		// Goes through setEditMode so the edit button state is refreshed along with the grid.
		setEditMode(!isEditMode());
	}

	//**********  Helpers  **********//

	private void setLayoutParams() {
		// Get device height
		int height = DeviceUtils.getDeviceMetrics(getParentView().getContext().getResources().getDisplayMetrics()).getHeight();
		
		// If necessary, use the real display height (it may include the area
		// taken by virtual navigation controls)
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// getRealSize includes space taken by on-screen navigation controls; the larger of the
			// two heights is kept.
			Display d = mActivity.getWindowManager().getDefaultDisplay();
			Point p = new Point();
			d.getRealSize(p);
			int realHeight = p.y;
			if (realHeight > height)
				height = realHeight;
		}
		
		// Get width
		int width = (int) (height / HEIGHT_RATIO * WIDTH_RATIO);
		
		// The division is integer and runs first: height 1080 gives 1080 / 3 = 360, times 4 =
		// 1440; height 1000 gives 333 * 4 = 1332.
		mDrawingAreaLayoutParams = new LinearLayout.LayoutParams(width, height);
		
		// Set layout params
		mDrawingAreaLayout = (LinearLayout) mActivity.findViewById(R.id.gameCreatorDrawingArea); 
		mDrawingAreaLayout.setLayoutParams(mDrawingAreaLayoutParams);
	}

	boolean isAnimationRunning() {
		// An animation counts as running only between its start and end; one never started, or
		// already finished, counts as idle.
		boolean isSlideRightAnimationRunning = slideRightAnimation.hasStarted() && !slideRightAnimation.hasEnded();
		boolean isSlideLeftAnimationRunning = slideLeftAnimation.hasStarted() && !slideLeftAnimation.hasEnded();
		
		return isSlideRightAnimationRunning || isSlideLeftAnimationRunning || traceContainer.isResizeAnimationRunning();
	}

	/**
	 * Animate view into a side layout container.
	 *
	 * @param toAppear New view to appear.
	 */
	private void animateViewIn(ViewGroup toAppear) {
		this.viewToAppear = toAppear;
		// If a layout is on screen, it slides out first and the slide-out listener starts the
		// slide-in; on the first switch the new layout slides in at once.
		if (viewToDisappear != null) {
			viewToDisappear.startAnimation(slideLeftAnimation);
		} else {
			viewToAppear.startAnimation(slideRightAnimation);
		}
	}

	/**
	 * Setup animations.
	 */
	private void setupAnimations() {
		// Anim sequence
		slideLeftAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.hide_to_left);
		slideRightAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.show_to_right);

		// Slide out animation
		slideLeftAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				if (viewToAppear != null) {
					// The slide-in starts 300 ms after the slide-out ends; viewToAppear is read
					// when the delayed action runs, not when it is posted.
					viewToDisappear.postDelayed(() -> viewToAppear.startAnimation(slideRightAnimation), 300);
				}

				// The outgoing layout is removed from layout and the field cleared before the next
				// slide-in can set it again.
				viewToDisappear.setVisibility(View.GONE);
				viewToDisappear = null;

				// Shown after the slide-out, so the hint follows the panel change rather than a
				// first-time slide-in.
				showFingerAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {}

			@Override
			public void onAnimationStart(Animation arg0) {
				// The outgoing layout is disabled so it takes no input while sliding away.
				new UiHelper().setViewGroupEnabled(viewToDisappear, false);
			}
		});

		// Slide in animation
		slideRightAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				// The layout that just appeared becomes the one to slide out on the next switch.
				viewToDisappear = viewToAppear;
				// After a further 300 ms the new layout is enabled and its buttons refreshed,
				// including play-game availability.
				new Handler().postDelayed(() -> {
					new UiHelper().setViewGroupEnabled(viewToAppear, true);
					// Update button state
					sideLayoutContainer.updatePlayGameButtonState(mActivity.canPlayGame());
					sideLayoutContainer.updateLayouts();
				}, 300);
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			
			@Override
			public void onAnimationStart(Animation arg0) {
				// Made visible before it moves and kept disabled until the slide-in finishes.
				viewToAppear.setVisibility(View.VISIBLE);
				new UiHelper().setViewGroupEnabled(viewToAppear, false);
			}
		});
	}

	//**********  Animations  **********//
	
	final void showFingerAnimation() {
		// No hint before any state is set, or in READING or QUESTION_AUDIO; in QUESTION_SHAPE the
		// flag below limits it to once, while the other states show it on every switch.
		boolean appearAtState = 
			(!mAlreadyShownFingerAnimation) && 
				((mState != null) && 
					(mState != GameCreatorActivity.State.READING) &&					
					(mState != GameCreatorActivity.State.QUESTION_AUDIO));
		if (!appearAtState) {
			return;
		}
		if (mState == GameCreatorActivity.State.QUESTION_SHAPE) {
			mAlreadyShownFingerAnimation = true;
		}
		// Show animation
		parentView.postDelayed(() -> {
			if (traceContainer != null) {
				traceContainer.startTraceAnimation();
			}
		}, 1000);
	}

}
