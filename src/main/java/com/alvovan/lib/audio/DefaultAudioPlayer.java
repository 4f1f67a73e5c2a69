/*
 * Plays one sound at a time through android.media.MediaPlayer, from a file path, an asset file
 * descriptor or a content Uri. Each playSound overload wraps its source in a DataSource lambda and
 * hands it to play. play releases any current player, builds a new one, applies the stored looping
 * and volume, prepares it synchronously and starts it. Volume and looping are kept in fields, so
 * they carry over to later sounds. Completion and errors come back through the MediaPlayer
 * callbacks to the listener, and an error also releases the player.
 */
package com.alvovan.lib.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * AudioPlayer over android.media.MediaPlayer. Each playSound stops the previous sound.
 */
public class DefaultAudioPlayer extends AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "DefaultAudioPlayer";

    /**
     * Defers the setDataSource call, so play can run the same setup and failure handling for every
     * kind of source.
     */
    private interface DataSource {
        void setOn(MediaPlayer player) throws IOException;
    }

    private final AudioUtilsListener mListener;
    /**
     * Null when nothing is loaded: before the first play, after finilize or an error, and after a
     * play that failed.
     */
    private MediaPlayer mPlayer;
    private float mVolume = MAX_VOLUME;
    private boolean mLooping;

    DefaultAudioPlayer(AudioUtilsListener listener) {
        mListener = listener;
    }

    @Override
    public boolean playSound(final String path) {
        if (path == null) {
            return false;
        }
        return play(player -> player.setDataSource(path));
    }

    @Override
    public boolean playSound(final AssetFileDescriptor fd) {
        if (fd == null) {
            return false;
        }
        return play(player -> {
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // Closed in finally, so the descriptor is closed whether setDataSource succeeds or
                // throws.
                fd.close();
            }
        });
    }

    @Override
    public boolean playSound(final Context context, final Uri uri) {
        if (context == null || uri == null) {
            return false;
        }
        return play(player -> player.setDataSource(context, uri));
    }

    private boolean play(DataSource source) {
        // Releases the previous player first, so starting a new sound stops the old one even when
        // the new one then fails.
        finilize();
        MediaPlayer player = new MediaPlayer();
        try {
            source.setOn(player);
            player.setLooping(mLooping);
            applyVolume(player);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.prepare();
            player.start();
            // Stored only after start succeeds; on failure mPlayer stays null, as finilize left
            // it.
            mPlayer = player;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "playSound", e);
            player.release();
            return false;
        }
    }

    private void applyVolume(MediaPlayer player) {
        // Scales the volume to MediaPlayer's 0..1 range and clamps it: mVolume at half of
        // MAX_VOLUME gives 0.5, anything above MAX_VOLUME gives 1, and a negative value gives 0.
        float volume = Math.max(0f, Math.min(mVolume / MAX_VOLUME, 1f));
        player.setVolume(volume, volume);
    }

    @Override
    public boolean isPlaying() {
        // MediaPlayer throws IllegalStateException when it is queried in some states; that case
        // counts as not playing.
        try {
            return mPlayer != null && mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            mPlayer.pause();
        }
    }

    @Override
    public boolean resume() {
        if (mPlayer == null) {
            return false;
        }
        try {
            if (!mPlayer.isPlaying()) {
                mPlayer.start();
            }
            return mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            Log.e(TAG, "resume", e);
            return false;
        }
    }

    @Override
    public void setVolume(float volume) {
        mVolume = volume;
        if (mPlayer != null) {
            applyVolume(mPlayer);
        }
    }

    @Override
    public void setStoredVolume(float volume) {
        mVolume = volume;
    }

    @Override
    public void setLooping(boolean looping) {
        mLooping = looping;
        if (mPlayer != null) {
            mPlayer.setLooping(looping);
        }
    }

    @Override
    public void finilize() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mListener != null) {
            mListener.onMediaPlayerFinishPaying(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The player is released before the listener hears of the error, so inside that callback
        // isPlaying is false and resume returns false.
        finilize();
        if (mListener != null) {
            mListener.onMediaPlayerError(this, new IOException("MediaPlayer error " + what + "/" + extra));
        }
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not also
        // called.
        return true;
    }
}
