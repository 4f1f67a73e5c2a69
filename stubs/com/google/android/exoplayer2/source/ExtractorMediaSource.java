// Stands for ExoPlayer 2 (the video player; the version with this API is not on Maven Central): a plain
// stand-in renderer that plays nothing.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public class ExtractorMediaSource implements MediaSource {
    private final Uri mUri;

    private ExtractorMediaSource(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public static final class Factory {
        public Factory(DefaultDataSourceFactory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}
