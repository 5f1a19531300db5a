/*
 * Tests two game-view drawers over a plain FrameLayout. The transition drawer puts the old page
 * over the new one and fades it out as its tween manager is ticked. It tells its delegate once
 * when done, says nothing if killed first, and is not created at all without a page pair. The
 * tooltip drawer adds a popover with the shape's tooltip text above or below the shape, and a
 * touch on the shape still reaches the view underneath while the popover stays.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.newdrawing.tween.ViewContainer;
import com.alvovan.lib.newdrawing.tween.ViewContainerAccessor;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.views.popovers.PopoverView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

@RunWith(RobolectricTestRunner.class)
public class DrawersTest {

    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout mGameView = new FrameLayout(mActivity);

    @Test
    public void transitionFadesTheOldPageOutThenTellsThePlayerOnceUnlessKilled() {
        // PlayGameView registers the accessor, adds the drawer, starts it on its tween manager and ticks it in seconds
        Tween.registerAccessor(ViewContainer.class, new ViewContainerAccessor());
        final List<TransitionDrawer> finished = new ArrayList<TransitionDrawer>();
        TransitionDrawer.TransitionDrawerDelegate delegate = new TransitionDrawer.TransitionDrawerDelegate() {
            public void transitionFinished(TransitionDrawer drawer) { finished.add(drawer); }
        };
        ImageView oldPage = new ImageView(mActivity);
        TransitionDrawer drawer = TransitionDrawer.create(mActivity, Pair.create(oldPage, new ImageView(mActivity)), delegate);
        drawer.addAllViews(mGameView);
        // The old page is the second child, so it is drawn over the new page while it fades.
        assertSame(oldPage, mGameView.getChildAt(1));
        TweenManager tweens = new TweenManager();
        drawer.startTransition(tweens);

        // At 0.4 s the fade is partway through and the delegate has not yet been told.
        tweens.update(0.4f);
        assertTrue(oldPage.getAlpha() > 0f && oldPage.getAlpha() < 1f);
        assertTrue(finished.isEmpty());
        for (int i = 0; i < 5; i++) {
            tweens.update(0.1f);
        }
        // At 0.9 s in all the old page is fully transparent, and the delegate has been called
        // exactly once with this drawer.
        assertEquals(0f, oldPage.getAlpha(), 0f);
        assertEquals(Collections.singletonList(drawer), finished);

        // a newer page kills the running transition: it goes quietly; no old page (first page) gives no drawer
        TransitionDrawer killed = TransitionDrawer.create(mActivity, Pair.create(new ImageView(mActivity), new ImageView(mActivity)), delegate);
        killed.addAllViews(mGameView);
        killed.startTransition(tweens);
        // Killing the drawer before any tick means the 1 s update completes nothing, so the
        // finished list keeps its single entry.
        killed.kill();
        tweens.update(1f);
        assertEquals(1, finished.size());
        assertEquals(2, mGameView.getChildCount());
        // A null page pair yields no drawer.
        assertNull(TransitionDrawer.create(mActivity, null, delegate));
    }

    @Test
    public void tooltipShowsTheTextBesideTheShapeAndLetsTouchesThroughToTheGame() {
        final List<Integer> gameTouches = new ArrayList<Integer>();
        View board = new View(mActivity);
        board.setOnTouchListener(new View.OnTouchListener() {
            // Each touch's masked action is recorded; add returns true, so the board consumes the
            // event.
            public boolean onTouch(View v, MotionEvent event) { return gameTouches.add(event.getActionMasked()); }
        });
        mGameView.addView(board);
        mActivity.setContentView(mGameView);
        shadowOf(Looper.getMainLooper()).idle();

        Shape shape = new Shape();
        shape.setTooltipText("Lion");
        // A 60x60 bitmap at (130,200) gives the shape box (130,200)-(190,260) used in the checks
        // below.
        shape.setShapeBitmap(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888));
        ShapeState state = new ShapeState(shape);
        state.getTopLeftPoint().setX(130);
        state.getTopLeftPoint().setY(200);
        TooltipDrawer tooltip = new TooltipDrawer(mActivity, state);
        tooltip.addAllViews(mGameView);
        // 300 ms of looper time let the popover lay out and show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // Child 0 is the board, so the popover the drawer added is at index 1.
        PopoverView popover = (PopoverView) mGameView.getChildAt(1);
        assertEquals("Lion", ((TextView) popover.findViewById(R.id.tooltip_text_view)).getText().toString());
        // the bubble sits above or below the shape (130,200)-(190,260), over its column
        View bubble = popover.getChildAt(0);
        // The bubble must not overlap the shape's vertical span, ending above y=200 or starting
        // below y=260.
        assertTrue(bubble.getBottom() <= 200 || bubble.getTop() >= 260);
        assertTrue(bubble.getLeft() < 190 && bubble.getRight() > 130);

        // a tap on the shape reaches the game (Soundboard), which then takes the tooltip down itself
        mGameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 230, 0));
        assertEquals(1, gameTouches.size());
        // The popover is still attached, so the tap alone does not remove the tooltip.
        assertSame(mGameView, popover.getParent());
    }
}
