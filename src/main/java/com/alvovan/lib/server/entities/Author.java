/*
 * Holds a user's public author details as parsed by Gson from server JSON, with a getter and
 * setter per field and a toString for logging. Unlike User, it extends no other type and does not
 * implement Parcelable, and it keeps the user key and Facebook id as strings rather than longs.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

public class Author {

	@SerializedName("username") protected String mUsername;
	@SerializedName("picture") protected String mPicture;
	@SerializedName("last_name") protected String mLastName;
	@SerializedName("first_name") protected String mFirstName;
	@SerializedName("bio") protected String mBio;
	@SerializedName("cover_photo") protected String mCoverPhoto;
	@SerializedName("user_type") protected String mUserType;
	/**
	 * This uses the same "user_pk" key as User but is typed String, so no numeric parsing happens
	 * here and Gson reads a JSON number into its text form.
	 */
	@SerializedName("user_pk") protected String mUserPk;
	@SerializedName("facebook_id") protected String mFacebookId;
	/**
	 * Rank and plays count are int here, while User holds plays count as a long, so a count above
	 * Integer.MAX_VALUE would not fit into this field.
	 */
	@SerializedName("rank") protected int mRank;
	@SerializedName("plays_count") protected int mPlaysCount;
	@SerializedName("certified") protected boolean mCertified;

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getPicture() {
		return mPicture;
	}

	public void setPicture(String picture) {
		mPicture = picture;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String first_name) {
		mFirstName = first_name;
	}

	public String getBio() {
		return mBio;
	}

	public void setBio(String bio) {
		mBio = bio;
	}

	public String getCoverPhoto() {
		return mCoverPhoto;
	}

	public void setCoverPhoto(String coverPhoto) {
		mCoverPhoto = coverPhoto;
	}

	public String getUserType() {
		return mUserType;
	}

	public void setUserType(String userType) {
		mUserType = userType;
	}

	public String getUserPk() {
		return mUserPk;
	}

	public void setUserPk(String userPk) {
		mUserPk = userPk;
	}

	public String getFacebookId() {
		return mFacebookId;
	}

	public void setFacebookId(String facebookId) {
		mFacebookId = facebookId;
	}

	public int getRank() {
		return mRank;
	}

	public void setRank(int rank) {
		mRank = rank;
	}

	public int getPlaysCount() {
		return mPlaysCount;
	}

	public void setPlaysCount(int playsCount) {
		mPlaysCount = playsCount;
	}

	public boolean isCertified() {
		return mCertified;
	}

	public void setCertified(boolean certified) {
		mCertified = certified;
	}

	@Override
	public String toString() {
		// Every string field is quoted so empty and null values can be told apart in logs: an
		// empty name prints as '' and a null one as 'null'.
		return "Author{" +
				"mUsername='" + mUsername + '\'' +
				", mPicture='" + mPicture + '\'' +
				", mLastName='" + mLastName + '\'' +
				", mFirstName='" + mFirstName + '\'' +
				", mBio='" + mBio + '\'' +
				", mCoverPhoto='" + mCoverPhoto + '\'' +
				", mUserType='" + mUserType + '\'' +
				", mUserPk='" + mUserPk + '\'' +
				", mFacebookId='" + mFacebookId + '\'' +
				", mRank=" + mRank +
				", mPlaysCount=" + mPlaysCount +
				", mCertified=" + mCertified +
				'}';
	}
}
