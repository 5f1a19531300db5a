/*
 * Adapts a QuestionAnswer for tweening of position, matrix scale and alpha. Position reads and
 * writes go straight to the answer. Scaling rebuilds the image matrix around the pivot copied from
 * the answer at construction.
 */
package com.alvovan.lib.newdrawing.tween;

import android.graphics.Matrix;
import android.util.Log;

import com.alvovan.lib.newdrawing.shapes.QuestionAnswer;

public class QuestionAnswerContainer {

	private QuestionAnswer questionAnswer;
	float px = 0.0f;
	float py = 0.0f;

	public QuestionAnswerContainer(QuestionAnswer answer) {
		questionAnswer = answer;
		
		px = questionAnswer.getPx();
		py = questionAnswer.getPy();
		// Logs the cached pivot at error level on every construction.
		Log.e("ViewContainer", "setImageView " + px  + " : " + py);
	}

	public float getX() {
		return questionAnswer.getXPosition();
	}

	public float getY() {
		return questionAnswer.getYPosition();
	}
	
	public void setXY(float x, float y) {
		questionAnswer.setXYPosition(x, y);
	}
	
	/**
	 * Reads only MSCALE_X, treating the scale as uniform.
	 */
	public float getScale() {
		float[] f = new float[9];
		questionAnswer.getImageMatrix().getValues(f);		
		return f[Matrix.MSCALE_X];
	}
	
	public float getAlpha() {
		return questionAnswer.getAlpha();
	}
	
	public void setScale(float scale) {
		// Position is divided by scale because postScale multiplies the translation back. With
		// scale 2, x 100 and px 40, the translation is 50, and the origin ends at 2·(50−40)+40 =
		// 60.
		float x = getX()/scale;
		float y = getY()/scale;
		Matrix matrix = questionAnswer.getImageMatrix();
		
		matrix.setTranslate(x, y);
		matrix.postScale(scale, scale, px, py);
		questionAnswer.setImageMatrix(matrix);
		questionAnswer.invalidate();
		
	}
	
	public void setScaleAndAlpha(float scale, float alpha) {
		setScale(scale);
		questionAnswer.setAlpha(alpha);

	}
	
	public void setAlpha(float alpha) {
		questionAnswer.setAlpha(alpha);
	}
	
}
