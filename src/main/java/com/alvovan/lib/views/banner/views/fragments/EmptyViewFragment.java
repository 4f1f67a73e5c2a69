/*
 * Inflates a layout chosen by the caller. newInstance puts the layout id in the arguments under
 * "layout", onCreate reads it into the field, and onCreateView inflates it.
 */
package com.alvovan.lib.views.banner.views.fragments;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class EmptyViewFragment extends Fragment {

	private
	@LayoutRes
	int layout;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getInt yields 0 when the key is absent, and 0 is not a valid layout id for the inflation
		// below.
		layout = getArguments().getInt("layout");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		LayoutInflater inflater2 = LayoutInflater.from(getActivity());
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater2.inflate(layout, container, false);
	}


	public static EmptyViewFragment newInstance(@LayoutRes int layout) {
		Bundle args = new Bundle();
		args.putInt("layout", layout);
		EmptyViewFragment emptyViewFragment = new EmptyViewFragment();
		emptyViewFragment.setArguments(args);
		return emptyViewFragment;
	}
}
