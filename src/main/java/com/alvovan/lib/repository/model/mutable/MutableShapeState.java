/*
 * Touch-editing state for one shape, working on a MutableShape. The constructor seeds
 * mCurrentTransform with the shape's translation, and endTouch writes it back through
 * setTranslate, which marks the shape changed. generateRegionsWithScale rebuilds the hit regions
 * from the points.
 */
package com.alvovan.lib.repository.model.mutable;

import android.graphics.Path;
import android.graphics.Region;
import android.util.Pair;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.graphics.GraphicsHelper;

import java.util.List;

public class MutableShapeState extends ShapeState implements Cloneable {

    protected Region mOriginalRegion;

    public MutableShapeState(Shape origin) {
        super(origin);

        Pair<Float, Float> translate = origin.getTranslate();
        mCurrentTransform = new float[]{translate.first, translate.second};
    }

    @Override
    public MutableShapeState clone() throws CloneNotSupportedException {
        return (MutableShapeState) super.clone();
    }

    public void setPoints(List<Point> resultPoints) {
        getShape().setPoints(resultPoints);
    }

    /**
     * Resets both corner points' type to -1 and passes them to GraphicsHelper with the scale. It
     * then builds two regions from the outline: mOriginalRegion at scale 1 and mRegion at
     * macroScale. Each is clipped to the square 0..10000, so any part outside it is not in the
     * region.
     */
    public void generateRegionsWithScale(float macroScale) {
        getTopLeftPoint().setType(-1);
        getBottomRightPoint().setType(-1);

        GraphicsHelper.calculatePointsFrom(getPoints(), getTopLeftPoint(), getBottomRightPoint(), macroScale);

        Path path = GraphicsHelper.generatePathFrom(getPoints(), 0, 0, 1);
        mOriginalRegion = new Region();
        mOriginalRegion.setPath(path, new Region(0, 0, 10000, 10000));

        path = GraphicsHelper.generatePathFrom(getPoints(), 0, 0, macroScale);
        mRegion = new Region();
        mRegion.setPath(path, new Region(0, 0, 10000, 10000));
    }

    @Override
    public boolean equals(Object o) {
        final boolean areEqual;
        if (!(o instanceof MutableShapeState)) {
            areEqual = false;
        } else {
            MutableShapeState other = (MutableShapeState) o;
            areEqual = other.getShape().equals(getShape());
        }
        return areEqual;
    }

    /**
     * Returns true whenever a current transform exists, even one equal to the stored translation,
     * because setTranslate always flags the shape changed.
     */
    @Override
    public boolean endTouch() {
        boolean isTransformed = false;
        if (mCurrentTransform != null) {
            MutableShape shape = getShape();
            shape.setTranslate(mCurrentTransform[0], mCurrentTransform[1]);
            isTransformed = true;
        }
        return isTransformed;
    }

    /**
     * Throws ClassCastException if the stored shape is not a MutableShape.
     */
    @Override
    public MutableShape getShape() {
        return (MutableShape) super.getShape();
    }

    /**
     * Top-right is taken as the polygon point nearest to (bottom-right x, top-left y).
     */
    public Point getTopRightPoint() {
        return mPolygon.nearestPointTo(getBottomRightPoint().getX(), getTopLeftPoint().getY());
    }

    public boolean hasAudio() {
        return getShape().hasAudio();
    }

    public void setTooltipText(String tooltip) {
        getShape().setTooltipText(tooltip);
    }
}
