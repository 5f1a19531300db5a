/*
 * Checks the sticker layout's gestures inside the artist screen's layout. One finger drags the
 * sticker under it; two fingers scale and rotate it about its centre; a grown sticker is caught by
 * its scaled area; a drag on a text sticker moves it, while a tap opens its editing dialog.
 * touch() builds multi-pointer events in canvas coordinates and sends them through the window's
 * decor view, so they pass through the real view hierarchy to the drawing area's listener.
 */
package com.alvovan.lib.artist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.alvovan.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StickerLayoutTest {

    /**
     * Built at field initialisation, so each test instance has its own set-up activity.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    private StickerLayout mStickers;
    /**
     * The sticker canvas's top-left in window coordinates, filled after layout and added to every
     * point by touch().
     */
    private int[] mOrigin = new int[2];

    /** A finger event at points of the sticker canvas, sent into the window. */
    private void touch(int action, float... xy) {
        // xy holds x,y pairs, one pointer per pair with ids 0 to count-1, so two pairs make a
        // two-finger event.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = mOrigin[0] + xy[2 * i];
            coords[i].y = mOrigin[1] + xy[2 * i + 1];
        }
        // The event uses the full pointer arrays with no meta state and a precision of 1 on both
        // axes.
        MotionEvent event = MotionEvent.obtain(0, 0, action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        mActivity.getWindow().getDecorView().dispatchTouchEvent(event);
    }

    @Test
    public void oneFingerMovesTheStickerUnderItTwoFingersScaleAndTurnItATapEditsText() {
        // the Artist screen's own wiring: its drawing area hands every touch to the sticker layout
        mActivity.setContentView(R.layout.artist_activity_layout);
        LinearLayout drawingArea = (LinearLayout) mActivity.findViewById(R.id.artistDrawingArea);
        // A 300x240 canvas, so every position below is in this frame.
        drawingArea.setLayoutParams(new LinearLayout.LayoutParams(300, 240));
        mStickers = (StickerLayout) mActivity.findViewById(R.id.stickerView);
        drawingArea.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) { return mStickers.onTouch(v, event); }
        });
        StickerImage sticker = new StickerImage(mActivity, StickerImage.TYPE_STICKER);
        sticker.setImageBitmap(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idle();
        mStickers.addView(sticker);
        shadowOf(Looper.getMainLooper()).idle();
        mStickers.getLocationInWindow(mOrigin);
        // a big image comes in centred, at most half the canvas
        assertEquals(120, sticker.getWidth());
        assertEquals(90, sticker.getLeft());
        assertEquals(60, sticker.getTop());

        // (10,10) lies outside the sticker's frame of 90 to 210 by 60 to 180, so this drag leaves
        // it where it is.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 60, 60);
        touch(MotionEvent.ACTION_UP, 60, 60);
        assertEquals(0f, sticker.getTranslationX(), 0f);

        // DOWN at (150,120), the sticker's centre; moving to (200,140) shifts it by (50,20).
        touch(MotionEvent.ACTION_DOWN, 150, 120);
        touch(MotionEvent.ACTION_MOVE, 180, 130);
        touch(MotionEvent.ACTION_MOVE, 200, 140);
        touch(MotionEvent.ACTION_UP, 200, 140);
        assertEquals(50f, sticker.getTranslationX(), 0f);
        assertEquals(20f, sticker.getTranslationY(), 0f);

        // centre now (200, 140): fingers 40 apart side by side, spread to 80 apart one above the other
        touch(MotionEvent.ACTION_DOWN, 180, 140);
        // The pointer-down action carries pointer index 1 in its index bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 180, 140, 220, 140);
        touch(MotionEvent.ACTION_MOVE, 200, 100, 200, 180);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 100, 200, 180);
        touch(MotionEvent.ACTION_UP, 200, 100);
        // Finger distance grows from 40 to 80, a scale of 2; the line between them turns from
        // horizontal to vertical, 90°; their midpoint stays at (200,140), so the translation is
        // unchanged.
        assertEquals(2f, sticker.getScaleX(), 0.001f);
        assertEquals(2f, sticker.getScaleY(), 0.001f);
        assertEquals(90f, sticker.getRotation(), 0.001f);
        assertEquals(50f, sticker.getTranslationX(), 0.001f);
        assertEquals(20f, sticker.getTranslationY(), 0.001f);

        // grown to 240 wide, it is caught 90 right of its centre, outside its unscaled frame
        touch(MotionEvent.ACTION_DOWN, 290, 140);
        touch(MotionEvent.ACTION_MOVE, 280, 140);
        touch(MotionEvent.ACTION_UP, 280, 140);
        // Moving 10 left, from 290 to 280, takes the translation from 50 to 40.
        assertEquals(40f, sticker.getTranslationX(), 0.001f);

        // the Text button's sticker: a drag on it moves it, a tap opens its text for editing
        StickerImage text = new StickerImage(mActivity, "Hi");
        mStickers.addView(text);
        shadowOf(Looper.getMainLooper()).idle();
        // The text sticker's centre in canvas coordinates, where both the drag and the tap start.
        float x = text.getLeft() + text.getWidth() / 2f;
        float y = text.getTop() + text.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 20, y);
        touch(MotionEvent.ACTION_UP, x + 20, y);
        // A drag opens no dialog; a tap where it ended then opens one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        touch(MotionEvent.ACTION_DOWN, x + 20, y);
        touch(MotionEvent.ACTION_UP, x + 20, y);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
