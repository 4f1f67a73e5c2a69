/*
 * A fragment that plays the video at a URL with ExoPlayer, inside a PlayerView. newInstance puts
 * the URL and an affine transform float array into the arguments, and onCreate reads them back
 * into fields. onCreateView inflates the layout and calls init, which builds the player, binds it
 * to the view, prepares the media source and starts playback at once. The player lives until
 * onDestroyView or onDetach releases it. Until then, playPausePlayer can pause or resume it.
 * Attaching fails unless the host context implements OnFragmentInteractionListener.
 */
package com.alvovan.lib.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.alvovan.lib.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OfflineVideoNewFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link OfflineVideoNewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OfflineVideoNewFragment extends Fragment {
    private static final String TAG = "OfflineVideoNewFragment";
    /**
     * Argument keys shared by newInstance and onCreate.
     */
    public static final String VIDEO_URL = "video_url";
    public static final String AFFINE_TRANSFORM = "affineTransform";
    private String mVideoUrl;
    private float[] mAffineTransform;

    private OnFragmentInteractionListener mListener;

    public OfflineVideoNewFragment() {
        // Required empty public constructor
    }

    /**
     * The values go into the arguments Bundle, so they are restored when the system recreates the
     * fragment.
     */
    public static OfflineVideoNewFragment newInstance(String videoUrl, float[] affineTransform) {
        OfflineVideoNewFragment fragment = new OfflineVideoNewFragment();
        Bundle args = new Bundle();
        args.putString(VIDEO_URL, videoUrl);
        args.putFloatArray(AFFINE_TRANSFORM, affineTransform);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields stay null.
        if (getArguments() != null) {
            mVideoUrl = getArguments().getString(VIDEO_URL);
            mAffineTransform = getArguments().getFloatArray(AFFINE_TRANSFORM);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_offline_video_new, container, false);
        // The player view has to be found before init, which binds the new player to it.
        playerView = v.findViewById(R.id.offlineVideoView);
        init();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Setting the field to null turns playPausePlayer into a no-op once the view is gone.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is checked here, so a wrong host fails as soon as it attaches, with a
        // RuntimeException naming the context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (player != null)
            player.release();
        mListener = null;
        Log.d(TAG, "Offline video fragment detached");
    }

    /**
     * The player is created in init and is non-null only between onCreateView and its release.
     */
    private SimpleExoPlayer player;
    private PlayerView playerView;

    /**
     * The controller is hidden on every call, so play and pause never leave controls showing.
     */
    public void playPausePlayer(boolean shouldPlay) {
        if (player != null) {
            player.setPlayWhenReady(shouldPlay);
            playerView.hideController();
        }
    }

    private void init() {
        // Create a default TrackSelector
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        player = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector);
        playerView.setPlayer(player);

        /** load the video from its url **/

        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "AlvoVan"), bandwidthMeter);
        // ExtractorMediaSource plays progressive media files straight from the parsed URL.
        ExtractorMediaSource.Factory mediaSourceFactory =
                new ExtractorMediaSource.Factory(dataSourceFactory);
        MediaSource mediaSource = mediaSourceFactory.createMediaSource(Uri.parse(mVideoUrl));

        player.addVideoListener(new VideoListener() {
            @Override
            public void onVideoSizeChanged(int videoWidth, int videoHeight, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                // The cast needs the player view's parent to be a ConstraintLayout. The view is
                // sized at twice the reported video pixels, so a 640x360 video gives a 1280x720
                // view.
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) playerView.getLayoutParams();
                layoutParams.width = videoWidth * 2;
                layoutParams.height = videoHeight * 2;

                playerView.setLayoutParams(layoutParams);
            }

            @Override
            public void onRenderedFirstFrame() {

            }
        });

        // Preparing and then setting play-when-ready starts playback as soon as enough is
        // buffered, without user input.
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
        playerView.hideController();

    }

    /**
     * The host must implement this, as enforced in onAttach.
     */
    public interface OnFragmentInteractionListener {
        void onOfflineVideoDone();
    }

}
