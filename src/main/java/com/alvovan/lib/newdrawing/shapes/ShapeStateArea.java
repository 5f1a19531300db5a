/*
 * Base view for shape images: it places the bitmap by translating the image matrix to a point, and
 * it hit-tests against a rectangle whose size subclasses set through getAreaWidth, getAreaHeight
 * and getAreaCoefficient. The constructor stores state, scale and topLeft before calling
 * updatePosition. Overrides of the position methods can therefore use those three fields, but not
 * fields of the subclass, which are still unset.
 */
package com.alvovan.lib.newdrawing.shapes;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;

public abstract class ShapeStateArea extends ImageView {

    protected ShapeState state;
    protected float scale;
    protected Point topLeft;

    public ShapeStateArea(Context context, ShapeState state, Point pt, float scale) {
        super(context);

        setScaleType(ImageView.ScaleType.MATRIX);

        this.topLeft = pt;
        this.state = state;
        this.scale = scale;

        updatePosition();
    }

    public void updatePosition() {
        Matrix matrix = getImageMatrix();
        matrix.setTranslate(getXPosition(), getYPosition());
        setImageMatrix(matrix);
        invalidate();
    }

    protected boolean isPointInView(float x, float y) {

        final float areaCoeff = getAreaCoefficient();
        final int areaWidth = getAreaWidth();
        final int areaHeight = getAreaHeight();

        float originX = getXPosition();
        float originY = getYPosition();

        int atX = 0;
        int atY = 0;


        if (state != null) {
            float[] additionTranslate = state.getTranslate();
            // The state's translate is in unscaled units; it is converted to pixels here and
            // truncated to int.
            atX = (int)(additionTranslate[0] * scale);
            atY = (int)(additionTranslate[1] * scale);
        }

        // With coefficient 1 the box is exactly width by height from the shifted origin; otherwise
        // it is widened. Coefficient 2 with width 100 puts x1 50 pixels left of the origin and x2
        // 150 pixels right of it.
        float x1 = atX + originX - (areaCoeff == 1 ? 0: areaWidth/areaCoeff);
        float y1 = atY + originY - (areaCoeff == 1 ? 0: areaHeight/areaCoeff);
        float x2 = x1 + areaWidth*areaCoeff;
        float y2 = y1 + areaHeight*areaCoeff;
        return x1 <= x && y1 <= y && x <= x2 && y <= y2;
    }

    public float getXPosition() {
        return topLeft.getX();
    }

    public float getYPosition() {
        return topLeft.getY();
    }

    public void setXYPosition(float x, float y) {
        topLeft.setX(x);
        topLeft.setY(y);

        updatePosition();
    }

    public ShapeState getShapeState() {
        return state;
    }

    protected float getAreaCoefficient() {
        return 1;
    }
    protected abstract int getAreaWidth();
    protected abstract int getAreaHeight();
}
