/*
 * Builds Glide RequestOptions for image loads. The cover, icon and loading variants share a base
 * with a white placeholder and add fit-center scaling or white, drawable error and fallback
 * images. The circle variant decorates options the caller passes in, and the blur variant builds a
 * separate transform chain.
 */
package com.alvovan.lib.utils;

import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.alvovan.lib.common.R;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

public class FallbackImages {
    public static RequestOptions getCoverFallback() {
        return getRequestOptions()
                .fitCenter()
                .error(com.alvovan.lib.common.R.drawable.fallback_bot_cover)
                .fallback(com.alvovan.lib.common.R.drawable.fallback_bot_cover);
    }

    /**
     * The imported R is com.alvovan.lib.common.R, so the qualified and unqualified references name
     * the same class.
     */
    public static RequestOptions getIconFallback() {
        return getRequestOptions()
                .fitCenter()
                .error(com.alvovan.lib.common.R.drawable.fallback_bot_icon)
                .fallback(R.drawable.fallback_bot_icon);
    }

    /**
     * Adds only error and fallback drawables, so placeholder and scaling come from the caller's
     * options.
     */
    public static RequestOptions getIconCircleFallback(RequestOptions requestOptions) {
        return requestOptions
                .error(com.alvovan.lib.common.R.drawable.fallback_bot_icon_circle)
                .fallback(R.drawable.fallback_bot_icon_circle);
    }

    private static RequestOptions getRequestOptions() {
        return new RequestOptions()
                .placeholder(R.color.White);
    }

    /**
     * Shows white for the placeholder, the error and a null model alike, with no scaling set.
     */
    public static RequestOptions getLoadingFallback() {
        return getRequestOptions()
                .error(R.color.White)
                .fallback(R.color.White);
    }

    /**
     * The blur runs first and the color filter then tints the blurred bitmap; the third argument
     * goes straight to ColorFilterTransformation as its color.
     */
    public static RequestOptions getBlurOptions(int radius, int sampling, int blurColorRes) {
        return RequestOptions.bitmapTransform(new MultiTransformation<>
                (new BlurTransformation(radius, sampling)
                , new ColorFilterTransformation(blurColorRes)));
    }

}
