/*
 * Shows three star images in a row near the parent's top-left corner as a score. The stars start
 * fully transparent and invisible. fadeIn tweens all three to full opacity, while setResult blinks
 * out the second and third stars when the result is too low for them. Every fade is kept in
 * containers until it completes, so fadeOut can kill those still running before fading all stars
 * to zero.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.alvovan.lib.R;
import com.alvovan.lib.newdrawing.tween.ImageViewContainer;
import com.alvovan.lib.newdrawing.tween.ImageViewContainerAccessor;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.Utils;

import java.util.ArrayList;

public class ResultDrawer implements Drawer {
	private ImageView star1;
	private ImageView star2;
	private ImageView star3;
	/**
	 * Gap between stars in raw pixels, not dp.
	 */
	private static final int OFFSET= 10;
	private int imageHeight;
	private int thirtyFiveDpInPixels;
	private int tenDpInPixels;
	private int imageWidth;
	private ArrayList<ImageViewContainer> containers = new ArrayList<ImageViewContainer>();
	
	public ResultDrawer (Context context, int canvasHeight) {
		tenDpInPixels = (int)Utils.convertDpToPixel(10, context);
		thirtyFiveDpInPixels = (int)Utils.convertDpToPixel(35, context);
		// Star height is 8% of the canvas. For example, a canvas 1000 px high gives 80 px, and on
		// a screen where 35dp is 70 px the cap below lowers it to 70.
		float height = canvasHeight * 0.08f;
		// star height is capped at 35dp
		if (!(height < thirtyFiveDpInPixels)) {
			height = thirtyFiveDpInPixels;
		}
		final Bitmap resource = ImageUtils.decodeResource(context.getResources(), R.drawable.star_score);
		// Width keeps the bitmap's aspect ratio. For example, a 100x50 bitmap at height 70 gets
		// width 100 * (70 / 50) = 140.
		imageWidth = (int) (resource.getWidth() * (height / resource.getHeight()));
		imageHeight = (int) height;
		final Bitmap resize = Bitmap.createScaledBitmap(resource, imageWidth, imageHeight, true);
		star1 = new ImageView(context);
		star1.setImageBitmap(resize);
		star1.setTag(this);
		star2 = new ImageView(context);
		star2.setImageBitmap(resize);
		star2.setTag(this);
		star3 = new ImageView(context);
		star3.setImageBitmap(resize);
		star3.setTag(this);
				
		star1.setAlpha(0.0f);
		star2.setAlpha(0.0f);
		star3.setAlpha(0.0f);
		star1.setVisibility(View.INVISIBLE);
		star2.setVisibility(View.INVISIBLE);
		star3.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void removeAllViews() {
		if (this.star1.getParent() instanceof ViewGroup)
			((ViewGroup)this.star1.getParent()).removeView(this.star1);
		if (this.star2.getParent() instanceof ViewGroup)
			((ViewGroup)this.star2.getParent()).removeView(this.star2);
		if (this.star3.getParent() instanceof ViewGroup)
			((ViewGroup)this.star3.getParent()).removeView(this.star3);
	}

	@Override
	public void addAllViews(ViewGroup parentVG) {
		// Star i (0 to 2) gets a left margin of 35dp + i * (imageWidth + OFFSET) and a top margin
		// of 10dp. With 35dp = 70 and width 40 the left edges are 70, 120 and 170.
		FrameLayout.LayoutParams layout1 = new FrameLayout.LayoutParams(imageWidth, imageHeight);
		layout1.setMargins(thirtyFiveDpInPixels, tenDpInPixels, 0, 0);
		parentVG.addView(this.star1, layout1);
		
		FrameLayout.LayoutParams layout2 = new FrameLayout.LayoutParams(imageWidth, imageHeight);;
		layout2.setMargins(thirtyFiveDpInPixels + OFFSET + imageWidth, tenDpInPixels, 0, 0);
		parentVG.addView(this.star2, layout2);
		
		FrameLayout.LayoutParams layout3 = new FrameLayout.LayoutParams(imageWidth, imageHeight);
		layout3.setMargins(thirtyFiveDpInPixels + OFFSET * 2 + imageWidth * 2, tenDpInPixels, 0, 0);
		parentVG.addView(this.star3, layout3);
	}

	@Override
	public void bringSpotToFront() {
	}

	@Override
	public void bringTopToFront() {
	}

	@Override
	public void bringAdditionToFront() {
		this.star1.bringToFront();
		this.star2.bringToFront();
		this.star3.bringToFront();
	}	
	
	@Override
	public void finilize() {
		
	}

	
	/**
	 * Each star above the result blinks. Three plays of 0.5 (to 0.4, back, to 0.4) leave it at 0.4
	 * opacity. A result of 0 or less acts like 1, and 3 or more changes nothing. The first star is
	 * never touched.
	 */
	public void setResult (int result, final TweenManager tweenManager) {
		if (result<2)
			fadeImage(this.star2, 2, 0.4f, tweenManager);
		if (result<3)
			fadeImage(this.star3, 2, 0.4f, tweenManager);
	}
	
	public void fadeOut (final TweenManager tweenManager) {
		// Kills every fade still tracked so none can fight the fade-out, then forgets them.
		ArrayList<ImageViewContainer> cont = new ArrayList<ImageViewContainer>(containers);
		for (ImageViewContainer container : cont) {
			tweenManager.killTarget(container);
		}
		containers.clear();
		fadeImage(this.star1, 0, 0.0f, tweenManager);
		fadeImage(this.star2, 0, 0.0f, tweenManager);
		fadeImage(this.star3, 0, 0.0f, tweenManager);
	}
	
	public void fadeIn (final TweenManager tweenManager) {
		fadeImage(this.star1, 0, 1.0f, tweenManager);
		fadeImage(this.star2, 0, 1.0f, tweenManager);
		fadeImage(this.star3, 0, 1.0f, tweenManager);
	}
	
	/**
	 * Each play lasts 0.5, and repeatCount adds that many back-and-forth repeats with no delay.
	 * The container is tracked from the start until the tween completes.
	 */
	private void fadeImage(ImageView image, int repeatCount, float target, final TweenManager tweenManager) {
		final ImageViewContainer container1 = new ImageViewContainer();
		container1.setImageView(image);
		Tween.to(container1, ImageViewContainerAccessor.OPACITY, 0.5f).target(target).repeatYoyo(repeatCount, 0).setCallback(new TweenCallback() {
			
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				if (type == TweenCallback.COMPLETE) {
					containers.remove(container1);
				}
				
			}
		}).start(tweenManager);
		containers.add(container1);
	}
}
