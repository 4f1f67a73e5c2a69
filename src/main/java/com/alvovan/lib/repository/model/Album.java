/*
 * Holds one album of photos and the settings parsed from an XML property list, and loads its
 * photos in the background. The constructor and the loading task both rebuild readyPhotos, the
 * subset of photos that report isReady, so getReadyPhotos shows loading results only after the
 * task ends. setExtendedInfo turns the quiz parameters into time limits, lives limits and a quiz
 * flag. A lives limit of -1 means not configured, and the challenge-mode checks test for that
 * value. getPhotoIndexForLink joins the two lists by mapping a position in photos to a position in
 * readyPhotos.
 */
package com.alvovan.lib.repository.model;

import android.util.Log;

import com.alvovan.lib.activities.Logger;
import com.alvovan.lib.repository.LoadingTask;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.utils.LogUtils;
import com.alvovan.lib.utils.Settings;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import xmlwise.Plist;

public class Album extends StateObservable {
	public static final String SHARE_IMAGE_PATH = "shareImage."+Settings.getOpacityImageExtension();
	public static final String PLIST_PATH = "albumModal.plist";
	public static final Double DOC_VERSION = 4.2;
	
	private static final String TAG = Album.class.getSimpleName();
	private static final double EPSILON = 0.0001;
	public static final int DEFAULT_CHALLENGE_MODE_LIVE_LIMIT_VALUE = -1;
	
	/**
	 * Accepts a loaded version that equals DOC_VERSION within EPSILON or is older than it. For
	 * example, 4.2 and 4.20005 pass because the difference is under 0.0001, 4.1 passes as older,
	 * and 4.3 fails.
	 */
	public static boolean isGameCompatible(double loadedGameVersion) {
		return (Math.abs(DOC_VERSION - loadedGameVersion) < EPSILON 
				|| DOC_VERSION > loadedGameVersion);
	}

	/**
	 * <b>mActivityLivesLimit</b><br>
	 * Lives limit for each activity, or DEFAULT_CHALLENGE_MODE_LIVE_LIMIT_VALUE if not configured.
	 */
	private int mActivityLivesLimit = DEFAULT_CHALLENGE_MODE_LIVE_LIMIT_VALUE;

	/**
	 * <b>mActivityTimeLimit</b><br>
	 * How much seconds are provided for each activity.
	 */
	private float mActivityTimeLimit;
	
	/**
	 * <b>mExtendedInfo</b><br>
	 * The base XML containing the extra info such as quiz parameters.
	 */
	protected String mExtendedInfo;

	/**
	 * <b>mExtendedInfoData</b><br>
	 * The base XML containing the extra info such as quiz parameters - Parsed!
	 */
	protected Map<String, Object> mExtendedInfoData;

	/**
	 * <b>mGlobalLivesLimit</b><br>
	 * How many wrong answers player can provide on whole game
	 */
	private int mGlobalLivesLimit = DEFAULT_CHALLENGE_MODE_LIVE_LIMIT_VALUE;

	/**
	 * <b>mGlobalTimeLimit</b><br>
	 * How much seconds are given for the whole game.
	 */
	private float mGlobalTimeLimit;

	/**
	 * <b>mIsQuizModeEnabled</b><br>
	 * Whether quiz mode is enabled or not.
	 */
	private boolean mIsQuizModeEnabled;

	/**
	 * <b>mParsedInfo</b><br>
	 * SubMap of the original information tree
	 */
	private Map<String,Object> mParsedInfo;

	protected Date date;
	protected Date uploadDate;
	protected Date modifiedDate;
	protected CopyOnWriteArrayList<Photo> readyPhotos;
	protected String name = "";
	protected String uniqueId;
	protected String folderPath = "";
	protected String originID = "";
	protected Integer order = 0;
	protected Integer coverType = 0;
	protected Integer shuffleType = 0;
	protected Integer version = 0;
	protected Double docVersion = DOC_VERSION;
	protected String musicFile = "";
	protected List<? extends Photo> photos;

	/**
	 * A null name becomes an empty string. The photo list is kept by reference, and readyPhotos is
	 * built from it at once.
	 */
	public Album(String name, List<? extends Photo> photos) {
		this.name = name == null ? "" : name;
		this.photos = photos;
		generateReadyPhotos();
	}

	/**
	 * Replaces readyPhotos with a new list of the photos whose isReady is true, in their original
	 * order. A null photos list gives an empty list. Callers that still hold the old list object
	 * keep seeing its old contents.
	 */
	protected void generateReadyPhotos() {
		readyPhotos = new CopyOnWriteArrayList<Photo>();
		if (photos != null) {
			for (Photo photo : photos) {
				if (photo.isReady()) {
					readyPhotos.add(photo);
				}
			}
		}
	}

