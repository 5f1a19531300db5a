/*
 * Builds a two-stage card flip for a ViewFlipper and plays it by stepping the flipper.
 * flipTransition takes a FlipDirection's angles and makes two FlipAnimation halves. The leaving
 * child turns from 0 to ±90 degrees in the first 250 ms, speeding up. The entering child turns
 * from ∓90 to 0 in the next 250 ms, slowing down. At 90 degrees each child is edge-on, so the swap
 * at the midpoint is not seen.
 */
package com.alvovan.lib.views.popups;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

/**
 * 3-D card flip between the children of a ViewFlipper.
 */
public class AnimationFactory {

    private static final long FLIP_DURATION = 500;

    public enum FlipDirection {
        LEFT_RIGHT, RIGHT_LEFT;

        float getStartDegreeForFirstView() {
            return 0;
        }

        float getEndDegreeForFirstView() {
            // The first view ends at +90 and the second starts at -90, so LEFT_RIGHT keeps turning
            // one way: 0→90, then -90→0.
            return this == LEFT_RIGHT ? 90 : -90;
        }

        float getStartDegreeForSecondView() {
            return this == LEFT_RIGHT ? -90 : 90;
        }

        float getEndDegreeForSecondView() {
            return 0;
        }
    }

    public static void flipTransition(ViewFlipper viewFlipper, FlipDirection dir) {
        Animation outAnimation = new FlipAnimation(dir.getStartDegreeForFirstView(), dir.getEndDegreeForFirstView());
        outAnimation.setDuration(FLIP_DURATION / 2);
        outAnimation.setInterpolator(new AccelerateInterpolator());
        // Holds the leaving child edge-on at 90 degrees after its half ends, so it does not snap
        // back flat.
        outAnimation.setFillAfter(true);

        Animation inAnimation = new FlipAnimation(dir.getStartDegreeForSecondView(), dir.getEndDegreeForSecondView());
        inAnimation.setDuration(FLIP_DURATION / 2);
        // The entering half waits for the leaving half to end, and fill-before keeps it at its
        // edge-on start angle while it waits.
        inAnimation.setStartOffset(FLIP_DURATION / 2);
        inAnimation.setInterpolator(new DecelerateInterpolator());
        inAnimation.setFillBefore(true);

        // Both animations are set before the flipper is stepped, because the flipper applies them
        // at the moment it switches children.
        viewFlipper.setOutAnimation(outAnimation);
        viewFlipper.setInAnimation(inAnimation);
        if (dir == FlipDirection.RIGHT_LEFT) {
            viewFlipper.showNext();
        } else {
            viewFlipper.showPrevious();
        }
    }

    private static class FlipAnimation extends Animation {
        private final float mFromDegrees;
        private final float mToDegrees;
        private Camera mCamera;
        private float mCenterX;
        private float mCenterY;

        FlipAnimation(float fromDegrees, float toDegrees) {
            mFromDegrees = fromDegrees;
            mToDegrees = toDegrees;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The view's size is known only here, so the pivot and the Camera are set up in
            // initialize and not in the constructor.
            mCenterX = width / 2f;
            mCenterY = height / 2f;
            mCamera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The angle moves linearly with interpolated time, for example from 0 to 90 at 0.5
            // gives 45 degrees.
            float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
            Matrix matrix = t.getMatrix();
            // save/restore keeps each frame's rotation from adding onto the last frame's.
            mCamera.save();
            mCamera.rotateY(degrees);
            mCamera.getMatrix(matrix);
            mCamera.restore();
            // Camera rotates about the origin, the top-left corner, so the centre is moved there
            // and back to spin the view about its vertical centre line.
            matrix.preTranslate(-mCenterX, -mCenterY);
            matrix.postTranslate(mCenterX, mCenterY);
        }
    }
}
