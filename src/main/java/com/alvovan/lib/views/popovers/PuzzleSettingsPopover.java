/*
 * Builds the puzzle settings popover: it inflates the settings layout into a 250x160dp bubble,
 * shows it pointing at the given view from any side, and sets three check boxes from the puzzle's
 * fun mode, easy mode and flat style. Tapping a row toggles its box. The choices are copied back
 * into the puzzle only when the popover begins to dismiss, through the delegate.
 */
package com.alvovan.lib.views.popovers;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.gamecreator.GameCreatorActivity;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.utils.Utils;

public class PuzzleSettingsPopover {
    public static PopoverView showPopover(final GameCreatorActivity activity, final ViewGroup parentView, View view, final MutableActivityType puzzle) {
        // Without a puzzle nothing is shown and null is returned, so callers must handle a null
        // popover.
        if (puzzle == null) {
            return null;
        }

        final PopoverView popoverView = new PopoverView(activity, R.layout.puzzle_settings_popover_layout);
        popoverView.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(250f, activity), (int) Utils.convertDpToPixel(160f, activity)));
        // 15 allows all four arrow sides; -1 sizes take the view's own size and -1 positions let
        // placement decide.
        popoverView.showPopoverFromRectInViewGroup(parentView, PopoverView.getFrameForView(view, -1, -1), 15, true, -1, -1);

        // The layout was inflated in the PopoverView constructor, so its views can be found after
        // showing.
        final CheckBox funModeCheckbox = setupCheckBox(popoverView, R.id.puzzle_fun_mode_check_box, R.id.puzzle_fun_mode_view, puzzle.isFunMode());
        final CheckBox easyModeCheckbox = setupCheckBox(popoverView, R.id.puzzle_easy_mode_check_box, R.id.puzzle_easy_mode_view, puzzle.isEasyMode());
        final CheckBox flatStyleCheckbox = setupCheckBox(popoverView, R.id.puzzle_flat_style_check_box, R.id.puzzle_flat_style_view,
                puzzle.getPuzzleStyle() == ActivityType.PuzzleStyle.STYLE_FLAT);

        // The delegate is set after showing, so the will-show call has already passed; did-show
        // comes after the fade and finds it.
        popoverView.setDelegate(new PopoverView.PopoverViewDelegate() {
            @Override
            public void popoverViewWillShow(PopoverView view) {

            }

            @Override
            public void popoverViewDidShow(PopoverView view) {

            }

            @Override
            public void popoverViewWillDismiss(PopoverView view) {
                // The only place the settings are saved: changes count once dismissal starts
                // through dissmissPopover, and any other removal drops them.
                puzzle.setFunMode(funModeCheckbox.isChecked());
                puzzle.setEasyMode(easyModeCheckbox.isChecked());
                // An unchecked box means STYLE_3D, so any style other than flat becomes 3D.
                puzzle.setPuzzleStyle(flatStyleCheckbox.isChecked() ? ActivityType.PuzzleStyle.STYLE_FLAT : ActivityType.PuzzleStyle.STYLE_3D);
            }

            @Override
            public void popoverViewDidDismiss(PopoverView view) {

            }
        });

        return popoverView;
    }

    private static CheckBox setupCheckBox(PopoverView popoverView, int checkBoxId, int rowId, boolean checked) {
        final CheckBox checkBox = (CheckBox) popoverView.findViewById(checkBoxId);
        checkBox.setChecked(checked);
        // Makes the whole row a tap target that flips its box.
        popoverView.findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
        return checkBox;
    }
}
