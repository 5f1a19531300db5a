/*
 * Tests where PopoverView places its bubble and which touches dismiss it, inside a FrameLayout
 * holding one small view at the top and one at the bottom. showFrom builds a popover with a fixed
 * content size, shows it animated from a view's frame, turns dismissing on touch on, records
 * delegate calls in mEvents and idles the looper. tap sends a down and an up through the group
 * just inside a view's top edge, and rawDownOn builds a down at a view's screen position for
 * isPopoverTouched. The test checks that the bubble goes below the top view and above the bottom
 * one.
 */
package com.alvovan.lib.views.popovers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alvovan.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopoverViewTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own resumed activity, group
     * and event list.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout mGroup = new FrameLayout(mActivity);
    /**
     * Delegate calls in order, shared by every popover shown in the test.
     */
    private final List<String> mEvents = new ArrayList<String>();

    /** Shown as LinksPopover/UploadSettingsPopover show theirs: from the tapped view's frame, any side, animated. */
    private View showFrom(View anchor) {
        PopoverView popover = new PopoverView(mActivity, R.layout.tooltip_drawer_layout);
        popover.setContentSizeForViewInPopover(new Point(200, 120));
        popover.showPopoverFromRectInViewGroup(mGroup, PopoverView.getFrameForView(anchor, -1, -1), 15, true, -1, -1);
        // The delegate is set after the show call, and the events expected start at didShow.
        popover.setDissmissOnTouch(true);
        popover.setDelegate(new PopoverView.PopoverViewDelegate() {
            public void popoverViewWillShow(PopoverView view) { mEvents.add("willShow"); }
            public void popoverViewDidShow(PopoverView view) { mEvents.add("didShow"); }
            public void popoverViewWillDismiss(PopoverView view) { mEvents.add("willDismiss"); }
            public void popoverViewDidDismiss(PopoverView view) { mEvents.add("didDismiss"); }
        });
        idle();
        // The bubble is the popover's first child; the test reaches the PopoverView through its
        // parent.
        return popover.getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void tap(View v) {
        // Half the view's width across and 5 px below its top, in the group's coordinates.
        float x = v.getLeft() + v.getWidth() / 2f;
        mGroup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, v.getTop() + 5, 0));
        mGroup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, v.getTop() + 5, 0));
        idle();
    }

    /**
     * isPopoverTouched is given raw screen points, so the down is built from getLocationOnScreen
     * plus 5 px each way.
     */
    private static MotionEvent rawDownOn(View v) {
        int[] onScreen = new int[2];
        v.getLocationOnScreen(onScreen);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, onScreen[0] + 5, onScreen[1] + 5, 0);
    }

    @Test
    public void goesToTheSideWithRoomAndAnOutsideTouchDismissesItWhenSetSo() {
        View top = new View(mActivity);
        View bottom = new View(mActivity);
        // Two 60 by 40 views at the top and bottom centre leave room only below the top one and
        // above the bottom one.
        mGroup.addView(top, new FrameLayout.LayoutParams(60, 40, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        mGroup.addView(bottom, new FrameLayout.LayoutParams(60, 40, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        mActivity.setContentView(mGroup);
        // Idles so the views are laid out and their frames known before a popover is shown from
        // them.
        idle();

        View below = showFrom(top);
        // The bubble must sit below the top view and within the group.
        assertTrue(below.getTop() >= top.getBottom() && below.getBottom() <= mGroup.getHeight());
        PopoverView popover = (PopoverView) below.getParent();
        // a touch on the bubble keeps it, as does one outside while dismissing on touch is off (EditShapePopover recording)
        tap(below);
        popover.setDissmissOnTouch(false);
        // With dismissing off, a tap outside leaves the popover in the group.
        tap(top);
        assertSame(mGroup, popover.getParent());
        popover.setDissmissOnTouch(true);
        tap(top);
        assertNull(popover.getParent());
        // Only one show and dismiss is recorded, as the first two taps did not dismiss it.
        assertEquals("[didShow, willDismiss, didDismiss]", mEvents.toString());

        View above = showFrom(bottom);
        assertTrue(above.getBottom() <= bottom.getTop() && above.getTop() >= 0);
        // GameCreatorActivity.dispatchTouchEvent asks with the touch's raw (screen) point
        assertTrue(((PopoverView) above.getParent()).isPopoverTouched(rawDownOn(above)));
        assertFalse(((PopoverView) above.getParent()).isPopoverTouched(rawDownOn(bottom)));
    }
}
