/*
 * Gives a tween accessor get and set access to a View's alpha, and logs each set at debug level.
 */
package com.alvovan.lib.newdrawing.tween;

import android.util.Log;
import android.view.View;

public class ViewContainer {

	private View view;

	public ViewContainer(View imageView) {
		this.view = imageView;
	}
	
	public float getAlpha() {
		return view.getAlpha();
	}
	
	public void setAlpha(float alpha) {
		Log.d("ViewContainer", "alpha " + alpha);
		view.setAlpha(alpha);
	}
	
	
}
