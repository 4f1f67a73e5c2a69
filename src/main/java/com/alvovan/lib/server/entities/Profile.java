/*
 * Extends User with a profile's social data parsed by Gson: liked and owned albums, followed and
 * following user lists with their counts, and consent and marketing values. Its one piece of
 * logic, isAlbumLiked, checks an album key given as text against the liked albums.
 */
package com.alvovan.lib.server.entities;

import android.os.Parcel;

import com.crashlytics.android.Crashlytics;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Profile extends User {

	@SerializedName("liked_albums") private ArrayList<AlbumStore> mLikedAlbums;
	@SerializedName("followed") private ArrayList<User> mFollowedList;
	@SerializedName("followed_count") private int mFollowedCount;
	@SerializedName("albums") private ArrayList<AlbumStore> mAlbums;
	@SerializedName("liked_albums_count") private int mLikedAlbumsCount;
	@SerializedName("following_count") private int mFollowingCount;
	@SerializedName("following") private ArrayList<User> mFollowingList;
	@SerializedName("get_marketing_consent") private boolean mMarketingConsent;
	@SerializedName("get_privacy_policy_consent") private String mPrivacyPolicyConsent;
	@SerializedName("is_subscribed_to_marketing") private int subscribedToMarketing;

	/**
	 * Only the User fields are read from the parcel, so the profile lists, counts and consent
	 * values stay null, zero or false.
	 */
	public Profile(Parcel in) {
		super(in);
	}

	public ArrayList<AlbumStore> getLikedAlbums() {
		return mLikedAlbums;
	}

	public ArrayList<User> getFollowedList() {
		return mFollowedList;
	}

	public int getFollowedCount() {
		return mFollowedCount;
	}

	public ArrayList<AlbumStore> getAlbums() {
		return mAlbums;
	}

	public int getLikedAlbumsCount() {
		return mLikedAlbumsCount;
	}

	public int getFollowingCount() {
		return mFollowingCount;
	}

	public ArrayList<User> getFollowingList() {
		return mFollowingList;
	}

	/**
	 * Parses albumPk as a long and scans the liked albums for a store whose getPk matches, so "42"
	 * matches a store with pk 42. Null, empty or non-numeric input and a null liked list all give
	 * false, and a parse failure is logged to Crashlytics instead of being thrown.
	 */
	public boolean isAlbumLiked(String albumPk) {
		if (albumPk == null || albumPk.length() == 0) {
			return false;
		}

		try {
			final long pk = Long.parseLong(albumPk);
			if (mLikedAlbums != null) {
				for (AlbumStore store : mLikedAlbums) {
					if (store.getPk() == pk) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}

		return false;
	}

	@Override
	public String toString() {
		return super.toString() +
				" Profile{" +
				"mLikedAlbums=" + mLikedAlbums +
				", mFollowedList=" + mFollowedList +
				", mFollowedCount=" + mFollowedCount +
				", mAlbums=" + mAlbums +
				", mLikedAlbumsCount=" + mLikedAlbumsCount +
				", mFollowingCount=" + mFollowingCount +
				", mFollowingList=" + mFollowingList +
				'}';
	}

	public boolean getMarketingConsent() {
		return mMarketingConsent;
	}

	public String getPrivacyPolicyConsent() {
		return mPrivacyPolicyConsent;
	}

	public int isSubscribedToMarketing() {
		return subscribedToMarketing;
	}
}
