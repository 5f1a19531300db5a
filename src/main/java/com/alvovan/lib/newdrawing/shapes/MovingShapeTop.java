/*
 * Makes a shape piece draggable. A down inside the shape raises it above its siblings and starts a
 * drag, and moves update the shape state. When the gesture ends, the state reports whether the
 * piece stays, and that result goes to an optional delegate. Touch coordinates are divided by
 * scale before reaching ShapeState, so the state works in unscaled units.
 */
package com.alvovan.lib.newdrawing.shapes;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.alvovan.lib.repository.model.ShapeState;

public class MovingShapeTop extends ShapeTop {

    /**
     * Told when a drag begins, and again when it ends, with the stay flag returned by
     * ShapeState.endTouch.
     */
    public interface MovingShapeTopDelegate {

        public void topStartMoving(MovingShapeTop shape);
        public void topEndMoving(MovingShapeTop shape, boolean stay);
    }

    private MovingShapeTopDelegate movingDelegate;

    MovingShapeTop(Context context) {
        this(context, null, 1);
    }

    public MovingShapeTop(Context context, ShapeState state, float scale) {
        super(context, state, scale);
    }

    @Override
    protected OnTouchListener getOnTouchListener() {
        return new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean handled = false;
                // A disabled view returns false for every event and leaves the state untouched.
                if (isEnabled()) {

                    float pointX = event.getX();
                    float pointY = event.getY();
                    boolean inPoint = isPointInView(pointX, pointY);

                    switch (event.getAction()) {


                        case MotionEvent.ACTION_DOWN :
                            if (inPoint) {
                                Log.d("MovingShapeTop", "onTouch down");

                                bringToFront();
                                // The parent's requestLayout follows bringToFront so the new
                                // drawing order takes effect.
                                getParent().requestLayout();

                                // Stored in unscaled units: with scale 2, a touch at (200, 100)
                                // records (100, 50).
                                state.setTouchDownPoint(pointX/scale, pointY/scale);

                                    if (movingDelegate != null) {
                                         movingDelegate.topStartMoving(MovingShapeTop.this);
                                 }
                                    updatePosition();
                                    handled = true;
                                }
                            else {
                                    // A down outside the shape returns false, so the touch can
                                    // pass to views below.
                                    Log.d("MovingShapeTop", "onTouch not in view");
                                }

                            break;

                        // Moves are not tested against the shape, so a drag keeps following the
                        // finger after it leaves the piece.
                        case MotionEvent.ACTION_MOVE :
                            Log.d("MovingShapeTop", "onTouch move");
                            state.touchMove(pointX/scale, pointY/scale);
                            updatePosition();
                            handled = true;

                            break;

                        // Every other action, including up and cancel, ends the drag and asks the
                        // state whether the piece stays.
                        default :
                            Log.d("MovingShapeTop", "onTouch end");

                            boolean result = state.endTouch();

                            if (movingDelegate != null) {
                                movingDelegate.topEndMoving(MovingShapeTop.this, result);
                            }
                            updatePosition();
                            handled = true;
                    }
                }

                return handled;
            }
        };
    }

    public void setMovingDelegate(MovingShapeTopDelegate movingDelegate) {
        this.movingDelegate = movingDelegate;
    }
}
