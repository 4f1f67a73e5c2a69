/*
 * A fragment that shows a blurred image from a local file behind skip and play controls. The play
 * controls open the video's YouTube watch page with an ACTION_VIEW intent, and the skip controls
 * run a listener supplied by the caller. getInstance puts only the video id in the arguments
 * Bundle. The file and skip listener are set as plain fields on this instance.
 */
package com.alvovan.lib.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.alvovan.lib.R;
import com.alvovan.lib.utils.FallbackImages;

import java.io.File;

public class YouTubeFragmentImp extends Fragment {

    private static final String VIDEO_ID = "video_id";

    private final String TAG = YouTubeFragmentImp.class.getSimpleName();

    private View.OnClickListener onSkipListener;
    private boolean playerReleased;
    private Pair<Float,Float> msVideoRange;
    private File file;

    public YouTubeFragmentImp() {
    }

    /**
     * The file and listener must be set before onCreateView runs, since that is where they are
     * read.
     */
    public static YouTubeFragmentImp  getInstance(String videoId,File file,View.OnClickListener listener) {

        YouTubeFragmentImp youtubeFragment = new YouTubeFragmentImp();

        // put video id as argument
        Bundle args = new Bundle();
        args.putString(VIDEO_ID, videoId);
        youtubeFragment.setArguments(args);

        youtubeFragment.setFile(file);
        youtubeFragment.setOnSkipListener(listener);

        return youtubeFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_youtube, container, false);

        // Falls back to an empty id when there are no arguments or the key is missing.
        String videoId = "";
        if (getArguments() != null) {
            videoId = getArguments().getString(VIDEO_ID, "");
        }

       ImageView blurBackground = v.findViewById(R.id.blur_background);
        // The image is blurred only when a context exists and the file is on disk. Otherwise the
        // background stays as the layout defines it.
        if (getContext() != null && file != null && file.exists()) {
            Glide.with(getContext())
                    .load(file)
                    .apply(FallbackImages.getBlurOptions(30, 10, Color.argb(179, 255, 255, 255)))
                    .into(blurBackground);
        }

        // An effectively final copy is needed so the lambda can capture the id.
        final String finalVideoId = videoId;
        View.OnClickListener onPlayListener =  view -> {
            // startActivity throws ActivityNotFoundException if no app can handle the view intent.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + finalVideoId));
            startActivity(intent);
        };

        // The icon and its text share one listener. If getInstance was given null, neither has a
        // skip action.
        v.findViewById(R.id.skip).setOnClickListener(onSkipListener);
        v.findViewById(R.id.skip_text).setOnClickListener(onSkipListener);
        v.findViewById(R.id.play_on_youtube).setOnClickListener(onPlayListener);
        v.findViewById(R.id.play_on_youtube_text).setOnClickListener(onPlayListener);

        return v;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setOnSkipListener(View.OnClickListener onSkipListener) {
        this.onSkipListener = onSkipListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }


    @Override
    public void onStop() {
        super.onStop();
    }


}
