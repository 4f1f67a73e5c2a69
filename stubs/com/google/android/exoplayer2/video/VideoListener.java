// Stands for ExoPlayer 2 (the video player; the version with this API is not on Maven Central): a plain
// stand-in renderer that plays nothing.
package com.google.android.exoplayer2.video;

public interface VideoListener {
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    void onRenderedFirstFrame();
}
