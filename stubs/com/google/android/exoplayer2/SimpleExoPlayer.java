// Stands for ExoPlayer 2 (the video player; the version with this API is not on Maven Central): a plain
// stand-in renderer that plays nothing. It decodes no frame; on prepare it reads the video's size from the
// media's metadata and reports it to the video listeners.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer {
    private static final String TAG = "SimpleExoPlayer";
    private final Context mContext;
    private final CopyOnWriteArrayList<VideoListener> mVideoListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mReleased;

    SimpleExoPlayer(Context context) {
        mContext = context.getApplicationContext();
    }

    public void addVideoListener(VideoListener listener) {
        mVideoListeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        Uri uri = ((ExtractorMediaSource) mediaSource).getUri();
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(mContext, uri);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                if (width != null && height != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        for (VideoListener listener : mVideoListeners) {
                            if (!mReleased) {
                                listener.onVideoSizeChanged(Integer.parseInt(width), Integer.parseInt(height), 0, 1f);
                            }
                        }
                    });
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "No video size for " + uri, e);
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    /** Nothing plays, whatever is asked. */
    public void setPlayWhenReady(boolean playWhenReady) {
    }

    public void release() {
        mReleased = true;
        mVideoListeners.clear();
    }
}
