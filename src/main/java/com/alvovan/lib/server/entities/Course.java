/*
 * Holds a course record parsed by Gson from server JSON, with a getter and setter per field and no
 * logic beyond storage. It extends ModelBase, the base type that carries a Gson @JsonAdapter, and
 * nests the owning User parsed from the same JSON object.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

public class Course extends ModelBase {
	@SerializedName("id")
	private int id;

	@SerializedName("title")
	private String title;

	/**
	 * Language arrives in several fields: lang as text and language as an int here, plus
	 * language_locale and language_abbrivation below. Nothing in this class keeps them consistent.
	 */
	@SerializedName("lang")
	private String lang;

	@SerializedName("modelName")
	private String modelName;

	@SerializedName("premium_content")
	private boolean premiumContent;

	@SerializedName("language")
	private int language;

	@SerializedName("coverImage")
	private String coverImage;

	@SerializedName("thumbnail")
	private String thumbnail;

	/**
	 * Age stays the raw JSON string, while age_group_text and minimum are separate fields; no
	 * range is derived from them here.
	 */
	@SerializedName("age")
	private String age;

	@SerializedName("units_count")
	private int unitsCount;

	@SerializedName("minimum")
	private int minimum;

	@SerializedName("age_group_text")
	private String ageGroupText;

	@SerializedName("user")
	private User user;

	@SerializedName("language_locale")
	private String languageLocale;

	/**
	 * The JSON key is spelled language_abbrivation, and the field and accessors keep that
	 * spelling. The annotation value must match the server key exactly for Gson to fill it.
	 */
	@SerializedName("language_abbrivation")
	private String languageAbbrivation;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public boolean isPremiumContent() {
		return premiumContent;
	}

	public void setPremiumContent(boolean premiumContent) {
		this.premiumContent = premiumContent;
	}

	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public String getCoverImage() {
		return coverImage;
	}

	public void setCoverImage(String coverImage) {
		this.coverImage = coverImage;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public int getMinimum() {
		return minimum;
	}

	public void setMinimum(int minimum) {
		this.minimum = minimum;
	}

	public String getAgeGroupText() {
		return ageGroupText;
	}

	public void setAgeGroupText(String ageGroupText) {
		this.ageGroupText = ageGroupText;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getUnitsCount() {
		return unitsCount;
	}

	public void setUnitsCount(int unitsCount) {
		this.unitsCount = unitsCount;
	}

	public String getLanguageLocale() {
		return languageLocale;
	}

	public void setLanguageLocale(String languageLocale) {
		this.languageLocale = languageLocale;
	}

	public String getLanguageAbbrivation() {
		return languageAbbrivation;
	}

	public void setLanguageAbbrivation(String languageAbbrivation) {
		this.languageAbbrivation = languageAbbrivation;
	}
}
