/*
 * Shows an answer bitmap at a point by translating the image matrix to topLeft rather than moving
 * the view. The bitmap is held from construction but shown only after setBitmap is called, and
 * setXYPosition writes into the stored Point and reapplies the translation.
 */
package com.alvovan.lib.newdrawing.shapes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.alvovan.lib.repository.model.Point;

public class QuestionAnswer extends ImageView {
    
    private Bitmap image = null;
    protected Point topLeft;
    
    public QuestionAnswer(Context context, Bitmap image, Point pt) {
        super(context);
        setScaleType(ImageView.ScaleType.MATRIX);
        
        this.image = image;
        this.topLeft = pt;
        
        updatePosition();
    }
    
    QuestionAnswer(Context context) {
        this(context, null, null);
    }
    
    public void setBitmap() {
        setImageBitmap(image);
    }
    
    protected void updatePosition() {
        Matrix matrix = getImageMatrix();
        matrix.setTranslate(getXPosition(), getYPosition());
        setImageMatrix(matrix);
        invalidate();
    }

    public float getXPosition() {
        return topLeft.getX();
    }

    public float getYPosition() {
        return topLeft.getY();
    }

    public void setXYPosition(final float x, final float y) {
        topLeft.setX(x);
        topLeft.setY(y);

        updatePosition();
    }
    
    /**
     * Half the image width; a 300x200 image gives 150 here and 100 from getPy.
     */
    public int getPx() {
        return image.getWidth() / 2;
    }

    public int getPy() {
        return image.getHeight() / 2;
    }
}
