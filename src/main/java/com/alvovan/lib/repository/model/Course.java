/*
 * Wraps a CoursePlayForeverManager and relays its course callbacks to the CourseGameListener
 * supplied by the caller. initCourse builds the manager and registers this object as its listener,
 * and setCourseId then initializes it at most once. Playback of the current unit starts only after
 * both playCourse has chosen a unit and onGetCourseGamesDone has reported the games, whichever of
 * the two comes last. Game downloads are awaited by polling on a Handler until the manager reports
 * the cover ready, and remove() cancels that polling and releases the manager.
 */
package com.alvovan.lib.repository.model;

import android.os.Handler;

import com.alvovan.lib.course.CourseGamesListener;
import com.alvovan.lib.course.CoursePlayForeverManager;

public class Course implements CourseGamesListener{

	private CourseGameListener mListener;
	private CoursePlayForeverManager mCoursePlayForever;
	private int mMinScore;
	/**
	 * Set only by onGetCourseGamesDone; playCourse checks it so a unit chosen before the games
	 * arrive waits for that callback.
	 */
	private boolean mIsDownloadGameEntityDone;
	private Handler mHandler;
	private Runnable handlerTask;

	/**
	 * Makes setCourseId initialize the manager once per initCourse; initCourse resets it.
	 */
	private boolean courseInit;

	public String getCurrentUnitId(){
		return mCoursePlayForever.getCurrentUnitId();
	}

	public int getCurrentUnitIndex(){
		return mCoursePlayForever.getCurrentUnitIndex();
	}

	public int getMinScore() {
		return mMinScore;
	}

	/**
	 * Leaves the manager null, so initCourse must run before any other method here.
	 */
	public Course(){

	}

	public Course(CourseGameListener listener){
		this("", listener);
	} 

	public Course(String courseId, CourseGameListener listener){
		initCourse(courseId, listener);
	}

	public void initCourse(String courseId, CourseGameListener listener){
		mListener = listener;
		mCoursePlayForever = new CoursePlayForeverManager();
		courseInit = false;
		mCoursePlayForever.setListener(this);
		// An empty id defers manager initialization to a later setCourseId call.
		if(!courseId.isEmpty()){
			setCourseId(courseId);
		}
	}

	public String getCourseId(){
		return mCoursePlayForever.getCourseId();
	}

	public interface CourseGameListener{
		public void onGetPlayNext(final String nextUnitId, final int minScore);
		public void onGameStart(final Game game);
		public void onDownloadStarted();
		public void onDownloadFinished(String gameId);
	}

	@Override
	public void onGetCourseGamesDone() {
		mIsDownloadGameEntityDone = true;
		// Covers the case where playCourse already set a unit before the games finished
		// downloading.
		if(getCurrentUnitId() != null){
			mCoursePlayForever.playCurrentUnit(true);
		}
	}

	@Override
	public void onGetPlayNext(String unitId, int minScore) {
		mListener.onGetPlayNext(unitId, minScore);

	}

	@Override
	public void onDownloadGame(String gameId, boolean showCover, boolean playOnFinish) {
		downloadGame(gameId, showCover, playOnFinish);
	}

	@Override
	public void onGameStart(Game game) {
		mListener.onGameStart(game);

	}

	/**
	 * The cover flag controls the started/finished callbacks, and playOnFinish controls whether
	 * the game is handed to onGameStart once ready.
	 */
	private void downloadGame(final String gameId, final boolean showCover, final boolean playOnFinish) {
		if(showCover)
			mListener.onDownloadStarted();
		// Each call replaces handlerTask but shares mHandler, so remove() cancels every poll.
		if(mHandler == null)
			mHandler = new Handler();
		// polls every 100 ms until the game cover is ready
		handlerTask = new Runnable()
		{
			@Override 
			public void run() { 
				if(mCoursePlayForever.isGameCoverDone(gameId)){
					if(showCover)
						mListener.onDownloadFinished(gameId);
					if(playOnFinish)
						mListener.onGameStart(mCoursePlayForever.getGame(gameId));
				}
				else{
					mHandler.postDelayed(this, 100);
				}
			}
		}; 

		// The first check runs synchronously, so a cover that is already done notifies the
		// listener before this method returns.
		handlerTask.run();

	}

	public void setCourseId(String courseId) {
		if(!courseInit){
			courseInit = true;
			mCoursePlayForever.init(courseId);
		}

	}

	public void playCourse(String unitId, String minScore, String courseId) {
		// Requests for any course other than the one the manager holds are ignored.
		if(!courseId.equals(mCoursePlayForever.getCourseId()))
			return;
		// Throws NumberFormatException for a non-numeric score; "80" becomes 80.
		mMinScore = Integer.parseInt(minScore);
		mCoursePlayForever.setCurrentUnitId(unitId);
		if(mIsDownloadGameEntityDone){
			mCoursePlayForever.playCurrentUnit(true);
		}
	}

	/**
	 * Safe to call before any download, since the handler is only created by downloadGame.
	 */
	public void remove(){
		if(mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
		if(mCoursePlayForever != null){
			mCoursePlayForever.ReleaseListener();
			mCoursePlayForever.clear();
		}
	}

	public int getCourseSize() {
		return mCoursePlayForever.getCourseSize();
	}

	public void setCurriculumId(String currId) {
		mCoursePlayForever.setCurriculumId(currId);
	}

}
