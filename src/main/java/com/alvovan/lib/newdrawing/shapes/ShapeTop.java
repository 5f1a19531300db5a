/*
 * Shows a shape's image at its top-left point plus the state's current translate times scale, with
 * y pushed down by getAdditionalSize. Hit tests go to ShapeState.containsPoint: downs and moves
 * count as handled only inside the shape, and any other action reports a touch up to the delegate.
 * setXYPosition turns a pixel position back into an unscaled translate, and every repositioning
 * notifies the delegate.
 */
package com.alvovan.lib.newdrawing.shapes;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.alvovan.lib.repository.model.ShapeState;

public class ShapeTop extends ShapeStateArea {

    public interface ShapeTopDelegate {

        public void shapeTopTouchUp(ShapeTop shape);
        public void shapeTopUpdatePosition(ShapeTop shape);
    }

    /**
     * Optional, and still null during construction, so the first updatePosition call notifies
     * nobody.
     */
    public ShapeTopDelegate delegate;

    ShapeTop(Context context) {
        this(context, null, 1);
    }

    public ShapeTop(Context context, ShapeState state, float scale) {
        super(context, state, state.getTopLeftPoint(), scale);

        setScaleType(ImageView.ScaleType.MATRIX);
        setImageBitmap(state.getShapeBitmap());
        setOnTouchListener(getOnTouchListener());
    }

    protected OnTouchListener getOnTouchListener() {
        return new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean handled = false;
                if (isEnabled()) {

                    float pointX = event.getX();
                    float pointY = event.getY();
                    boolean inPoint = isPointInView(pointX, pointY);

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            handled = inPoint;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            handled = inPoint;
                            break;

                        // Up, cancel and any other action report to the delegate whether or not
                        // the point is inside the shape.
                        default:
                            if (delegate != null) {
                                delegate.shapeTopTouchUp(ShapeTop.this);
                            }

                            handled = true;
                            break;
                    }
                }

                return handled;
            }
        };
    }

    @Override
    protected int getAreaWidth() {
        return 0;
    }

    @Override
    protected int getAreaHeight() {
        return 0;
    }

    @Override
    public boolean isPointInView(float x, float y) {
        // Hands the hit test to the shape state with the current scale; the rectangle test of
        // ShapeStateArea is not used here.
        return state.containsPoint((int)x, (int)y, scale);
    }

    @Override
    public void updatePosition() {

        // Positions are truncated to whole pixels before translating.
        int width = (int) (getXPosition());
        int height = (int) (getYPosition());

        Matrix matrix = getImageMatrix();
        matrix.setTranslate(width, height);
        setImageMatrix(matrix);

        invalidate();

        if (delegate != null) {
            delegate.shapeTopUpdatePosition(ShapeTop.this);
        }
    }

    @Override
    public float getXPosition() {
        float val = topLeft.getIntX();
        float atX = state.getTranslate()[0] * scale;
        return val + atX;
    }

    @Override
    public float getYPosition() {
        // Adds getAdditionalSize on y; topLeft is truncated to an int before the translate is
        // added.
        float val = topLeft.getIntY() + getAdditionalSize();
        float atY = state.getTranslate()[1] * scale;
        return val + atY;
    }

    @Override
    public void setXYPosition(float x, float y) {

        final float originX = topLeft.getIntX();
        final float originY = topLeft.getIntY() + getAdditionalSize();

        // Inverse of the position getters: with topLeft (100, 40), scale 2 and a move to (160,
        // 95), originY is 55 and the translate becomes (30, 20). getXPosition and getYPosition
        // turn that back into 160 and 95.
        state.setTransform((x - originX)/scale, (y - originY)/scale);
        updatePosition();
    }

    /**
     * Uses the shape's initial translate instead of the state's current one, giving where the
     * piece started.
     */
    public float getOriginalXPosition() {
        float val = topLeft.getIntX();
        float atX = state.getShape().getTranslate().first * scale;
        return val + atX;
    }

    public float getOriginalYPosition() {
        float val = topLeft.getIntY() + getAdditionalSize();
        float atY = state.getShape().getTranslate().second * scale;
        return val + atY;
    }

    /**
     * Extra downward shift in pixels; subclasses may override it, and SoundboardShapeTop returns
     * 0.
     */
    public int getAdditionalSize() {
        return 15;
    }
}
