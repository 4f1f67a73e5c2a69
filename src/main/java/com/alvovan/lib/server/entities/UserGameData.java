/*
 * Holds two per-user flags parsed by Gson from the JSON keys liked and followed, with setters so
 * callers can change them locally after parsing.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

public class UserGameData {

	@SerializedName("liked") protected boolean mIsLiked;
	@SerializedName("followed") protected boolean mAuthorFollowed;

	public boolean isLiked() {
		return mIsLiked;
	}

	public void setLiked(boolean liked) {
		mIsLiked = liked;
	}

	public boolean isAuthorFollowed() {
		return mAuthorFollowed;
	}

	public void setAuthorFollowed(boolean authorFollowed) {
		mAuthorFollowed = authorFollowed;
	}

	@Override
	public String toString() {
		return "UserGameData{" +
				"mIsLiked=" + mIsLiked +
				", mAuthorFollowed=" + mAuthorFollowed +
				'}';
	}
}
