/*
 * Builds a small settings popover for a reading activity, anchored at the touched view. It edits
 * two things on the passed activity object: whether it advances on its own, and which photo it
 * links to. The static showPopover shows the popover, fills its checkbox from the model and wires
 * two tap targets. The link row opens a LinksPopover, and when that closes, the chosen index is
 * written back and the thumbnail is redrawn through updateLinkView. The advance flag is written
 * back only when this popover starts to dismiss, while the link is written as soon as the inner
 * popover closes.
 */
package com.alvovan.lib.views.popovers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.utils.AppUtils;

import it.alvovan.creator.R;

import java.util.List;

public class ReadingSettingsPopover extends PopoverView {

    /**
     * Set by showPopover after construction. updateLinkView reads all three, so it must not run
     * before they are assigned.
     */
    MutableActivityType readingActivity;
    private List<MutablePhoto> links;
    private ImageView linkImageView;

    /**
     * Shows the thumbnail of the linked photo when the activity links to one, using getLinkToPhoto
     * as an index into links and the screen density to pick the bitmap. Otherwise it hides the
     * image but keeps its layout space, because it uses INVISIBLE rather than GONE.
     */
    private void updateLinkView(){
        if(readingActivity.shouldLinkToPhoto()){
            linkImageView.setVisibility(View.VISIBLE);
            int densityDpi = getContext().getResources().getDisplayMetrics().densityDpi;
            Bitmap thumb_image = links.get(readingActivity.getLinkToPhoto()).getThumbImage(densityDpi);
            linkImageView.setImageBitmap(thumb_image);
        }else{
            linkImageView.setVisibility(View.INVISIBLE);
        }
    }

    public ReadingSettingsPopover(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
    }

    public static PopoverView showPopover(final BaseActivity activity, ViewGroup view, View touch_view, MutableActivityType readingelement, final List<MutablePhoto> links) {
        // Without an activity there is nothing to edit, so no popover is created and the caller
        // gets null.
        if (readingelement == null) {
            return null;
        }
        final ReadingSettingsPopover _popoverView = new ReadingSettingsPopover(activity, R.layout.reading_settings_popover_layout);
        _popoverView.setContentSizeForViewInPopover(new Point((int) AppUtils.convertDpToPixel(300, activity.getResources()), (int) AppUtils.convertDpToPixel(160, activity.getResources())));
        _popoverView.showPopoverFromRectInViewGroup(view, getFrameForView(touch_view, -1, -1), 15, true, -1, -1);

        final CheckBox mTapToContinueCheckBox = (CheckBox) _popoverView.findViewById(R.id.tap_to_continue_check_box);
        // The box shows the inverse of the stored flag: checked means the activity does not go
        // next after the question finishes playing. The same inversion is applied when the value
        // is written back on dismiss.
        mTapToContinueCheckBox.setChecked(!readingelement.shouldGoNextAfterQuestionFinishPlaying());
        // The whole row toggles the box, so taps beside the box count too.
        _popoverView.findViewById(R.id.tap_to_continue_view).setOnClickListener(v -> {
            mTapToContinueCheckBox.setChecked(!mTapToContinueCheckBox.isChecked());
        });

        _popoverView.readingActivity = readingelement;
        _popoverView.links = links;
        _popoverView.linkImageView = (ImageView) _popoverView.findViewById(R.id.jump_to_page_image_view);
        // Draws the initial thumbnail state now that the three fields are in place.
        _popoverView.updateLinkView();
        _popoverView.findViewById(R.id.jump_to_page_layout).setOnClickListener(v -> {
            // Passes the current link index to LinksPopover, anchored at the tapped row.
            final LinksPopover linkPopover = LinksPopover.showPopover(activity, view, v, links,  readingelement.getLinkToPhoto());
            linkPopover.setDelegate(new PopoverViewDelegate() {

                @Override
                public void popoverViewWillShow(PopoverView view) {}

                @Override
                public void popoverViewWillDismiss(PopoverView view) {}

                @Override
                public void popoverViewDidShow(PopoverView view) {}

                @Override
                public void popoverViewDidDismiss(PopoverView view) {
                    // Runs once the inner popover is gone. The selected index is stored on the
                    // model right away, whether or not the settings popover is dismissed later,
                    // and the thumbnail is redrawn from it.
                    readingelement.setLinkToOtherPhoto(linkPopover.getSelectedPhotoIndex());
                    _popoverView.updateLinkView();
                }
            });
        });

        _popoverView.setDelegate(new PopoverViewDelegate() {

            @Override
            public void popoverViewWillShow(PopoverView view) {
            }

            @Override
            public void popoverViewWillDismiss(PopoverView view) {
                // The checkbox state reaches the model only here, so toggles take effect only once
                // the popover starts to dismiss.
                readingelement.setAdvance(!mTapToContinueCheckBox.isChecked());
            }

            @Override
            public void popoverViewDidShow(PopoverView view) {
            }

            @Override
            public void popoverViewDidDismiss(PopoverView view) {
            }
        });

        return _popoverView;
    }
}
