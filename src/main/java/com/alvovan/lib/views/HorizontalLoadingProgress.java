/*
 * Draws a horizontal bar: a light gray full-width line with a progress line over it from the left
 * edge, scaled to progress out of 100. Paints are set up on each size change, using a resource
 * colour and a 5dp stroke. incrementProgress and setProgress request a redraw by sending an empty
 * message to a Handler whose handleMessage calls invalidate; resetCount calls invalidate directly.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.alvovan.lib.R;
import com.alvovan.lib.utils.Utils;

public class HorizontalLoadingProgress extends View {

	private int mLineWidth = 20;
	private int mProgressColor = Color.WHITE;
	private Paint mProgressPaint;
	private int mBackgroundColor = Color.LTGRAY;
	private Paint mBackgroundPaint;


	/**
	 * A Handler built with no Looper argument binds to the looper of the thread that created the
	 * view, so invalidate runs on that thread.
	 */
	private Handler spinHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			invalidate();
		}
	};

	private static final int PROGRESS_LIMIT = 100;

	public HorizontalLoadingProgress(Context context) {
		super(context);
		mProgressPaint = new Paint();
		mBackgroundPaint = new Paint();
	}
	
	public HorizontalLoadingProgress(Context context, AttributeSet attr) {
		super(context, attr);
		mProgressPaint = new Paint();
		mBackgroundPaint = new Paint();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Paints get their colour, width and style only here, so any draw before the first size
		// change uses default paints.
		init();
		invalidate();
	}

	private void init(){
		mProgressColor = getContext().getResources().getColor(R.color.loading_screen_gray);
		mLineWidth = (int) Utils.convertDpToPixel(5, getContext());
		
		mProgressPaint.setColor(mProgressColor);
		mProgressPaint.setAntiAlias(true);
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStrokeWidth(mLineWidth);
		mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
		
		mBackgroundPaint.setColor(mBackgroundColor);
		mBackgroundPaint.setAntiAlias(true);
		mBackgroundPaint.setStyle(Paint.Style.STROKE);
		mBackgroundPaint.setStrokeWidth(mLineWidth);
		mBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect bounds = canvas.getClipBounds(); 
		canvas.drawLine(bounds.left,bounds.centerY(),bounds.right,bounds.centerY(),mBackgroundPaint);
		
		// Uses getWidth rather than the bounds, multiplying before dividing: a 300px width at
		// progress 40 gives p = 120.
		int p = getWidth() * progress / PROGRESS_LIMIT;
		canvas.drawLine(bounds.left,bounds.centerY(),p,bounds.centerY(),mProgressPaint);
	}

	/**
	 * incrementProgress keeps this within 0..100, but setProgress stores any value unchanged.
	 */
	int progress = 0;
	
	public void resetCount() {
		progress = 0;
		invalidate();
	}

	public void incrementProgress() {
		progress++;
		// Progress 100 draws the full width; the next call passes 100 and wraps to 0.
		if (progress > PROGRESS_LIMIT) {
			progress = 0;
		}
		spinHandler.sendEmptyMessage(0);
	}
	
	public void setProgress(int value) {
		progress = value;
		spinHandler.sendEmptyMessage(0);
	}

}
