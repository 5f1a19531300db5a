/*
 * Shows a 250 by 120 dp settings popover for a soundboard activity with two checkboxes, one for
 * fun mode and one for flat mode. Each checkbox starts as the inverse of its flag, and tapping its
 * row toggles it. Both values are written back, inverted again, just before the popover dismisses,
 * so nothing is saved while it stays open. A null activity returns null and shows no popover.
 */
package com.alvovan.lib.views.popovers;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.utils.Utils;

public class SoundboardSettingsPopover         {
    public static PopoverView showPopover(final BaseActivity activity, final ViewGroup parentView, View view, final MutableActivityType soundboard) {
        if (soundboard == null) {
            return null;
        }


        final PopoverView popoverView = new PopoverView(activity, R.layout.soundboard_settings_popover_layout);
        popoverView.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(250f, activity), (int) Utils.convertDpToPixel(120f, activity)));
        popoverView.showPopoverFromRectInViewGroup(parentView, PopoverView.getFrameForView(view, -1, -1), 15, true, -1, -1);

        final CheckBox soundFunCheckbox = (CheckBox) popoverView.findViewById(R.id.sound_fun_mode_check_box);
        // Checked means fun mode is off; the flag is inverted here and inverted again on dismiss.
        soundFunCheckbox.setChecked(!soundboard.isSoundFunMode());

        // Tapping anywhere on the row flips the checkbox, so the row acts as one hit target.
        popoverView.findViewById(R.id.sound_fun_mode_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundFunCheckbox.setChecked(!soundFunCheckbox.isChecked());
            }
        });

        final CheckBox soundFlatCheckbox = (CheckBox) popoverView.findViewById(R.id.sound_flat_mode_check_box);
        // Same inverted mapping as fun mode: checked means flat mode is off.
        soundFlatCheckbox.setChecked(!soundboard.isSoundFlatMode());

        popoverView.findViewById(R.id.sound_flat_mode_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundFlatCheckbox.setChecked(!soundFlatCheckbox.isChecked());
            }
        });


        popoverView.setDelegate(new PopoverView.PopoverViewDelegate() {
            @Override
            public void popoverViewWillShow(PopoverView view) {

            }

            @Override
            public void popoverViewDidShow(PopoverView view) {

            }

            @Override
            public void popoverViewWillDismiss(PopoverView view) {
                // Both modes are saved on will-dismiss, while the checkboxes are still readable.
                soundboard.setSoundFunMode(!soundFunCheckbox.isChecked());
                soundboard.setSoundFlatMode(!soundFlatCheckbox.isChecked());
            }

            @Override
            public void popoverViewDidDismiss(PopoverView view) {

            }
        });

        return popoverView;
    }
}
