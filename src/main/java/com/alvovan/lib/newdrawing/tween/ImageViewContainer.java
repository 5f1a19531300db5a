/*
 * Wraps an ImageView so its image matrix and alpha can be tweened. Getters read translation, scale
 * and angle back out of the matrix. Each setter rebuilds the matrix with a set* call, so it
 * discards whatever transform the previous setter applied. setImageView must run before any other
 * method. It also stores half the bitmap size as the pivot that setScaleAndPosition scales around.
 */
package com.alvovan.lib.newdrawing.tween;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewContainer {

	private ImageView view;
	/**
	 * Half the bitmap width and height, found by integer division (a 101-pixel width gives 50).
	 * Both stay 0 when the drawable is not a BitmapDrawable or has no bitmap.
	 */
	float px = 0.0f;
	float py = 0.0f;

	public void setImageView(ImageView view) {
		this.view = view;

		Drawable drawable = view.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null) {
				px = bitmap.getWidth() / 2;
				py = bitmap.getHeight() / 2;
			}
		}

	}
	
	public float getX() {
		float[] f = new float[9];
		view.getImageMatrix().getValues(f);
		return f[Matrix.MTRANS_X];
	}
	
	public float getY() {
		float[] f = new float[9];
		view.getImageMatrix().getValues(f);
		return f[Matrix.MTRANS_Y];
	}
	
	public void setXY(float x, float y) {
		Matrix matrix = view.getImageMatrix();		
		// setTranslate resets scale and rotation, so only the translation is left.
		matrix.setTranslate(x, y);
		view.setImageMatrix(matrix);
		view.invalidate();
	}
	
	public float getAlpha() {
		return view.getAlpha();
	}
	
	public float getScaleX() {
		float[] f = new float[9];
		view.getImageMatrix().getValues(f);
		return f[Matrix.MSCALE_X];
	}
	
	public float getScaleY() {
		float[] f = new float[9];
		view.getImageMatrix().getValues(f);
		
		
		return f[Matrix.MSCALE_Y];
	}
	
	public void setAlpha(float alpha) {
		view.setAlpha(alpha);
	}
	
	public void setScaleAndPosition(float scale, float x, float y) {
		Matrix matrix = view.getImageMatrix();
		matrix.setScale(scale, scale);

		// Shifts the origin so the bitmap centre stays at (x+px, y+py). With scale 0.5 and px 50,
		// x grows by 25, and the scaled centre lands at 25+x+25.
		x += px * (1.0f - scale);
		y += py * (1.0f - scale);
		matrix.postTranslate(x, y);
		view.setImageMatrix(matrix);
		view.invalidate();
		
	}
	
	
	public float getAngle() {		
		float[] f = new float[9];
		view.getImageMatrix().getValues(f);

		// For a rotation by θ at uniform scale s, MSKEW_Y is s·sinθ and MSCALE_X is s·cosθ, so
		// atan2 recovers θ. Rounding means 30.4° reads back as 30.
		double radian = Math.atan2( f[Matrix.MSKEW_Y], f[Matrix.MSCALE_X] );
		float angle = Math.round( radian * (180 / Math.PI) ); //rad to deg, rounded to whole number

		return angle;
	}

	public void setAngle(float angle) {
		Matrix matrix = view.getImageMatrix();
		// Pivots on the view's centre rather than the bitmap pivot, and drops any translation or
		// scale.
		matrix.setRotate(angle, view.getWidth()/2, view.getHeight()/2);
		view.setImageMatrix(matrix);
		view.invalidate();
	}
	
	public void setXYandRotation(float x, float y, float angle) {
		Matrix matrix = view.getImageMatrix();
		// Rotates about the origin first and then translates, so any scale is lost.
		matrix.setRotate(angle);
		matrix.postTranslate(x, y);
		view.setImageMatrix(matrix);
		view.invalidate();
	}
}
