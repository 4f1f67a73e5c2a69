/*
 * Plays the app's bundled raw sounds, and a game's background music, through an AudioPlayer the
 * caller passes in. Raw sounds go through playRaw as android.resource Uris. Background music is
 * looked up as a file first and as an asset second. The intro uses a static player of its own,
 * created on first use, and does not share the caller's player.
 */
package com.alvovan.lib.audio;

import android.content.Context;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import com.alvovan.lib.R;

import java.io.File;

/**
 * The app's own sounds: feedback sounds, the intro and the music a game falls back on. Each
 * method returns whether the sound started.
 */
public class MediaLibrary {

    private static final String TAG = "MediaLibrary";

    /**
     * Created once and then reused, so every intro call goes to the same player.
     */
    private static AudioPlayer sIntroPlayer;

    public static boolean playDefaultGoodAnswer(AudioPlayer player, Context context) {
        return playRaw(player, context, R.raw.default_good_answer);
    }

    public static boolean playDefaultWrongAnswer(AudioPlayer player, Context context) {
        return playRaw(player, context, R.raw.default_wrong_answer);
    }

    public static boolean playLevelCompleted(AudioPlayer player, Context context) {
        return playRaw(player, context, R.raw.level_completed);
    }

    public static boolean playSnapSound(AudioPlayer player, Context context) {
        return playRaw(player, context, R.raw.snap_sound);
    }

    public static boolean playStandaloneMusic(AudioPlayer player, Context context) {
        return playRaw(player, context, R.raw.standalone_music);
    }

    /**
     * Plays the splash intro on a player of its own.
     */
    public static boolean playIntro(Context context) {
        if (sIntroPlayer == null) {
            sIntroPlayer = AudioPlayer.create(null);
        }
        return playRaw(sIntroPlayer, context, R.raw.intro);
    }

    /**
     * @param musicFile a file path, or a path inside the app's assets
     */
    public static boolean playBackgroundMusic(AudioPlayer player, String musicFile, Context context) {
        if (player == null || musicFile == null || musicFile.isEmpty()) {
            return false;
        }
        // A path to an existing regular file is played directly; any other path is tried as an
        // asset path.
        if (new File(musicFile).isFile()) {
            return player.playSound(musicFile);
        }
        try {
            // openFd throws when the asset cannot be opened; the exception is logged and the
            // method returns false.
            AssetFileDescriptor fd = context.getAssets().openFd(musicFile);
            return player.playSound(fd);
        } catch (Exception e) {
            Log.e(TAG, "no music " + musicFile, e);
            return false;
        }
    }

    private static boolean playRaw(AudioPlayer player, Context context, int rawId) {
        if (player == null || context == null) {
            return false;
        }
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName()).appendPath(String.valueOf(rawId)).build();
        return player.playSound(context, uri);
    }
}
