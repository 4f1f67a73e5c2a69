/*
 * Models an album description response. The root holds Data, which holds Album, which holds
 * Fields, which holds Author. getDescription and getHashLinkSuffix walk that chain without null
 * checks. Most fields keep snake_case names, which Gson uses directly as the JSON keys. Only
 * albumId uses @SerializedName, so it is read from the "pk" key.
 */
package com.alvovan.lib.server;

import com.google.gson.annotations.SerializedName;
import com.alvovan.lib.server.entities.AlbumStore;

import java.util.List;

public class DescriptionResponse {

    public Data data;

    /**
     * Reads data.album.fields.description; throws NullPointerException if data, album or fields is
     * null.
     */
    public String getDescription() {
        return data.album.fields.description;
    }


    /**
     * Returns the album's hash through the same chain as getDescription, with the same
     * NullPointerException risk.
     */
    public String getHashLinkSuffix(){
        return data.album.fields.hash;
    }

    /**
     * Album metadata plus store-related values; id, albumId (from "pk") and the nested album.pk
     * are three separate fields.
     */
    public static class Data {

        public boolean editable;

        public float price;

        public boolean show_in_game_ads;

        public boolean show_fullscreen_ads;

        public boolean is_public;

        public boolean is_free;

        public String apple_product_id;

        /**
         * Other album store entries delivered alongside this album.
         */
        public List<AlbumStore> related;

        public Album album;

        public Long play_count;

        @SerializedName("pk")
        public Long albumId;

        public String getAppleProductId() {
            return apple_product_id;
        }

        public void setAppleProductId(String apple_product_id) {
            this.apple_product_id = apple_product_id;
        }

        public Long rank;

        public Long likes_count;

        public Long id;

        /**
         * Wrapper whose pk is an Integer, separate from Data's Long albumId.
         */
        public static class Album {

            public Fields fields;

            public Integer pk;
        }

        /**
         * Descriptive album content; author is a nested object in the same payload.
         */
        public static class Fields {

            public String name;

            public String description;

            public String share_image;

            public String cover_image;

            /**
             * Preview entries as a plain array; null when the key is absent.
             */
            public String[] previews;

            public String version;

            public String unique_id;

            public String origin_id;

            public String hash;

            public Author author;
        }


        /**
         * Author data: name and id fields are public, the rest are private with accessors. Gson
         * fills private fields by reflection as well.
         */
        public static class Author {

            public String first_name;

            public String last_name;

            public String username;

            public Long user_pk;

            private String cover_photo;

            private String picture;

            private String bio;

            private String user_type;

            private Long rank;

            private Long facebook_id;

            private Long plays_count;

            private boolean certified;

            /**
             * Starts false; a payload that omits the key leaves it false.
             */
            private boolean is_followed = false;

            public String getUsername() {
                return username;
            }

            public void setUsername(String username) {
                this.username = username;
            }

            public String getPicture() {
                return picture;
            }

            public void setPicture(String picture) {
                this.picture = picture;
            }

            public String getLastName() {
                return last_name;
            }

            public void setLastName(String lastName) {
                this.last_name = lastName;
            }

            public String getBio() {
                return bio;
            }

            public void setBio(String bio) {
                this.bio = bio;
            }

            public String getCoverPhoto() {
                return cover_photo;
            }

            public void setCoverPhoto(String coverPhoto) {
                this.cover_photo = coverPhoto;
            }

            public String getUserType() {
                return user_type;
            }

            public void setUserType(String userType) {
                this.user_type = userType;
            }

            public Long getRank() {
                return rank;
            }

            public void setRank(Long rank) {
                this.rank = rank;
            }

            public Long getPlaysCount() {
                return plays_count;
            }

            public void setPlaysCount(Long playsCount) {
                this.plays_count = playsCount;
            }

            public boolean isCertified() {
                return certified;
            }

            public void setCertified(boolean certified) {
                this.certified = certified;
            }

            public String getFirstName() {
                return first_name;
            }

            public void setFirstName(String firstName) {
                this.first_name = firstName;
            }

            public Long getUserPk() {
                return user_pk;
            }

            public void setUserPk(Long userPk) {
                this.user_pk = userPk;
            }

            /**
             * Accessor pair for facebook_id, kept under this method name.
             */
            public Long getFacebookDd() {
                return facebook_id;
            }

            public void setFacebookDd(Long facebookId) {
                this.facebook_id = facebookId;
            }

            public boolean isFollowed() {

                return is_followed;
            }

            public void setIsFollowed(boolean isFollowed) {
                this.is_followed = isFollowed;
            }

        }
    }
}
