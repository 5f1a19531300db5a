package com.alvovan.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.repository.model.mutable.MutableShape;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;
import com.alvovan.lib.utils.graphics.GraphicsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PolygonTest {

    /**
     * Plist points are doubled: the 60 x 60 L covers a 120 x 120 box.
     */
    private static final float PATH_SCALE = 2f;

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    // an L traced back to its start, then closed, as the shape plists hold it
    private static List<Point> lShape() {
        // Arm 60 wide and 20 high along the top, leg 20 wide and 60 high down the left; the last
        // LINE_TO returns to the start before CLOSE.
        return new ArrayList<Point>(Arrays.asList(new Point(Point.POINT_MOVE_TO, 0, 0),
                new Point(Point.POINT_LINE_TO, 60, 0), new Point(Point.POINT_LINE_TO, 60, 20),
                new Point(Point.POINT_LINE_TO, 20, 20), new Point(Point.POINT_LINE_TO, 20, 60),
                new Point(Point.POINT_LINE_TO, 0, 60), new Point(Point.POINT_LINE_TO, 0, 0),
                new Point(Point.POINT_CLOSE, 0, 0)));
    }

    @Test
    public void tapsHitTheShapeTheyFallInAsThePlayerBuildsIt() {
        // as GameGraphicsState.processShapes does for each shape of the action
        Shape shape = new Shape();
        shape.setPoints(lShape());
        ShapeState state = new ShapeState(shape);
        state.setPolygon(GraphicsHelper.createPolygonFrom(state.getPoints(), state.getTopLeftPoint(),
                state.getBottomRightPoint(), PATH_SCALE));

        // Points are in scaled units: (10, 10) is (5, 5) in the plist.
        assertTrue(state.containsPoint(10, 10, PATH_SCALE));     // in the corner of the L
        assertTrue(state.containsPoint(110, 20, PATH_SCALE));    // in its arm
        assertTrue(state.containsPoint(20, 110, PATH_SCALE));    // in its leg
        // The notch is x > 20 and y > 20 in the plist, so x > 40 and y > 40 once scaled.
        assertFalse(state.containsPoint(80, 80, PATH_SCALE));    // in the notch: inside the box, outside the L
        // 130 is past the right edge at 120.
        assertFalse(state.containsPoint(130, 10, PATH_SCALE));   // right of it
        assertFalse(state.containsPoint(-5, 10, PATH_SCALE));    // left of it
        // 60 * 2 = 120.
        assertEquals(120f, state.getBottomRightPoint().getX(), 0f);
        assertEquals(0f, state.getTopLeftPoint().getY(), 0f);
    }

    @Test
    public void creatorAnchorsItsButtonOnTheTopRightVertex() {
        // as TraceView.addShape does for a traced shape
        MutableShapeState state = new MutableShapeState(new MutableShape(mTemp.getRoot().getPath(), new ArrayList<Point>(lShape())));
        state.setPolygon(GraphicsHelper.createPolygonFrom(state.getPoints(), state.getTopLeftPoint(),
                state.getBottomRightPoint(), PATH_SCALE));

        Point topRight = state.getTopRightPoint();
        // The vertex (60, 0) scaled by 2.
        assertEquals(120f, topRight.getX(), 0f);
        assertEquals(0f, topRight.getY(), 0f);
    }
}
