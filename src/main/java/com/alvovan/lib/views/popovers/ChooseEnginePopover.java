/*
 * Shows a popover with five engine choices and reports the one tapped through
 * ChooseEngineListener. Tapping an option calls its callback and then dismisses the popover. The
 * done button dismisses the popover without calling the listener, so the caller gets no callback
 * in that case.
 */
package com.alvovan.lib.views.popovers;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.utils.Utils;

public class ChooseEnginePopover {
    /**
     * Each tap on an option calls exactly one of these, before the popover begins dismissing.
     */
    public interface ChooseEngineListener {
        void questionSelected();
        void readingSelected();
        void puzzleSelected();
        void soundboardSelected();
        void textInputSelected();
    }

    /**
     * Sizes the content to 300 by 300 dp, anchors it to view inside parentView, and returns the
     * popover already shown. Each click handler calls listener directly, so it must not be null by
     * the time an option is tapped.
     */
    public static PopoverView showPopover(BaseActivity activity, ViewGroup parentView, View view, final ChooseEngineListener listener) {
        final PopoverView popoverView = new PopoverView(activity, R.layout.choose_engine_popover_layout);
        popoverView.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(300, activity), (int) Utils.convertDpToPixel(300, activity)));
        popoverView.showPopoverFromRectInViewGroup(parentView, PopoverView.getFrameForView(view, -1, -1), 15, true, -1, -1);

        popoverView.findViewById(R.id.done_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popoverView.dissmissPopover(true);
            }
        });

        popoverView.findViewById(R.id.question_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs first, so its work starts while the popover is still on
                // screen.
                listener.questionSelected();
                popoverView.dissmissPopover(true);
            }
        });

        popoverView.findViewById(R.id.reading_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.readingSelected();
                popoverView.dissmissPopover(true);
            }
        });

        popoverView.findViewById(R.id.puzzle_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.puzzleSelected();
                popoverView.dissmissPopover(true);
            }
        });

        popoverView.findViewById(R.id.soundboard_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.soundboardSelected();
                popoverView.dissmissPopover(true);
            }
        });

        popoverView.findViewById(R.id.text_input_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.textInputSelected();
                popoverView.dissmissPopover(true);
            }
        });

        return popoverView;
    }
}
