/*
 * Holds one content row description parsed by Gson from server JSON: a title, url, path, type, id
 * and previews count. These are exposed through read-only getters, and because there are no
 * setters, Gson fills the private fields by reflection.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

public class ContentRow {

	@SerializedName("title")
	private String mTitle;
	@SerializedName("url")
	private String mUrl;
	@SerializedName("previewsCount")
	private int mPreviewsCount;
	@SerializedName("path")
	private String mPath;
	@SerializedName("type")
	private String mType;
	@SerializedName("id")
	private int mId;


	public String getTitle() {
		return mTitle;
	}


	public String getUrl() {
		return mUrl;
	}

	public int getPreviewsCount() {
		return mPreviewsCount;
	}

	public String getPath() {
		return mPath;
	}

	public String getType() {
		return mType;
	}

	public int getId() {
		return mId;
	}

	@Override
	public String
	toString() {
		// mType is printed without quotes, unlike the other string fields.
		return "ContentRow{" +
				"mTitle='" + mTitle + '\'' +
				", mUrl='" + mUrl + '\'' +
				", mPreviewsCount=" + mPreviewsCount +
				", mPath='" + mPath + '\'' +
				", mType=" + mType +
				", mId=" + mId +
				'}';
	}
}
