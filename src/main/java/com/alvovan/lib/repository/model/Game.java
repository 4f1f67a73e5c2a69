/*
 * Represents a game stored in a directory that holds an albumModal.plist, loading its Album
 * asynchronously through a LoadingTask and relaying album and meta-info changes to its own
 * observers. Once loaded, the album's ready photos drive the question and score counts, the
 * compact content summary and the aspect-fit rectangle. Parcelling keeps only the path, so a
 * restored game re-resolves its directory and must be loaded again. Descriptions are fetched from
 * the server and stored both locally and in the meta info.
 */
package com.alvovan.lib.repository.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.alvovan.lib.activities.Logger;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.repository.LoadingTask;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.repository.listeners.GamesGridItem;
import com.alvovan.lib.repository.model.loader.GameXmlRepresentation;
import com.alvovan.lib.repository.model.util.GameUtils;
import com.alvovan.lib.server.DescriptionResponse;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.utils.FileUtils;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

import xmlwise.XmlParseException;

/**
 * Represents a AlvoVan game stored in a game directory.
 */

public class Game extends StateObservable implements
		GamesGridItem , Parcelable, Observer {

	private static final String TAG = Game.class.getSimpleName();

	public static final String FOLDER_EXTENSION = ".gamebundle";
	private static final String PARCELABLE_KEY = "PARCELABLE_KEY";
	public static final Parcelable.Creator<Game> CREATOR = new Parcelable.Creator<Game>() {
		public Game createFromParcel(Parcel in) {
			return new Game(in);
		}

		public Game[] newArray(int size) {
			return new Game[size];
		}

	};

	/**
	 * Weak so this game does not keep the library observer alive; setLibraryAlbumObserver replaces
	 * it.
	 */
	private WeakReference<Observer> currentLibraryAlbumObserver;

	/**
	 * Stays null until the loading task succeeds; most accessors return 0, false or null while it
	 * is null.
	 */
	protected Album album;

	@Expose
	public String path;
	private String name;
	private Integer order;
	/**
	 * if game started as a "welcome animated preview" state = true
	 */
	public Boolean shouldWelcomeAnimate = false;

	protected Integer coverType = 0;
	
	@Expose
	public GameMetaInfo metaInfo;
	private String mFullDescription = null;
	private String mHashLinkSuffix = null;

	protected Game() {
	}
	
	/**
	 * The meta info is duplicated and observed, but the album is not copied, so the copy starts
	 * unloaded.
	 */
	private Game(Game other) {
		 path = other.path;
		 name = other.name;
		 order = other.order;
		 coverType = other.coverType;
		 metaInfo = new GameMetaInfo(other.metaInfo);
		 metaInfo.addObserver(this);
	}

	/**
	 * Initialize this game's path: the given directory if it contains
	 * the album plist, otherwise its first entry.
	 * @param pathToGame - the path to the directory of the album.
	 */
	public Game(String pathToGame) {

		// pathToGame must be an existing directory with at least one entry, because the loop and
		// the fallback both dereference its listing.
		boolean fileExists = false;

		File folder = new File(pathToGame);
		File[] listFile = folder.listFiles();

		for (File file : listFile) {
			String fileName = file.getAbsolutePath();

			// Matches on the whole absolute path, so any entry whose path contains the plist name
			// counts.
			if(fileName.contains("albumModal.plist")){

				fileExists = true;
			}              
		}

		if(fileExists){
			this.path = pathToGame;
		}
		else{
			// Without the plist, the game lives one level down in the first listed entry, e.g. a
			// folder holding only Foo.gamebundle resolves to that bundle.
			String absolutePath = listFile[0].getAbsolutePath();

			if(absolutePath.endsWith(File.separator)){
				this.path = absolutePath.substring(0, absolutePath.length() -1);
			}
			else{
				this.path = absolutePath; 
			}
		}
	}
	
	/**
	 * Only the path is parcelled, so this re-runs the directory resolution on it.
	 */
	public Game(Parcel in) {
		this(in.readString());
	}

	/**
	 * A game whose directory still exists is copied; otherwise it becomes an ArchivedGame from the
	 * meta info's file path, with a unique archive name under the given path.
	 */
	public static Game gameFromGame(Game game, String path){
		File f = new File(game.path);
		
		if (f.exists()) {
			Log.d(TAG, "file exists " + f.getAbsolutePath());
			return new Game(game);
		}
		
		Log.d(TAG, "file not exists " + f.getAbsolutePath());
		ArchivedGame aGame = new ArchivedGame(game.metaInfo.filePath,
				FileUtils.getUniqueTtbFileName(path));
		aGame.metaInfo = new GameMetaInfo(game.metaInfo);
		return aGame;
	}

	public String getCoverImagePath() {
		return this.path + File.separator + Album.SHARE_IMAGE_PATH;
	}

	public Bitmap coverImage() {
		File file = new File(getCoverImagePath());
		Log.d(TAG, "coverImage " + file.getAbsolutePath());
		if (file.exists())
			return ImageUtils.decodeFile(file.getAbsolutePath());
		else
			return null;
	}

	/**
	 * Example: target 800x600 gives ratio 0.75; a 1000x1000 first cover gives 1.0, which is
	 * larger, so the width becomes 600/1.0 = 600 and 100 px is cut from each side. Any exception,
	 * such as no album or no ready photos, keeps the default 0.75.
	 */
	public Rect gameAspectFit(Rect targetRect){
		float targetRatio = (float)targetRect.height()/(float)targetRect.width();
		float originalRatio = 0.75f;
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Reads only the image dimensions without allocating pixel memory.
			options.inJustDecodeBounds = true;
			Photo firstPhoto = album.getReadyPhotos().get(0);
			BitmapFactory.decodeFile(firstPhoto.getCoverImagePath(), options);
				if(options.outWidth != 0 && options.outHeight != 0)
						originalRatio = (float)options.outHeight/(float)options.outWidth;
		}catch (Exception e) {
		}

		if(originalRatio > targetRatio){
			int realWidth = (int)(targetRect.height()/originalRatio);
			int offset = Math.max(0, (targetRect.width() - realWidth)/2);
			return new Rect(targetRect.left + offset, targetRect.top, targetRect.right - offset, targetRect.bottom);
		}
		else{
			int realHeight = (int)(targetRect.width()*originalRatio);
			int offset = Math.max(0, (targetRect.height() - realHeight)/2);
			return new Rect(targetRect.left, targetRect.top + offset, targetRect.right, targetRect.bottom - offset);
		}
	}
	/**
	 * Bundle the current game for saving
	 * @return bundle that holds the current game's information
	 */
	public Bundle savedGame() {
		Bundle bundle = new Bundle();
		// Stored as a Parcelable, so restoring goes through CREATOR and keeps only the path.
		bundle.putParcelable(PARCELABLE_KEY, this);
		return bundle;
	}

	/**
	 * Create the full path of the game's plist file
	 * @return The full plist path of the current loaded game
	 */
	public String getPlistPath() {
		return this.path + File.separator + "albumModal.plist";
	}

	/** 
	 * Returns the game representative String 
	 * @return The value of path member.
	 */
	public String getPath() {
		return this.path;
	}

	/**
	 * Returns an album object that corresponds with this game 
	 * @return album - the corresponding album of this game
	 */
	public Album getAlbum() {
		return this.album;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.path);
	}

	/**
	 * @return local meta info name if exist, otherwise album name, otherwise the stored name
	 */
	public String getName() {
		// Meta info name takes precedence over the album name, which takes precedence over the
		// stored field.
		if(metaInfo != null && metaInfo.getName() != null) {
			return metaInfo.getName();
		} else if(getAlbum()!=null) {
			return getAlbum().getName();
		} else {
			return name;
		}
	}

	public void setName(String name) {
		if(getAlbum()!=null) 
			getAlbum().setName(name);
		this.name = name;
	}

	/**
	 * Return the game cache folder name
	 * @return album name plus "_AndroidGame_" plus unique id, or "AndroidGame_" plus unique id
	 * if the name has characters other than letters, digits and spaces
	 */
	public String getAlbumDirectory() {
		if(getAlbum()!=null) {
			// Spaces become hyphens before the check, and the pattern matches hyphens, so "My
			// Game" yields "AndroidGame_<id>" while "Zoo" yields "Zoo_AndroidGame_<id>".
			String albumName = getAlbum().getName().replace(" ", "-");
			Pattern check = Pattern.compile("[^a-zA-Z0-9]");
			if (check.matcher(albumName).find()) 
				return  "AndroidGame" + "_" + getAlbum().getUniqueId();
				
			return  albumName + "_" + "AndroidGame" + "_" + getAlbum().getUniqueId();
		} else {
			return null;
		}
	}

	/**
	 * Return game order
	 * @return game order
	 */
	public Integer getOrder() {
		return order;
	}

	/**
	 * Set game order
	 * @param order game order
	 */
	public void setOrder(Integer order) {
		this.order = order;
	}

	public Integer getCoverType() {
		return coverType;
	}

	public void setCoverType(Integer coverType) {
		this.coverType = coverType;
	}

	/**
	 * Create the LoadingTask that uses the corresponding XML representation to load the album asyncronically.
	 * @return returns the created LoadingTask object.
	 */
	@Override
	protected LoadingTask createLoadingTask() {
		return new LoadingTask(this) {

			@Override
			protected State doInBackground(String... params) {
				// A positive niceness value runs the load below default thread priority.
				android.os.Process.setThreadPriority(9);
				String header = null;
				try {
					// Parse or IO failures leave the album null and keep the exception class name
					// for the failure log.
					album = GameXmlRepresentation.loadWithPath(getPlistPath());
				} catch (XmlParseException e) {
					e.printStackTrace();
					header = e.getClass().getSimpleName();
				} catch (IOException e) {
					e.printStackTrace();
					header = e.getClass().getSimpleName();
				}
				
				// On success this game observes the album, so album changes reach update(), and it
				// copies the cover type and order.
				if (album != null) {
					album.addWeakObserver(Game.this);
					setCoverType(album.getCoverType());
					setOrder(album.getOrder());
				} else {
					LogUtils.loge("album is null");
					Logger.e(TAG, TAG + " LoadingFAILED " + "game=" + name + " path="+path + " "+header);
				}
				return (album == null)? State.LoadingFAILED : State.LOADED;
			};

		};
	}

	/**
	 * @return Returns the total questions in this game.
	 */
	public int getQuestionsCount() {
		// Sums the actions of every ready photo.
		if(album == null)
			return 0;
		int result = 0;
		for (Photo photo : album.getReadyPhotos()) {
			result += photo.getActions().size();
		}
		return result;
	}

	/**
	 * @return Returns the total score questions in this game.
	 */
	public int getScoreQuestionsCount() {
		if(album == null)
			return 0;
		// A photo counts 1 at its first Question and stops there; before that, puzzle and
		// text-input photos add each action's shape count, e.g. two puzzle actions with 3 and 2
		// shapes give 5.
		int result = 0;
		for (Photo photo : album.getReadyPhotos()) {
			for (Action action : photo.getActions()) {
				if (action instanceof Question) {
					result++;
					break;
				} else if (photo.getEngineType() == Photo.EngineType.PUZZLE_ENGINE || photo.getEngineType() == Photo.EngineType.TEXT_INPUT_ENGINE) {
					result += action.getReadyShapes().size();
				}
			}
		}
		return result;
	}

	/**
	 * @return Returns the total score questions in this game.
	 */
	public int getScoredQuestionsCount() {
		if(album == null)
			return 0;
		// Only actions that count toward the score are included, and those in text-input mode add
		// one per shape.
		int result = 0;
		for (Photo photo : album.getReadyPhotos()) {
			for (Action action : photo.getActions()) {
				if (action.shouldCountScore()) {
					if (action.isInTextInputMode()) {
						result += action.getReadyShapes().size();
					} else {
						result++;
					}
				}
			}
		}
		return result;
	}

	/**
	 * @return Returns the total maximum score for this game.
	 */
	public int getMaximumTotalScoreForGame() {
		if(album == null)
			return 0;
		int result = 0;
		for (Photo photo : album.getReadyPhotos()) {
			for (Action action : photo.getActions()) {
				if (action.shouldCountScore()) {
					// Engine types other than the three listed add nothing.
					switch (photo.getEngineType()) {
					case QUESTION_ENGINE:
						result++;
						break;
					case PUZZLE_ENGINE:
						result += action.getReadyShapes().size();
						break;
					case TEXT_INPUT_ENGINE:
						result += action.getReadyShapes().size();
						break;
					default:
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * @param mAction The specific action object you want it's index.
	 * @return Returns the index of a given action.
	 */
	public int getIndexOfAction(StateObservable mAction) {
		// The index is flat across all ready photos and compares by identity; a null album gives
		// 0, while an action that is not found gives -1.
		if(album == null)
			return 0;
		int r = 0;
		for (Photo photo : album.getReadyPhotos()) {
			for (StateObservable action : photo.getActions()) {
				if (mAction == action) {
					return r;
				}
				r++;
			}
		}
		return -1;
	}

	/**
	 * Start loading the album for this game.
	 */
	public void startPrepearingAlbumImidiately() {
		// If the game is not loaded yet, a one-shot observer waits for a notification with an
		// album present, prepares it, then removes itself.
		if(isLoaded()) {
			Log.d(TAG, "startPrepearingAlbumImidiately");
			getAlbum().prepareAsync();
		}
		else {
			addObserver(new Observer() {

				@Override
				public void update(Observable arg0, Object arg1) {
					if(getAlbum()!=null) {
						Log.d("Observer", "Start loading questions");
						getAlbum().prepareAsync();
						deleteObserver(this);
					}
				}
			});
		}
	}

	/**
	 * Activates the corresponding LoadingTask's execute() to begin asyncronically.
	 */
	public LoadingTask prepareAsync(boolean useNewThread) {
		// With useNewThread, album preparation is queued to follow this game's own load.
		if(useNewThread) startPrepearingAlbumImidiately();
		return super.prepareAsync();
	}

	@Override
	public void update(Observable observable, Object data) {
		// java.util.Observable skips notification unless the changed flag is set first.
		setChanged();
		notifyObservers();
	}

	public String getFullDescription() {
		return mFullDescription;
	}

	public void setFullDescription(String fullDescription) {
		// Null becomes "", and the value is mirrored into the meta info, which must be non-null.
		mFullDescription =  fullDescription != null ? fullDescription : "";
		metaInfo.description = mFullDescription;
	}

	public String getHashLinkSuffix() {
		return mHashLinkSuffix;
	}


	public void setHashLinkSuffix(String mHashLinkSuffix) {
		this.mHashLinkSuffix =  mHashLinkSuffix != null ? mHashLinkSuffix : "";
	}

	public void requestGameDescription() {
		String url = ServerApiManager.getAlbumDescriptionWithStorePkUrl(metaInfo.storePk);
		HashMap<String, String> headers = new HashMap<String, String>();
		RequestsManager.getInstance().getRequest(url, false, headers, null, new RequestListener() {

			public void onRequestSucceed(Object data) {
				try {
					// The response is expected as a JSON string; parse failures and null fields
					// are logged and leave the description unchanged.
					DescriptionResponse response = new Gson().fromJson((String) data, DescriptionResponse.class);
					Log.d(TAG, "requestGameDescription response " + response.getDescription());
					setFullDescription(response.getDescription());
				} catch (JsonParseException e) {
					Log.e(TAG, "requestGameDescription error", e);
				} catch (NullPointerException e) {
					Log.e(TAG, "requestGameDescription error", e);
				}

			}

			public void onError(ServerError error) {
				Log.e(TAG, "requestGameDescription failed " + error.getMessage());
			}

		});
	}

	public boolean isReadyToPlay() {
		if (album == null) {
			return false;
		}

		return album.isReadyToPlay();

	}

	/**
	 * Requires a loaded album; photo summaries are joined with ".", e.g. "P05N.Q03L".
	 */
	public String getContentString() {
		String contentString = "";


		List<? extends Photo> photos = getAlbum().getReadyPhotos();

		for (Photo photo : photos) {
			contentString = contentString + photoContentSummaryString(photo);

			if (photos.indexOf(photo) < photos.size() - 1) {
				contentString = contentString + ".";
			}
		}

		return contentString;
	}

	private String photoContentSummaryString(Photo photo) {
		//string from engine type Q/P/T
		String result = photo.getEngineType().getEngineTypeMarker();
		if (result.isEmpty()) {
			result = "Q";
		}

		//two-digit count: the larger of the number of actions and the number of shapes
		int questionsCount = photo.getActions().size();
		int shapesCount = 0;

		boolean isLinkedGame = false;
		for (Action action : photo.getActions()) {
			shapesCount += (action.getReadyShapes() != null) ? action.getReadyShapes().size() : 0;

			if (!isLinkedGame && action.getReadyShapes() != null) {
				for (Shape shape : action.getReadyShapes()) {
					// A shape whose linked photo index is 0 or more, or an action that links to a
					// photo, marks the photo as linked.
					if (isLinkedGame || shape.getLinkedPhoto() >= 0) {
						isLinkedGame = true;
					}
				}
			}

			if (!isLinkedGame && action.shouldLinkToPhoto()) {
				isLinkedGame = true;
			}
		}

		// Example: two actions with 3 and 4 shapes give max(7, 2) = 7, written "07"; counts above
		// 99 take three digits.
		result += String.format("%02d", Math.max(shapesCount, questionsCount));

		//one additional char to identify links: "L" for game with links, "N" for game with no links
		result += isLinkedGame ? "L" : "N";

		return result;
	}

	public String getFormattedGameSize(){
		// The size is shown only once the game has loaded; otherwise the empty string is returned.
		if (isLoaded()) {
			return GameUtils.getFormattedSize(metaInfo.gameSizeInBytes);
		} else {
			return "";
		}
	}

	public void calculateGameSize(){
		File gameLocation = new File (path);
		// Measures the whole game directory and stores it in the meta info, which makes
		// isSizeCalculated true.
		long gameSize = GameUtils.getFileSize(gameLocation);
		setGameSize(gameSize);
	}

	protected void setGameSize(long gameSize) {
		metaInfo.gameSizeInBytes = gameSize;
	}

	public String getVersionString() {
		// Requires a loaded album; the document version is rounded to the nearest whole number,
		// e.g. 2.6 gives "3".
		return Long.toString(Math.round(album.getDocVersion().doubleValue()));
	}

	public boolean isDownloaded() {
		return true;
	}

	public boolean isSizeCalculated() {
		return metaInfo.gameSizeInBytes != null;
	}

	public void setLibraryAlbumObserver(Observer observer){
		// Only the previous library observer is removed, so at most one registered through here is
		// active at a time; passing null clears it.
		if (currentLibraryAlbumObserver != null && currentLibraryAlbumObserver.get() != null){
			deleteObserver(currentLibraryAlbumObserver.get());
		}

		if (observer != null) {
			currentLibraryAlbumObserver = new WeakReference<Observer>(observer);
			addObserver(observer);
		} else {
			if (currentLibraryAlbumObserver != null){
				currentLibraryAlbumObserver.clear();
			}
			currentLibraryAlbumObserver = null;
		}
	}

	public String getArchiveName() {
		return "AndroidGame.ttb";
	}

    public String getAppleProductId() {

        // Falls back to the album's unique id, and returns null when neither is available.
        if (metaInfo != null && metaInfo.getAppleProductId() != null) {
            return metaInfo.getAppleProductId();
        }

        if (album != null && album.getUniqueId() != null) {
            return album.getUniqueId();
        }

        return null;
    }

}
