/*
 * Gson fills these private fields from an album's "fields" JSON object by the keys in
 * SerializedName, and the getters return them unchanged; nothing here changes them after parsing.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

/**
 * The fields of an album in the store: name, cover, age group, author and language.
 */
public class AlbumFields {

    @SerializedName("name")
    private String mName;
    @SerializedName("cover_image")
    private String mCoverImage;
    @SerializedName("age_group_text")
    private String mAgeGroupText;
    @SerializedName("user")
    private User mUser;
    /**
     * The key must match the server's spelling exactly; Gson leaves the field null when the key is
     * absent.
     */
    @SerializedName("language_abbrivation")
    private String mLanguageAbbrivation;
    @SerializedName("language_locale")
    private String mLanguageLocale;

    public String getName() {
        return mName;
    }

    public String getCoverImage() {
        return mCoverImage;
    }

    public String getAgeGroupText() {
        return mAgeGroupText;
    }

    public User getUser() {
        return mUser;
    }

    public String getLanguageAbbrivation() {
        return mLanguageAbbrivation;
    }

    public String getLanguageLocale() {
        return mLanguageLocale;
    }

    @Override
    public String toString() {
        // Leaves out the user and the language abbreviation.
        return "AlbumFields{" +
                "mName='" + mName + '\'' +
                ", mCoverImage='" + mCoverImage + '\'' +
                ", mAgeGroupText='" + mAgeGroupText + '\'' +
                ", mLanguageLocale='" + mLanguageLocale + '\'' +
                '}';
    }
}
