package com.alvovan.lib.repository.model;

import android.content.res.AssetManager;
import android.util.Log;

import com.alvovan.lib.repository.model.loader.MusicListLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * The background music the game creator offers. The list is a plist in the app's assets: an
 * array of dicts with "name" (the title shown) and "filePath" (the music file, an asset path; it
 * goes into the album's musicFile).
 */
public class BackgroundMusic {

    private static final String TAG = "BackgroundMusic";
    public static final String MUSIC_LIST_PATH = "music/MusicList.plist";

    public static List<MusicFile> createListOfMusic(AssetManager assets) {
        List<MusicFile> result = new ArrayList<>();
        try (InputStream in = assets.open(MUSIC_LIST_PATH)) {
            SAXParserFactory.newInstance().newSAXParser().parse(in, new MusicListLoader.FastHandler(result));
        } catch (Exception e) {
            Log.e(TAG, "Can't read the music list " + MUSIC_LIST_PATH, e);
        }
        return result;
    }

    public static class MusicFile {
        private String mTitle;
        private String mPath;
        private boolean mSelected;
        private boolean mPlaying;

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getPath() {
            return mPath;
        }

        public void setPath(String path) {
            mPath = path;
        }

        public boolean isSelected() {
            return mSelected;
        }

        public void setSelected(boolean selected) {
            mSelected = selected;
        }

        public boolean isPlaying() {
            return mPlaying;
        }

        public void setPlaying(boolean playing) {
            mPlaying = playing;
        }
    }
}
