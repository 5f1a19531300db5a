/*
 * Dims the whole view with a translucent fill and cuts a dashed-outlined hole along a path. The
 * path is built from model points by updatePath, or replaced by a circle or rectangle. Replacing
 * it saves the old shape so revertToPreviousPath can swap back. drawPath decides whether onDraw
 * cuts the hole at all, and most calls that change the shape invalidate so the view redraws.
 */
package com.alvovan.lib.newdrawing.creator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.alvovan.lib.repository.model.Point;

import java.util.List;

public class DimView extends View{

    /**
     * Shape saved by the last circle or rectangle call; null means there is nothing to revert to.
     */
    private Path mPreviousPath;
    DashPaintContainer dashContainer;
    /**
     * Stays false while the path holds only a move-to, since that leaves no outline to cut out.
     */
    private boolean drawPath = false;
    private Path path = new Path();

    public DimView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        // Software layer so the CLEAR xfermode cuts through the dim color
        DimView.this.setLayerType(LAYER_TYPE_SOFTWARE,null);
        dashContainer = new DashPaintContainer(context);
        path.setFillType(Path.FillType.WINDING);
    }

    public boolean isPreviousPathExists() {
        return mPreviousPath != null;
    }

    /**
     * Returns the live path object, so changes a caller makes to it appear at the next redraw.
     */
    public Path getPath() {
        return path;

    }

    public DimView(Context context) {
        this(context, null, 0);
    }

    public DimView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Order matters: dim fill first, then the CLEAR paint erases the path interior back to
        // transparent, then the shadow and foreground dashes stroke the edge on top.
        canvas.drawColor(dashContainer.shadowColor);
        if (drawPath){
            canvas.drawPath(path, dashContainer.paintBM);
            canvas.drawPath(path, dashContainer.fgShadowPaintSel);
            canvas.drawPath(path, dashContainer.fgPaintSel);
        }
    }

    public void clearPath(){
        drawPath = false;
        path.reset();
    }

    public void clearPreviousPath(){
        if(mPreviousPath != null){
            mPreviousPath.reset();
            mPreviousPath = null;
        }
    }



    public void clearShape(){
        if(path != null){
            path.reset();
        }
        this.invalidate();
    }

    public void updatePath(float scale, List<com.alvovan.lib.repository.model.Point> points) {
        for (com.alvovan.lib.repository.model.Point pt : points) {
            // A move-to starts a fresh shape, discarding everything built so far, including
            // earlier points from the same list.
            if (pt.getType() == Point.POINT_MOVE_TO){
                path.reset();
                path.moveTo(pt.getX() * scale, pt.getY() * scale);
                drawPath = false;
            }
            else if (pt.getType() == Point.POINT_LINE_TO){
                path.lineTo(pt.getX() * scale, pt.getY() * scale);
                drawPath = true;
            }
            else if (pt.getType() == Point.POINT_QUAD_TO){
                // Path.quadTo takes the control point first, so the point's own coordinates act as
                // the control point and CP1 as the curve's end.
                path.quadTo(pt.getX() * scale, pt.getY() * scale, pt.getCP1X() * scale, pt.getCP1Y() * scale);
                drawPath = true;
            }
            else if (pt.getType() == Point.POINT_CLOSE){
                drawPath = true;
                // Closing joins the last point back to the most recent move-to.
                path.close();
            }
        }
        invalidate();
    }

    /**
     * Swaps the current and saved shapes rather than discarding one, so a second call restores the
     * shape the first call replaced; returns false and changes nothing when no shape is saved.
     */
    public boolean revertToPreviousPath() {
        boolean result = false;
        if(mPreviousPath != null){
            Path temp = path;
            //reverting
            path = new Path(mPreviousPath);
            mPreviousPath = temp;
            drawPath = true;
            result = true;
            this.invalidate();
        }
        return result;
    }

    public void drawPathCircle(float radius, float cirlceCenterX, float circleCenterY) {
        drawPath = true;
        // The copy is taken before the reset below, so the saved shape survives it.
        mPreviousPath = new Path(path);
        mPreviousPath.close();

        path.reset();
        // Coordinates are used as given, in view pixels, unlike updatePath, which multiplies model
        // points by a scale.
        path.addCircle(cirlceCenterX, circleCenterY, radius, Path.Direction.CW);
        path.close();
        this.invalidate();
    }

    public void drawPathRect(RectF rectF) {
        drawPath = true;
        mPreviousPath = new Path(path);
        mPreviousPath.close();

        path.reset();
        path.addRect(rectF, Path.Direction.CCW);
        path.close();
        this.invalidate();
    }

}
