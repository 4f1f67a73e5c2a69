package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "data" object of a profile's creations: its courses and its album stores, either may be absent.
 */
public class Creations {

    @SerializedName("courses")
    private List<Course> mCourses;
    @SerializedName("album_stores")
    private List<AlbumStore> mAlbumStores;

    public List<Course> getCourses() {
        return mCourses;
    }

    public List<AlbumStore> getAlbumStores() {
        return mAlbumStores;
    }

    @Override
    public String toString() {
        return "Creations{" +
                "mCourses=" + mCourses +
                ", mAlbumStores=" + mAlbumStores +
                '}';
    }
}
