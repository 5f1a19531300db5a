/*
 * Stacks sticker views in a RelativeLayout, with child index 0 used as the background slot and
 * index 1 as the foreground slot. The gotbackground flag records that index 0 already holds a
 * background, so a new background replaces it instead of stacking under it. When the first
 * ordinary child arrives and no background exists, a white full-size ImageView is inserted at
 * index 0 first. Async setters defer the insertion until the sticker reports an image change.
 */
package com.alvovan.lib.artist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ArtistView extends RelativeLayout {

	/**
	 * Index of the background layer; every removal and insertion of a background uses it.
	 */
	private static final int FIRST_POSITION = 0;
	private ImageView defultBackground;
	private StickerImage mBackground;
	private boolean gotbackground = false;
	@SuppressWarnings("unused")
	private boolean gotforeground = false;
	@SuppressWarnings("unused")
	private View foreground = null;
	private static final String TAG = "ArtistView";

	public ArtistView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public void setAsyncBackgroundSticker(StickerImage sticker){
		mBackground = sticker;
		mBackground.setOnImageChangeListener(new StickerImage.OnImageChangeListner(){

			@Override
			public void onImageChanged(StickerImage sticker) {
				sticker.setScaleType(ImageView.ScaleType.FIT_XY);
				// The image-change callback can fire several times, so the previous background at
				// index 0 is removed first to keep a single background layer.
				if (gotbackground) {

					removeViewAt(FIRST_POSITION);
				}

				addView(sticker,FIRST_POSITION);

				gotbackground = true;	
			}
		});
	}

	@SuppressLint("NewApi")
	public void setAsyncForegroundSticker(StickerImage sticker){
		mBackground = sticker;
		mBackground.setOnImageChangeListener(new StickerImage.OnImageChangeListner(){

			@Override
			public void onImageChanged(StickerImage sticker) {
				sticker.setScaleType(ImageView.ScaleType.FIT_XY);
				if (foreground != null) {
					removeView(foreground);
				}
				foreground = sticker;
				// Index 1 places the foreground directly above the background slot and below later
				// children.
				addView(sticker,1);
				gotforeground = true;	
			}
		});
	}

	@Override
	public void addView(View child) {
		if (gotbackground == false) {
			defultBackground = new ImageView(getContext());	
			defultBackground.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			defultBackground.setBackgroundColor(Color.WHITE);
			// The flag must be set before the recursive addView call, or that call would see no
			// background and insert another white view without end.
			gotbackground = true;	
			addView(defultBackground,FIRST_POSITION);
		}
		super.addView(child);
	}

	@Override
	public void addView(View child, int index) {
		// With index 0 the child itself becomes the bottom layer, so no white default is added;
		// the flag stays false in that case.
		if ((gotbackground == false)&& (index > 0)) {

			defultBackground = new ImageView(getContext());	
			defultBackground.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			defultBackground.setBackgroundColor(Color.WHITE);
			gotbackground = true;	
			addView(defultBackground,FIRST_POSITION);
		}
		super.addView(child,index);
	}

	@SuppressLint("NewApi")
	public void setBackgroundSticker(StickerImage sticker){
		Log.i(TAG, "setBackgroundSticker");
		mBackground = sticker;
		sticker.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (gotbackground) {

			removeViewAt(FIRST_POSITION);
		}

		addView(sticker,FIRST_POSITION);

		gotbackground = true;
	}

}
