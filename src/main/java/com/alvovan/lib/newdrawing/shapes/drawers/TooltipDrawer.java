/*
 * Shows the shape's tooltip text in a popover anchored to the shape's frame. The constructor
 * measures the text once, wrapping it at 300 dp, and gives that size to the popover. addAllViews
 * then turns the shape's position within the parent into window coordinates to anchor the bubble.
 * Removing it takes the popover out of whatever parent holds it. Of the reordering hooks, only
 * bringAdditionToFront does anything.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.popovers.PopoverView;

/**
 * Shows the shape's tooltip text in a popover bubble pointing at the shape. Touches pass through to the game.
 */
public class TooltipDrawer implements Drawer {
    private static final float MAX_WIDTH_DP = 300;

    private final PopoverView mPopoverView;
    private final ShapeState mShapeState;

    public TooltipDrawer(Context context, ShapeState shapeState) {
        mShapeState = shapeState;
        mPopoverView = new PopoverView(context, R.layout.tooltip_drawer_layout);
        mPopoverView.setDissmissOnTouch(false);

        TextView textView = (TextView) mPopoverView.findViewById(R.id.tooltip_text_view);
        textView.setText(shapeState.getShape().getTooltipText());
        // An AT_MOST width wraps longer text at 300 dp, and an UNSPECIFIED height lets the text
        // take as many lines as it needs. The measured size becomes the popover's content size.
        textView.measure(View.MeasureSpec.makeMeasureSpec((int) Utils.convertDpToPixel(MAX_WIDTH_DP, context), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mPopoverView.setContentSizeForViewInPopover(new Point(textView.getMeasuredWidth(), textView.getMeasuredHeight()));
    }

    public void dissmissPopover() {
        mPopoverView.dissmissPopover(true);
    }

    @Override
    public void addAllViews(ViewGroup parent) {
        int[] location = new int[2];
        parent.getLocationInWindow(location);
        // Window position of the parent plus the shape's top-left point. A parent at (0, 200) and
        // a shape at (40, 60) with a 100x50 bitmap give the rect (40, 260, 140, 310).
        int left = location[0] + (int) mShapeState.getTopLeftPoint().getX();
        int top = location[1] + (int) mShapeState.getTopLeftPoint().getY();
        Bitmap shapeBitmap = mShapeState.getShapeBitmap();
        Rect shapeFrame = new Rect(left, top, left + shapeBitmap.getWidth(), top + shapeBitmap.getHeight());
        mPopoverView.showPopoverFromRectInViewGroup(parent, shapeFrame, 15, true, -1, -1);
    }

    @Override
    public void removeAllViews() {
        // Removes the popover from whichever parent it is in, and does nothing if it is not
        // attached.
        if (mPopoverView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mPopoverView.getParent()).removeView(mPopoverView);
        }
    }

    @Override
    public void finilize() {
    }

    @Override
    public void bringSpotToFront() {
    }

    @Override
    public void bringTopToFront() {
    }

    @Override
    public void bringAdditionToFront() {
        mPopoverView.bringToFront();
    }
}
