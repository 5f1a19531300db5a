/*
 * A blank view that covers its parent, consumes all touches so views below get none, and reports
 * each finger lift to an optional delegate.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ReadingDrawer extends View implements Drawer{
	public interface ReadingDrawerDelegate {
		public void readingDrawerClicked ();
	}
	
	ReadingDrawer (Context context, AttributeSet attrs) {
		// Passes a null delegate, so touches are still consumed but reported nowhere.
		this (context, (ReadingDrawerDelegate) null);
	}
	
	public ReadingDrawer(Context context, final ReadingDrawerDelegate delegate) {
		super(context);
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (delegate != null) {
						delegate.readingDrawerClicked();
					}
				}
				// Returning true for every action, the down included, is what makes the later lift
				// reach this listener.
				return true;
			}
		});
	}

	@Override
	public void removeAllViews() {
		Log.d("ReadingDrawer", "removeAllViews");
		if (getParent() instanceof ViewGroup) {
			((ViewGroup)getParent()).removeView(this);
		}
	}

	@Override
	public void addAllViews(ViewGroup parentVG) {
		Log.d("ReadingDrawer", "addAllViews");
		parentVG.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void bringSpotToFront() {
	}

	@Override
	public void bringTopToFront() {
	}

	/**
	 * Only this method reorders the view. The spot and top variants do nothing.
	 */
	@Override
	public void bringAdditionToFront() {
		Log.d("ReadingDrawer", "bringAdditionToFront");
		bringToFront();
	}	
	
	@Override
	public void finilize() {
		
	}
}
