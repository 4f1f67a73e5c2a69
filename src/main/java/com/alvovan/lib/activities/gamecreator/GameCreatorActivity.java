/*
 * Edits a game made of photos: each photo gets one engine (a list of questions, or a single
 * reading, puzzle, soundboard or text-input activity), and the user records audio prompts, answers
 * and shape sounds, traces answer shapes, and picks music and a cover before saving, playing or
 * sharing. Screen changes go through switchToState, and currentState changes only when the view
 * container accepts the switch. The selected photo, question, activity type and shape decide which
 * object each recording or playback uses. Recording and playback are toggles driven by
 * currentRecordType and currentPlayType, with a one-second Handler tick as the timer. Saving runs
 * on an AsyncTask and then runs a callback, which is how going home, playing and sharing proceed.
 */
package com.alvovan.lib.activities.gamecreator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dorviren.mp3.Mp3Record;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.adapters.QuestionArrayAdapter;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.dialogs.QuestionDialog;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.listeners.ShareListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.purchase.events.ShowSaveGamePopupEvent;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.BackgroundMusic;
import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.repository.model.mutable.MutableQuestion;
import com.alvovan.lib.repository.model.mutable.MutableShape;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;
import com.alvovan.lib.shelf.GameCreatorGridAdapter;
import com.alvovan.lib.util.SaveGamePopupUtils;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.PermissionUtil;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.views.popovers.ChallengeModeConfiguratingPopover;
import com.alvovan.lib.views.popovers.ChooseEnginePopover;
import com.alvovan.lib.views.popovers.EditShapePopover;
import com.alvovan.lib.views.popovers.MusicPopover;
import com.alvovan.lib.views.popovers.PuzzleSettingsPopover;
import com.alvovan.lib.views.popovers.ReadingSettingsPopover;
import com.alvovan.lib.views.popovers.SoundboardSettingsPopover;
import com.alvovan.lib.views.popovers.TextInputSettingsPopover;

import de.greenrobot.event.EventBus;

import it.alvovan.creator.R;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Subclasses supply the artist activity class, the play launch, the play activity class and the
 * confirmation dialog; everything else is shared here.
 */
public abstract class GameCreatorActivity extends CreatorActivityPrototype implements LoginStatusListener {
	
	private static final String TAG = GameCreatorActivity.class.getSimpleName();
	/**
	 * Non-final aliases of the prototype's intent-extra keys; onCreate reads the game path and
	 * store id under these names.
	 */
	public static String GAME_TO_EDIT = CreatorActivityPrototype.GAME_TO_EDIT;
	public static String GAME_TO_EDIT_STORE_PK = CreatorActivityPrototype.GAME_TO_EDIT_STORE_PK;
	
	/**
	 * Matched in onActivityResult to pick up the image returned by the artist activity.
	 */
	private static final int REQUEST_CODE_ARTIST = 1;
	/**
	 * getDefaultBackgroundMusic compares these against music titles with equals, so they must
	 * match a title exactly.
	 */
	public static final String QUIZ_DEFAULT_MUSIC_NAME = "Cuckoo to You";
	public static final String NON_QUIZ_DEFAULT_MUSIC_NAME = "No Music";
	
	GameCreatorGridAdapter gameGridAdapter;
	ViewContainer viewContainer;
	/**
	 * Kept when returning to NORMAL, so removeEmptyActions can still tidy this photo when another
	 * photo is tapped or the user goes home.
	 */
	private MutablePhoto mSelectedPhoto = null;
	/**
	 * Question and activity type are cleared by switchToState(NORMAL); recordings and playback
	 * look at the question first, then the activity type.
	 */
	private MutableQuestion mSelectedQuestion = null;
	private MutableActivityType mSelectedActivityType = null;
	/**
	 * Set only by the shape popover's startRecording and startPlaying, before the SHAPE branch of
	 * the audio toggles reads it.
	 */
	private MutableShape mSelectedShape = null;
	private String mEditedGamePath;
	private String mEditedGameStoreId;
	/**
	 * Shared by the loading spinner and the save spinner; dismissProgressDialog sets it back to
	 * null.
	 */
	private ProgressDialog progressDialog;
	private State currentState = State.NORMAL;
	/**
	 * Non-null while the shape popover is shown; back press, and a first recording for a shape,
	 * close it and clear it.
	 */
	private EditShapePopover editShapePopover;

	/**
	 * Reads the album through gameGridAdapter, so it only works after onCreate has created the
	 * adapter.
	 */
	public boolean isQuizModeEnabled(){
		return gameGridAdapter.getGame().getAlbum().isQuizModeEnabled();
	}
	
	@Override
	public ViewGroup parentView(){ 
		return viewContainer.getParentView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed, so onLogin can restart sharing after a login started from
		// here; onPause removes it to keep the pair balanced.
		LoginManager.getInstance().registerListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LoginManager.getInstance().unregisterListener(this);
	}
	
	@Override
	public void updateChallengeButton(Game game) {
		viewContainer.updateChallengeButton(game);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must exist before switchToState, which hands the layout change to the container.
		viewContainer = new ViewContainer(this);
		
		// Entering NORMAL also calls switchRecordingAudio(true), which returns at once because
		// currentRecordType starts as UNDEFINED.
		switchToState(State.NORMAL);
		
		Bundle extras = getIntent().getExtras();
		// Without extras both values stay null and a new, empty game is edited.
		mEditedGamePath = (extras == null) ? null : extras.getString(GAME_TO_EDIT);
		mEditedGameStoreId = (extras == null) ? null : extras.getString(GAME_TO_EDIT_STORE_PK);
		MutableGame game = null;
		
		if (mEditedGamePath != null) {
			
			//We should update the challenge button if we are loading an existing game
			Game gameToShow = (Game) Repository.getInstance().getDownloadedItem(mEditedGamePath);
			updateChallengeButton(gameToShow);
			
			// The mutable game's album fills in later; the observer below waits for it before
			// refreshing the screen.
			game = MutableGame.editGameWithPath(mEditedGamePath);
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.Loading));
			progressDialog.show();
			// Outside touches are ignored, so only the back key cancels, and the cancel listener
			// then finishes the activity.
			progressDialog.setCanceledOnTouchOutside(false);
			
