/*
 * Shows a settings popover for a text input activity with one row that lets the user pick a linked
 * photo through LinksPopover and shows that photo's thumbnail. The popover and the row are kept in
 * static fields so that the static updateLinkView can reach them. Each call to showPopover
 * replaces them, so updateLinkView always draws into the most recently shown popover. Returns null
 * without showing anything when links is null.
 */
package com.alvovan.lib.views.popovers;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.utils.AppUtils;

import it.alvovan.creator.R;

import java.util.List;

public class TextInputSettingsPopover {
    /**
     * Shared across calls and set by showPopover before updateLinkView first reads them.
     */
    private static PopoverView msPopoverView;
    private static View mJumpView;
    
    public static PopoverView showPopover(BaseActivity activity, ViewGroup view, View touch_view, MutableActivityType mutableActivityType, final List<MutablePhoto> links) {
        if (links == null){
            return null;
        }
        msPopoverView = new PopoverView(activity, R.layout.text_input_settings_popover);
        msPopoverView.setContentSizeForViewInPopover(new Point((int)AppUtils.convertDpToPixel(250, activity.getResources()), (int)AppUtils.convertDpToPixel(80, activity.getResources())));
        msPopoverView.showPopoverFromRectInViewGroup(view, PopoverView.getFrameForView(touch_view, -1, -1), 
                                                    15, true, -1, -1);
        mJumpView = msPopoverView.findViewById(R.id.jump_to_page);
        updateLinkView(mutableActivityType, links);
        mJumpView.setOnClickListener(v -> {
            // Opens the picker anchored at the original touch view, not at the tapped row, with -1
            // as the starting index.
            final LinksPopover linkPopover = LinksPopover.showPopover(activity, view, touch_view, links,  -1);
            linkPopover.setDelegate(new PopoverView.PopoverViewDelegate() {
                
                @Override
                public void popoverViewWillShow(PopoverView view) {}
                
                @Override
                public void popoverViewWillDismiss(PopoverView view) {}
                
                @Override
                public void popoverViewDidShow(PopoverView view) {}
                
                @Override
                public void popoverViewDidDismiss(PopoverView view) {
                    if (mutableActivityType != null) {
                        // The index is stored even when it is out of range. Only the redraw below
                        // is skipped for such values, so the thumbnail keeps its previous state.
                        mutableActivityType.setLinkToOtherPhoto(linkPopover.getSelectedPhotoIndex());
                    }
                    int selectedPhoto = linkPopover.getSelectedPhotoIndex();
                    if(selectedPhoto < 0 || selectedPhoto >= links.size()){
                        return;
                    }
                    TextInputSettingsPopover.updateLinkView(mutableActivityType, links);
                }
            });
        });
        return msPopoverView;
    }

    /**
     * Does nothing for a null activity. A negative link index hides the image but keeps its space.
     * Any other index is looked up in links, so an index at or above links.size() would make
     * links.get throw.
     */
    protected static void updateLinkView(ActivityType textInputActivity, List<MutablePhoto> links) {
        if(textInputActivity == null){
            return;
        }
        int densityDpi = msPopoverView.getContext().getResources().getDisplayMetrics().densityDpi;
        int photo = textInputActivity.getLinkToPhoto();
        ImageView linkImageView = ((ImageView) mJumpView
                .findViewById(R.id.jump_to_page_image_view));

        if (textInputActivity.getLinkToPhoto() >= 0) {
            linkImageView.setVisibility(View.VISIBLE);
            linkImageView.setImageBitmap(links.get(photo).getThumbImage(densityDpi));
        } else {
            linkImageView.setVisibility(View.INVISIBLE);
        }
    }
}
