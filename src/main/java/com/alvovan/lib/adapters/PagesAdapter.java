/*
 * Turns a list of Photo pages into cards showing a thumbnail, an engine icon, a two-digit page
 * number and a description, with one page marked as selected. The listener owns the selected index
 * and the descriptions. The constructor resets the selection to 0, and getView reads the index to
 * show or hide each card's selection overlay. A completed tap on a thumbnail writes the new index
 * back through the listener and calls notifyDataSetChanged, so the visible cards redraw their
 * overlays.
 */
package com.alvovan.lib.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.utils.UiHelper;

import java.util.List;

public class PagesAdapter extends ArrayAdapter<Photo> {

	/**
	 * Supplies a description for each position and stores the selected page index that the adapter
	 * both reads and writes.
	 */
	public static interface PagesAdapterListener {
		String getPageDescription(int position);
		
		int getSelectedPageIndex();
		void setPageSelectedIndex(int index);
	}
	
	/**
	 * Caches the views of one inflated card; it is stored as the view's tag so recycled cards skip
	 * the lookups.
	 */
	private static class PageViewWrapper {
		
		View selected;
		
		ImageView pageImageView;
		
		TextView pageTextView;
		TextView questionTextView;
		
		ImageView engineImageView;
		CardView backgroundView;
		
		PageViewWrapper(View view) {
			selected = view.findViewById(R.id.selected_card_view);
			pageImageView = (ImageView) view.findViewById(R.id.page_image_view);
			pageTextView = (TextView) view.findViewById(R.id.page_text_view);
			questionTextView = (TextView) view.findViewById(R.id.question_text_view);
			engineImageView = (ImageView) view.findViewById(R.id.engine_image_view);
			backgroundView = (CardView) view.findViewById(R.id.background);
		}
	}
	
	/**
	 * Must be non-null when the adapter is built, because the constructor calls it; if it is null
	 * later, getView returns null.
	 */
	PagesAdapterListener listener;
    Typeface normaltypeface;
	/**
	 * Screen density in dpi, passed to Photo.getThumbImage on each bind.
	 */
	private int mDensity;

	public PagesAdapter(Context context, List<Photo> objects, PagesAdapterListener listener) {
		// The -1 resource and text ids are never used, because getView inflates its own layout.
		super(context, -1, -1, objects);
        this.normaltypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
		this.listener = listener;
        // Every new adapter starts with the first page selected.
        this.listener.setPageSelectedIndex(0);
		mDensity = getContext().getResources().getDisplayMetrics().densityDpi;
	}
	
	@SuppressWarnings("deprecation")
	@TargetApi(16)
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// With no parent or no listener there is nothing to bind, and null is returned in place of
		// a view.
		if (parent != null && listener != null) {
			final PageViewWrapper vw;
			
			if (convertView == null) {
				convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.page_item_new, null);
				vw = new PageViewWrapper(convertView);

                UiHelper helper = new UiHelper();
                // The typeface is applied only when a card is inflated; recycled cards keep it.
                helper.setTypefaceToAllObject(convertView, normaltypeface);
                convertView.setTag(vw);

			} else {
				vw = (PageViewWrapper) convertView.getTag();
			}
			
			final Photo page = getItem(position);
            Bitmap bitmap =  page.getThumbImage(mDensity);
			vw.pageImageView.setImageBitmap(bitmap);

			
			vw.engineImageView.setImageResource(page.getEngineBitmapResource());
			
			// Positions are 0-based and labels are 1-based and zero-padded: position 0 shows "01",
			// position 11 shows "12".
			vw.pageTextView.setText(String.format("%02d", position + 1));
			vw.questionTextView.setText(listener.getPageDescription(position));
			
            int movementSdkVersion = Build.VERSION.SDK_INT; 
			
			// Below SDK 16 the overlay's visibility is not touched, so it keeps its layout default
			// or its state from an earlier binding.
			if (movementSdkVersion >= 16) {
				if (listener.getSelectedPageIndex() == position) {
					vw.selected.setVisibility(View.VISIBLE);
				} else {
					vw.selected.setVisibility(View.INVISIBLE);
				}
			}
			
			// A fresh listener is attached on each bind so the captured position matches the item
			// now shown in a recycled card.
			vw.pageImageView.setOnTouchListener(touchListenerForPosition(position));
			
			return convertView;
		}
		
		return null;
	}
	
	/**
	 * Pressing darkens the thumbnail with a black filter at alpha 25 (SRC_ATOP). Releasing clears
	 * the filter and selects the page only if the finger is still over the view. A cancel just
	 * clears the filter. Returning true consumes every event, so the view receives the whole
	 * gesture.
	 */
	private View.OnTouchListener touchListenerForPosition(final int position) {
		final PagesAdapter thisRef = this;
		return (v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ((ImageView) v).setColorFilter(Color.argb(25, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();

                    break;
                }
                case MotionEvent.ACTION_UP: {
                    ((ImageView) v).clearColorFilter();

                    Rect r = new Rect();
                    v.getHitRect(r);

                    v.invalidate();

                    // getHitRect is in parent coordinates while the event's x and y are relative
                    // to the view, so getLeft and getTop are added first; for a view at left 100
                    // touched at x 20, the test uses x 120.
                    if (r.contains(((int) event.getX()) + v.getLeft(), ((int) event.getY())
                            + v.getTop())) {
                        thisRef.listener.setPageSelectedIndex(position);
                        thisRef.notifyDataSetChanged();
                    }
                    v.invalidate();
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {

                    ((ImageView) v).clearColorFilter();

                    v.invalidate();

                    break;
                }
            }
            return true;
        };
	}
	
}
