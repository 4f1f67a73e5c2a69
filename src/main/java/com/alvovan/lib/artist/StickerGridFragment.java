/*
 * Shows the stickers of one pack in a grid and hands a tapped sticker, loaded at full size, to the
 * hosting activity. The pack must be set with setStickerPack before onCreateView runs, because
 * view setup reads it to decide whether the grid takes taps or is covered by a touch-eating patch
 * view with a buy button. Buying goes through login and the activity's purchase methods. Results
 * come back as main-thread EventBus events or as a LoginManager login callback, and each re-runs
 * patchGrid to unlock the grid. The ImageFetcher is created in onCreateView and is paused,
 * resumed, flushed and closed along the fragment lifecycle.
 */
package com.alvovan.lib.artist;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.activities.IPurchasesUtilsInterface;
import com.alvovan.lib.adapters.StickerPackGridAdapter;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.artist.utils.ImageCache;
import com.alvovan.lib.artist.utils.ImageFetcher;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.managers.ImageManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.purchase.events.AlreadyPurchasedItemEvent;
import com.alvovan.lib.purchase.events.DoInAppPurchaseEvent;
import com.alvovan.lib.purchase.events.DoSubscriptionEvent;
import com.alvovan.lib.purchase.events.PremiumGameSubscriptionPurchasedEvent;
import com.alvovan.lib.purchase.events.PremiumStickerPurchasedEvent;
import com.alvovan.lib.server.entities.Sticker;
import com.alvovan.lib.server.entities.StickerPack;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class StickerGridFragment extends StickerFragment implements AdapterView.OnItemClickListener, LoginStatusListener {

	private static final String TAG = "StickerGridFragment";
	private static final String IMAGE_CACHE_DIR = "stickerThumbs";

	private int mImageThumbSize;
	private StickerPack mStickerPack;
	private GridView mStickersGridView;
	private ImageView mPackImageView;
	private StickerPackGridAdapter mPackGridAdapter;
	private OnStickerAddedListener mOnStickerAddedListener;
	private IPurchasesUtilsInterface mActivity;

	private ImageFetcher mImageFetcher;
	private OnStickerImageLoading mOnStickerImageLoadingListener;
	private boolean mIsUserCanDownLoadStickerPack;
	private Button mBuyButton;
	
	
	private String mStickerSKU = null;
	private View mPatchView;
	private EventBus mEventBus;
	
	private View.OnTouchListener mPatchViewTouchListener;
	private LoginType mLoginType; 
	
	private enum LoginType {
		FOR_PURCHASE
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement both OnStickerAddedListener and
		// IPurchasesUtilsInterface, or these casts throw ClassCastException during attach.
		mOnStickerAddedListener = (OnStickerAddedListener) activity;
		mActivity = (IPurchasesUtilsInterface) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.sticker_pack_grid_fragment_layout, container, false);
		mStickersGridView = (GridView) mRootView.findViewById(R.id.stickerPackGridView);
		// patchGrid runs before configureBuyButton, so mBuyButton is still null on first creation
		// and only the patch view and item listener are set here.
		patchGrid();
		mPackImageView = (ImageView) mRootView.findViewById(R.id.stickerPackGridImageView);
		//disable image function
		mPackImageView.setOnClickListener(v -> {
		});
		mProgressBarLayout = (LinearLayout) mRootView.findViewById(R.id.stickerPackProgressBar);
		setFragmentWidth();
		configureBuyButton();
		// setContent needs mPackImageView and mProgressBarLayout assigned above. Its scroll
		// listener uses mImageFetcher, which setImageFetcher creates on the next line, before any
		// scroll can happen.
		setContent();
		setImageFetcher();
		initEventBus();
		return mRootView;
	}

	private boolean getStickerpackFreeStatus() {
		// Recomputed on every call and cached in the field, so a purchase granting permission
		// shows up the next time patchGrid or onItemClick asks. Free packs are unlocked without
		// the permission lookup.
		mIsUserCanDownLoadStickerPack = this.mStickerPack.isFree() || LoginManager.getInstance().isUserHasPermissionsForPremiumSticker(this.mStickerPack.getAppleProductId());
		return mIsUserCanDownLoadStickerPack;
	}

	private void patchGrid() {
		// With no pack set, the grid gets neither a click listener nor a patch.
		if (mStickerPack == null) {
			return;
		}	
		if (mPatchView == null) {
			mPatchView = mRootView.findViewById(R.id.patch_view);
		}
		// Unlocked packs hide the patch and buy button and route grid taps to onItemClick. Locked
		// packs drop the item listener and show the patch over the grid.
		if (getStickerpackFreeStatus()) {
			mPatchView.setVisibility(View.GONE);
			if (this.mBuyButton != null) {
				this.mBuyButton.setVisibility(View.GONE);
			}
			mStickersGridView.setOnItemClickListener(this);
		} else {
			mStickersGridView.setOnItemClickListener(null);
			mPatchView.setVisibility(View.VISIBLE);
			if (mPatchViewTouchListener == null) {
				// Returning true consumes every event, so the grid underneath never scrolls or
				// gets taps. Only ACTION_UP calls goBuy, so one tap gives one purchase attempt.
				mPatchViewTouchListener = ((v, event) -> {
					if (event.getActionMasked() == MotionEvent.ACTION_UP) {
						goBuy();
					}
					return true;
				});
			}
			mPatchView.setOnTouchListener(mPatchViewTouchListener);
		}
	}
	
	private void configureBuyButton() {
		if (mStickerPack == null || getStickerpackFreeStatus()) {
			return;
		}
		mBuyButton = (Button) mRootView.findViewById(R.id.buy_button);
		mBuyButton.setVisibility(View.VISIBLE);
		mBuyButton.setOnClickListener(v -> goBuy());
	}
	
	/**
	 * A logged-out user is sent to login, and the purchase resumes in onLogin. If permission
	 * already exists, the grid is only unlocked.
	 */
	private void goBuy() {
		if (LoginManager.getInstance().isLoggedIn()) {
			if (!LoginManager.getInstance().isUserHasPermissionsForPremiumSticker(mStickerPack.getAppleProductId())) {
				this.mActivity.initiatePremiumStickerPurchase(mStickerPack.getAppleProductId());
			} else {
				patchGrid();
			}
		} else {
			login();
		}
	}


	public void login() {
		AlvoVanApplication.getApplicationInstance().requireLogin(null);
		// call activity for requiring for login
		mLoginType = LoginType.FOR_PURCHASE;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Undoes the early-exit set in onPause, and re-registers for login callbacks, which
		// onPause removes.
		mImageFetcher.setExitTasksEarly(false);
		mPackGridAdapter.notifyDataSetChanged();
		LoginManager.getInstance().registerListener(this);
	}

	/**
	 * register to main thread event bus broadcasting
	 */
	private void initEventBus() {
		mEventBus = EventBus.getDefault();
		// EventBus rejects registering the same subscriber twice, and unregistering happens only
		// in onDestroy, so a second onCreateView on this instance would otherwise fail.
		if (!mEventBus.isRegistered(this)) {
			mEventBus.register(this);
		}
	}
	
	/**
	 * release event bus
	 */
	private void releaseEventBus() {
		if (this.mEventBus != null) {
			if (this.mEventBus.isRegistered(this)) {
				this.mEventBus.unregister(this);
			}
			this.mEventBus = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Work is un-paused so a fling cut off by pausing does not leave it paused. Early exit is
		// set so pending loads stop.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		LoginManager.getInstance().unregisterListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A failure while closing is logged to Crashlytics so destroy goes on and the event bus is
		// still released.
		try {
			if (mImageFetcher != null) {
				mImageFetcher.closeCache();
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}

		releaseEventBus();
	}

	private void setImageFetcher() {
		if(getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
		// 0.35f is passed as the memory cache share for thumbnails stored under IMAGE_CACHE_DIR.
		cacheParams.setMemCacheSizePercent(0.35f);

		mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
		mImageFetcher.addImageCache(getActivity().getFragmentManager(), cacheParams);
	}

	/**
	 * init fragment data and populate with contents
	 */
	private void setContent() {
		try {
			// A failed thumbnail load, including one caused by a null pack, is logged and does not
			// stop grid setup.
			ImageManager.getInstance().loadImage(mStickerPack.getThumbnail(), mPackImageView);
		} catch (Exception e) {
			Crashlytics.log(e.getMessage());
		}
		mPackGridAdapter = new StickerPackGridAdapter(getActivity(), R.layout.sticker_pack_grid_item_layout,
									  (mStickerPack != null ? mStickerPack.getStickerList() : new ArrayList<>()));
		mStickersGridView.setAdapter(mPackGridAdapter);
		mPackGridAdapter.notifyDataSetChanged();
		mProgressBarLayout.setVisibility(View.GONE);
		setGridOnScroll();
	}

	private void setGridOnScroll() {
		mStickersGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image work pauses only during a fling and resumes on any other scroll state, so
				// loading does not compete with fast scrolling.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mImageFetcher.setPauseWork(true);
				} else {
					mImageFetcher.setPauseWork(false);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Context context = getContext();
		if(context == null) {
			return;
		}
		// Taps are ignored while the host BaseActivity reports itself inactive.
		if(context instanceof BaseActivity && !((BaseActivity) context).isActive()) {
			return;
		}

		// The host activity must implement OnStickerImageLoading, or this cast throws.
		mOnStickerImageLoadingListener = (OnStickerImageLoading) getActivity();
		if (mOnStickerImageLoadingListener != null) {
			mOnStickerImageLoadingListener.onStartLoading();
		}
		Sticker sticker = mStickerPack.getStickerList().get(position);
		StickerImage stickerImage = null;

		// the sticker type is passed through to the sticker image
		switch (sticker.getType()) {
			case 0:
				stickerImage = new StickerImage(getActivity(), 0);
				break;
			case 1:
				stickerImage = new StickerImage(getActivity(), 1);
				break;
			case 3:
				stickerImage = new StickerImage(getActivity(), 3);
				break;
		}
		// Checked again at tap time, since permission can change after patchGrid last ran.
		if (getStickerpackFreeStatus()) {
			String url = sticker.getSprite();
			if (stickerImage != null && url != null && mOnStickerImageLoadingListener != null) {
				// Sprites load at 2048x1536, and this size stays set on the shared fetcher for
				// later loads.
				mImageFetcher.setImageSize(2048, 1536);
				mImageFetcher.loadImage(url, stickerImage, mOnStickerImageLoadingListener);
				// The sticker goes to the activity right after loadImage starts, so it can be
				// added before its bitmap arrives. Loading progress goes to the listener passed to
				// loadImage.
				mOnStickerAddedListener.onStickerImageAdded(stickerImage);
				// report back to server that sticker received
				RequestsManager.getInstance().runReportStickerInfo(TAG, sticker.getId());
			}
		}
	}
	/**
	 * receive all broadcast events sent from main thread event bus
	 * catch only required events
	 * 
	 * @param event
	 *            event payload sent
	 */
	public void onEventMainThread(Object event) {
		// EventBus delivers every posted type to this Object handler on the main thread, and
		// unknown events are only logged. Subscription and in-app events start a purchase of their
		// SKU. The three purchased events re-run patchGrid to unlock.
		Log.d(TAG, "onEventMainThread: " + event.getClass().getName());
		if (event instanceof DoSubscriptionEvent) {
			mStickerSKU = ((DoSubscriptionEvent) event).getGameSKU();
			mActivity.purchaseSticker(mStickerSKU);
		} else if (event instanceof AlreadyPurchasedItemEvent) {
			patchGrid();
		} else if (event instanceof DoInAppPurchaseEvent) {
			mStickerSKU = ((DoInAppPurchaseEvent) event).getStickerSKU();
			mActivity.purchaseSticker(mStickerSKU);
		} else if (event instanceof PremiumStickerPurchasedEvent) {
			patchGrid();
		} else if ((event instanceof PremiumGameSubscriptionPurchasedEvent)) {
			patchGrid();
		}
	}
	
	public StickerPack getStickerPack() {
		return mStickerPack;
	}

	public void setStickerPack(StickerPack mStickerPack) {
		this.mStickerPack = mStickerPack;
	}

	@Override
	public void onLogin() {
		// Only a login started by this fragment's purchase flow continues here. mLoginType is
		// cleared first, so a later login does not repeat the purchase.
		if (mLoginType != null) {
			switch (mLoginType) {
				case FOR_PURCHASE:
					mLoginType = null;
					if (!LoginManager.getInstance().isUserHasPermissionsForPremiumSticker(mStickerPack.getAppleProductId())) {
						this.mActivity.initiatePremiumStickerPurchase(mStickerPack.getAppleProductId());
					} else {
						patchGrid();
					}
					break;
			}
		}
	}


	@Override
	public void onLogout() {

	}
}
