/*
 * Animates a finger image tracing a dashed circle or square of 100dp radius around the view
 * centre. startAnimation builds a list of points, then a Handler steps through them every 10 ms,
 * extending animationPath and moving the finger image. onDraw paints the partial path and the
 * bitmap. When the points run out, or cancelAnimation pushes the counter past the end, all
 * animation state is nulled, which makes isAnimating false and stops drawing. animationLock is a
 * flag that the timer and onDraw spin on around the shared fields.
 */
package com.alvovan.lib.newdrawing.creator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FingerAnimationView extends View{
    /**
     * Finger position, shifted up by the bitmap height so the image's bottom-left corner sits on
     * the current path point.
     */
    private volatile Point animatedPoint;
    private volatile List<Point> animatedPoints;
    private volatile Path animationPath;
    private Handler animationTimer;
    /**
     * Index into animatedPoints, kept as a float and cast to int on read.
     */
    private volatile float counter = 0;
    private Bitmap fingerBmp;
    DashPaintContainer dashContainer;
    private volatile boolean animationLock = false;

    public FingerAnimationView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        dashContainer = new DashPaintContainer(context);
    }



    public FingerAnimationView(Context context) {
        this(context, null, 0);
    }

    public FingerAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void startAnimation(ActivityType activityType){
        int x = getWidth() / 2;
        int y = getHeight()/2;
        // A null activity type picks the circle, text input mode picks the square; width and
        // height are 0 before layout, which would centre the animation at the origin.
        startAnimation(x, y, activityType != null ? activityType.isInTextInputMode() : false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(isAnimating()){
            while (animationLock){};
            animationLock = true;
            canvas.drawPath(animationPath, dashContainer.fgShadowPaintSel);
            // Checked again after taking the flag, returning early if the animation state was
            // cleared in between.
            if (!isAnimating()){
                animationLock = false;
                return;
            }
            canvas.drawPath(animationPath, dashContainer.fgPaintSel);

            canvas.drawBitmap(fingerBmp, animatedPoint.getX(), animatedPoint.getY(), null);
            animationLock = false;
        }
    }

    private void startAnimation(final int centerX, final int centerY, boolean rectAnim) {
        // A running animation keeps animationTimer non-null, so calls made while it runs are
        // ignored.
        if (animationTimer == null) {
            fingerBmp = ImageUtils.decodeResource(getResources(), R.drawable.finger);
            animatedPoints = new ArrayList<Point>();
            animationPath = new Path();
            // For example, 100dp becomes 200 px at a density of 2.
            float radius = Utils.convertDpToPixel(100, getContext());

            final int additionalHeight = fingerBmp.getHeight();
            if (!rectAnim) {
                // The angle falls from 2π toward 0 in fixed radian steps; with screen y pointing
                // down, the trace runs counter-clockwise starting at the rightmost point.
                for (float i = (float) (2 * Math.PI) ; i > 0; i -=0.06283185307179587 /*in radians*/) {
                    float endX = (float) (centerX + radius * Math.cos(i));
                    float endY = (float) (centerY + radius * Math.sin(i));
                    animatedPoints.add(new Point(0, endX, endY));
                }
            }
            else {
                // A square of side twice the radius, with its corners truncated to whole pixels.
                RectF rectF = new RectF((int) (centerX - radius), (int) (centerY - radius), (int) (centerX + radius), (int) (centerY + radius));
                Path path = new Path();
                path.addRect(rectF, Path.Direction.CW);
                // Replaces the list with the points Utils.getPathPoints returns for the square's
                // outline.
                animatedPoints = Utils.getPathPoints(path);
            }
            animationTimer = new Handler();
            counter = 0;
            animationTimer.postDelayed(new Runnable() { // animation timer
                @Override
                public void run() {
                    while (animationLock){};
                    // Also catches cancelAnimation, whose large counter value lands here on the
                    // next tick.
                    if (animatedPoints == null || counter >= animatedPoints.size())
                    {
                        while (animationLock){};
                        cleanAnimation();
                        return;
                    }
                    com.alvovan.lib.repository.model.Point pointTemp = animatedPoints.get((int) counter);
                    animatedPoint = new Point(0, pointTemp.getX(),
                            pointTemp.getY() - additionalHeight);

                    // The first point opens the subpath with moveTo, so the line starts there and
                    // not at the origin.
                    if (counter == 0) {
                        animationPath.moveTo(pointTemp.getX(),
                                pointTemp.getY());
                    }
                    animationPath.lineTo(pointTemp.getX(), pointTemp.getY());
                    counter++;
                    // Stops as soon as the last point is consumed instead of scheduling another
                    // tick.
                    if (counter >= animatedPoints.size()){
                        while (animationLock){};
                        cleanAnimation();
                        return;
                    }
                    invalidate();
                    animationTimer.postDelayed(this, 10);
                }

                // Nulling animationTimer lets a later startAnimation run again; invalidate lets
                // onDraw see isAnimating false and draw nothing.
                private void cleanAnimation(){
                    animationLock = true;
                    animatedPoint = null;
                    animatedPoints = null;
                    animationPath = null;
                    animationLock = false;
                    animationTimer = null;
                    fingerBmp = null;
                    invalidate();
                }
            }, 10);
        }
    }

    public void cancelAnimation(){
        // The next tick sees counter at or past the list size and cleans up, provided the list
        // holds at most 1000 points.
        counter = 1000;
    }

    public boolean isAnimating(){
        // Both must be set, so nothing is drawn before the first tick assigns animatedPoint.
        return !(animatedPoints == null || animatedPoint == null);
    }
}
