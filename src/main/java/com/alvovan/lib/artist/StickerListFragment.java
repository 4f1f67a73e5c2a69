/*
 * Loads the list of sticker packs from ContentManager and, when one is tapped, opens a
 * StickerGridFragment for it through ArtistActivity. On success the callback fills
 * mStickerPackArrayList and the adapter, hides the progress bar, and reopens the last selected
 * pack by simulating a tap. Every failure hides both the list and the progress bar and notifies
 * the optional StickerLoaderListener. Each tap stores its position in ContentManager, and the next
 * load restores that position.
 */
package com.alvovan.lib.artist;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.ArtistActivity;
import com.alvovan.lib.activities.Logger;
import com.alvovan.lib.adapters.StickerPackListAdapter;
import com.alvovan.lib.listeners.StickerLoaderListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.entities.StickerPack;
import com.alvovan.lib.server.listeners.WeakReferenceRequestListener;

import java.util.ArrayList;

public class StickerListFragment extends StickerFragment implements AdapterView.OnItemClickListener {

	private StickerPackListAdapter mStickerPackListAdapter;
	private ListView mStickerPacksListView;
	private StickerLoaderListener mStickerLoaderListener;
	private final static String LOG_TAG = "StickerListFragment";



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.sticker_packs_fragment_layout, container, false);
		mStickerPacksListView = (ListView) mRootView.findViewById(R.id.stickerPackList);
		mStickerPacksListView.setOnItemClickListener(this);
		mProgressBarLayout = (LinearLayout) mRootView.findViewById(R.id.stickerPackProgressBar);
		setFragmentWidth();
		// A new request starts every time the view is created.
		getStickerPack();
		return mRootView;
	}


	/***
	 * Requests the sticker pack list and shows it in the list view
	 *
	 */
	
	private void getStickerPack() {
		ContentManager.getInstance().getStickerPackList(new WeakReferenceRequestListener(getActivity()) {

			@SuppressWarnings("unchecked")
			@Override
			public void onRequestSucceed(Object response) {
				// The request can finish after the fragment is detached, so both callbacks do
				// nothing when there is no activity.
				if(StickerListFragment.this.getActivity() == null) {
					return;
				}
				// A null response is treated as a loading error, like onError.
				if (response == null) {
					Logger.reportErrorWithToast("Sticker request" ,"Sticker response is null");
					mStickerPacksListView.setVisibility(View.GONE);
					mProgressBarLayout.setVisibility(View.GONE);
					if (mStickerLoaderListener != null) {
						mStickerLoaderListener.onLoadingError();
					}
					return;
				}
				else {
					try {
						// Unchecked cast. A response of another type is reported as a loading error
						// by the catch below.
						mStickerPackArrayList = (ArrayList<StickerPack>) response;
						if (mStickerPackArrayList != null && StickerListFragment.this.getActivity() != null) {
							mStickerPackListAdapter = new StickerPackListAdapter(StickerListFragment.this.getActivity(), R.layout.sticker_pack_item_layout, mStickerPackArrayList);
							mStickerPackListAdapter.notifyDataSetChanged();
							mStickerPacksListView.setAdapter(mStickerPackListAdapter);
							mStickerPacksListView.setVisibility(View.VISIBLE);
							mProgressBarLayout.setVisibility(View.GONE);
							// Runs only after the adapter is set, because the simulated tap reads
							// rows and ids from it.
							loadLastSelectedStickerPackage();
						}
					} catch (Exception e) {
						// getMessage can be null, so a fixed fallback text is logged instead.
						String errorMsg = e.getMessage() == null ? "Error in getting stickerPackList!" : e.getMessage();
						Log.e(LOG_TAG, errorMsg);
						mStickerPacksListView.setVisibility(View.GONE);
						mProgressBarLayout.setVisibility(View.GONE);
						if (mStickerLoaderListener != null) {
							mStickerLoaderListener.onLoadingError();
						}
					}
				}
			}

			@Override
			public void onError(ServerError error) {
				if(StickerListFragment.this.getActivity() == null) {
					return;
				}
				Logger.reportErrorWithToast("Sticker loading" ,error.getMessage());
				mStickerPacksListView.setVisibility(View.GONE);
				mProgressBarLayout.setVisibility(View.GONE);

				if (mStickerLoaderListener != null) {
					mStickerLoaderListener.onLoadingError();
				}
			}
		});
	}

	/**
	 *  shows the last visit selected sticker pack package
	 *
	 */
	private void loadLastSelectedStickerPackage() {
		//get last selected sticker pack
		int lastStickerPackPos = ContentManager.getInstance().getSelectedStickerPack();
		// A stored position of 0 or below is not restored, so the first pack is never reopened
		// automatically. getView builds a throwaway row only to satisfy performItemClick, which
		// calls onItemClick below.
		if (lastStickerPackPos > 0) {
			//simulate user touch to get the last selected sticker pack items
			mStickerPacksListView.performItemClick(
								 mStickerPacksListView.getAdapter().getView(lastStickerPackPos, null, null),
								 lastStickerPackPos,
								 mStickerPacksListView.getAdapter().getItemId(lastStickerPackPos)	);
		}
	}

	/**
	 * This method handles the use click on a particular sticker pack list
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Stored before the null check, so a position holding a null pack is still remembered and
		// tried again on the next load.
		ContentManager.getInstance().setSelectedStickerPack(position);
		StickerGridFragment stickerGridFragment = new StickerGridFragment();
		StickerPack stickerPack = mStickerPackArrayList.get(position);
		if(stickerPack == null){
			Logger.reportErrorWithToast("Sticker loading", "Sticker pack is null");
			return;
		}
		// The pack must be set before the fragment is shown, because StickerGridFragment reads it
		// in onCreateView.
		stickerGridFragment.setStickerPack(stickerPack);
		((ArtistActivity)getActivity()).showStickerGridFragment(stickerGridFragment, true);
	}

	/**
	 * sets the listener that defines call backs of the sticker list fragment
	 */
	public void setStickerLoaderListener(StickerLoaderListener mStickerLoaderListener) {
		// May be left null. Every error path checks for null before calling it.
		this.mStickerLoaderListener = mStickerLoaderListener;
	}
}
