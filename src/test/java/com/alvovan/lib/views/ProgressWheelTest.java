/*
 * Checks that ProgressWheel, after spin(), draws a set progress as an arc from the top whose sweep
 * equals the degrees given. ArcCanvas stands in for the canvas and keeps only the last arc drawn.
 */
package com.alvovan.lib.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProgressWheelTest {

    /** Keeps the last arc drawn: the wheel draws its rim first, then its bar. */
    private static class ArcCanvas extends Canvas {
        /**
         * Each drawArc call overwrites both values, so after a draw they hold the last arc.
         */
        float start;
        float sweep;

        @Override
        public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
            start = startAngle;
            sweep = sweepAngle;
        }
    }

    @Test
    public void uploadPercentSetAsDegreesStopsTheSpinAndFillsFromTheTop() {
        ProgressWheel wheel = new ProgressWheel(RuntimeEnvironment.getApplication(), null);
        wheel.layout(0, 0, 120, 120);
        ArcCanvas canvas = new ArcCanvas();

        // SaveGameDialog/SaveGamePopup: spin() on an update, then each upload percent as percent * 3.6 degrees
        wheel.spin();
        // Idles the main looper so the spin runs before progress is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // 50 percent times 3.6 is 180 degrees, the sweep expected below.
        wheel.setProgress((int) (50 * 3.6));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        wheel.draw(canvas);
        // Canvas angles start at 3 o'clock and grow clockwise, so -90 is the top of the oval.
        assertEquals(-90f, canvas.start, 0f);
        assertEquals(180f, canvas.sweep, 0f);

        // 100 percent times 3.6 is 360, a full ring; it is drawn without idling, so the sweep
        // follows setProgress at once.
        wheel.setProgress((int) (100 * 3.6));
        wheel.draw(canvas);
        assertEquals(360f, canvas.sweep, 0f);
    }
}
