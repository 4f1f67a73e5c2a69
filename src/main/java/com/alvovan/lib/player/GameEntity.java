/*
 * Holds one game's identity, display data and purchase details. Equality and hashing use only
 * mGameId.
 */
package com.alvovan.lib.player;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;

import org.json.JSONObject;

public class GameEntity {

	@Expose
	public String mGameId;
	@Expose
	public String mRootGameId;
	@Expose
	public String mGameName;
	public String mAuthorFullName;

	public String mCoverUrl;
	public Bitmap mCoverImage;

	@Expose
	private final int minScore;
	@Expose
	private String mAppleProductId;
	@Expose
	private boolean mIsFree;
	@Expose
	public boolean canBeShownPublicly;

	private JSONObject fields;

	public GameEntity(String id, String rootId, String name, String coverUrl, String authorFullName, String appleProductId, boolean isFree, JSONObject fields, int minScore) {
		mGameId = id;
		mRootGameId = rootId;
		mGameName = name;
		mAuthorFullName = authorFullName;
		mCoverUrl = coverUrl;
		mAppleProductId = appleProductId;
		mIsFree = isFree;
		this.fields = fields;
		this.minScore = minScore;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (o == null) return false;
		if (!(o instanceof GameEntity)) return false;
		GameEntity g = (GameEntity) o;

		// If either id is null the result is false, so an entity with a null id equals only itself
		// through the identity check above.
		if (mGameId != null && g.mGameId != null) {
			if (!mGameId.equals(g.mGameId)) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Requires mGameId to be non-null, or a NullPointerException is thrown.
		int hashCode =
				mGameId.hashCode();
		return hashCode;
	}

	@Override
	public String toString() {
		return "ID: " + mGameId + "\nName: " + mGameName + "\nAuthor: " + mAuthorFullName;
	}

	public boolean isFree() {
		return mIsFree;
	}

	public String getAppleProductId() {
		return mAppleProductId;
	}

	public JSONObject getFields() {
		return fields;
	}

	public int getMinScore() {
		return minScore;
	}
}
