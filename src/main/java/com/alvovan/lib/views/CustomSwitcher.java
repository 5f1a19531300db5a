/*
 * A toggle switch built from an inflated layout: a circle that slides along x and two background
 * ovals that crossfade between the off and on looks. A click flips mChecked, runs the slide and
 * crossfade through onClickView, then notifies the listener; setChecked does the same without
 * notifying. While either slide animator or a crossfade is running, clicks are ignored and
 * onClickView returns at once.
 */
package com.alvovan.lib.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvovan.lib.R;

public class CustomSwitcher extends RelativeLayout {
	private View mBackgroundOvalOn;
	private View mBackgroundOvalOff;

	private View mToggleCircle;

	private ObjectAnimator mOaRight;
	private ObjectAnimator mOaLeft;
	private boolean mChecked;
	private int mDimen;

	/**
	 * Set by crossfadeViews and cleared only when the fading-out view's animation ends.
	 */
	private boolean mCrossfadeRunning;

	private IOnCheckedChangeListener mIOnCheckedChangeListener;

	public CustomSwitcher(Context context) {
		this(context, null);
	}

	public CustomSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.settings_toggle, this, true);

		// Lets the circle draw outside this layout's bounds while it slides.
		setClipChildren(false);

		mBackgroundOvalOff = findViewById(R.id.background_oval_off);
		mBackgroundOvalOn = findViewById(R.id.background_oval_on);
		mToggleCircle = findViewById(R.id.toggleCircle);

		mDimen = getResources().getDimensionPixelSize(
				R.dimen.settings_toggle_width);

		// Both animators run in 250 ms between x=0 and half the settings_toggle_width dimension; a
		// 60px width slides the circle between 0 and 30.
		mOaLeft = ObjectAnimator.ofFloat(mToggleCircle, "x",
				mDimen / 2, 0).setDuration(250);
		mOaRight = ObjectAnimator.ofFloat(mToggleCircle, "x",
				0, mDimen / 2).setDuration(250);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click during any animation is dropped, so neither the state nor the listener
				// changes.
				if (mOaLeft.isRunning() || mOaRight.isRunning() || mCrossfadeRunning) {
					return;
				}
				if (mChecked) {
					mChecked = false;
				} else {
					mChecked = true;
				}
				onClickView();

				if (mIOnCheckedChangeListener != null) {
					// The cast holds because the click listener is registered on this view.
					mIOnCheckedChangeListener.onCheckedChanged((CustomSwitcher)v,
							mChecked);
				}
			}
		});
	}
	
	public boolean isChecked(){
		return mChecked;
	}
	
	/**
	 * Acts only on a real change and does not call the listener.
	 */
	public void setChecked(boolean checked){
		if(mChecked!=checked){
			this.mChecked = checked;
			onClickView();
		}
	}
	
	/**
	 * end is shown at alpha 0 before fading in; begin is set to GONE when its fade ends, leaving
	 * one oval visible.
	 */
	private void crossfadeViews(final View begin, final View end,
			int duration) {
		mCrossfadeRunning = true;

		end
		.setAlpha(0);
		end.setVisibility(View.VISIBLE);
		end.animate()
		.alpha(1)
		.setDuration(duration)
		.setListener(null);

		begin.animate()
		.alpha(0).setDuration(duration)
		.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				begin.setVisibility(View.GONE);
				mCrossfadeRunning = false;
			}
		});
	}

	public void setOnCheckedChangeListener(IOnCheckedChangeListener onclickListener) {
		this.mIOnCheckedChangeListener = onclickListener;
	}

	private void onClickView() {
		if (mOaLeft.isRunning() || mOaRight.isRunning() || mCrossfadeRunning) {
			return;
		}

		// Turning off crossfades in 110 ms and turning on in 400 ms, while the slide takes 250 ms
		// either way; the assignments to mChecked keep the value it already had.
		if (!mChecked) {
			mOaLeft.start();
			crossfadeViews(mBackgroundOvalOn, mBackgroundOvalOff, 110);
			mChecked = false;
		} else {
			mOaRight.start();
			crossfadeViews(mBackgroundOvalOff, mBackgroundOvalOn, 400);
			mChecked = true;
		}
	}

	public interface IOnCheckedChangeListener {
		public void onCheckedChanged(CustomSwitcher customSwitcher, boolean checked);
	}
}
