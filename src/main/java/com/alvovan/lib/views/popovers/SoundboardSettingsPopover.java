/*
 * Shows a settings popover for a soundboard activity with two checkboxes, each showing the inverse
 * of one mode flag on the model. Both are copied back, inverted again, when the popover begins to
 * dismiss. Returns null without showing anything when no activity is given.
 */
package com.alvovan.lib.views.popovers;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.utils.AppUtils;

import it.alvovan.creator.R;

public class SoundboardSettingsPopover {    
    public static PopoverView showPopover(BaseActivity activity, ViewGroup view, View touch_view, MutableActivityType soundboard) {
        if (soundboard == null){
            return null;
        }
        PopoverView _popoverView = new PopoverView(activity, R.layout.soundboard_settings_popover_layout);
        _popoverView.setContentSizeForViewInPopover(new Point((int)AppUtils.convertDpToPixel(250, activity.getResources()), (int)AppUtils.convertDpToPixel(120, activity.getResources())));
        _popoverView.showPopoverFromRectInViewGroup(view, PopoverView.getFrameForView(touch_view, -1, -1), 
                                                    15, true, -1, -1);
        
        final CheckBox mSoundMemoryCheckBox = (CheckBox) _popoverView.findViewById(R.id.sound_fun_mode_check_box);
        // Checked means fun mode is off. The write-back in popoverViewWillDismiss undoes the same
        // inversion, so a box left untouched leaves its flag unchanged.
        mSoundMemoryCheckBox.setChecked(!soundboard.isSoundFunMode());
        // Tapping anywhere on the row flips the box, not only tapping the box itself.
        _popoverView.findViewById(R.id.sound_fun_mode_view).setOnClickListener(v -> {
            mSoundMemoryCheckBox.setChecked(!mSoundMemoryCheckBox.isChecked());
        });
        
        final CheckBox mSoundFlatCheckBox = (CheckBox) _popoverView.findViewById(R.id.sound_flat_mode_check_box);
        // Same inversion as above: checked means flat mode is off.
        mSoundFlatCheckBox.setChecked(!soundboard.isSoundFlatMode());
        _popoverView.findViewById(R.id.sound_flat_mode_view).setOnClickListener(v -> {
            mSoundFlatCheckBox.setChecked(!mSoundFlatCheckBox.isChecked());
        });

        _popoverView.setDelegate(new PopoverView.PopoverViewDelegate() {
            
            @Override
            public void popoverViewWillShow(PopoverView view) {}
            
            @Override
            public void popoverViewWillDismiss(PopoverView view) {
                // Both flags are written only at dismissal, so toggles made while the popover is
                // open are held in the checkboxes until then.
                soundboard.setSoundFunMode(!mSoundMemoryCheckBox.isChecked());
                soundboard.setSoundFlatMode(!mSoundFlatCheckBox.isChecked());
            }
            
            @Override
            public void popoverViewDidShow(PopoverView view) {}
            
            @Override
            public void popoverViewDidDismiss(PopoverView view) {}
        });

        return _popoverView;
    }
}
