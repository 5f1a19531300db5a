/*
 * Draws the spot a puzzle piece leaves on the board, 15 pixels left of and above the shape's
 * top-left point. A down is accepted only where the shape state's background contains the point,
 * so other downs pass on, while every non-down event returns true.
 */
package com.alvovan.lib.newdrawing.shapes;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.alvovan.lib.repository.model.ShapeState;

public class ShapeSpot extends ShapeStateArea {

    ShapeSpot(Context context) {
        this(context, null, 1);
    }

    public ShapeSpot(Context context, ShapeState state, float scale) {
        super(context, state, state.getTopLeftPoint(), scale);

        setScaleType(ImageView.ScaleType.MATRIX);
        setImageBitmap(state.getShapeSpotBitmap());
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                float pointX = event.getX();
                float pointY = event.getY();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return isPointInView(pointX, pointY);
                }

                return true;
            }
        });
    }

    @Override
    protected int getAreaWidth() {
        // Zero because this class replaces the rectangle test of ShapeStateArea with the
        // background check below.
        return 0;
    }

    @Override
    protected int getAreaHeight() {
        return 0;
    }

    @Override
    public float getXPosition() {
        // Shifts the spot image 15 pixels left of topLeft, and getYPosition shifts it 15 pixels
        // up.
        return super.getXPosition() - 15;
    }

    @Override
    public float getYPosition() {
        return super.getYPosition() - 15;
    }

    @Override
    public boolean isPointInView(float x, float y) {
        return state.backgroundContainsPoint((int)x, (int)y);
    }
}
