/*
 * Layered RelativeLayout where child index 0 is kept for a background and index 1 for an optional
 * foreground. Adding any other child before a background exists first puts a plain white
 * placeholder at index 0. The background setters later replace whatever sits there, and the async
 * setters register listeners on a StickerImage that swap in each new image the sticker reports.
 * The gotbackground flag records whether slot 0 is filled and must stay in step with it.
 */
package com.alvovan.lib.artist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ArtistView extends RelativeLayout {

    private static final String TAG = "ArtistView";
    private boolean gotbackground = false;
    private boolean gotforeground = false;
    private ImageView defultBackground;
    private StickerImage mBackground;
    private View foreground = null;
    private static final int FIRST_POSITION = 0;

    public ArtistView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public void setAsyncBackgroundSticker(com.alvovan.lib.artist.StickerImage layerSticker) {
        mBackground = layerSticker;

        mBackground.setOnImageChangeListener(new StickerImage.OnImageChangeListener() {
            @Override
            public void onImageChange(final ImageView image) {

                image.setScaleType(ImageView.ScaleType.FIT_XY);
                // The first image replaces the white placeholder or an earlier background, and
                // each later image replaces the one before it.
                if (ArtistView.this.gotbackground) {
                    ArtistView.this.removeViewAt(0);
                }

                ArtistView.this.addView(image, 0);

                ArtistView.this.gotbackground = true;
            }
        });
    }

    @SuppressLint("NewApi")
    public void setAsyncForegroundSticker(com.alvovan.lib.artist.StickerImage layerSticker) {
        mBackground = layerSticker;

        mBackground.setOnImageChangeListener(new StickerImage.OnImageChangeListener() {
            @Override
            public void onImageChange(final ImageView image) {

                image.setScaleType(ImageView.ScaleType.FIT_XY);
                // Removing the previous foreground by reference keeps a single foreground child.
                // If no background exists yet, the two-argument addView puts the placeholder at 0
                // first, so index 1 is valid.
                if (foreground != null) {
                    ArtistView.this.removeView(foreground);
                }
                foreground = image;
                ArtistView.this.addView(foreground, 1);

                ArtistView.this.gotforeground = true;
            }
        });
    }

    @Override
    public void addView(View child) {


        if (!gotbackground) {
            this.defultBackground = new ImageView(getContext());
            this.defultBackground.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                  RelativeLayout.LayoutParams.MATCH_PARENT));
            this.defultBackground.setBackgroundColor(Color.WHITE);

            // Marks slot 0 as taken, so later additions and the background setters treat the
            // placeholder as the background to replace.
            gotbackground = true;
            this.addView(defultBackground, 0);
        }

        if (child.getParent() != null) {
            // A view that already has a parent is only logged here
            String error = "Reproduced trying to add a view that has parent";
            Log.e(TAG, error);
        }

        super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
            // Index 0 is skipped because the child added there becomes the background itself.
            if (!gotbackground && index > 0) {
                this.defultBackground = new ImageView(getContext());
                this.defultBackground.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                      RelativeLayout.LayoutParams.MATCH_PARENT));
                this.defultBackground.setBackgroundColor(Color.WHITE);

                gotbackground = true;
                this.addView(defultBackground, 0);
            }

            // A child still attached elsewhere is first detached from its old parent, which moves
            // it into this layout.
            if (child.getParent() != null) {
                // If the view is about to be added while it has a parent, it needs to be removed from its parent
                ViewGroup parent = (ViewGroup) child.getParent();
                parent.removeView(child);
            }

            super.addView(child, index);
    }

    @SuppressLint("NewApi")
    public void setBackgroundSticker(StickerImage layerSticker) {
        Log.i(TAG, "setBackgroundSticker");

        mBackground = layerSticker;

        mBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Clears slot 0 only when it is filled, then puts the sticker there; the flag stays true
        // afterwards.
        if (gotbackground) {
            this.removeViewAt(0);
        }
        this.addView(mBackground, 0);
        gotbackground = true;

    }
}
