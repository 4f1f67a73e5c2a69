/*
 * Fetches a game as a zip archive from a URL and turns it into an unpacked bundle on disk. Until a
 * download succeeds, createLoadingTask returns MyLoadingTask. That task downloads to path, unpacks
 * into path plus TEMPFOLDER_EXTENSION, renames that folder to path plus ".gamebundle", and points
 * path at the folder's first entry. If any step fails, the task removes the loading task, records
 * the store id with PlayForeverManager, publishes progress -1, notifies observers and returns
 * LoadingFAILED. On success downloaded becomes true, so later createLoadingTask calls hand loading
 * to the Game task, which reads from the new path.
 */
package com.alvovan.lib.repository.model;

import android.annotation.SuppressLint;
import android.util.Log;

import com.alvovan.lib.activities.Logger;
import com.alvovan.lib.enums.DownloadEndReason;
import com.alvovan.lib.managers.Events;
import com.alvovan.lib.managers.Tinalytics;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.repository.LoadingTask;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.utils.zip.Decompress;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Game downloaded as a zip archive
 */
public class ArchivedGame extends Game {
	private static final String TAG = "ArchivedGame";

    /**
     * Suffix added to the archive path to name the folder that the zip is unpacked into before it
     * is renamed.
     */
    static final String TEMPFOLDER_EXTENSION = ".gamebundle.temp"; // a name of temp file
	
	private boolean downloaded = false;
	private final String location; // the URL of a zip archive file
	
	public ArchivedGame (String location, String destination) {
		this.location = location;
		// path starts as the archive file location; renameFile later replaces it with the location
		// of the unpacked game.
		this.path = destination;
	}

	static class MyLoadingTask extends LoadingTask {
		private String storePk;
		private Events.PlayerDownloadEnded playerDownloadEnded;

		MyLoadingTask(StateObservable observable) {
            super(observable);
        }

        @Override
		protected StateObservable.State doInBackground(final String... params) {
            // The target reference can yield null here; in that case only progress -1 and
            // LoadingFAILED are reported.
            if (getTarget().get() != null) {
				final ArchivedGame game = (ArchivedGame) getTarget().get();
				String authorName = "";
				if (game != null && game.metaInfo != null && game.metaInfo.getAuthor() != null) {
					authorName = game.metaInfo.getAuthor().username;
				}
				storePk = game.metaInfo.storePk;
				game.metaInfo.requestAlbumDetails();

				// The start event is tracked now and the matching end event is built now, so
				// downloadFile can finish it as Canceled and the success path can finish it as
				// Completed.
				Tinalytics.track(new Events.PlayerDownloadStarted(authorName, game.getName(), !game.metaInfo.is_free));

				playerDownloadEnded = new Events.PlayerDownloadEnded(authorName, game.getName(), !game.metaInfo.is_free);

                if (!downloadFile(game, game.location, game.metaInfo.storePk, game.path)) {
					game.removeLoadingTask();
					PlayForeverManager.getInstance().addPlayedGame(storePk);
					publishProgress(-1f);
					game.notifyObservers();
					return StateObservable.State.LoadingFAILED;
                }

                if(!game.unpackFile()) {
					game.removeLoadingTask();
					PlayForeverManager.getInstance().addPlayedGame(storePk);
					publishProgress(-1f);
					game.notifyObservers();
					return StateObservable.State.LoadingFAILED;
                }

                if(!game.renameFile()) {
					game.removeLoadingTask();
					PlayForeverManager.getInstance().addPlayedGame(storePk);
					publishProgress(-1f);
					game.notifyObservers();
					return StateObservable.State.LoadingFAILED;
				};

				game.calculateGameSize();
				Tinalytics.track(playerDownloadEnded.finish(DownloadEndReason.Completed));
				game.shouldWelcomeAnimate = true;
				game.downloaded = true;
				game.removeLoadingTask();
				// Returns NOT_LOADED rather than LOADED because the game is on disk but has not
				// yet been loaded through the Game task that createLoadingTask now returns.
				return StateObservable.State.NOT_LOADED;
			}
			else {
				publishProgress(-1f);
				return StateObservable.State.LoadingFAILED;
			}
		}

