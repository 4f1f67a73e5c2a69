package com.alvovan.lib.utils.youtube;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeUtils {

    // youtube.com/watch?v=ID, youtube.com/embed/ID, youtube.com/v/ID and youtu.be/ID
    private static final Pattern VIDEO_ID = Pattern.compile(
            "(?:youtube(?:-nocookie)?\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/)|youtu\\.be/)([A-Za-z0-9_-]{11})");

    /**
     * Returns the 11-character video id of a YouTube address, or null when the address is not a
     * YouTube video link.
     */
    public static String getNewYoutubeVideoId(String videoAddress) {
        if (videoAddress == null) {
            return null;
        }
        Matcher matcher = VIDEO_ID.matcher(videoAddress);
        return matcher.find() ? matcher.group(1) : null;
    }
}
