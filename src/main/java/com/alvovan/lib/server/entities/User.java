/*
 * Holds a user's account and public profile fields, filled either by Gson from server JSON or from
 * an Android Parcel. Parcelling carries only seven values, written by writeToParcel and read back
 * in the same order by the Parcel constructor. Tokens, counts, rank, Facebook id and the follow
 * and certified flags are therefore not carried across.
 */
package com.alvovan.lib.server.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class User implements Parcelable {

    @SerializedName("user_pk")
	protected long mUserPk;
    @SerializedName("picture")
    protected String mPicture;
    @SerializedName("first_name")
    protected String mFirstName;
    @SerializedName("last_name")
    protected String mLastName;
    @SerializedName("bio")
    protected String mBio;
    @SerializedName("facebook_id")
    protected long mFacebookId;
    @SerializedName("username")
    protected String mUserName;
    @SerializedName("cover_photo")
    protected String mCoverPhoto;
    @SerializedName("old_token")
    protected String mOldToken;
    @SerializedName("new_token")
    protected String mNewToken;
    @SerializedName("plays_count")
    protected long mPlaysCount;
    @SerializedName("rank")
    protected int mRank;
    @SerializedName("token")
	protected String mToken;
	@SerializedName("is_followed")
	private boolean mIsFollowed;
	@SerializedName("certified")
	private boolean certified;

	/**
	 * Sets only the same seven fields that parcelling carries; every other field keeps its default
	 * of null, zero or false.
	 */
	public User(long mUserPk, String mPicture, String mFirstName, String mLastName, String mBio, String mUserName, String mCoverPhoto) {
		this.mUserPk = mUserPk;
		this.mPicture = mPicture;
		this.mFirstName = mFirstName;
		this.mLastName = mLastName;
		this.mBio = mBio;
		this.mUserName = mUserName;
		this.mCoverPhoto = mCoverPhoto;
	}
	
	public long getUserPk() {
		return mUserPk;
	}

    public String getPicture() {
		return mPicture;
	}

    public String getFirstName() {
		return mFirstName;
	}

    public String getLastName() {
		return mLastName;
	}

    public String getBio() {
		return mBio;
	}

	public long getFacebookId() {
		return mFacebookId;
	}

    public String getUserName() {
		return mUserName;
	}

    public String getCoverPhoto() {
		return mCoverPhoto;
	}

    public long getPlaysCount() {
		return mPlaysCount;
	}

    public int getRank() {
		return mRank;
	}

    public String getOldToken() {
		return mOldToken;
	}

    public String getNewToken() {
		return mNewToken;
	}

	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "User{" +
				"mUserPk=" + mUserPk +
				", mPicture='" + mPicture + '\'' +
				", mFirstName='" + mFirstName + '\'' +
				", mLastName='" + mLastName + '\'' +
				", mBio='" + mBio + '\'' +
				", mFacebookId=" + mFacebookId +
				", mUserName='" + mUserName + '\'' +
				", mCoverPhoto='" + mCoverPhoto + '\'' +
				", mPlaysCount=" + mPlaysCount +
				", mRank=" + mRank +
				", mOldToken=" + mOldToken +
				", mNewToken=" + mNewToken +
				", mToken=" + mToken +
				'}';
	}


    public boolean isFollowed() {
        return mIsFollowed;
    }

    public void setFollowed(boolean mIsFollowed) {
        this.mIsFollowed = mIsFollowed;
    }

	public boolean isCertified() {
		return certified;
	}

	public void setCertified(boolean certified) {
		this.certified = certified;
	}

	/**
	 * This is a raw Creator that Android uses to rebuild users from a parcel, and it always builds
	 * a plain User.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	/**
	 * Reads a fixed array of seven strings in writeToParcel's order: username, picture, first
	 * name, last name, bio, cover photo, then the key as decimal text, so "42" becomes 42L. The
	 * order and count must match on both sides, and a non-numeric key makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public User(Parcel in) {
		String[] strings = new String[7];
		in.readStringArray(strings);
		mUserName = strings[0];
		mPicture = strings[1];
		mFirstName = strings[2];
		mLastName = strings[3];
		mBio = strings[4];
		mCoverPhoto = strings[5];
		mUserPk = Long.parseLong(strings[6]);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The key is written as text through String.valueOf so it fits the string array, and it
		// must stay last to match the reader.
		dest.writeStringArray(new String[]
				{this.mUserName,
						this.mPicture,
						this.mFirstName,
						this.mLastName,
						this.mBio,
						this.mCoverPhoto,
						String.valueOf(this.mUserPk)});

	}

	@Override
	public int describeContents() {
		// Returns zero because the parcel holds no file descriptors.
		return 0;
	}
}
