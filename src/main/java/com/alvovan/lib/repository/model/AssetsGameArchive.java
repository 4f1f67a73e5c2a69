/*
 * Unpacks a game zip bundled in the app assets into destination. The zip is opened through an
 * AssetFileDescriptor or through an AssetManager plus a file path, depending on which constructor
 * was used. The loading task returns LOADED when Decompress reports success and LoadingFAILED
 * otherwise, logging the failure.
 */
package com.alvovan.lib.repository.model;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import com.alvovan.lib.activities.Logger;
import com.alvovan.lib.repository.LoadingTask;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.utils.zip.Decompress;

/**
 * 
 * Game unpacked from the assets zip file.
 *
 */
public class AssetsGameArchive extends Game {
	private static final String TAG = "AssetsGameArchive";
	
	public final String destination;
	private AssetFileDescriptor assetsFileDescriptor;
	private AssetManager assets;
	private String filePath;
	
	public AssetsGameArchive(AssetFileDescriptor assetsFileDescriptor, String destination) {
		this.assetsFileDescriptor = assetsFileDescriptor;
		this.destination = destination;
    }
	public AssetsGameArchive(AssetManager assets, String file, String destination) {
		this.destination = destination;
		this.filePath = file;
		this.assets = assets;
    }
	@Override
	protected LoadingTask createLoadingTask() {
		return new LoadingTask(this) {
			@Override
			protected State doInBackground(final String... params) {
				boolean success;
				// The descriptor is used when set. Only the AssetManager constructor leaves it
				// null, and in that case assets and filePath are used.
				if(assetsFileDescriptor!=null){
					success = Decompress.decompress(assetsFileDescriptor, destination);
				}else{
					success = Decompress.decompress(assets, filePath, destination);
				}
				if (!success) {
					Log.d(TAG, "can't unzip froma assets "+destination);
					Logger.e(TAG, TAG + " LoadingFAILED. can't unzip game froma assets "+destination);
					return State.LoadingFAILED;
				} else {
					Log.d(TAG, "assets unzipped into "+destination);
					return State.LOADED;
				}
			}
		};
	}
}
