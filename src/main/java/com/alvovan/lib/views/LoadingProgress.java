/*
 * A full-size overlay shown while a game loads, built from one inflated layout with a progress
 * bar, title, author, cover, blurred background, close button and retry label. The bar shows the
 * real progress passed to setProgress plus a fake bonus. The bonus grows by one every 500 ms, up
 * to 10, from construction on, so the bar moves before real progress arrives. show fills the texts
 * and images from a GameEntity, and dismiss hides the overlay and resets the bar. The overlay
 * consumes every touch that reaches it, so views beneath it get none.
 */
package com.alvovan.lib.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.player.GameEntity;
import com.alvovan.lib.utils.BitmapUtils;
import com.alvovan.lib.utils.FallbackImages;

import java.security.MessageDigest;

public class LoadingProgress
        extends FrameLayout
{

    private static final String TAG = "LoadingProgress";

    public ImageButton mCloseBtn;

    private ProgressBar mHorizontalProgress;

    private TextView mGameTitle, mAuthorName;
    private ImageView mCover;
    private ImageView mBackGround;
    private TextView tapToRetryBtn;

    private GameEntity mGameEntity;

    /**
     * Last real progress value, and the fake bonus from 0 to 10 that is added on top of it.
     */
    private int currentProgress;
    private int fakeProgress;

    public LoadingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Animates the bar from its shown value to progress plus the fake bonus over 500 ms. Example:
     * real 40 after three fake ticks targets 43. Does nothing if the layout had no bar.
     */
    public void setProgress(int progress)
    {
        if (mHorizontalProgress == null)
            return;

        currentProgress = progress;

        ObjectAnimator animator = ObjectAnimator.ofInt(mHorizontalProgress, "progress", mHorizontalProgress.getProgress(), currentProgress + fakeProgress);
        animator.setDuration(500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    private void init()
    {
        ConstraintLayout viewGroup = (ConstraintLayout) inflate(getContext(),
                R.layout.loading_progress_layout, null);
        mHorizontalProgress = (ProgressBar) viewGroup
                .findViewById(R.id.horizontal_progress);
        mGameTitle = (TextView) viewGroup.findViewById(R.id.game_title);
        mAuthorName = (TextView) viewGroup.findViewById(R.id.author_fullname);
        mCover = (ImageView) viewGroup.findViewById(R.id.cover_image);
        mCloseBtn = (ImageButton) viewGroup.findViewById(R.id.loading_progress_close_btn);
        tapToRetryBtn = (TextView) viewGroup.findViewById(R.id.retry_btn);
        mBackGround = (ImageView) viewGroup.findViewById(R.id.blur_view);

        addView(viewGroup);

        // make sure progress is on top
        viewGroup.bringToFront();

        // make sure close btn is on top
        mCloseBtn.setVisibility(VISIBLE);
        mCloseBtn.bringToFront();
        mCloseBtn.setOnClickListener(genCloseListener());

        currentProgress = 0;
        fakeProgress = 0;

        // The first fake tick comes 500 ms after construction; new Handler() binds to the
        // constructing thread's looper.
        new Handler().postDelayed(this::updateFakeProgress, 500);

    }

    /**
     * Each tick adds one to the bonus and re-animates the bar with the last real value. Ticks stop
     * once the bonus reaches 10, about five seconds in. The bonus is set to zero only in init.
     */
    private void updateFakeProgress()
    {
        fakeProgress++;
        setProgress(currentProgress);

        if (fakeProgress < 10)
        {
            new Handler().postDelayed(this::updateFakeProgress, 500);
        }
    }

    private OnClickListener genCloseListener() {
        return new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The view must sit in a BaseActivity, otherwise the cast throws; the close button
                // acts as the back key.
                BaseActivity baseActivity = (BaseActivity) view.getContext();
                baseActivity.onBackPressed();
            }
        };
    }

    public void show(GameEntity gameEntity) {
        mHorizontalProgress.setProgress(0);
        mGameEntity = gameEntity;
        showInternal();
    }

    /**
     * Makes the label visible, then grows it and fades it in to full size.
     */
    public void showTapToRetryButton() {
        if (tapToRetryBtn != null) {
            tapToRetryBtn.setVisibility(VISIBLE);
            scaleAndAlphaAnimation(1.0f, 500, 0);
        }
    }

    /**
     * Shrinks and fades the label to zero but leaves it VISIBLE.
     */
    public void hideTapToRetryButton() {
        if (tapToRetryBtn != null) {
            scaleAndAlphaAnimation(0.0f, 500, 0);
        }
    }

    /**
     * scale is the target for scaleX, scaleY and alpha alike, and the alpha runs for half the
     * duration, so 500 gives 250 ms. startOffset delays the whole set.
     */
    private void scaleAndAlphaAnimation(float scale, int duration, int startOffset) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(tapToRetryBtn, "scaleX", scale);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(tapToRetryBtn, "scaleY", scale);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(tapToRetryBtn, "alpha", scale);
        scaleX.setDuration(duration);
        scaleY.setDuration(duration);
        alpha.setDuration(duration / 2);
        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.play(scaleX).with(scaleY).with(alpha);
        scaleDown.setStartDelay(startOffset);
        scaleDown.start();
    }

    public void setOnTapToRetryClickListener(View.OnClickListener listener) {
        if (tapToRetryBtn != null) {
            tapToRetryBtn.setOnClickListener(listener);
        } else {
            Log.e(TAG, "setOnTapToRetryClickListener: button is null");
        }
    }

    /**
     * Without a game entity nothing is shown. Title and author overwrite the texts only when
     * non-empty, so an empty value keeps the earlier text. The author is prefixed with the "by"
     * string.
     */
    private void showInternal() {
        if(mGameEntity == null) {
            return;
        }
        String gameTitle =  mGameEntity != null ? mGameEntity.mGameName : getResources().getString(R.string.Loading);
        String authorFullName =  mGameEntity != null ? mGameEntity.mAuthorFullName : "";
        setVisibility(View.VISIBLE);

        // make sure progress is on top
        bringToFront();

        // make sure close btn is on top
        mCloseBtn.bringToFront();


        if (gameTitle != null && !gameTitle.isEmpty()) {
            mGameTitle.setText(gameTitle);
        }
        if (authorFullName != null && !authorFullName.isEmpty()) {
            mAuthorName.setText(getResources().getString(R.string.by) + " " + authorFullName);
        }
        // Dark grey tint at alpha 195 of 255 over the background image.
        mBackGround.setColorFilter(Color.argb(195, 23, 23, 23));

        // A cover already in the app's bitmap cache is used directly, and Glide blurs it for the
        // background. Otherwise two Glide requests with the application context load the same URL:
        // one for the cover, and one blurred with radius 10 for the background.
        if (AlvoVanApplication.getBitmapCache().isCached(mGameEntity.mCoverUrl)) {
            Bitmap bitmap = AlvoVanApplication.getBitmapCache().getBitmap(mGameEntity.mCoverUrl);
            mCover.setImageBitmap(bitmap);
            Glide.with(getContext()).load(bitmap)
                    .apply(FallbackImages.getBlurOptions(30, 10, Color.argb(179, 255, 255, 255)))
                    .into(mBackGround);
        } else {
            Glide.with(getContext().getApplicationContext())
                    .asBitmap()
                    .apply(FallbackImages.getLoadingFallback())
                    .load(mGameEntity.mCoverUrl)
                    .into(mCover);

            Glide.with(getContext().getApplicationContext())
                    .asBitmap()
                    .apply(FallbackImages.getLoadingFallback())
                    .apply(RequestOptions.bitmapTransform(new BitmapTransformation() {
                        // Ignores the pool and the target size and returns the result of
                        // BitmapUtils.fastblur.
                        @Override
                        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight)
                        {
                            return BitmapUtils.fastblur(toTransform, 10);
                        }
                        @Override
                        public void updateDiskCacheKey(MessageDigest messageDigest)
                        {}
                    }))
                    .load(mGameEntity.mCoverUrl)
                    .into(mBackGround);
        }
    }

    /**
     * Hides the overlay and resets the bar so the next show starts empty.
     */
    public void dismiss()
    {
        setVisibility(View.GONE);
        mHorizontalProgress.setProgress(0);
    }

    /**
     * Never intercepts, so child views such as the close and retry buttons still get their
     * touches.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Consumes every touch that reaches the overlay itself, so nothing behind it receives taps.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
    
}
