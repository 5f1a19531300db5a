/*
 * A TextView that sets its typeface from the asset "font-medium.ttf" in every constructor, so
 * inflated and code-built instances share the font.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class ChallengeFinishPopupTextView extends TextView {

	
	public ChallengeFinishPopupTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface();
	}
	
	public ChallengeFinishPopupTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface();
	}

	public ChallengeFinishPopupTextView(Context context) {
		super(context);
		setTypeface();
	}

	/**
	 * Creates a new Typeface from assets on each call, so every instance loads its own copy.
	 */
	private void setTypeface(){
		setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font-medium.ttf"));
	}
}
