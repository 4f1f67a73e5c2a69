/*
 * Lets the user pick which photo a shape links to from a list of pages, or clear the link. The
 * choice is kept in selectedPhotoIndex and read through getSelectedPhotoIndex. Every selection,
 * deselection or delete tap dismisses the popover, so callers pick up the result in their dismiss
 * delegate.
 */
package com.alvovan.lib.views.popovers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.adapters.PagesAdapter;
import com.alvovan.lib.dialogs.NoteDialog;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.utils.UiHelper;

import it.alvovan.creator.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class LinksPopover extends PopoverView {

    /**
     * Index meaning that no photo is linked.
     */
    public static final int DEFAULT_INDEX = -1;

    private int selectedPhotoIndex = DEFAULT_INDEX;

    public LinksPopover(Context context, int id) {
        super(context, id);
    }

    public int getSelectedPhotoIndex() {
        return selectedPhotoIndex;
    }

    public static LinksPopover showPopover(final BaseActivity activity, ViewGroup viewGroup, View rect, List<MutablePhoto> photos, int selectedPhotoIndex) {
        final LinksPopover popover = new LinksPopover(activity, R.layout.links_popover_layout);
        int num = photos.size();
        // Leaves room for at most three 140 dp rows plus 40 dp. Two photos give 320 dp, five or
        // more give 460 dp, and an empty list gives 40.
        int height = ((num > 3 ? 3 : num) * 140) + 40;
        popover.setContentSizeForViewInPopover(new Point((int) AppUtils.convertDpToPixel(240, activity.getResources()), (int) AppUtils.convertDpToPixel(height, activity.getResources())));
        popover.showPopoverFromRectInViewGroup(viewGroup, PopoverView.getFrameForView(rect, -1, -1), 15, true,-1,-1);
        popover.setDissmissOnTouch(true);
        popover.selectedPhotoIndex = selectedPhotoIndex;
        final View deleteButton = popover.findViewById(R.id.delete_link_button);
        // Delete is offered only when a link already exists, and it becomes visible once any row
        // is tapped.
        deleteButton.setVisibility(selectedPhotoIndex >= 0 ? View.VISIBLE : View.INVISIBLE);
        ListView linksListView = (ListView) popover.findViewById(R.id.pagesListView);
        // Copied into a List<Photo> for the adapter. Positions match the photos list, which
        // getPageDescription reads directly.
        final List<Photo> photosIm = new ArrayList<>(photos);
        linksListView.setAdapter(new PagesAdapter(activity, photosIm, new PagesAdapter.PagesAdapterListener() {
            @Override
            public void setPageSelectedIndex(int index) {
                deleteButton.setVisibility(View.VISIBLE);

                // Tapping the current selection clears it. Tapping another row selects it even
                // when that photo is not ready, only showing a note dialog first.
                if (popover.selectedPhotoIndex == index) {
                    popover.selectedPhotoIndex = DEFAULT_INDEX;
                } else {
                    Photo photo = photosIm.get(index);
                    if (!photo.isReady()) {
                        NoteDialog dialog = new NoteDialog();
                        Bundle bundle = new Bundle();
                        bundle.putString("title", activity.getString(R.string.add_activity));
                        bundle.putString("note", activity.getString(R.string.ready_to_add__an_activity));
                        dialog.setArguments(bundle);
                        dialog.show(activity.getSupportFragmentManager(), "NoteDialog");
                    }
                    popover.selectedPhotoIndex = index;
                }
                popover.dissmissPopover(true);
            }

            @Override
            public int getSelectedPageIndex() {
                return popover.selectedPhotoIndex;
            }

            @Override
            public String getPageDescription(int index) {
                return photos.get(index).getPhotoDescription();
            }
        }));

        deleteButton.setOnClickListener(v -> {
            // Clears the link by resetting to DEFAULT_INDEX before dismissing.
            popover.selectedPhotoIndex = DEFAULT_INDEX;
            popover.dissmissPopover(true);
        });

        UiHelper uiHelper = new UiHelper();
        // Loads font-medium.ttf from the app assets and passes the whole popover to UiHelper to
        // apply it.
        Typeface boldTypeface = Typeface.createFromAsset(activity.getAssets(), "font-medium.ttf");
        uiHelper.setTypefaceToAllObject(popover, boldTypeface);

        return popover;
    }

}
