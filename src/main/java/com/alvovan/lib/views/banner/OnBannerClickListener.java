package com.alvovan.lib.views.banner;

/**
 * Told which banner of a carousel was tapped.
 */
public interface OnBannerClickListener {
    void onClick(int position);
}
