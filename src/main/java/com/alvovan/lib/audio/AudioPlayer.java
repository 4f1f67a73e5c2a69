package com.alvovan.lib.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

/**
 * Plays one sound at a time. Volumes are on a 0..MAX_VOLUME scale. playSound returns false when
 * the sound could not be started; the listener hears of its end and of errors during playback.
 */
public abstract class AudioPlayer {

    public static final float MAX_VOLUME = 10.0f;

    public interface AudioUtilsListener {
        void onMediaPlayerFinishPaying(AudioPlayer audioPlayer);

        void onMediaPlayerError(AudioPlayer audioPlayer, Exception e);
    }

    /**
     * @param listener may be null
     */
    public static AudioPlayer create(AudioUtilsListener listener) {
        return new DefaultAudioPlayer(listener);
    }

    public abstract boolean playSound(String path);

    /**
     * Plays, and then closes, an asset's descriptor.
     */
    public abstract boolean playSound(AssetFileDescriptor fileDescriptor);

    public abstract boolean playSound(Context context, Uri uri);

    public abstract boolean isPlaying();

    public abstract void pause();

    /**
     * Restarts a paused sound.
     *
     * @return true if a sound plays afterwards
     */
    public abstract boolean resume();

    /**
     * Sets the volume of the sound playing now and of the next ones.
     */
    public abstract void setVolume(float volume);

    /**
     * Sets the volume that the next sound starts with.
     */
    public abstract void setStoredVolume(float volume);

    public abstract void setLooping(boolean looping);

    /**
     * Releases the platform player; a later playSound creates a new one.
     */
    public abstract void finilize();
}
