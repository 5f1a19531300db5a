/*
 * A mutable pair of int colors. The constructor's textColor argument becomes the value that
 * getPrimaryColor returns.
 */
package com.alvovan.lib.common;

public class GameColors {

	private int mPrimaryColor;
	private int mBackgroundColor;
	
	public GameColors(int textColor, int backgroundColor) {
		mPrimaryColor = textColor;
		mBackgroundColor = backgroundColor;
	}
	
	public int getPrimaryColor() {
		return mPrimaryColor;
	}
	
	public void setPrimaryColor(int primaryColor) {
		mPrimaryColor = primaryColor;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		mBackgroundColor = backgroundColor;
	}
	
	
}