			final GameCreatorActivity activity = this;
			final MutableGame loadingGame = game;
			progressDialog.setOnCancelListener(dialog -> {
                activity.dismissProgressDialog();
                activity.cancelLoadingGame(loadingGame);
            });
			
			// Called on each notification from the game, but acts only once the album reports
			// loaded, then removes itself so the refresh runs a single time.
			game.addObserver(new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					if (loadingGame.getAlbum() != null && loadingGame.getAlbum().isLoaded())
					{
						loadingGame.deleteObserver(this);

						// runOnUiThread posts the refresh to the main thread whatever thread sent
						// the notification.
						runOnUiThread(() -> {
                            GameCreatorActivity.this.updateMusicList(loadingGame);
                            GameCreatorActivity.this.viewContainer.updateGridWithName(loadingGame.getName());
                            GameCreatorActivity.this.viewContainer.updateUIDueToBookCoverType(gameGridAdapter.getGame().getCoverType());
                            GameCreatorActivity.this.viewContainer.sideLayoutContainer.updatePlayGameButtonState(canPlayGame());
                            GameCreatorActivity.this.dismissProgressDialog();
                        });
					}
                }
			});
		}
		
		initBgMusicList();
		// A null game (no path in the extras) lets the adapter build a fresh game itself.
		setupGameGridAdapter(game);
		viewContainer.updateUIDueToBookCoverType(gameGridAdapter.getGame().getCoverType());
		
		// When the activity is started with a data URI, that image is added to the grid as a photo
		// straight away.
		if (getIntent().getData() != null){
			gameGridAdapter.addBitmap(ImageUtils.getRotatedBitmapFromFile(getRealPathFromURI(getIntent().getData())));
		}
		
		viewContainer.updateGridOnUiThread();
	}
	
	/**
	 * Turns a content URI into a file path by reading the MediaStore DATA column; if the provider
	 * returns no cursor, it falls back to the URI's own path. Returns null for a null URI.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		  if (contentUri != null){
			  Log.d(TAG, "getRealPathFromURI: " + contentUri.getPath());
		  }else{
			  return null;
		  }

		  String[] proj = { MediaStore.Images.Media.DATA };
		  Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		  
		  // The host rewrite runs after the query, so it changes only the path returned when the
		  // cursor is null.
		  if(contentUri.toString().startsWith("content://com.android.gallery3d.provider")){
		   // use the com.google provider, not the com.android provider.
			  contentUri = Uri.parse(contentUri.toString().replace("com.android.gallery3d","com.google.android.gallery3d"));
		  }
		  
		  String result = null;
		if (cursor == null) {
			result = contentUri.getPath();
			  Log.d(TAG, "getRealPathFromURI cursor null " + result);
		} else { 
			// Only the first row is read and the cursor is closed before returning.
			cursor.moveToFirst(); 
			int column_idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			result = cursor.getString(column_idx);
			cursor.close();
			 Log.d(TAG, "getRealPathFromURI cursor exists " + result);
		}
		  return result;
	}

	/**
	 * Routes popover actions into the same audio toggles as the side buttons, and anchors the
	 * popover to a 30 by 30 rectangle at the shape's top-right corner in screen space.
	 */
	void showEditShapePopover(MutableShapeState shapeState){
		
		EditShapePopover.EditShapeListener editShapeListener = new EditShapePopover.EditShapeListener() {
			
			@Override
			public void textInputAnswerEntered(ShapeState shapeState) {
				viewContainer.traceContainer.setTextInputAnswer(shapeState);
			}
			
			@Override
			public void stop(MutableShapeState state) {
				
				// A stop tap ends a recording in progress (saving it) or otherwise toggles
				// playback off.
				if(isRecording()){
					switchRecordingAudio();
				}else{
					switchCurrentAudioPlay();
				}
			}
			
			@Override
			public void startRecording(MutableShapeState state) {
				// Shape and record type are set before the toggle so switchRecordingAudio takes
				// its SHAPE branch; the toggle still needs a selected question or activity type.
				mSelectedShape = state.getShape();
				currentRecordType = AudioType.SHAPE;
				switchRecordingAudio();
			}
			
			@Override
			public void startPlaying(MutableShapeState state) {
				mSelectedShape = state.getShape();
				currentPlayType = AudioType.SHAPE;
				switchCurrentAudioPlay();
			}
			
			@Override
			public void shapeLinked() {
				// Linking or deleting a shape changes the current activity's shapes, so the trace
				// view redraws them.
				viewContainer.traceContainer.processShapesFrom(mSelectedActivityType, false);
			}
			
			@Override
			public void shapeDeleted() {
				viewContainer.traceContainer.processShapesFrom(mSelectedActivityType, false);
			}
			
			@Override
			public boolean isRecording() {
				return recorder.isRecording();
			}
			
			@Override
			public boolean isPlaying(){
				return audioPlayer.isPlaying();
			}
		};
	
		// The trace view reports its offsets on screen and the scale applied to the photo.
		Pair<int[], Float> measures = viewContainer.traceContainer.getPresentationData();
		
		int[] offsets = measures.first;
		float scale = measures.second;
		
		Point point = shapeState.getTopRightPoint();
		if (point == null) { Log.e(TAG, "showEditShapePopover null point"); return;}
		float startX = point.getIntX();
		float startY = point.getIntY();
		
		// Shape position plus its scaled translation, relative to the trace view offsets
		float[] t = shapeState.getTranslate();
		
		// Example: top-right point (100, 50), translate (10, 20), scale 2 and offsets (5, 5) give
		// left 100+20+5 = 125 and top 50+40+5 = 95, so the anchor spans 125..155 by 95..125.
		int left = (int) (startX + t[0] * scale + offsets[0]);
		int top = (int) (startY + t[1] * scale + offsets[1]);
		Rect location = new Rect(left, top, left + 30, top + 30);
		
		editShapePopover = EditShapePopover.showPopover(this, parentView(), location, editShapeListener, shapeState, mSelectedActivityType, gameGridAdapter.getGame().getAlbum().getPhotos());
	}
	
	/**
	 * Screens of the editor; the view container decides what each one shows.
	 */
	public enum State {
		UNDEFINED,
		NORMAL,
		PHOTO,
		QUESTION_AUDIO, 
		QUESTION_SHAPE,
		READING, 
		PUZZLE,
		SOUNDBOARD,
		TEXT_INPUT
	}
	
	/**
	 * Going to NORMAL cancels any recording (its file is deleted) and clears the question and
	 * activity type, but keeps the selected photo. currentState is updated only when the container
	 * accepts the switch.
	 */
	private void switchToState(final State state){
		if (state == State.NORMAL){
			//STOP REC IF NEED
			switchRecordingAudio(true);
			mSelectedActivityType = null;
			mSelectedQuestion = null;
		}
		
		if (viewContainer.switchToState(state, mSelectedActivityType, mSelectedQuestion)){
			currentState = state;
		}
			
	}
	
	/**
	 * Needs a selected photo; returns just the bitmap from the photo's pair, or null when the
	 * photo has none.
	 */
	Bitmap getBitmapFor(int traceWidth, int traceHeight){
		Pair<Bitmap, ?> result = mSelectedPhoto.getBackgroundImage(traceWidth, traceHeight);
		if (result == null) return null;
		return result.first;
	}
	
	/**
	 * The dim layer is drawn for every engine except reading, and also when no photo is selected.
	 */
	boolean shouldDrawDim(){
		return mSelectedPhoto == null || mSelectedPhoto.getEngineType() != Photo.EngineType.READING_ENGINE;
	}

	/**
	 * Ignored during animations. An empty photo offers the engine chooser; otherwise the photo
	 * opens on its engine's screen, with question photos going to their question list.
	 */
	private void photoTapped(final MutablePhoto photo) {
		if (photo == null) return;
		if (viewContainer.isAnimationRunning()){
			return;
		}
		
		// The photo being left is tidied before the selection moves on.
		if (mSelectedPhoto != null) {
			mSelectedPhoto.removeEmptyActions();
		}
		mSelectedPhoto = photo;
		
		// A photo with no questions and no activities has no engine yet.
		if (photo.getQuestions().isEmpty() && photo.getActivities().isEmpty()){
			activePopover = ChooseEnginePopover.showPopover(this, parentView(), viewToAnimateFrom, new ChooseEnginePopover.ChooseEngineListener() {
                @Override
                public void readingSelected() {
                    showReading();
                }

                @Override
                public void questionSelected() {
                    addQuestion();
                }

                @Override
                public void puzzleSelected() {
                    showPuzzle();
                }

                @Override
                public void soundboardSelected() {
                    showSoundboard();
                }

                @Override
                public void textInputSelected() {
                    showTextInput();
                }
            });
			return;
		}
		
		switch (photo.getEngineType()) {
		case QUESTION_ENGINE:
			switchToState(State.PHOTO);
			break;
		case READING_ENGINE:
			showReading();
			break;
		case PUZZLE_ENGINE:
			showPuzzle();
			break;
		case SOUNDBOARD_ENGINE:
			showSoundboard();
			break;
		case TEXT_INPUT_ENGINE:
			showTextInput();
			break;
		default:
			showNotSupported();
			break;
		}
		
	}

	private void showNotSupported() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(true);
		alertDialog.setMessage(getString(R.string.this_feature_is_not_available_on_alvovan_at_the_moment));
		// A null listener means the button just closes the dialog.
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK), (DialogInterface.OnClickListener)null);
		alertDialog.show();
	}

	/**
	 * The non-question engines use one activity per photo at index 0; the add call creates it on
	 * the first visit, and later visits reuse it.
	 */
	private void showReading(){
		
		if (mSelectedPhoto.getActivities().size() == 0){
			mSelectedPhoto.addReadingActivity();
		}
		mSelectedActivityType = (MutableActivityType) mSelectedPhoto.getActivities().get(0);
		
		switchToState(State.READING);
	}
	
	private void showPuzzle() {
		
		// Same pattern as showReading: create the puzzle activity once, then select index 0.
		if (mSelectedPhoto.getActivities().size() == 0){
			mSelectedPhoto.addPuzzleActivity();
		}
		mSelectedActivityType = (MutableActivityType) mSelectedPhoto.getActivities().get(0);
		
		switchToState(State.PUZZLE);
	}
	
	private void showSoundboard() {
		
		// Same pattern for the soundboard activity.
		if (mSelectedPhoto.getActivities().size() == 0){
			mSelectedPhoto.addSoundboardActivity();
		}
		mSelectedActivityType = (MutableActivityType) mSelectedPhoto.getActivities().get(0);
		
		switchToState(State.SOUNDBOARD);
	}
	
	private void showTextInput() {
		
		// Same pattern for the text-input activity.
		if (mSelectedPhoto.getActivities().size() == 0){
			mSelectedPhoto.addTextInputActivity();
		}
		mSelectedActivityType = (MutableActivityType) mSelectedPhoto.getActivities().get(0);
		
		switchToState(State.TEXT_INPUT);
	}
	

	/**
	 * Selecting a question opens its audio screen, where the prompt, answer and wrong-answer
	 * sounds are recorded.
	 */
	void questionTapped(final MutableQuestion question){
		mSelectedQuestion = question;
		switchToState(State.QUESTION_AUDIO);
	}
	
	/**
	 * The new question is created on the selected photo and opened at once.
	 */
	void addQuestion(){
		questionTapped(mSelectedPhoto.addQuestion());
	}

	/**
	 * Back is handled in order: ignored during animations, then closes the shape popover
	 * (cancelling a shape recording), then any other popover, then leaves the current screen for
	 * the grid, and only from the grid goes home.
	 */
	@Override
	public void onBackPressed() {
		
		if (viewContainer.isAnimationRunning()){ 
			Log.i(TAG, "Animation is running. onBackPressed cancelled");
			return;
		}
		
		if (editShapePopover != null && editShapePopover.getParent() != null){
			if (currentRecordType == AudioType.SHAPE){
				// Cancelling deletes the partial shape recording instead of saving it.
				switchRecordingAudio(true);
			}
			if (editShapePopover != null){
				editShapePopover.releaseListener();
				editShapePopover.dissmissPopover(true);
			}
			editShapePopover = null;
			return;
		}
		
		if (dismissActivePopover()) return;
		// From any screen other than the grid, back tidies the photo and returns to the grid.
		if (mSelectedPhoto != null && currentState != State.NORMAL){
			mSelectedPhoto.removeEmptyActions();
			switchToState(State.NORMAL);
		}
		else{
			goHome();
		}
		
		
	}
	
	private boolean hasActivePopover() {
		// A popover counts as active only while it is still attached to a parent view.
		return activePopover != null && activePopover.getParent() != null;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches outside the active popover close it, and the touch is still dispatched to the
		// views underneath.
		if (activePopover != null && !activePopover.isPopoverTouched(ev)){
			dismissActivePopover();
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Returns true when it closed a popover, which lets onBackPressed consume the key.
	 */
	public boolean dismissActivePopover(){
		if (activePopover != null && activePopover.getParent() != null){ 
			activePopover.dissmissPopover(true); 
		 	activePopover = null;
		 	return true;
		}
		return false;
	}
	
	/**
	 * Last grid cell tapped; the engine chooser opens from it.
	 */
	private View viewToAnimateFrom;
	
	/**
	 * Cycles the game to the next cover type and restyles the screen for it.
	 */
	void changeCover(){
		
		if (viewContainer.isAnimationRunning()){ 
			Log.e(TAG,"Animation is running. changeCover cancelled");
			return;
		}
		
		MutableGame game = gameGridAdapter.getGame();
		game.setCoverType(BookCoverType.nextCoverTypeForInt(game.getCoverType()));
		viewContainer.updateUIDueToBookCoverType(gameGridAdapter.getGame().getCoverType());
	}
	
	void musicTapped(View view){
		
		if (viewContainer.isAnimationRunning()) {
			Log.e(TAG,"Animation is running. musicTapped cancelled");
			return;
		}
		
		// The popover is given the shared music list, whose selected entry saveGameIfNeeded reads.
		activePopover = MusicPopover.showPopover(this, parentView(), view, music);
	}
	
	void configureChallengeMode(View view){
		
		if (viewContainer.isAnimationRunning()) return;
		
		activePopover = ChallengeModeConfiguratingPopover.showPopover(this, parentView(), view, gameGridAdapter.getGame());
	}
	
	/**
	 * Saves if needed, then returns the game path as the result and posts an event for the save
	 * popup before finishing; an unplayable game goes to discardGame instead.
	 */
	void goHome(){
		if (viewContainer.isAnimationRunning()) {
			Log.e(TAG, "Animation is running. goHome cancelled");
			return;
		}
		if (mSelectedPhoto != null) {
			mSelectedPhoto.removeEmptyActions();
		}
		final GameCreatorActivity activity = this;
		saveGameIfNeeded(() -> {
            Intent data = new Intent();
            data.putExtra("POPULATE_GAME_KEY", activity.gameGridAdapter.getGame().getPath());
            setResult(Activity.RESULT_OK, data);

            EventBus.getDefault().post(new ShowSaveGamePopupEvent(activity.gameGridAdapter.getGame().getPath()));

            activity.finish();

        }, discardGame);
	}
	
	/**
	 * Leaves an activity screen for the grid after dropping empty actions.
	 */
	void backFromActivity(){
		if (mSelectedPhoto == null) return;
		mSelectedPhoto.removeEmptyActions();
		switchToState(State.NORMAL);
	}
	
	/**
	 * Goes back to the question list while the photo still has questions, otherwise back to the
	 * grid.
	 */
	void backFromQuestion(){
		if (mSelectedPhoto == null) return;
		mSelectedPhoto.removeEmptyActions();
		if (mSelectedPhoto.haveQuestions()){
			switchToState(State.PHOTO);
		}else{
			switchToState(State.NORMAL);
		}
	}
	
	void backFromPhoto(){
		switchToState(State.NORMAL);
	}
	
	/**
	 * Tracing is reached from a question's audio screen, so back returns there.
	 */
	void backFromTrace(){
		switchToState(State.QUESTION_AUDIO);
	}
	
	private void setEditMode(boolean edit){
		viewContainer.setEditMode(edit);
	}
	
	/**
	 * A game without photos is closed without asking; otherwise the subclass dialog asks first,
	 * and the negative choice leaves the user in the editor.
	 */
	private Runnable discardGame = new Runnable() {
		
		@Override
		public void run() {
			if (gameGridAdapter.getGame().getAlbum().getPhotos() == null || gameGridAdapter.getGame().getAlbum().getPhotos().size() == 0){
				finish();
			}else{
				QuestionDialog dialog = getQuestionDialog();
				Bundle args = new Bundle();
				args.putString("title", getString(R.string.discard_game));
				args.putString("question", getString(R.string.discard_game_question_alert));
				args.putString("positiveBtnText", getString(R.string.Discard));
				dialog.setArguments(args);
				dialog.setSelectionListener(new QuestionDialog.OnDialogSelectionListener() {
					
					@Override
					public void onPositiveSelection() {
						finish();
					}
					
					@Override
					public void onNegativeSelection() {
						
					}
				});
				dialog.show(getSupportFragmentManager(), "QuestionDialog");
			}
		}
	};
	
	/**
	 * Waits on a background thread, polling every 100 ms, until the repository's copy is loaded or
	 * has failed to load, then launches play from that thread, so goPlay(String) implementations
	 * run off the main thread.
	 */
	private Runnable launchGame = new Runnable() {
		
		@Override
		public void run() {
			
			new Thread(() -> {
                try {
                    final Game g = Repository.getInstance().getDownloadedItem(gameGridAdapter.getGame().getPath());
                    //Make sure the game is loaded.
                    while (!g.isLoaded() && !g.isLoadingFailed()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Reached after a failed load as well as a successful one.
                    launchPlayActivity();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
		}
	};
	
	/**
	 * One recorder serves every record type; getPathOfRecord gives the file of the take just
	 * stopped.
	 */
	private Mp3Record recorder = new Mp3Record();
	/**
	 * Reset when a take starts and raised by each tick of recordTimerRunnable.
	 */
	private int secondsCounter = 0;
	
	/**
	 * On finish or error, playback state is cleared so the next play tap starts again, and both
	 * the side buttons and the shape popover are told.
	 */
	private AudioPlayer audioPlayer = AudioPlayer.create(new AudioPlayer.AudioUtilsListener() {
		@Override
		public void onMediaPlayerFinishPaying(AudioPlayer audioPlayer) {
			currentPlayType = AudioType.UNDEFINED;
			viewContainer.sideLayoutContainer.updateAudioButtons();
			if (editShapePopover != null){
				editShapePopover.playStopped();
			}
		}

		@Override
		public void onMediaPlayerError(AudioPlayer audioUtils, Exception e) {
			e.printStackTrace();
			currentPlayType = AudioType.UNDEFINED;
			viewContainer.sideLayoutContainer.updateAudioButtons();
			if (editShapePopover != null){
				editShapePopover.playStopped();
			}
		}
	});
	
	AudioType currentPlayType(){
		return currentPlayType;
	}
	
	AudioType currentRecordType(){
		return currentRecordType;
	}
	
	private void switchRecordingAudio(){
		switchRecordingAudio(false);
	}
	
	/**
	 * Toggles recording for currentRecordType. A running take is stopped and its file is saved to
	 * the target, or deleted when cancelReccord is true; otherwise a take is started at the
	 * target's path. Playback is stopped first so the two never overlap.
	 */
	private void switchRecordingAudio(boolean cancelReccord){
		try {

			if (currentRecordType == AudioType.UNDEFINED){ 
				return; 
			}
			
			if (currentPlayType != AudioType.UNDEFINED){
				switchCurrentAudioPlay();
			}
			
			// SHAPE recordings also need a selected question or activity type, because this check
			// comes before the type switch.
			if (mSelectedActivityType == null && mSelectedQuestion == null){ Log.e(TAG,"There is no object to record to."); return; }
			
			if (recorder.isRecording()){
				
				// Labels reset to zero seconds when a take stops, for the side buttons and the
				// shape popover alike.
				String fixedText = getString(R.string.Stop) + " 00:00";
				viewContainer.sideLayoutContainer.setTimeLabelsText(fixedText);
				if (editShapePopover != null){
					editShapePopover.getRecordingTextView().setText(fixedText);
				}
				
				viewContainer.sideLayoutContainer.setTimeLabelsVisibility(View.INVISIBLE);
				
				// The pending tick is removed before stopping so the timer cannot fire for a
				// finished take.
				recordHandler.removeCallbacks(recordTimerRunnable);
				
				recorder.stop();
				
				// The popover is dismissed unless the shape already had a recording
				boolean needRemoveShape = true;
				
				switch (currentRecordType) {
				
					case SHAPE:
						String filePath = recorder.getPathOfRecord();
						if (cancelReccord){ 
							new File(filePath).delete();
						}
						else{
							// Evaluated before audioRecordedSuccessfully records the new path; a
							// cancelled take leaves it true, so cancelling closes the popover.
							needRemoveShape = mSelectedShape.getFilePathFirstRecording() == null || !new File(mSelectedShape.getFilePathFirstRecording()).exists();
							mSelectedShape.audioRecordedSuccessfully(filePath);
							viewContainer.traceContainer.shapeChanged(mSelectedShape);
						}
						if (editShapePopover != null){
							editShapePopover.recordingAnimationStopped();
							
							if (!needRemoveShape) break;
							
							editShapePopover.dissmissPopover(true);
							editShapePopover = null;
						}
						break;
					case QUESTION:
						
						viewContainer.sideLayoutContainer.setTextToTimeButtons();
						String questionFilePath = recorder.getPathOfRecord();
						if (cancelReccord){ 
							new File(questionFilePath).delete();
						}
						else{
							// The take is offered to both targets; each helper returns when its
							// target is null.
							saveQuestionRecording(questionFilePath);
							saveActivityRecording(questionFilePath);
						}
						viewContainer.sideLayoutContainer.updateRecordButtonTitle();
						break;
					case ANSWER:
						viewContainer.sideLayoutContainer.setTextToTimeButtons();
						String answerFilePath = recorder.getPathOfRecord();
						if (cancelReccord){ 
							new File(answerFilePath).delete();
						}else{
							mSelectedQuestion.answerRecordedSuccesfully(answerFilePath);
						}
						break;
					case WRONG:
						viewContainer.sideLayoutContainer.setTextToTimeButtons();
						String wrongFilePath = recorder.getPathOfRecord();
						if (cancelReccord){ 
							new File(wrongFilePath).delete();
						}else{
							mSelectedQuestion.wrongAnswerRecordedSuccesfully(wrongFilePath);
						}
						
						break;
					
					case UNDEFINED:
						break;
				}
				
				// Clearing the type makes the next tap start a new take rather than stop one.
				currentRecordType = AudioType.UNDEFINED;
				
				viewContainer.sideLayoutContainer.cleanTimeButtonsAnimation();
				
				if (cancelReccord){
					Toast.makeText(this, "Recording canceled...", Toast.LENGTH_LONG).show();
					
				}
			}
			else{
				
				// Without the permission, currentRecordType stays set, so the grant callback in
				// onRequestPermissionsResult can start this same take.
				if (PermissionUtil.isRecordAudioPermission(this)){
					switch (currentRecordType) {
						case SHAPE:
							if (editShapePopover != null) editShapePopover.recordingAnimationStarted();
							recorder.startRecording(mSelectedShape.getFutureRecordingPath());
							break;
						case QUESTION:
							viewContainer.sideLayoutContainer.setTimeLabelsVisibility(View.VISIBLE);
							viewContainer.sideLayoutContainer.animateTimeButtons();
							String questionFilePath = getQuestionRecordingPath();
							recorder.startRecording(questionFilePath);
							break;
						case ANSWER:
							viewContainer.sideLayoutContainer.animateRightAnswerButtons();
							recorder.startRecording(mSelectedQuestion.getFutureAnswerRecordingPath());
							break;
						case WRONG:
							viewContainer.sideLayoutContainer.animateWrongAnswerButtons();
							recorder.startRecording(mSelectedQuestion.getFutureWrongAnswerRecordingPath());
							break;
						case UNDEFINED:
							break;
					}
					
					// The first tick comes one second after the take starts.
					secondsCounter = 0;
					recordHandler.postDelayed(recordTimerRunnable, 1000);
				}
			}
			
			viewContainer.sideLayoutContainer.updateAudioButtons();
			
		} catch (final Throwable t) {
			// A take that fails to start ends as a stopped one does: no animation, no timer, the
			// record titles back, no record type.
			if (editShapePopover != null) editShapePopover.recordingAnimationStopped();
			viewContainer.sideLayoutContainer.setTimeLabelsVisibility(View.INVISIBLE);
			viewContainer.sideLayoutContainer.setTextToTimeButtons();
			viewContainer.sideLayoutContainer.updateRecordButtonTitle();
			viewContainer.sideLayoutContainer.cleanTimeButtonsAnimation();
			currentRecordType = AudioType.UNDEFINED;
			viewContainer.sideLayoutContainer.updateAudioButtons();
			// The throwable's localized message becomes the dialog text.
			showError(t.getLocalizedMessage());
		}
	}
	
	/**
	 * The selected question wins over the activity type; with neither selected the path is null.
	 */
	private String getQuestionRecordingPath(){

		String path = null;

		if (mSelectedQuestion != null) {
			path = mSelectedQuestion.getFutureQuestionRecordingPath();
		} else if (mSelectedActivityType != null) {
			path = mSelectedActivityType.getFutureQuestionRecordingPath();
		}

		return path;
	}

	private void saveActivityRecording(String questionFilePath){
		if(mSelectedActivityType == null){
			return;
		}
		
		mSelectedActivityType.questionRecordedSuccesfully(questionFilePath);
	}
	
	/**
	 * firstTime is read before the new recording is stored; a question's first prompt leads
	 * straight to tracing its answer shape.
	 */
	private void saveQuestionRecording(String questionFilePath){
		if(mSelectedQuestion == null){
			return;
		}
		
		boolean firstTime = !mSelectedQuestion.haveRecording();
		
		mSelectedQuestion.questionRecordedSuccesfully(questionFilePath);
		
		if (firstTime){
			switchToState(State.QUESTION_SHAPE);
		}
	}
	
	private void showError(final String error) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(true);
		alertDialog.setMessage(error);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK), (DialogInterface.OnClickListener)null);
		alertDialog.show();
	}
	
	/**
	 * Toggles playback: a playing sound is paused and the type cleared; otherwise the file for
	 * currentPlayType is played, and the type stays set until the player reports finish or error.
	 */
	private void switchCurrentAudioPlay(){
		if (currentPlayType == AudioType.UNDEFINED){ return; }
		
		if (audioPlayer.isPlaying()){
			audioPlayer.pause();
			currentPlayType = AudioType.UNDEFINED;
		}
		else{
			switch (currentPlayType) {
				case QUESTION:
					// For QUESTION the selected question's prompt wins over the activity type's.
					if (mSelectedQuestion != null) {
						audioPlayer.playSound(mSelectedQuestion.getQuestionsRecordingPath());
					} else if (mSelectedActivityType != null) {
						audioPlayer.playSound(mSelectedActivityType.getQuestionsRecordingPath());
					}
					break;
				case ANSWER:
					if (mSelectedQuestion != null){
						audioPlayer.playSound(mSelectedQuestion.getAnswerRecordingPath());
					}
					break;
				case WRONG:
					if (mSelectedQuestion != null){
						audioPlayer.playSound(mSelectedQuestion.getWrongRecordingPath());
					}
					break;
				case SHAPE:
					if (mSelectedShape != null){
						audioPlayer.playSound(mSelectedShape.getFilePathFirstRecording());
					}
					break;
				case UNDEFINED:
					break;
			}
		}
		
		viewContainer.sideLayoutContainer.updateAudioButtonsDelayed();
	}
	
	/**
	 * Which recording a record or play action targets; UNDEFINED means idle.
	 */
	enum AudioType {
		UNDEFINED,
		QUESTION,
		ANSWER,
		WRONG, 
		SHAPE
	}

	private AudioType currentRecordType = AudioType.UNDEFINED;
	private AudioType currentPlayType = AudioType.UNDEFINED;
	
	/**
	 * Created while the activity is constructed, so the ticks run on the main thread.
	 */
	private final Handler recordHandler = new Handler();
    /**
     * Ticks once per second while a take runs, updating the stop labels, and ends the take once
     * the counter passes the limit.
     */
    private Runnable recordTimerRunnable = new Runnable() {
      public void run() {
    	  secondsCounter++;
    	  
    	  // Recordings are limited to 30 seconds
    	  if (secondsCounter > 30){
    		  switchRecordingAudio();
    		  if (!isFinishing()){
    			  AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(GameCreatorActivity.this);
    			  dialogBuilder.setTitle(getString(R.string.max_recording_time_exceeded))
				  .setMessage(getString(R.string.recordings_are_limited_to_up_to_i_seconds_recording_was_saved))
				  .setCancelable(true)
				  .setNegativeButton(getString(R.string.OK), null);

				  AlertDialog recordAlertDialog = dialogBuilder.create();
				  recordAlertDialog.show();
    		  }
    		  return;
    	  }
    	  
    	  // Example: 7 gives "Stop 00:07" and 12 gives "Stop 00:12"; the counter never exceeds 30
    	  // here, so two digits always suffice.
    	  String fixedText = getString(R.string.Stop) + " 00:" + ((secondsCounter > 9) ? secondsCounter : ("0" + secondsCounter));
    	  
    	  viewContainer.sideLayoutContainer.setTimeLabelsText(fixedText);
    	  if (editShapePopover != null){
				editShapePopover.getRecordingTextView().setText(fixedText);
		  }
    	  // Reposts itself; the stop branch and onDestroy remove it.
    	  recordHandler.postDelayed(this, 1000);
      }
    };
    
    	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK){
			return;
		}
		
		switch (requestCode) {
			case REQUEST_CODE_ARTIST:
				if(data != null && data.getData() != null) {
					gameGridAdapter.addBitmap(ImageUtils.getRotatedBitmapFromFile(getRealPathFromURI(data.getData())));
				}
				viewContainer.updateGridOnUiThread();
				break;
		}
	}
    
    
    /**
     * Saves if needed, then shares the repository's copy. A login request may end in onLogin,
     * which calls this again; an upload request opens the save popup on a mutable copy. An
     * unplayable game only shows the empty-game toast.
     */
    void shareOrUpdate() {
		final GameCreatorActivity activity = this;
		saveGameIfNeeded(() -> {
            String path = gameGridAdapter.getGame().getPath();
            final Game game = Repository.getInstance().getDownloadedItem(path);
            ShareUtils.shareGame(activity, game, new ShareListener() {
                @Override
                public void onLoginNeeded() {
                    AlvoVanApplication.getApplicationInstance().requireLogin(null);
                }

                @Override
                public void onUploadToServerNeeded() {
                    SaveGamePopupUtils.showSaveGamePopup(activity, null, MutableGame.gameWithGame(game));
                }

                public void onGetDescriptionStart() {

                }

                @Override
                public void onGetDescriptionFinished() {

                }
            });
        }, null);
	}
	

    @Override
    public void onLogin() {
        shareOrUpdate();
    }

    @Override
    public void onLogout() {

    }

    /**
     * Needs a playable game; launchGame runs after any pending save has finished.
     */
    void goPlay() {
    	
    	if (!canPlayGame()){ return; }
    	
    	saveGameIfNeeded(launchGame, null);
	}
    
    /**
     * Quiz mode picks one fixed title and other games another; returns null when no entry has that
     * title.
     */
    public BackgroundMusic.MusicFile getDefaultBackgroundMusic(){
		
    	String musicName = gameGridAdapter.getGame().getAlbum().isQuizModeEnabled() ? QUIZ_DEFAULT_MUSIC_NAME : NON_QUIZ_DEFAULT_MUSIC_NAME;		

		BackgroundMusic.MusicFile defaultMusicFile = null;
		for (BackgroundMusic.MusicFile musicFile : music) {
			if(musicFile.getTitle().equals(musicName)){
				defaultMusicFile = musicFile;
				break;
			}
		}
		
		return defaultMusicFile;
	}
	
	/**
	 * Edit mode is turned off before leaving; onActivityResult handles the returned image under
	 * REQUEST_CODE_ARTIST.
	 */
	void openArtistActivity() {
		setEditMode(false);
		Intent intent = new Intent(GameCreatorActivity.this, getArtistActivityClass());
		intent.putExtra("newGame", false);
		startActivityForResult(intent,REQUEST_CODE_ARTIST);
	}
	
	void deletePhoto(MutablePhoto photo) {
		gameGridAdapter.getGame().deletePhoto(photo);
	}
	
	/**
	 * Ignored while a popover is showing; the tapped cell is stored as the anchor for the trace
	 * animation and the engine chooser.
	 */
	void selectPhoto(final MutablePhoto image, View view) {
		if(hasActivePopover()) return;
		viewContainer.traceContainer.setViewToAnimateFrom(view);
		viewToAnimateFrom = view;
		photoTapped(image);
	}
	
	abstract protected Class<? extends BaseActivity> getArtistActivityClass();
	
	protected abstract void goPlay(String path);

    protected abstract QuestionDialog getQuestionDialog();
	
	/**
	 * An unplayable game runs onFailure, or shows a toast when there is none. Otherwise it stores
	 * the music choice and name, runs onSuccess at once for an unchanged game, or saves in the
	 * background and runs onSuccess on the main thread afterwards.
	 */
	private void saveGameIfNeeded(final Runnable onSuccess, Runnable onFailure) {
		
        if (!canPlayGame()) {
        	if (onFailure != null) onFailure.run();
        	else {
        		Toast.makeText(this, getResources().getString(R.string.cant_share_an_empty_game), Toast.LENGTH_LONG).show();
        	}
            return;
        }
        
        BackgroundMusic.MusicFile selectedMusic = null;
		for (BackgroundMusic.MusicFile music : music) {
			if (music.isSelected()){
				selectedMusic = music;
				break;
			}
		}
		
		// With no music selected, the mode's default is used; if that title is absent too, the
		// album's music is left as it was.
		if (selectedMusic == null){
			selectedMusic = getDefaultBackgroundMusic();
		}
		
		if (selectedMusic != null){
			gameGridAdapter.getGame().getAlbum().setMusicFile(selectedMusic.getPath());
		}

        // The name field's text is written to the game before the change check.
        gameGridAdapter.getGame().setName(viewContainer.getEnteredGameName());

        if (!gameGridAdapter.getGame().isGameChanged()) {
			onSuccess.run();
			return;
		}

		progressDialog = new ProgressDialog(this);
		// Not cancelable, so a save cannot be left half done from the spinner.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.packaging_game));
		progressDialog.show();

		new AsyncTask<Object, String, Boolean>() {

			@Override
			protected Boolean doInBackground(Object ... args) {

				try {
					gameGridAdapter.getGame().save(GameCreatorActivity.this);
					Repository.getInstance().createOrUpdateGame(gameGridAdapter.getGame().getPath());
					// Set only after the save and the repository update both succeeded.
					gameGridAdapter.getGame().shouldWelcomeAnimate = true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				dismissProgressDialog();

				if (result){
					onSuccess.run();
				} else {
					showError(getString(R.string.something_went_wrong));
				}

			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Object[])null);
	}
	
	/**
	 * Clears the field only when the dialog was showing; shared by load, cancel, save and destroy.
	 */
	final void dismissProgressDialog(){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * A take still running is stopped without being saved to any question or shape; recorder
	 * errors are printed and ignored so teardown continues.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgressDialog();
		recordHandler.removeCallbacks(recordTimerRunnable);
		try {
			if (recorder.isRecording()){
				recorder.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (audioPlayer.isPlaying()){
			audioPlayer.pause();
		}
	}
	
	final void launchPlayActivity(){
		goPlay(gameGridAdapter.getGame().getPath());
	}
	
	/**
	 * False until the adapter and its game exist, which guards calls made before onCreate
	 * finishes.
	 */
	boolean canPlayGame(){
		if (gameGridAdapter == null || gameGridAdapter.getGame() == null){ return false; }
		
		return gameGridAdapter.getGame().isReadyToPlay();
	}
	
	protected abstract Class<? extends PlayGameActivity> playActivityClass();
	
	private void setupGameGridAdapter(MutableGame game) {
		if (game == null) {
		    gameGridAdapter = new GameCreatorGridAdapter(this);
		} else {
		    gameGridAdapter = new GameCreatorGridAdapter(this, game);
		}
		
		viewContainer.setGridAdapter(gameGridAdapter);
	}
	
	/**
	 * Finishes, then detaches every observer from the game and its album so the load can no longer
	 * refresh this screen.
	 */
	private void cancelLoadingGame(MutableGame game) {
		finish();
		game.deleteObservers();
		if (game.getAlbum() != null){
			game.getAlbum().deleteObservers();
		}
	}
	
	/**
	 * Marks the first music entry whose path matches the album's music file, ignoring case; other
	 * entries keep their state, and an empty or null list is skipped.
	 */
	final void updateMusicList(MutableGame game) {
		
		if (music == null || music.isEmpty()) return; 
		
		for (BackgroundMusic.MusicFile musicFile : music) {
			if(musicFile.getPath().equalsIgnoreCase(game.getAlbum().getMusicFile())){
				musicFile.setSelected(true);
				break;
			}
		}
	}
	
	/**
	 * The intro buttons work on the QUESTION recording, the prompt of a question or activity.
	 */
	void introPlayTapped() {
		playTapped(AudioType.QUESTION);
	}
	
	void introRecordTapped() {
		recordTapped(AudioType.QUESTION);
	}
	
	/**
	 * Needs a selected question. firstShape is read before the points are stored: a first shape
	 * returns to the question list, and a retrace returns to the question's audio screen.
	 */
	void traceDoneTapped(){
		
		boolean firstShape = !mSelectedQuestion.haveAnswerShape();
		
		Pair<List<Point>,Bitmap> result = viewContainer.traceContainer.getTraceResult();
		
		mSelectedQuestion.setPoints(result.first);
		mSelectedQuestion.saveShapeImage(result.second);
		
		if (firstShape){
			switchToState(State.PHOTO);
		}else{
			backFromTrace();
		}
		
	}
	
	void goTrace() {
		switchToState(State.QUESTION_SHAPE);
	}
	
	/**
	 * Pressing play for the type being recorded stops the recording instead of playing.
	 */
	void playTapped(AudioType type) {
		
		if (currentRecordType == type){
			switchRecordingAudio();
			return;
		}
		
		currentPlayType = type;
		switchCurrentAudioPlay();
	}
	
	/**
	 * Sets the target type, then toggles, so one call both starts and stops takes.
	 */
	void recordTapped(AudioType type) {
		currentRecordType = type;
		switchRecordingAudio();
	}
	
	/**
	 * Swaps rather than moves: origin 0 and target 2 in [a, b, c] give [c, b, a].
	 */
	void dragQuestion(int origin, int target) {
		Log.e(TAG, "dragQuestion " + origin + " " + target);
		Collections.swap(mSelectedPhoto.getQuestions(), origin, target);
		mSelectedPhoto.setPhotoChanged();
	}
	
	/**
	 * Removing the last question clears the engine type and returns to the grid, so the next tap
	 * on that photo offers the engine chooser again.
	 */
	MutableQuestion deleteQuestion(int index){
		MutableQuestion question = (MutableQuestion) mSelectedPhoto.getQuestions().get(index);
		mSelectedPhoto.getQuestions().remove(question);
		
		mSelectedPhoto.setPhotoChanged();
		
		if (mSelectedPhoto.getQuestions().size() == 0){
			mSelectedPhoto.setEngineType(null);
			switchToState(State.NORMAL);
		}
		return question;
	}
	
	boolean hasSelectedPhoto(){
		return mSelectedPhoto != null;
	}
	
	Bitmap getTracedImage(){
		if (hasSelectedQuestion() && mSelectedQuestion.getShapeImagePath() != null){
			return ImageUtils.decodeFile(mSelectedQuestion.getShapeImagePath());
		}else{
			return null;
		}
	}
	
	boolean hasSelectedQuestion(){
		return mSelectedQuestion != null;
	}
	
	boolean hasSelectedActivityType(){
		return mSelectedActivityType != null;
	}
	
	/**
	 * True for a recording on the selected activity type or on the selected question.
	 */
	boolean hasSelectedActivityRecording(){
		return (hasSelectedActivityType() && mSelectedActivityType.hasRecording()) || hasQuestionRecording();
	}
	
	boolean hasQuestionRecording(){
		return hasSelectedQuestion() && mSelectedQuestion.haveRecording(); 
	}
	
	boolean hasQuestionAnswer(){
		return hasSelectedQuestion() && mSelectedQuestion.haveAnswerRecording(); 
	}
	
	boolean isQuestionCompleted(){
		return hasSelectedQuestion() && (mSelectedQuestion.haveRecording() && mSelectedQuestion.haveAnswerShape()); 
	}
	
	boolean hasQuestionWrongAnswer(){
		return hasSelectedQuestion() && mSelectedQuestion.haveWrongRecording(); 
	}
	
	QuestionArrayAdapter createQuestionAdapter(){
		return new QuestionArrayAdapter(this, mSelectedPhoto.getQuestions());
	}
	
	/**
	 * Stored in activePopover so outside touches and the back key close it.
	 */
	void showReadingSettingsPopover(View view){
		activePopover = ReadingSettingsPopover.showPopover(this, parentView(), view, mSelectedActivityType, gameGridAdapter.getGame().getAlbum().getPhotos());
	}
	
	void showPuzzleSettingsPopover(View view){
		activePopover = PuzzleSettingsPopover.showPopover(this, parentView(), view, mSelectedActivityType);
	}
	
	void showSoundboardSettingsPopover(View view){
		activePopover = SoundboardSettingsPopover.showPopover(this, parentView(), view, mSelectedActivityType);
	}
	
	void showTextInputSettingsPopover(View view){
		activePopover = TextInputSettingsPopover.showPopover(this, parentView(), view, mSelectedActivityType, gameGridAdapter.getGame().getAlbum().getPhotos());
	}
	
	public State getCurrentState(){ return currentState; }

	/**
	 * On a grant the take chosen before the request starts, since currentRecordType is still set;
	 * other request codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		if(requestCode == PermissionUtil.REQUEST_AUDIO){
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				Log.i(TAG, "RECORD_AUDIO permission has now been granted.");
				switchRecordingAudio(false);
			} else {
				Log.e(TAG, "RECORD_AUDIO permission was NOT granted. App might have errors.");
				Toast.makeText(this, getString(R.string.record_audio_permissions_not_granted), Toast.LENGTH_LONG).show();
			}
		} else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