	public int getActivityLivesLimit (){
		return mActivityLivesLimit;
	}

	public boolean hasExtendedInfoData (){
		return (mExtendedInfoData != null && !mExtendedInfoData.isEmpty());
	}
	
	/**
	 * Same test as isLivesGlobalLimitConfigured. It is true only once setExtendedInfo has read a
	 * globalLivesLimit other than -1.
	 */
	public boolean isInGlobalChallengeMode (){
		return (mGlobalLivesLimit != DEFAULT_CHALLENGE_MODE_LIVE_LIMIT_VALUE);
	}
	
	public boolean isInActivityChallengeMode (){
		return (mActivityLivesLimit != DEFAULT_CHALLENGE_MODE_LIVE_LIMIT_VALUE);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<? extends Photo> getPhotos() {
		return photos;
	}

	public List<? extends Photo> getReadyPhotos() {
		return readyPhotos;
	}

	@Override
	protected LoadingTask createLoadingTask() {
		// Prepares photos one at a time, because each prepareAsync task is waited on with get
		// before the next one starts. After photo n of total, progress n/total is published, for
		// example 0.5 after the second of four. The first result other than LOADED stops the loop
		// and becomes the return value. An empty list returns LOADED and publishes no progress.
		return new LoadingTask(this) {
			@Override
			protected State doInBackground(final String... params) {
				LogUtils.log(getName() + "doInBackground");
				State result = State.LOADED;
				float total = getPhotos().size();
				float current = 0;
				for (Photo photo : getPhotos()) {
					current++;
					LoadingTask task = photo.prepareAsync();
					String description = null;
					// An interruption or a failed task becomes LoadingFAILED, with a short
					// description kept for the error log below.
					try {
						LogUtils.log(getName() + "Loading photo #" + Float.toString(current) + "/" + Float.toString(getPhotos().size()));
						result = task.get();
					} catch (InterruptedException e) {
						description = e.getMessage();
						result = State.LoadingFAILED;
						e.printStackTrace();
					} catch (ExecutionException e) {
						description = e.getClass().getSimpleName();
						result = State.LoadingFAILED;
						e.printStackTrace();
					}
					if (result == State.LoadingFAILED) {
						Logger.e(TAG, "LoadingFAILED Album "+Album.this.name+ " Loading photo #"+
								Float.toString(current) + "/" + Float.toString(getPhotos().size()) + " " + description);
					}
					Log.d(getName(), "result=  " + result);
					if (result == State.LOADED) {
						Log.d(getName(), "publishing progress " + Float.toString(current / total));
						publishProgress(current / total);
					} else {
						break;
					}
				}
				// Runs even after a break, so photos prepared before the failure still appear in
				// readyPhotos.
				generateReadyPhotos();
				return result;
			}
		};
	}

	public Integer getOrder() {
		return order;
	}

	public Integer getShuffleType() {
		return shuffleType;
	}

	public Integer getCoverType() {
		return coverType;
	}

	public void setOrder(Integer newValue) {
		order = newValue;
	}

	public void setCoverType(Integer coverType) {
		this.coverType = coverType;
	}

	public void setSuffleType(Integer shuffleType) {
		this.shuffleType = shuffleType;
	}

	/**
	 * Tests isReady on the full photo list rather than on readyPhotos, so it can return true
	 * before readyPhotos is rebuilt.
	 */
	public boolean isReadyToPlay() {
		List<? extends Photo> photos = getPhotos();

		if (photos == null) {
			return false;
		}

		// Check if there is at least one ready photo
		for (Photo photo : getPhotos()) {
			if (photo.isReady()) {
				return true;
			}
		}

		return false;
	}

	public String getMusicFile() {
		return musicFile;
	}

	public void setMusicFile(String musicFile) {
		this.musicFile = musicFile;
	}

	public String getOriginID() {
		return originID;
	}

	public void setOriginID(String originID) {
		this.originID = originID;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getUploadDate() {
		return uploadDate;
	}

	public void setUploadDate(Date uploadDate) {
		this.uploadDate = uploadDate;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	/**
	 * Returns value of <b>mActivityTimeLimit</b>
	 * @return How much seconds are given for each activity
	 */
	public float getActivityTimeLimit() {
		return mActivityTimeLimit;
	}

	public float getGlobalTimeLimit() {
		return mGlobalTimeLimit;
	}

	/**
	 * Time limits count as configured only when they are positive, so a missing or zero value from
	 * setExtendedInfo leaves them off.
	 */
	public boolean isTimeGlobalLimitConfigured() {
		return (mGlobalTimeLimit > 0);
	}
	
	public boolean isTimeActivityLimitConfigured() {
		return (mActivityTimeLimit > 0);
	}

	public boolean isLivesGlobalLimitConfigured() {
		return (mGlobalLivesLimit != DEFAULT_CHALLENGE_MODE_LIVE_LIMIT_VALUE);
	}
	
	public boolean isLivesActivityLimitConfigured() {
		return (mActivityLivesLimit != DEFAULT_CHALLENGE_MODE_LIVE_LIMIT_VALUE);
	}
	
	public int getGlobalLivesLimit (){
		return mGlobalLivesLimit;
	}

	/**
	 * Lowers mGlobalLivesLimit by one per call; the global lives checks compare this field against
	 * the -1 sentinel.
	 */
	public void decrementLives (){
		mGlobalLivesLimit--;
	}
	
	/**
	 * Returns value of <b>mIsQuizModeEnabled</b>
	 * @return Whether quiz mode is enabled or not.
	 */
	public boolean isQuizModeEnabled() {
		return mIsQuizModeEnabled;
	}

	public String getExtendedInfo(){
		return mExtendedInfo;
	}

	/**
	 * Parses the string as an XML property list and reads its quizParameters dictionary. Each of
	 * the five keys overwrites its field only when present, so absent keys keep earlier values. A
	 * value of an unexpected type throws ClassCastException, which is logged, and any fields
	 * assigned before it keep their new values. A null or empty string is stored but leaves the
	 * parsed data and limits unchanged.
	 */
	public void setExtendedInfo (String newValue){
		mExtendedInfo = newValue;

		if (mExtendedInfo != null && !mExtendedInfo.isEmpty()){
			try {
				mExtendedInfoData = (Map<String, Object>) Plist.fromXml(mExtendedInfo);
				if (mExtendedInfoData == null) {
					Log.d(TAG,"Album doesn't have ExtendedInfoData");
					return;
				}
				mParsedInfo = (Map<String, Object>) mExtendedInfoData.get("quizParameters");
				if (mParsedInfo == null) {
					Log.d(TAG,"ExtendedInfoData doesn't have QUIZ_PARAMETERS");
					return;
				}

				Double globalTimeLimit = (Double) mParsedInfo.get("globalTimeLimit");
				if (globalTimeLimit != null){
					mGlobalTimeLimit = globalTimeLimit.floatValue();
				}

				Double activityTimeLimit = (Double) mParsedInfo.get("activityTimeLimit");
				if (activityTimeLimit != null){
					mActivityTimeLimit = activityTimeLimit.floatValue();
				}

				Integer globalLivesLimit = (Integer) mParsedInfo.get("globalLivesLimit");
				if (globalLivesLimit != null){
					mGlobalLivesLimit = globalLivesLimit.intValue();
				}

				Integer activityLivesLimit = (Integer) mParsedInfo.get("activityLivesLimit");
				if (activityLivesLimit != null){
					mActivityLivesLimit = activityLivesLimit.intValue();
				}

				Boolean isQuizModeEnabled = (Boolean) mParsedInfo.get("quizModeEnabled");
				if (isQuizModeEnabled != null){
					mIsQuizModeEnabled = isQuizModeEnabled.booleanValue();
				}

				Log.i(TAG,"mActivityTimeLimit: "+mActivityTimeLimit+"\n" +
						"mGlobalLivesLimit: "+mGlobalLivesLimit+"\n" +
						"mIsQuizModeEnabled: "+mIsQuizModeEnabled+"\n" +
						"mGlobalTimeLimit: "+mGlobalTimeLimit+"\n");
			} catch (Exception e){
				e.printStackTrace();
				Log.e(TAG,"mParsedInfo error: "+e.getMessage());
			}
		}
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Double getDocVersion() {
		return docVersion;
	}

	/**
	 * A null argument is ignored, so the current value stays, which is DOC_VERSION by default.
	 */
	public void setDocVersion(Double v) {
		if (v == null) {
			return;
		}
		this.docVersion = v;
	}

	/**
	 * Maps a position in photos to the position of the same photo in readyPhotos. With photos [A
	 * ready, B not ready, C ready], readyPhotos is [A, C]. Index 2 then gives 1, and index 1 gives
	 * -1 because indexOf does not find B. An index of -1 or one past the end also gives -1.
	 */
	public int getPhotoIndexForLink(int index) {
		if (index == -1) {
			return -1;
		}
		if (index >= getPhotos().size()) {
			return -1;
		}
		Photo photo = getPhotos().get(index);
		return getReadyPhotos().indexOf(photo);
	}

}
