package com.alvovan.lib.player;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.Logger;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.audio.MediaLibrary;
import com.alvovan.lib.listeners.GotoPageListener;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.newdrawing.player.PagesManager;
import com.alvovan.lib.newdrawing.player.PlayGameView;
import com.alvovan.lib.player.challenge.ChallengeScoreCounter;
import com.alvovan.lib.player.challenge.PostResultsUtils;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Photo.EngineType;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.WeakReferenceRequestListener;
import com.alvovan.lib.utils.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class GamePlayer extends Observable implements PlayGameView.PlayGameViewListener, AudioPlayer.AudioUtilsListener, Observer {
	private static final String TAG = GamePlayer.class.getSimpleName();
	/**
	 * SharedPreferences file that counts, per store key, how many played-game reports failed and
	 * still have to be resent.
	 */
	private static final String STORE_PK = "PlayedGameReportsPKs";
	private static final int WAITING_START_TIME = 0;
	/**
	 * Step added to the idle delay on each rescheduling: because the delay starts at 0, repeats
	 * come after 5 s, then 10 s, then 15 s, and so on.
	 */
	private static final int WAITING_INCREACE_TIME = 5 * 1000;
	/**
	 * An album music path that contains this suffix means no background music is started.
	 */
	private static final String SILENCE_SOUND_PATH_END = "Silence.m4a";
	private static final float BM_VOLUME = 4.0f;
	/**
	 * Number of counted wrong answers after which the next wrong answer shows help instead of
	 * lowering the score.
	 */
	private static final int WRONG_ATTMEPS_BEFORE_HELP = 2;
	/**
	 * Marks an unset photo or action index. It is also the value resume() takes to mean "stay on
	 * the current page".
	 */
	private static final int UNDEFINED = -1;
	/**
	 * Read by observers during notifyObservers(); between notifications it is IDLE again.
	 */
	protected State currentState = State.IDLE;

	protected PlayGameActivity mContext;
	protected GameEventsListener listener;
	protected Handler mUtilsHandler;
	protected Context mAppContext;

	/**
	 * Position in the game: a photo index into the album's ready photos and an action index into
	 * that photo's actions, where UNDEFINED (-1) means not chosen yet.
	 */
	private static class IndexPath {
		int photo, action;

		private IndexPath(int photo, int action) {
			this.photo = photo;
			this.action = action;
		}

		private IndexPath(IndexPath index) {
			photo = index.getPhoto();
			action = index.getAction();
		}

		private IndexPath(int photo) {
			this.photo = photo;
			this.action = 0;
		}

		private int getPhoto() {
			return photo;
		}

		private int getAction() {
			return action;
		}

		private boolean isPhotoSet() {
			return photo >= 0;
		}

		private boolean isActionSet() {
			return photo >= 0;
		}

		/**
		 * Moving to the next photo always restarts at action 0, so (2,3) becomes (3,0).
		 */
		private IndexPath getNextPhotoIndexPath() {
			return new IndexPath(photo + 1);
		}

		private IndexPath getNextActionIndexPath() {
			return new IndexPath(photo, action + 1);
		}

		private static IndexPath undefinedIndexPath() {
			return new IndexPath(UNDEFINED, UNDEFINED);
		}
	}

	/**
	 * Callbacks to the hosting screen for progress, video, transitions and final results.
	 * getReportPlayedUrl is called on startGame(), so a listener must be set before that call.
	 */
	public interface GameEventsListener {


		void challengeFinshedWithResult(ChallengeScoreCounter.ResultEntity result, String toString);

		void slideStarted(int currentPhoto, int action, int percent);

		void questionAnswered(int currentPhoto, int currentAction, int percent);

		void playVideo(String path, Pair<Float, Float> videoTimeFrame, Float[] affineTransform);

		void transitionFinished();

		String getReportPlayedUrl(String resultPlayedUrl);

		void gameFinshedWithResult(float bestResult, int perfectResult, Pair<Float, Boolean> scoreAndBest, String resultsString);

		void transitionStarted();


	}

	public enum State {
		IDLE, CHANGE_RESULT, PRE_SETUP, SETUP, START_HELP, FINISH_HELP, HIGHLIGHT_SHAPES, TAP_TO_CONTINUE, DISABLE_VIEW,
		START_WRONG_ANSWER_ANIMATION
	}

	public enum GamePlayerMode {
		REGULAR, CHALLENGE
	}

	/**
	 * Tracks which sound audioUtils is playing or which step is waiting for it to end, so that
	 * handleSoundSwitchers() can pick the follow-up once playback finishes.
	 */
	public enum SoundStatus {
		IDLE, QUESTION_PLAYING, QUESTION_PENDING, RIGHT_ANSWER_PLAYING, RIGHT_ANSWER_PENDING, WRONG_ANSWER_PLAYING
	}

	/**
	 * Says why the player leaves the current action. ANSWER alone counts as forward progress for
	 * timing, and MOVE_SLIDE skips directly to the next photo.
	 */
	public enum NextPhotoLink {
		ANSWER, MOVE, MOVE_SLIDE, LINK
	}

	public enum GameState {
		NOT_STARTED, STARTED, PAUSED, FINISHED;
	}

	/**
	 * Progress counters for the current photo, reset by initPercent() and increased by
	 * updatePercent().
	 */
	private int totalQuestions = 1;
	private int answeredQuestions = 1;

	protected SoundStatus currentSoundStatus = SoundStatus.IDLE;
	protected GameState gameState = GameState.NOT_STARTED;

	protected Game mGame;
	private GamePlayerMode mGamePlayerMode;

	private ProgressDialog progressDialog;
	private AudioPlayer audioUtils = AudioPlayer.create(this);
	private AudioPlayer audioPuzzleUtils = null;
	protected AudioPlayer backgroundMusicPlayer = AudioPlayer.create(null);
	protected IndexPath currentIndexPath = IndexPath.undefinedIndexPath();
	/**
	 * Preloaded target used when the current action is answered; null means there is nothing after
	 * the current position.
	 */
	private IndexPath nextIndexPath = IndexPath.undefinedIndexPath();
	/**
	 * Set by any player interaction. While it is true, the idle question repeat and shape
	 * highlighting are suppressed; initWaitingHandler() clears it for a new action.
	 */
	private boolean actionPerformed = false;
	/**
	 * True between starting a page change and transitionFinished(); while it is set, taps and
	 * further goToPage() calls are ignored.
	 */
	protected boolean waitForTransitionEnd = false;
	/**
	 * Runs when the idle timer fires: it replays the question, and that replay in turn reschedules
	 * the timer with a longer delay.
	 */
	Runnable questionRun = new Runnable() {

		@Override
		public void run() {
			playCurrentQuestion();
		}
	};
	private Handler currentWaitingHandler;
	/**
	 * Delay in ms for the next idle repeat. It grows by WAITING_INCREACE_TIME each time and is
	 * reset to 0 by initWaitingHandler().
	 */
	private int currentWaitingTime = 0;
	/**
	 * True while the loading dialog is shown, waiting for the next action to load; update() then
	 * hides the dialog and continues setup.
	 */
	private boolean mIsQuestionLoading;
	private boolean isNavigationClosed = true;

	private int wrongAnswerCounter;
	/**
	 * Set once PRE_SETUP was emitted for the coming page, so changeStateToSetup() does not emit it
	 * again. resume() also reads it to decide between advancing and replaying.
	 */
	private boolean isPresetupInProgress = false;
	/**
	 * Once set (page change or finalize), any thread waiting in answerCurrentQuestion() gives up
	 * without answering.
	 */
	private boolean goToAnotherPage = false;
	/**
	 * Reentrancy guard, so a PRE_SETUP notification cannot trigger another PRE_SETUP while
	 * observers are still running.
	 */
	private boolean presetupNotFinished = false;

	protected ScoreCounter scoreCounter;
	private Boolean isPlayGameActivityClosing = false;
	private boolean playVideo = false;
	private boolean isNextPageForward = true;

	public void setPlayGameActivityClosing(boolean isClosing) {
		isPlayGameActivityClosing = isClosing;
	}

	public void setOnGotoPageListener(GotoPageListener onGotoPageListener) {
		this.onGotoPageListener = onGotoPageListener;
	}

	private GotoPageListener onGotoPageListener;

	/**
	 * Saving is skipped unless a counter exists and the game has a store key.
	 */
	public void serializeScore() {
		if (scoreCounter == null || mGame == null || mGame.metaInfo == null || mGame.metaInfo.storePk == null) {
			return;
		}
		scoreCounter.serialize();
	}

	public void resetScoreDB() {
		if (scoreCounter == null || mGame == null || mGame.metaInfo == null) {
			return;
		}
		scoreCounter.remove(mGame.metaInfo.storePk);
	}

	public boolean isPlayerInChallengeMode() {
		return mGamePlayerMode == GamePlayerMode.CHALLENGE;
	}

	public boolean isPlayerInRegularMode() {
		return mGamePlayerMode == GamePlayerMode.REGULAR;
	}

	// Time challenge for the game
	public boolean isTimeGlobalChallengeModeActivated() {
		return mGamePlayerMode == GamePlayerMode.CHALLENGE &&
				mGame != null &&
				mGame.getAlbum().isTimeGlobalLimitConfigured();
	}

	// Time challenge for each activity
	public boolean isTimeActivityChallengeModeActivated() {
		return mGamePlayerMode == GamePlayerMode.CHALLENGE &&
				mGame != null &&
				mGame.getAlbum().isTimeActivityLimitConfigured();
	}

	// Lives challenge for the game
	public boolean isLivesGlobalChallengeModeActivated() {
		return mGamePlayerMode == GamePlayerMode.CHALLENGE &&
				mGame != null &&
				mGame.getAlbum().isLivesGlobalLimitConfigured();
	}

	// Lives challenge for each activity
	public boolean isLivesActivityChallengeModeActivated() {
		return mGamePlayerMode == GamePlayerMode.CHALLENGE &&
				mGame != null &&
				mGame.getAlbum().isLivesActivityLimitConfigured();
	}

	protected void setGamePlayerMode(GamePlayerMode mGamePlayerMode) {
		this.mGamePlayerMode = mGamePlayerMode;
	}

	/* GETTERS */

	public PlayGameActivity getContext() {
		return this.mContext;
	}


	public GameState getGameState() {
		return this.gameState;
	}

	public Game getGame() {
		return mGame;
	}

	public String getGameAlbumId() {
		return mGame == null ? "" : mGame.metaInfo.albumId;
	}

	/**
	 * Prefers the first file found in the game's "music" folder; File.listFiles() guarantees no
	 * order, so with several files the pick is not fixed. Otherwise it uses the album's music file
	 * unless that path names the silence track. If the album lookup throws, standalone music is
	 * played. isBMPlaying records whether playback started.
	 */
	protected void preSetupBackgroundMusic() {
		String musicFilePath = this.mGame.getPath() + "/music";
		String planeMusicFiles = "";

		boolean noMusicFile = true;
		File musicDir = new File(musicFilePath);

		if (musicDir.isDirectory()) {
			File[] flist = musicDir.listFiles();

			if (flist != null && flist.length > 0) {
				File music = flist[0];
				planeMusicFiles = music.getAbsolutePath();
				noMusicFile = false;
			}

		}
		if (noMusicFile == false) {
			isBMPlaying = backgroundMusicPlayer.playSound(planeMusicFiles);
		} else {
			try {
				Album album = this.mGame.getAlbum();

				if (album != null) {
					planeMusicFiles = album.getMusicFile();
					boolean noMusic = planeMusicFiles.contains(SILENCE_SOUND_PATH_END);
					if (!noMusic) {
						isBMPlaying = MediaLibrary.playBackgroundMusic(backgroundMusicPlayer, planeMusicFiles, mAppContext);
					}
				}

			} catch (Exception e) {
				isBMPlaying = MediaLibrary.playStandaloneMusic(backgroundMusicPlayer, mAppContext);
				Log.e(TAG, e.toString());
			}
		}
		Log.d(TAG, "musicFile= " + planeMusicFiles);
	}

	private void setupBackgroundMusic() {

		preSetupBackgroundMusic();

		backgroundMusicPlayer.setVolume(BM_VOLUME);
		backgroundMusicPlayer.setLooping(true);
	}

	public boolean isGameStarted() {
		return this.gameState != GameState.NOT_STARTED;
	}

	public boolean isGamePaused() {
		return this.gameState == GameState.PAUSED;
	}

	public int getSelectedPhotoIndex() {
		return currentIndexPath.getPhoto();
	}

	/**
	 * Returns null for a null path, a missing album, or no ready photos. An unset photo index maps
	 * to the first photo, and an out-of-range index is caught, logged and gives null.
	 */
	private Photo getPhotoForIndexPath(IndexPath indexPath) {
		if (indexPath == null) {
			return null;
		}
		if (mGame == null || mGame.getAlbum() == null || mGame.getAlbum().getReadyPhotos() == null) {
			return null;
		}
		List<? extends Photo> readyPhotos = mGame.getAlbum().getReadyPhotos();
		if (readyPhotos.isEmpty()) {
			return null;
		}


		// if photo wasn't set intentionally convert undefined to default (first)
		if (readyPhotos.size() == 0) {
			return null;
		} else if (!indexPath.isPhotoSet()) {
			return readyPhotos.get(0);
		} else {
			try {
				return readyPhotos.get(indexPath.getPhoto());
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage());
			}
		}
		return null;
	}


	/**
	 * Resolves the photo first. When the path reports no action set it falls back to the photo's
	 * first action; otherwise it asks the photo for the action at that index.
	 */
	private Action getActionForIndexPath(IndexPath indexPath) {
		// trying to retrieve photo
		Photo photo = getPhotoForIndexPath(indexPath);
		// no photo or no actions on it means no action
		if (photo == null || photo.getActions() == null || photo.getActions().size() == 0)
			return null;

		if (!indexPath.isActionSet()) {
			return photo.getActions().get(0);
		} else {
			return photo.getActionWithIndex(indexPath.getAction());
		}
	}

	public Photo getCurrentPhoto() {
		return getPhotoForIndexPath(currentIndexPath);
	}

	public Action getCurrentAction() {
		return getActionForIndexPath(currentIndexPath);
	}

	public Photo getNextPhoto() {
		return getPhotoForIndexPath(nextIndexPath);
	}

	public Action getNextAction() {
		if (nextIndexPath == null) {
			Log.d(TAG, "nextIndexPath = NULL");
			return null;
		}
		return getActionForIndexPath(nextIndexPath);

	}

	/**
	 * Preloads the target page through PagesManager and switches to it only after loading
	 * finishes, on the main thread. onGotoPage is called twice, first with the requested index and
	 * again with the index actually set. Once the page is set, waitForTransitionEnd blocks new
	 * navigation until transitionFinished().
	 */
	public void goToPage(int pageIndex, boolean isNextPageForward) {
		if (waitForTransitionEnd) {
			return;
		}
		if (mContext == null) {
			return; // can happen if we press back during loading playgame activity
		}
		if (PagesManager.getInstance() == null) {
			return;
		}
		LogUtils.loge("zload Cant go to page " + pageIndex);

		final boolean goingForward = isNextPageForward;
		Photo nextPhoto = getPhotoForIndexPath(new IndexPath(pageIndex));
		Action nextAction = getActionForIndexPath(new IndexPath(pageIndex));


		if (null != onGotoPageListener) {
			onGotoPageListener.onGotoPage(pageIndex);
		}
		// The target is looked up before loading with a fresh IndexPath, so an unset action
		// resolves to the page's first action.
		PagesManager.getInstance().loadPage(nextPhoto, nextAction, () -> {
			LogUtils.log("zload Loaded");
			// wait for page load completed
			new Handler(Looper.getMainLooper()).post(() -> {
				if (mContext == null) {
					return;
				}
				waitForTransitionEnd = true;
				goToAnotherPage = true;
				nextIndexPath = new IndexPath(pageIndex);
				setIsNextPageForward(goingForward);
				isPresetupInProgress = false;
				setNewIndexPath(new IndexPath(nextIndexPath));
				if (null != onGotoPageListener) {
					onGotoPageListener.onGotoPage(getCurrentPhotoIndex());
				}

				// Emits SETUP only if the page's next action is already loaded. Otherwise a
				// progress dialog is shown, and update() performs the setup after the album
				// reports the load.
				if (showProgressIfQuestionNotReadyYet()) {
					changeStateToSetup();
				}
				actionPerformed();
			});
		});
	}



	protected boolean isNextQuestionAvailable() {
		if (nextIndexPath == null || !nextIndexPath.isPhotoSet() || !nextIndexPath.isActionSet()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Synchronized because it can run both from the main-thread post and after the waiting thread.
	 * It completes the current action, records answer time, then either ends the game (no next
	 * action and no next slide) or moves to the next position and starts setup. The end check runs
	 * again after moving, because the moved-to position may itself be the last one.
	 */
	private synchronized void answerQuestionInternal(NextPhotoLink link) {

		final boolean isGoForward = link == NextPhotoLink.ANSWER;

		// checking if game already finished to prevent double calling end method
		Photo currentPhoto = getCurrentPhoto();
		EngineType currentEngineType = currentPhoto == null ? null : currentPhoto.getEngineType();
		// Only question and puzzle actions are marked completed here; reading actions are
		// completed in handleSoundSwitchers() when their audio ends.
		if (currentEngineType == EngineType.QUESTION_ENGINE || currentEngineType == EngineType.PUZZLE_ENGINE) {
			getCurrentAction().setActionCompleted();
		}
		// This check comes after marking completion, so a repeated call after the game end still
		// marks the action but cannot report the result twice.
		if (gameState == GameState.FINISHED) {
			return;
		}
		// Time is recorded for forward answers and for soundboard, reading and video pages
		// whatever the link; a MOVE from a question page records none.
		if ((isGoForward || currentEngineType == EngineType.SOUNDBOARD_ENGINE ||
				currentEngineType == EngineType.READING_ENGINE ||
				currentEngineType == EngineType.VIDEO_ENGINE) && scoreCounter != null) {
			scoreCounter.setTimeForQuestion();
		}

		// check if next photo is possible and only next photo is slide
		Photo nextPhoto = getNextPhoto();

		// A next slide has no action of its own, so a missing next action does not mean the game
		// has ended when the next photo is a slide.
		boolean isNextPhotoSlide = (nextPhoto != null && nextPhoto.getEngineType() == EngineType.SLIDE_ENGINE);

		// if next photo is no possible too (it is game end)
		if (getNextAction() == null && !isNextPhotoSlide) {
			notifyListenerWithGameEndResult();
			playGameFinishedSound();
			return;
		}

		// if link is MOVE_SLIDE move to next slide
		boolean isLinked = false;
		// MOVE_SLIDE ignores the preloaded nextIndexPath and always moves to action 0 of the
		// following photo, for example from (4,2) to (5,0).
		if (link == NextPhotoLink.MOVE_SLIDE) {
			setNewIndexPath(new IndexPath(currentIndexPath.getNextPhotoIndexPath()));
			isLinked = true;
		}
		// if preloaded photo is really loaded, then set it as current
		else {
			// Adopts a copy of the preloaded path, so later reassignment of nextIndexPath in
			// setupNextIndexes() does not change the current position.
			if (nextIndexPath != null && nextIndexPath.isPhotoSet() && nextIndexPath.isActionSet()) {
				setNewIndexPath(new IndexPath(nextIndexPath));
				isLinked = true;
			}

		}
		if (getNextAction() == null && !isNextPhotoSlide ) {
			notifyListenerWithGameEndResult();
			playGameFinishedSound();
			return;
		}

		// The intro still playing for the old action is paused so it does not overlap the next
		// page.
		if (currentSoundStatus == SoundStatus.QUESTION_PLAYING) {
			audioUtils.pause();
		}

		// If the next action is not ready, showProgressIfQuestionNotReadyYet() shows the dialog
		// and setup waits for update().
		if (isLinked && showProgressIfQuestionNotReadyYet()) {
			setIsNextPageForward(true);
			changeStateToSetup();
		}

	}

	/**
	 * Every position change goes through here so the progress counters and the slideStarted
	 * callback follow the new photo.
	 */
	private void setNewIndexPath(IndexPath indexPath) {
		currentIndexPath = indexPath;
		initPercent();
	}

	/**
	 * With navigation closed the answer is posted to the main thread at once. Otherwise a
	 * background thread polls every 30 ms until navigation closes, then posts it. The thread stops
	 * early if it is interrupted or a page change sets goToAnotherPage. A new call interrupts any
	 * previous waiter, so only the latest answer survives.
	 */
	private void answerCurrentQuestion(final NextPhotoLink link) {
		if (isNavigationClosed()) {
			new Handler(Looper.getMainLooper()).post(() -> answerQuestionInternal(link));
		} else {
			if (answerWaitingThread != null) {
				answerWaitingThread.interrupt();
				answerWaitingThread = null;
			}
			answerWaitingThread = new Thread(() -> {
				while (!isNavigationClosed()) {
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
					if (goToAnotherPage) {
						return;
					}
				}
				new Handler(Looper.getMainLooper()).post(() -> answerQuestionInternal(link));
				answerWaitingThread = null;
			});
			answerWaitingThread.start();
		}
	}


	private Thread answerWaitingThread;


	/**
	 * Chooses the position to preload: the next action on this photo, else the first action of the
	 * next photo, else none. A valid link on the current action then overrides that choice. For
	 * example, at (2,2) on a photo with 3 actions, 2+1 is not below 3, so the result is (3,0) when
	 * more than 3 photos are ready.
	 */
	private void setupNextIndexes() {
		// nothing to set up without actions on current photo
		if (getCurrentPhoto() == null || getCurrentPhoto().getActions() == null) {
			return;
		}
		// cant setup nothing if no game
		if (mGame == null || mGame.getAlbum() == null || currentIndexPath == null) {
			return;
		}
		int currentActionsCount = getCurrentPhoto().getActions().size();
		int readyPhotos = mGame.getAlbum().getReadyPhotos().size();

		// calculate addition possibilities for photo and actions
		boolean isNextActionPossible = currentIndexPath.getAction() + 1 < currentActionsCount ? true : false;
		boolean isNextPhotoPossible = (currentIndexPath.getPhoto() != UNDEFINED) && currentIndexPath.getPhoto() + 1 < readyPhotos ? true : false;
		int linkToPhoto;
		if (getCurrentAction() != null) {
			linkToPhoto = mGame.getAlbum().getPhotoIndexForLink(getCurrentAction().getLinkToPhoto());
		} else {
			linkToPhoto = UNDEFINED;
		}
		// preload best possible and linked next index
		if (isNextActionPossible) {
			nextIndexPath = currentIndexPath.getNextActionIndexPath();
		} else if (isNextPhotoPossible) {
			nextIndexPath = currentIndexPath.getNextPhotoIndexPath();
		} else {
			nextIndexPath = null;
		}

		// Album link lookups yield UNDEFINED or Integer.MAX_VALUE when there is no usable link;
		// only values between these replace the computed next path.
		if (linkToPhoto > UNDEFINED && linkToPhoto < Integer.MAX_VALUE) {
			nextIndexPath = new IndexPath(linkToPhoto);
		}

	}


	protected void playGameFinishedSound() {
		MediaLibrary.playLevelCompleted(audioUtils, mAppContext);
	}

	public int calculateScore() {
		if (scoreCounter == null) {
			return 0;
		}
		return scoreCounter.calculateUserScore();
	}

	/**
	 * Does nothing without a score counter, so the listener then never receives
	 * gameFinshedWithResult.
	 */
	protected void calculateResultsAndNotifyListener() {

		if (scoreCounter == null) {

			return;
		}

		Pair<Float, Boolean> scoreAndBest = scoreCounter.calculateScoreAndCheckIfBest();

		float bestResult = scoreCounter.bestResult();
		int perfectPossibleResult = scoreCounter.perfectResult();
		String resultsString = getScoreResultsString();

		if (listener != null) {
			listener.gameFinshedWithResult(bestResult, perfectPossibleResult, scoreAndBest, resultsString);
		}
	}

	public String getScoreResultsString() {
		PostResultsUtils postResultsUtils = new PostResultsUtils();
		return postResultsUtils.createScoreResultsString(scoreCounter, mAppContext);
	}

	/**
	 * Results are sent before the state becomes FINISHED. Once FINISHED, answerQuestionInternal()
	 * returns early, which stops a second report.
	 */
	public void notifyListenerWithGameEndResult() {

		calculateResultsAndNotifyListener();
		cancelWaitingHandler();

		changeStateToDisableViews();
		gameState = GameState.FINISHED;
	}

	/**
	 * Only reading-only actions ask the view for tap-to-continue. For other actions the player
	 * waits for an answer.
	 */
	private void changeStateToTapToContinue() {
		if (getCurrentAction() != null && getCurrentAction().isReadingOnly()) {
			currentState = State.TAP_TO_CONTINUE;
			setChanged();
			notifyObservers();
			currentState = State.IDLE;
		}
	}

	private void changeStateToDisableViews() {
		currentState = State.DISABLE_VIEW;
		setChanged();
		notifyObservers();
		currentState = State.IDLE;
	}

	/**
	 * Pauses first so the score is serialized while the game is still referenced, then cancels
	 * timers and callbacks, releases all three audio players and unsubscribes from the game and
	 * album. After this call mGame and mContext are null, so most getters return null and the
	 * progress dialog cannot be shown.
	 */
	public void finalizePlayer() {
		Log.d(TAG, "GamePlayer finilize");
		pause();
		// Makes any thread waiting in answerCurrentQuestion() exit instead of posting an answer to
		// a finalized player.
		goToAnotherPage = true;
		deleteObservers();
		cancelWaitingHandler();
		if (audioUtils != null) {
			audioUtils.finilize();
		}
		audioUtils = null;
		if (audioPuzzleUtils != null) {
			audioPuzzleUtils.finilize();
		}
		audioPuzzleUtils = null;
		if (backgroundMusicPlayer != null) {
			backgroundMusicPlayer.finilize();
		}
		backgroundMusicPlayer = null;

		// unsubscribe from game events
		if (mGame != null) {
			mGame.deleteObserver(this);
			if (mGame.getAlbum() != null) {
				mGame.getAlbum().deleteObserver(this);
			}
		}

		// hide progress dialog if open
		if (isWaitingForQuestionLoad()) {
			hideProgress();
		}
		mGame = null;
		mContext = null;
		progressDialog = null;
		scoreCounter = null;

		if (mUtilsHandler != null) {
			mUtilsHandler.removeCallbacksAndMessages(null);
		}
	}

	private void showProgress() {
		if (isPlayGameActivityClosing) return;

		showProgressDialog();
		mIsQuestionLoading = true;
	}

	private void showProgressDialog() {
		if (isPlayGameActivityClosing) return;

		if (mContext == null) {
			return;
		}
		if (!mContext.isActive()) {
			return;
		}
		// The dialog is reused while it exists. Cancelling it sends the activity back and drops
		// the dialog, so the next call creates a new one.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(mContext);
		}
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(di -> {
			mContext.onBackPressed();
			progressDialog = null;
		});
		progressDialog.show();
	}

	private void hideProgress() {
		dismissProgressDialog();
		mIsQuestionLoading = false;
	}

	private void dismissProgressDialog() {
		if (progressDialog == null) {
			return;
		}
		progressDialog.dismiss();
		progressDialog = null;
	}

	/* Actions */

	public GamePlayer(Game game, PlayGameActivity activity, Context app) {

		// The music player is a field initializer, so it exists before the argument checks.
		// Setting the stored volume here is safe even when the constructor then throws.
		backgroundMusicPlayer.setStoredVolume(BM_VOLUME);

		if (game == null) {
			throw new IllegalArgumentException("You must provide game to GamePlayer");
		}

		if (activity == null) {
			throw new IllegalArgumentException("You must provide context to GamePlayer");
		}

		mContext = activity;
		mAppContext = app;

		// store game
		mGame = game;

		// subscribe to game events and wait until everything is loaded
		mGame.addObserver(this);
		// If the album is already present, the loading chain in update() runs synchronously.
		// Otherwise the game loads asynchronously and calls update() when it is ready.
		if (mGame.getAlbum() != null) {
			update(mGame, null);
		} else {
			mGame.prepareAsync();
		}

		scoreCounter = new ScoreCounter(game);

		setupBackgroundMusic();
		setGamePlayerMode(GamePlayerMode.REGULAR);

	}

	/**
	 * Resets the position to action 0 of the start photo and clears the preload. A saved score is
	 * restored only when the start photo exists.
	 */
	private void resetGame(int startPhotoIndex) {

		setNewIndexPath(new IndexPath(startPhotoIndex));
		nextIndexPath = IndexPath.undefinedIndexPath();
		if (scoreCounter != null && getCurrentPhoto() != null) {
			scoreCounter.deserialize();
		}
		gameState = GameState.NOT_STARTED;
	}

	/**
	 * A second call is ignored once the state has left NOT_STARTED. The order matters: report
	 * first, then retry stored reports, then reset and emit setup, and only then mark STARTED.
	 */
	public void startGame(int startPhotoIndex) {
		LogUtils.log("in");
		if (isGameStarted()) {
			LogUtils.log("game already started, abort");
			return;
		}

		reportPlayedGameWithPK();
		sendStoredPlayedGameReports();

		resetGame(startPhotoIndex);

		LogUtils.log("showProgressIfQuestionNotReadyYet()=" + getCurrentAction() + "/" + getCurrentPhoto());
		LogUtils.log("iscurrentquestionnotreadyyet()=" + isQuestionNotReadyYet());
		changeStateToSetup();
		gameState = GameState.STARTED;
		if (scoreCounter != null) {
			scoreCounter.gameStarted();
		}

	}

	/**
	 * Reports one play for the game's store key. On failure it increments the stored counter, so a
	 * later startGame() retries it.
	 */
	private void reportPlayedGameWithPK() {
		String url = listener.getReportPlayedUrl(mGame.metaInfo.storePk);
		HashMap<String, String> params = new HashMap<String, String>();

		RequestsManager.getInstance().getRequest(url, false, params, null, new WeakReferenceRequestListener(getContext()) {

			@Override
			public void onRequestSucceed(Object response) {
			}

			@Override
			public void onError(ServerError e) {
				if (mGame != null && mGame.metaInfo != null && mGame.metaInfo.storePk != null) {
					storePK(mGame.metaInfo.storePk);
				}
				Log.e(TAG, "reportPlayedGameWithPK stored for future report. send request failed " + e.getMessage());
			}
		});
	}

	/**
	 * getStoredPK() clears the counter before the retries are sent. Retries that fail again
	 * increment it anew, so each failure is counted once.
	 */
	private void sendStoredPlayedGameReports() {
		int numberOfStoredRequests = getStoredPK(mGame.metaInfo.storePk);
		for (int i = 0; i < numberOfStoredRequests; i++) {
			reportPlayedGameWithPK();
		}

	}

	/**
	 * Read-increment-write on the preference, for example 2 stored failures become 3.
	 */
	private void storePK(String url) {
		Log.d(TAG, "storePK " + url);
		SharedPreferences prefs = mAppContext.getSharedPreferences(STORE_PK, 0);
		int currentNumberOfStoredRequests = prefs.getInt(url, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(url, currentNumberOfStoredRequests + 1);
		editor.commit();

	}

	/**
	 * Returns the stored count and resets it to 0 in the same step, so the same failures are not
	 * resent twice.
	 */
	private int getStoredPK(String url) {
		Log.d(TAG, "getStoredPK " + url);
		SharedPreferences prefs = mAppContext.getSharedPreferences(STORE_PK, 0);
		int stored = prefs.getInt(url, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(url, 0);
		editor.commit();
		return stored;
	}

	/**
	 * Emits PRE_SETUP unless it was already emitted for this page, then SETUP. A position still
	 * unset is normalized to photo 0, and the sound status is cleared so the new page starts
	 * silent.
	 */
	private void changeStateToSetup() {
		LogUtils.log("changeStateToSetup " + currentIndexPath);
		if (!isPresetupInProgress) {
			changeStateToPreSetup();
		}
		if (!currentIndexPath.isPhotoSet()) {
			setNewIndexPath(new IndexPath(0));
		}
		currentSoundStatus = SoundStatus.IDLE;
		currentState = State.SETUP;
		setChanged();
		notifyObservers();
		currentState = State.IDLE;
		LogUtils.log("changeStateToSetup done");
	}

	/**
	 * While any voice audio is playing, PRE_SETUP is retried every 1.5 s on a lazily created
	 * handler, so the setup never cuts off feedback sound.
	 */
	private void changeStateToPreSetup() {
		if (audioUtils.isPlaying()) {
			if (null == mUtilsHandler) {
				mUtilsHandler = new Handler();
			}
			mUtilsHandler.postDelayed(this::changeStateToPreSetup, 1500);
		} else {
			changeStateToPreSetupInternal();
		}
	}

	private void changeStateToPreSetupInternal() {

		// Returns without notifying when a PRE_SETUP notification is already in progress further
		// up the stack.
		if (presetupNotFinished)
			return;
		presetupNotFinished = true;

		isPresetupInProgress = true;
		LogUtils.loge("set presetup=true1");

		currentState = State.PRE_SETUP;
		setChanged();
		notifyObservers();
		currentState = State.IDLE;
		Log.d(TAG, "changeStateToPreSetup done");

		presetupNotFinished = false;
	}


	private void changeStateToStartHelp() {
		Log.d(TAG, "changeStateToStartHelp");
		currentState = State.START_HELP;
		setChanged();
		notifyObservers();
		currentState = State.IDLE;

	}

	private void changeStateToFinishHelp() {
		Log.d(TAG, "changeStateToFinishHelp");
		currentState = State.FINISH_HELP;
		setChanged();
		notifyObservers();
		currentState = State.IDLE;
	}

	/**
	 * The current score is passed as the notification argument so observers can show it before the
	 * explode animation. Without a score counter no notification is sent.
	 */
	private void changeStateToPostResult() {
		Log.d(TAG, "changeStateToPostResult");
		currentState = State.CHANGE_RESULT;
		setChanged();
		// added to update score counter result before animation explode
		if (scoreCounter != null) {
			notifyObservers(scoreCounter.currentResult());
		}
		currentState = State.IDLE;
	}

	private void changeStateToHighlightShapes() {

		Log.d(TAG, "changeStateToHighlightShapes");
		currentState = State.HIGHLIGHT_SHAPES;
		setChanged();
		notifyObservers();
		currentState = State.IDLE;
	}

	private void decreaceResult() {
		Log.d(TAG, "decreaceResult");

		if (scoreCounter != null && scoreCounter.decreaseResult()) {
			changeStateToPostResult();
		}
	}

	public void showHelp() {
		Log.d(TAG, "Show question help animation");
		cancelWaitingHandler();
		changeStateToStartHelp();
	}

	/**
	 * Returns false without sound when there is no photo (and then resets the game to
	 * NOT_STARTED), while the right-answer sound plays, or when there is no action. The intro is
	 * not restarted if it is already playing as the question. If nothing was played, shapes are
	 * highlighted after 1 s and the idle timer is rescheduled. When audio does play, the timer is
	 * rescheduled later, in handleSoundSwitchers().
	 */
	public boolean playCurrentQuestion() {
		/*
		 * Cases when a question is to be played: 1. Waits a certain time period without player's action 2.
		 * Player selects a wrong answer 3. User clicks on the note help icon
		 */
		if (!currentIndexPath.isPhotoSet()) {
			LogUtils.loge("no photoset, gameState=NOT_STARTED");
			gameState = GameState.NOT_STARTED;
			return false;
		}
		if (currentSoundStatus == SoundStatus.RIGHT_ANSWER_PLAYING) {

			LogUtils.loge("!currentsoundstatus==right answer playing " + currentSoundStatus);
			return false;
		}
		Action currentAction = getCurrentAction();
		if (currentAction == null) {
			LogUtils.loge("!action=null abort");
			return false;
		}
		boolean isPlayed = false;
		String audio = currentAction.getIntroRecordingPath();
		boolean isPlaying = audioUtils != null && audioUtils.isPlaying() && currentSoundStatus == SoundStatus.QUESTION_PLAYING;
		if (audio != null && !isPlaying) {
			currentSoundStatus = SoundStatus.IDLE;
			isPlayed = audioUtils != null && audioUtils.playSound(audio);
		}
		if (isPlayed) {
			currentSoundStatus = SoundStatus.QUESTION_PLAYING;
		} else {
			// Both handlers are created on the main thread, which Handler() needs because it binds
			// to the current thread's Looper.
			new Handler(Looper.getMainLooper()).post(() -> {
				new Handler().postDelayed(GamePlayer.this::highlightShapesIfNeeeded, 1 * 1000);
				setupWaitingHandler();
			});

		}

		return isPlayed;
	}

	/**
	 * Marks presetup as in progress when the next action is already loaded. That makes the later
	 * changeStateToSetup() skip a second PRE_SETUP and makes resume() advance instead of
	 * replaying.
	 */
	protected boolean playCurrentRightAnswer() {
		Log.d(TAG, "playCurrentRightAnswer");
		boolean isPlayed = false;

		if(!isQuestionNotReadyYet()) {
			isPresetupInProgress = true;
			LogUtils.loge("set presetup=true2");
		}

		isPlayed = playRightAnswerSound();

		handleRightAnswer();

		return isPlayed;
	}

	/**
	 * While a wrong-answer sound plays, further wrong taps are ignored. Otherwise the counter
	 * works like this: from 0 to 1 and from 1 to 2 each wrong answer lowers the score and plays
	 * feedback; at 2 the next one shows help instead and resets the counter to 0. The action's
	 * mistake count rises in every case.
	 */
	protected boolean playCurrentWrongAnswer() {

		if (!isWrongAnswerCounterCanBeIncremented()) {
			return false;
		}

		if (getCurrentAction() instanceof Question) {
			((Question) getCurrentAction()).incrementMistakesCounter();
		}

		// 2.1 Check if has helps to play
		if (wrongAnswerCounter >= WRONG_ATTMEPS_BEFORE_HELP) {
			showHelp();
			wrongAnswerCounter = 0;
			return true;
		}
		// 2.2 Increment counter
		wrongAnswerCounter++;
		// 2.3 Decrease result
		decreaceResult();
		// ///////////////////////////////////////////
		// 3. Check if there is specific recording path
		boolean isPlayed = false;
		String wrongRecordingPath = null;
		if (getCurrentAction() != null) {
			wrongRecordingPath = getCurrentAction().getAudioWrongAnswerPath();
		}
		// 4. If no specific recording play default sound
		if (wrongRecordingPath != null) {
			isPlayed = audioUtils.playSound(wrongRecordingPath);
		}

		// The default wrong sound is skipped during video playback so it does not play over the
		// video.
		if (!isPlayed && !playVideo) {
			isPlayed = MediaLibrary.playDefaultWrongAnswer(audioUtils, mAppContext);
		}

		// Set even when no sound started, so isWrongAnswerCounterCanBeIncremented() blocks further
		// wrong answers until a media callback resets the status.
		currentSoundStatus = SoundStatus.WRONG_ANSWER_PLAYING;
		return isPlayed;
	}

	protected boolean isWrongAnswerCounterCanBeIncremented() {
		boolean canBeIncremented = true;

		if (currentSoundStatus == SoundStatus.WRONG_ANSWER_PLAYING) {
			canBeIncremented = false;
			Log.d(TAG, "GamePlayer wrong answer already playing");
		}

		return canBeIncremented;
	}

	/**
	 * Advances first, then counts the answer only for question-engine pages.
	 */
	@Override
	public void currentQuestionAnswered() {

		answerTheQuestion();

		if (getCurrentPhoto() != null && getCurrentPhoto().getEngineType() == EngineType.QUESTION_ENGINE && scoreCounter != null) {
			scoreCounter.incrementAnswersCounter();
		}

	}

	@Override
	public void currentQuestionWrongAnswered(PlayGameView playGameView) {
		// 0. action performed
		actionPerformed();
		playCurrentWrongAnswer();
		if (shouldPlayWrongAnswerAnimation() && playGameView != null) {
			playGameView.runShakeAnimation();
		}
	}

	protected boolean shouldPlayWrongAnswerAnimation() {
		return getCurrentAction() != null && getCurrentAction().isInTextInputMode();
	}

	/**
	 * Records soundboard taps and cancels the idle timer even if the shape has no link. For a
	 * linked shape, navigation is delayed by linkDelay seconds (0.5 gives 500 ms), and
	 * waitForTransitionEnd blocks further taps in the meantime.
	 */
	@Override
	public void shapeTapped(final ShapeState shapeState, Float linkDelay, boolean isRightAnswer) {

		if (waitForTransitionEnd) {
			return;
		}
		if (scoreCounter != null && shapeState != null) {
			scoreCounter.soundboardShapeTapped(shapeState);
		}
		actionPerformed();

		stopAudioIfQuestion();

		if (linkDelay == null || shapeState == null || !hasLinkToPhoto(shapeState.getLinkedPhoto())) {
			return;
		}

		waitForTransitionEnd = true;
		Log.d(TAG, "shapeTapped  waitForTransitionEnd = true");
		new Handler().postDelayed(() -> goToShapeLinkedPhoto(shapeState), (int) (linkDelay * 1000));
	}



	@Override
	public void puzzleAudioPlayed() {
		stopAudioIfQuestion();
	}

	@Override
	public void setSoundBoardButtons(boolean enable) {
		mContext.setSoundBoardButtonsEnabled(enable);
	}

	@Override
	public void onCorrectInput() {
		playRightAnswerSound();
	}

	/**
	 * Counts the photo's items: each action contributes its shape count, or 1 when it has no
	 * shapes. An action with 3 shapes plus an action without shapes gives 4.
	 */
	public void initPercent() {
		if (listener != null) {
			Photo currentPhoto = getPhotoForIndexPath(currentIndexPath);
			if (currentPhoto == null) {
				return;
			}
			List<? extends Action> actions = currentPhoto.getActions();
			int counter = 0;
			List<?> shapes;
			if (actions != null) {
				for (Action a : actions) {
					shapes = a.getShapes();
					if (shapes != null) {
						counter += shapes.size();
					} else {
						counter += 1;
					}
				}
			}
			totalQuestions = counter;
			answeredQuestions = 0;
			listener.slideStarted(currentIndexPath.photo, currentIndexPath.action, getPercentCompleted(true));
		}
	}

	/**
	 * The result is the percentage minus one. With 4 items and 1 answered, 1*100/4 = 25, reported
	 * as 24. With at most one item, a start reports -1 and an answer reports 99.
	 */
	private int getPercentCompleted(boolean isNext) {
		int percent;
		if (totalQuestions <= 1) {
			percent = isNext ? 0 : 100;
		} else {
			percent = answeredQuestions * 100 / totalQuestions;
		}
		return percent - 1;
	}

	private void stopAudioIfQuestion() {
		if (currentSoundStatus == SoundStatus.QUESTION_PLAYING) {
			stopAudio();
		}

	}

	/**
	 * waitForTransitionEnd must be cleared before goToPage(), because goToPage() returns
	 * immediately while it is set.
	 */
	private void goToShapeLinkedPhoto(ShapeState shape) {
		waitForTransitionEnd = false;
		Log.d(TAG, "goToShapeLinkedPhoto  waitForTransitionEnd = false");
		if (shape != null && hasLinkToPhoto(shape.getLinkedPhoto())) {

			if (mContext == null) {

				Log.e(TAG, "GamePlayer is running with null mContext");
				return;
			}
			mContext.setLinkToPageIndex(getPhotoIndexFromLink(shape.getLinkedPhoto()));

			goToPage(getPhotoIndexFromLink(shape.getLinkedPhoto()), true);

		}
	}

	/**
	 * A linked photo counts only if its album index is between 0 and Integer.MAX_VALUE, excluding
	 * MAX_VALUE itself.
	 */
	private boolean hasLinkToPhoto(int link) {
		int linkedPhotoIndex = getPhotoIndexFromLink(link);
		return linkedPhotoIndex >= 0 && linkedPhotoIndex < Integer.MAX_VALUE;
	}

	private int getPhotoIndexFromLink(int linkedPhotoNumber) {
		return mGame != null ? mGame.getAlbum().getPhotoIndexForLink(linkedPhotoNumber) : 0;
	}

	/**
	 * The delayed PRE_SETUP fires after 2 s, and only if the next action has loaded by then. The
	 * right-answer sound starts immediately.
	 */
	@Override
	public void currentQuestionRightAnswerAnimationStarted() {
		new Handler(Looper.getMainLooper()).post(() -> {
			new Handler().postDelayed(() -> {
				if (!isQuestionNotReadyYet()) {
					changeStateToPreSetup();
				}
			}, 2000);
		});
		actionPerformed();
		playCurrentRightAnswer();

	}

	public boolean isVoicePlaying() {
		return audioUtils.isPlaying();
	}

	/**
	 * Replays only when the player is idle, giving wrong-answer feedback, or already playing the
	 * question. Right-answer and help states are left alone.
	 */
	public void replayQuestion() {

		if (currentSoundStatus == SoundStatus.IDLE ||
				currentSoundStatus == SoundStatus.WRONG_ANSWER_PLAYING ||
				currentSoundStatus == SoundStatus.QUESTION_PLAYING) {
			replayQuestionInternal();
		}
	}

	private void replayQuestionAfterWrongFeedback() {
		if (getCurrentPhoto() != null && getCurrentPhoto().getEngineType() == EngineType.QUESTION_ENGINE) {
			replayQuestionInternal();
		}
	}

	private void replayQuestionInternal() {

		stopAudio();
		playCurrentQuestion();
	}

	/**
	 * While the right-answer sound plays, the answer is only marked pending;
	 * handleSoundSwitchers() calls this again when the sound ends, so the page does not change
	 * mid-sound.
	 */
	private void answerTheQuestion() {
		if (currentSoundStatus == SoundStatus.RIGHT_ANSWER_PLAYING) {
			currentSoundStatus = SoundStatus.RIGHT_ANSWER_PENDING;
		} else {
			actionPerformed();
			answerCurrentQuestion(NextPhotoLink.ANSWER);
		}
	}

	/**
	 * Handles two kinds of notification. A loaded Game makes the player observe its album and load
	 * it if needed. An Album notification continues setup once the next action has loaded, but
	 * only if the progress dialog was waiting for it.
	 */
	@Override
	public void update(Observable observable, Object object) {
		LogUtils.log("update " + observable + " data=" + object);
		// check if game has loaded
		if (observable instanceof Game) {
			Game g = (Game) observable;
			if (g.isLoaded()) {
				g.getAlbum().addObserver(this);
				if (g.getAlbum().isLoaded()) {
					Log.d(TAG, ">>> instanceof Game update album");
					update(g.getAlbum(), null);
				} else {
					Log.d(TAG, ">>> instanceof Game album prepareAsync");
					g.getAlbum().prepareAsync();
				}
			}
		}

		// A null next action means there is nothing to wait for, so loading news is ignored.
		if (observable instanceof Album) {
			// check that we are not in menu
			if (getNextAction() == null) {
				return;
			}

			if (getNextAction().isLoaded()) {
				if (isWaitingForQuestionLoad()) {
					hideProgress();
					changeStateToSetup();
				} else {
					LogUtils.log("isWaitingForQuestionLoad=false");
				}

			}
		}

	}

	private boolean isWaitingForQuestionLoad() {
		return mIsQuestionLoading;
	}

	/**
	 * Returns true when the next action is ready. Only when it is not ready does it show the
	 * dialog and return false.
	 */
	private boolean showProgressIfQuestionNotReadyYet() {
		boolean isCurrentQuestionNotReadyYet = isQuestionNotReadyYet();
		if (isCurrentQuestionNotReadyYet) {
			Log.d(TAG, "Show progress dialog. Waiting for question");
			showProgress();
		}
		return !isCurrentQuestionNotReadyYet;
	}

	/**
	 * A next slide always counts as ready. A missing next action counts as not ready. A loaded
	 * next action is ready. A failed one throws IllegalStateException. Anything still loading or
	 * not loaded is not ready.
	 */
	private boolean isQuestionNotReadyYet() {

		if (nextIndexPath == null) {
			LogUtils.log("next ip = null");
		}
		Photo nextPhoto = getNextPhoto();
		if (nextPhoto != null && getNextPhoto().getEngineType() == EngineType.SLIDE_ENGINE) {
			LogUtils.log("nextphoto is slide, assume as ready");
			return false;
		}

		if (getNextAction() == null) {
			LogUtils.log("next action=null");
			return true;
		}

		// if game and action already loaded
		if (mGame.isLoaded() && getNextAction().isLoaded()) {
			LogUtils.log("game loaded and next action loaded");
			return false;
		}

		if (mGame.isLoaded() && getNextAction().isLoadingFailed()) {
			LogUtils.log("game loaded and next action failed");
			throw new IllegalStateException("You should check game before start it with broken questions");
		}

		// check if all objects in loading/not loaded state
		boolean isGameLoading = mGame.isLoading();
		boolean isCurrentQuestionLoading = getNextAction().isLoading();
		boolean isCurrentQuestionNotLoaded = getNextAction().isNotLoaded();
		LogUtils.log("game loading: " + isGameLoading + " currquestloading:" + isCurrentQuestionLoading
				+ " currquestionnotloaded:" + isCurrentQuestionNotLoaded);
		if (isGameLoading || isCurrentQuestionLoading || isCurrentQuestionNotLoaded) {
			return true;
		} else {
			return false;
		}
	}



	/**
	 * Runs when audio ends or fails. The status is copied and reset to IDLE first, so follow-up
	 * calls that set a new status are not overwritten. Afterwards the idle timer is rescheduled,
	 * unless the player has acted.
	 */
	private void handleSoundSwitchers() {
		if (getCurrentPhoto() == null)
			return;
		Log.d(TAG, "handleSoundSwitchers " + currentSoundStatus);
		SoundStatus tempSoundStatus = currentSoundStatus;
		currentSoundStatus = SoundStatus.IDLE;

		if (tempSoundStatus == SoundStatus.RIGHT_ANSWER_PENDING) {
			answerTheQuestion();
		}

		if (tempSoundStatus == SoundStatus.QUESTION_PENDING) {
			changeStateToFinishHelp();
		}

		// After wrong-answer feedback the question replays, but only on question-engine pages.
		if (tempSoundStatus == SoundStatus.WRONG_ANSWER_PLAYING) {
			replayQuestionAfterWrongFeedback();
		}

		// When the intro finishes, a reading page counts as done. The action then either advances
		// by itself or highlights shapes and, for reading-only actions, asks for a tap.
		if (tempSoundStatus == SoundStatus.QUESTION_PLAYING) {
			if (getCurrentPhoto().getEngineType() == EngineType.READING_ENGINE) {
				getCurrentAction().setActionCompleted();
			}

			if (getCurrentAction().shouldGoNextAfterQuestionFinishPlaying()) {
				answerCurrentQuestion(NextPhotoLink.LINK);
			} else {
				highlightShapesIfNeeeded();
				changeStateToTapToContinue();
			}
		}
		setupWaitingHandler();
	}

	/**
	 * Skipped when the action has no ready shapes or when the player already acted, so hints only
	 * appear for idle players.
	 */
	private void highlightShapesIfNeeeded() {
		if (getCurrentAction() == null || getCurrentAction().getReadyShapes() == null || getCurrentAction().getReadyShapes().isEmpty()) {
			return;
		}
		if (actionPerformed) {
			return;
		}
		changeStateToHighlightShapes();
	}

	public State getCurrentState() {
		return currentState;
	}

	public void setListener(GameEventsListener listener) {
		this.listener = listener;
	}

	protected boolean isBMPlaying = false;

	/**
	 * Toggles the music and returns whether it now plays. isBMPlaying follows this choice so
	 * resumeMusic() respects it.
	 */
	public boolean switchMusic() {
		if (backgroundMusicPlayer.isPlaying()) {
			isBMPlaying = false;
			backgroundMusicPlayer.pause();
			Log.d(TAG, "switchMusic OFF");
		} else {
			isBMPlaying = backgroundMusicPlayer.resume();
			Log.d(TAG, "switchMusic ON");
		}

		return isBMPlaying;
	}

	/**
	 * Any interaction cancels the pending question repeat and keeps new repeats from being
	 * scheduled.
	 */
	private void actionPerformed() {
		cancelWaitingHandler();
		actionPerformed = true;
	}

	private void cancelWaitingHandler() {
		if (currentWaitingHandler == null) {
			return;
		}
		currentWaitingHandler.removeCallbacks(questionRun);
		currentWaitingHandler = null;
	}

	/**
	 * Resets the state for a new action: no interaction yet and delay 0, so the first repeat comes
	 * 5 s after the next schedule.
	 */
	private void initWaitingHandler() {
		cancelWaitingHandler();
		actionPerformed = false;
		// Calculate waiting (play question) time.
		currentWaitingTime = WAITING_START_TIME;
	}

	/**
	 * Schedules questionRun only when the player has not acted and the action asks for repeats.
	 * Each call adds 5 s to the delay.
	 */
	protected void setupWaitingHandler() {
		cancelWaitingHandler();

		if (actionPerformed) {
			return;
		}

		// Check that current question should repeat activation
		boolean shouldRepeatQuestion = false;
		if (getCurrentAction() != null) {
			shouldRepeatQuestion = getCurrentAction().shouldRepeatQuestion();
		}
		if (!shouldRepeatQuestion){
			return;
		}
		currentWaitingTime += WAITING_INCREACE_TIME;
		currentWaitingHandler = new Handler();
		currentWaitingHandler.postDelayed(questionRun, currentWaitingTime);

	}

	@Override
	public void onMediaPlayerFinishPaying(AudioPlayer mediaPlayer) {
		handleSoundSwitchers();
	}

	/**
	 * Falls back to the default feedback sound when a right or wrong sound fails. A failed
	 * question sound is treated as finished, except while video plays.
	 */
	@Override
	public void onMediaPlayerError(AudioPlayer mediaPlayer, Exception exception) {
		if (currentSoundStatus == SoundStatus.RIGHT_ANSWER_PLAYING) {
			MediaLibrary.playDefaultGoodAnswer(audioUtils, mAppContext);
		} else if (currentSoundStatus == SoundStatus.WRONG_ANSWER_PLAYING) {
			MediaLibrary.playDefaultWrongAnswer(audioUtils, mAppContext);
		} else if (!playVideo)
		{
			handleSoundSwitchers();
		}
		Log.d(TAG, "sound error", exception);
	}

	@Override
	public void transitionStarted() {
		Log.d(TAG, "transitionStarted");

		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(() -> listener.transitionStarted());
		}
	}

	/**
	 * Ends the page change: allows input again, computes the next preload, points the score
	 * counter at the new action, posts the current score and resets wrong answers. Then it either
	 * starts the action's video or plays the intro and restarts the idle timer.
	 */
	@Override
	public void transitionFinished() {
		waitForTransitionEnd = false;
		if (listener != null) {
			listener.transitionFinished();
		}
		isPresetupInProgress = false;

		// Must run before any answer on this page, since answerQuestionInternal() moves to the
		// nextIndexPath computed here.
		this.setupNextIndexes();

		if (scoreCounter != null && getCurrentAction() != null) {
			scoreCounter.setCurrentAction(getCurrentPhotoIndex(), currentIndexPath.getAction(), getCurrentAction());
		}
		changeStateToPostResult();
		wrongAnswerCounter = 0;

		// check if current action requires video playing
		if (getCurrentAction() != null) {
			boolean shouldPlayVideo = getCurrentAction().shouldPlayVideo();
			playVideo = shouldPlayVideo;

			// The cast assumes that actions reporting shouldPlayVideo() are ActivityType
			// instances.
			if (shouldPlayVideo) {
				ActivityType action = (ActivityType) getCurrentAction();
				Float[] affineTransform = action.getAffineTransform();
				if (listener != null) {
					listener.playVideo(action.getVideoURL(), action.getVideoTimeFrame(), affineTransform);
				}
			} else if (isNavigationClosed() && !playVideo) {
				playCurrentQuestion();
				initWaitingHandler();
			}
		}

		// Background music is muted on video pages and restored to the normal volume elsewhere.
		if (getCurrentPhoto() != null && getCurrentPhoto().getEngineType() == EngineType.VIDEO_ENGINE) {
			backgroundMusicPlayer.setVolume(0);
		} else {
			backgroundMusicPlayer.setVolume(BM_VOLUME);
		}
	}

	/**
	 * One more answered item, reported as a percentage of totalQuestions.
	 */
	@Override
	public void updatePercent() {
		if (listener != null) {
			answeredQuestions++;
			listener.questionAnswered(currentIndexPath.photo, currentIndexPath.action, getPercentCompleted(false));
		}
	}

	/**
	 * If the question plays during help, QUESTION_PENDING makes its end emit FINISH_HELP. If
	 * nothing plays, help finishes at once.
	 */
	@Override
	public void currentQuestionHelpAnimationStarted() {
		if (!playCurrentQuestion()) {
			changeStateToFinishHelp();
		} else {
			currentSoundStatus = SoundStatus.QUESTION_PENDING;
		}
	}

	/**
	 * A FINISHED game keeps its state. Pausing saves the score, stops music and voice, and cancels
	 * the idle timer.
	 */
	public void pause() {
		if (gameState != GameState.FINISHED) {
			gameState = GameState.PAUSED;
		}
		serializeScore();
		pauseMusic();
		if (audioUtils != null)
			audioUtils.pause();
		actionPerformed();
	}

	public void resumeMusic() {
		if (isBgMusicPlaying()) {
			backgroundMusicPlayer.resume();
		}
	}

	public boolean isBgMusicPlaying() {
		return backgroundMusicPlayer != null && isBMPlaying;
	}

	public void pauseMusic() {
		if (backgroundMusicPlayer != null)
			backgroundMusicPlayer.pause();
	}

	/**
	 * Leaves a finished game untouched apart from the music. With UNDEFINED, a page whose right
	 * answer already started presetup advances; otherwise its question replays with a fresh idle
	 * timer. Any other index jumps to that page.
	 */
	public void resume(int returnFromStatsIndex, boolean isNextPageForward) {
		if (gameState == GameState.PAUSED) {
			gameState = GameState.STARTED;
			Log.d(TAG, "resume gameState=STARTED");
		}
		resumeMusic();

		if (gameState == GameState.FINISHED) {
			Log.d(TAG, "resume skipping because game finished");
			return;
		}


		if (returnFromStatsIndex == UNDEFINED) {
			Log.d(TAG, "resume indexToMove == -1");
			if (isPresetupInProgress) {
				Log.d(TAG, "resume answerCurrentQuestion");
				answerCurrentQuestion(NextPhotoLink.ANSWER);
			} else {
				Log.d(TAG, "resume playCurrentQuestion");
				playCurrentQuestion();
				initWaitingHandler();
			}
		} else {
			Log.d(TAG, "resume indexToMove = " + returnFromStatsIndex);
			goToPage(returnFromStatsIndex, isNextPageForward);
		}
	}

	public int getCurrentPhotoIndex() {
		return currentIndexPath.getPhoto();
	}

	/**
	 * Counts the page's score-counting actions as the total and always reports 0 as answered.
	 * Three actions with two counting give (0, 2).
	 */
	private Pair<Integer, Integer> getQuestionInfoForPage(int page) {
		List<? extends Photo> photos = mGame.getAlbum().getReadyPhotos();
		Photo photo = photos.get(page);
		int mustBeAnswered = 0;
		if (photo != null) {
			for (Action action : photo.getActions()) {
				if (action.shouldCountScore()) {
					mustBeAnswered++;
				}
			}
		}
		return new Pair<>(0, mustBeAnswered);
	}

	/**
	 * Returns null when the index is past the ready photos. For question-engine pages with a
	 * non-empty description, the text is replaced by the formatted answered/total string.
	 */
	public String getPageActionDescription(int index) {
		String toReturn = null;
		List<? extends Photo> photos = mGame.getAlbum().getReadyPhotos();
		if (photos == null || photos.size() <= index) {
			return null;
		}

		Photo photo = photos.get(index);
		toReturn = photo.getPhotoDescription();

		if (toReturn != null && toReturn.length() > 0 && photo.getEngineType() == EngineType.QUESTION_ENGINE) {
			Pair<Integer, Integer> pair = getQuestionInfoForPage(index);
			int right = pair.first;
			int total = pair.second;
			String answeredQuestions = AlvoVanApplication.getAppContext().getString(R.string.__q_i_i, right, total);
			toReturn = answeredQuestions;
		}
		return toReturn;
	}

	/**
	 * Stops the voice audio and cancels the waiting handler
	 */
	public void stopAudio() {
		Log.d(TAG, "stopAudio");
		if (audioUtils != null)
			audioUtils.pause();
		cancelWaitingHandler();

		// Stopping audio during help also ends the help state, since its finishing sound will not
		// arrive.
		if (currentSoundStatus == SoundStatus.QUESTION_PENDING) {
			changeStateToFinishHelp();
		}
	}


	public boolean isNavigationClosed() {
		return isNavigationClosed;
	}

	/**
	 * Menus show no next-slide button, so the click does nothing there.
	 */
	public void nextSlideClicked(boolean isActionPerformed) {


		if (!shouldShowNextSlideButton()) {
			return;
		}

		goNext(isActionPerformed);
	}




	public void goNext(boolean isActionPerformed) {
		if (isActionPerformed) {
			actionPerformed();
		}
		answerCurrentQuestion(NextPhotoLink.MOVE_SLIDE);

	}

	/**
	 * Uses MOVE, which follows the preloaded nextIndexPath (including links), unlike goNext(),
	 * which always takes the following photo.
	 */
	protected void goToNextSlide() {
		actionPerformed();
		answerCurrentQuestion(NextPhotoLink.MOVE);
	}

	public boolean shouldShowNextSlideButton() {

		// hide next slide for menu
		if (getCurrentAction() == null || getCurrentAction().isMenu()) {

			return false;
		}
		return true;
	}

	/**
	 * A score change is posted before any sound. Good pieces play on a separate lazily created
	 * player so they do not cut off voice audio: a good answer sound for a correct drop, otherwise
	 * a snap sound.
	 */
	@Override
	public void puzzleReleased(boolean isGoodPiece, boolean isGoodOn, ShapeState currentShapeState) {

		if (scoreCounter != null && scoreCounter.puzzleReleased(isGoodPiece, currentShapeState)) {
			changeStateToPostResult();
		}
		actionPerformed();

		if (isGoodPiece) {

			if (audioPuzzleUtils == null) {
				audioPuzzleUtils = AudioPlayer.create(null);
			}

			if (isGoodOn) {
				MediaLibrary.playDefaultGoodAnswer(audioPuzzleUtils, mAppContext);
			} else {
				MediaLibrary.playSnapSound(audioPuzzleUtils, mAppContext);
			}
		}

	}

	@Override
	public void puzzleCompleted() {
		currentQuestionAnswered();
	}

	@Override
	public void puzzleCompletedWrongly() {

	}

	/**
	 * The view drops input events while a page transition is pending.
	 */
	@Override
	public boolean shouldProcessEvent() {
		return !waitForTransitionEnd;

	}

	private void incrementAnswersCounter() {
		if (getCurrentAction() instanceof Question) {
			((Question) getCurrentAction()).incrementAnswersCounter();
		}

	}

	public void handleRightAnswer() {
		incrementAnswersCounter();
	}

	@Override
	public void playBoardTapped() {
		if (getCurrentAction() instanceof Question) {
			((Question) getCurrentAction()).incrementTapsCounter();
		}

	}

	/**
	 * @return true if the action's own or the default right answer sound was played
	 */
	@Override
	public boolean playRightAnswerSound() {
		// The action's own right-answer recording is tried first, then the default sound. The
		// status is set regardless, so answerTheQuestion() defers the page change until a media
		// callback arrives.
		boolean played = false;
		if (getCurrentAction() != null) {
			String audioRightAnswer = getCurrentAction().getAudioRightAnswerPath();
			played = audioRightAnswer != null && audioUtils.playSound(audioRightAnswer);
		}
		if (!played) {
			played = MediaLibrary.playDefaultGoodAnswer(audioUtils, mAppContext);
		}
		currentSoundStatus = SoundStatus.RIGHT_ANSWER_PLAYING;
		return played;
	}

	@Override
	public void textEntered(boolean isGoodAnswer, ShapeState shapeState) {
		if (scoreCounter != null) {
			scoreCounter.textEntered(isGoodAnswer, shapeState);
		}
	}

	private void setIsNextPageForward(boolean isNextPageForward) {
		this.isNextPageForward = isNextPageForward;
	}

	public boolean getIsNextPageForward() {
		return isNextPageForward;
	}


	public boolean shouldBlockDrawer() {

		return false;
	}


}