		/**
		 * Download a zip archive file to a predefined location.
		 *
		 * @param game the game being downloaded, notified on progress
		 * @param location the source URL for a zip archive
		 * @param storePk the store id of the game, used in log messages
		 * @param destination the target path to store an archive file
		 * @return <tt>true</tt> if download sucessfull, <tt>false</tt> if something went wrong
		 */
		@SuppressLint({"NewApi", "InlinedApi"})
		private boolean downloadFile(ArchivedGame game, String location, String storePk, String destination) {
				// The first connection only supplies the content length; url.openStream opens a
				// separate connection for the data. Progress is published only when the ratio has
				// grown by more than 0.01 since the last update. For 1,000,000 bytes read in
				// 10,240-byte chunks, the first chunk gives 0.01024 and is published. If the
				// length is unknown, getContentLength returns -1, the ratio is negative, and no
				// progress is sent. Any exception returns false, and an InterruptedIOException is
				// also tracked as a canceled download.
				try {
					URL url = new URL(location);
					URLConnection conection = url.openConnection();
					conection.connect();
					int downloadLength = conection.getContentLength();
					Log.d(TAG, "downloadLength = "+downloadLength);
					// download the file
					try (InputStream input = new BufferedInputStream(url.openStream());
						 OutputStream output = new FileOutputStream(destination)) {
					byte data[] = new byte[10 * 1024];
					long total = 0;
					float percentProgress = 0;
					int loadedSize = 0;
					while ((loadedSize = input.read(data)) != -1) {

						//update percentage
						total += loadedSize;

						float ratio = ((float) total / downloadLength);
						if(percentProgress + 0.01 < ratio){
							percentProgress = ratio;
							Log.i(TAG, "Download progress "+((int)(percentProgress*100))+"% game "+storePk);
							publishProgress(percentProgress);
							game.notifyObservers();
						}

						output.write(data, 0, loadedSize);
					}

					output.flush();
					output.close();
					input.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (e instanceof InterruptedIOException) {
						Tinalytics.track(playerDownloadEnded.finish(DownloadEndReason.Canceled));
					}
					return false;
				}

				return true;
        }
    }

    /**
     * Unpack a zip-archive with the game to a temp folder
     *
     * @return <tt>false</tt> if the archive could not be unzipped, <tt>true</tt> otherwise
     */
    private boolean unpackFile() {
        // The archive file is deleted whether unpacking succeeds or fails, so a retry has to
        // download it again.
        try {
            if (!Decompress.decompress(path, path + TEMPFOLDER_EXTENSION)) {
                // if we can't unzip the file, delete the archive file
                Log.d(TAG, "can't unzip " + path);
                new File(path).delete();
                Log.d(TAG, "deleted temp file " + path);
				Logger.e(TAG, TAG+" unpackFile LoadingFAILED Decompress error. path="+path);
                return false;
            }
            else {
                Log.d(TAG, "unzipped into " + path);
                // delete the archive file
                new File(path).delete();
                Log.d(TAG, "deleted temp file " + path);
            }


        }
        catch (Exception x) {
            Log.e(TAG, "unpackFile", x);
			Logger.e(TAG, TAG+" unpackFile LoadingFAILED "+x.getClass().getSimpleName());
			return false;
        }
        return true;
    }

    /**
     *
     * Rename a temp uzipped folder to the final one
     */
    private boolean renameFile(){
    	Log.d(TAG, "Upacked archive: "+ path +TEMPFOLDER_EXTENSION);
    	File file = new File(path + TEMPFOLDER_EXTENSION);
    	
    	// Any existing bundle is removed first so the temp folder can take its name.
    	File target = new File(path + ".gamebundle");
    	if (target.exists()) {
    		Log.d(TAG, "Deleting old file"+target.getAbsolutePath());
    		deleteRecursive(target);
    	}
    	boolean success = file.renameTo(target);
    	Log.d(TAG, "Moved to "+target.getAbsolutePath());

		File archive = new File(path);
		if (archive.exists()) {
			Log.d(TAG, "Removing archive "+ archive.getAbsolutePath());
			archive.delete();
		}
    	// On success, path moves to the bundle folder and then to its first entry, and an empty
    	// bundle counts as failure. File.listFiles gives no guaranteed order, so when there are
    	// several entries, which one is picked is not fixed.
    	if (success) {
    		path = path + ".gamebundle";
        	File[] files = new File(path).listFiles();
        	if (files.length > 0) {
        		path = files[0].getAbsolutePath();
        		Log.d(TAG, "path="+path);
			}
			else {
				Logger.e(TAG, TAG+" renameFile LoadingFAILED  from: " + file + " to " + target);
				success = false;
			}
    	}
    	else {
			Logger.e(TAG, TAG+" renameFile LoadingFAILED  from: "+file + " to " + target);
		}
    	return success;
    }

	/**
	 * Deletes children first because File.delete fails on a non-empty directory. listFiles returns
	 * null for a plain file, which ends the recursion.
	 */
	private static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}

	@Override
	public boolean isDownloaded() {
		return downloaded;
	}

	@Override
	protected LoadingTask createLoadingTask() {
		if (isDownloaded()) {
			return super.createLoadingTask();
		}
		else {
			return new MyLoadingTask(this);
		}
	}
}
