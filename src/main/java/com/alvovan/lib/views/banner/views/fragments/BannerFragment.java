/*
 * Shows one banner as a full-size image. newInstance stores the Banner in the arguments under
 * "banner", onCreate reads it back, and onCreateView builds an AdjustableImageView and loads the
 * image into it with Picasso. A DrawableBanner loads its drawable, and any other banner is treated
 * as a RemoteBanner loaded from its URL. The view's touch listener comes from the banner, and a
 * click reports the banner's position to the banner's click listener.
 */
package com.alvovan.lib.views.banner.views.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.alvovan.lib.views.banner.OnBannerClickListener;
import com.alvovan.lib.views.banner.banners.Banner;
import com.alvovan.lib.views.banner.banners.DrawableBanner;
import com.alvovan.lib.views.banner.banners.RemoteBanner;
import com.alvovan.lib.views.banner.views.AdjustableImageView;

/**
 * @purpose : fragment responsible for displaying url banners or local drawable banners
 */
public class BannerFragment extends Fragment {

	/**
	 * Set in onCreate from the arguments, so it is ready before onCreateView runs; it stays null
	 * if the arguments hold no "banner" entry.
	 */
	private Banner banner;

	public BannerFragment() {
		super();
	}

	/**
	 * Use this instead of the constructor, because the framework restores these arguments when it
	 * recreates the fragment.
	 */
	public static BannerFragment newInstance(Banner banner) {
		Bundle args = new Bundle();
		args.putParcelable("banner", banner);
		BannerFragment bannerFragment = new BannerFragment();
		bannerFragment.setArguments(args);
		return bannerFragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is null when the fragment was made with the bare constructor instead of
		// newInstance, and this line then throws.
		banner = getArguments().getParcelable("banner");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Fails at once instead of showing a blank view when the arguments carried no banner.
		if (banner == null) {
			throw new RuntimeException("banner cannot be null");
		}
		AdjustableImageView adjustableImageView = new AdjustableImageView(getContext());
		adjustableImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		adjustableImageView.setAdjustViewBounds(true);
		adjustableImageView.setScaleType(banner.getScaleType());
		if (banner instanceof DrawableBanner) {
			DrawableBanner drawableBanner = (DrawableBanner) banner;
			Picasso.with(getContext())
					.load(drawableBanner.getDrawable())
					.into(adjustableImageView);
		} else {
			// Every banner that is not a DrawableBanner is cast here, so any other Banner subclass
			// would throw ClassCastException.
			RemoteBanner remoteBanner = (RemoteBanner) banner;
			// The four branches cover each mix of placeholder and error drawable, so Picasso gets
			// only the ones that are set; for example, a placeholder with a null error drawable
			// reaches the last branch.
			if (remoteBanner.getErrorDrawable() == null && remoteBanner.getPlaceHolder() == null) {
				Picasso.with(getActivity())
						.load(remoteBanner.getUrl())
						.into(adjustableImageView);
			} else if (remoteBanner.getPlaceHolder() != null && remoteBanner.getErrorDrawable() != null) {
				Picasso.with(getActivity())
						.load(remoteBanner.getUrl())
						.placeholder(remoteBanner.getPlaceHolder())
						.error(remoteBanner.getErrorDrawable())
						.into(adjustableImageView);
			} else if (remoteBanner.getErrorDrawable() != null) {
				Picasso.with(getActivity())
						.load(remoteBanner.getUrl())
						.error(remoteBanner.getErrorDrawable())
						.into(adjustableImageView);
			} else if (remoteBanner.getPlaceHolder() != null) {
				Picasso.with(getActivity())
						.load(remoteBanner.getUrl())
						.placeholder(remoteBanner.getPlaceHolder())
						.into(adjustableImageView);
			}

		}
		adjustableImageView.setOnTouchListener(banner.getOnTouchListener());
		adjustableImageView.setOnClickListener(v -> {
			// The listener is read on each click rather than when the view is built, so one set on
			// the banner later still fires; a null listener ignores the click.
			OnBannerClickListener listener = banner.getOnBannerClickListener();
			if (listener != null) {
				listener.onClick(banner.getPosition());
			}
		});

		return adjustableImageView;
	}
}
