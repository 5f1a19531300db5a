/*
 * Challenge-mode answer drawer in which any wrong touch disables the answer view, and only a wrong
 * touch-down plays the wrong-answer animation.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.Polygon;

public class QuestionAnswerDrawerForChallengeMode extends QuestionAnswerDrawer{

	public QuestionAnswerDrawerForChallengeMode(Context context, Pair<Bitmap, Bitmap> bitmapPair,
			Point offset, Polygon polygon) {
		super(context, bitmapPair, offset, polygon);
	}

	@Override
	protected void handleWrongAnswer(int x, int y, boolean down) {
		// This runs for every wrong touch, moves and lifts included, before the down check.
		setEnabled(false);
		if (down) wrongAnswer();
	}
}
