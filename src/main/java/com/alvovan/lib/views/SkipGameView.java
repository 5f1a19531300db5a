/*
 * Implements a two-step skip control: a RelativeLayout with a hidden label and an arrow, drawn on
 * a rounded GradientDrawable. The first handleOnSkipClick selects it, which shows the label,
 * switches to the selected color and starts a 3-second Handler timer that reverts it. A second
 * call within that window unselects it and passes the click on to the supplied listener. enable
 * and disable switch whether clicks are handled and change the opacity of the children and the
 * background.
 */
package com.alvovan.lib.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.utils.Utils;

public class SkipGameView extends RelativeLayout {

	/**
	 * Colors are resolved in field initializers, which run before the constructor body, so init
	 * can use them.
	 */
	private final int UNSELECTED_COLOR = getResources().getColor(
			R.color.play_game_controls_background_color);
	private final int SELECTED_COLOR = getResources().getColor(
			R.color.next_game_button_selected_background_color);
	private static final int CHANGE_STATE_DELAY = 3000;

	private TextView mLabel;
	private ArrowView mArrowView;
	private Handler mChangeStateTimer;
	private Runnable mChangeStateTimerTask;
	private GradientDrawable mBackground;
	/**
	 * Holds the state that handleOnSkipClick compares against SELECTED_COLOR. It starts at 0
	 * because init never sets it.
	 */
	private int mCurrentColor;
	private boolean mIsEnabled = true;

	public SkipGameView(Context context) {
		super(context);
		init(context);
	}

	public SkipGameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SkipGameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void changeBackGroundColor(int color) {
		mBackground.setColor(color);
		mCurrentColor = color;
	}

	private void init(Context context) {
		mBackground = new GradientDrawable();
		int roundRadius = (int) Utils.convertDpToPixel(3, getContext());
		mBackground.setColor(UNSELECTED_COLOR);
		mBackground.setCornerRadius(roundRadius);

		mLabel = new TextView(context);
		mLabel.setVisibility(View.GONE);
		// The label needs a view id so the arrow's RIGHT_OF rule can refer to it.
		int labelId = mLabel.hashCode();
		mLabel.setId(labelId);
		// Doubles the default size and sets it in pixels, so the value is not scaled again.
		float textSize = 2 * mLabel.getTextSize();
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		mLabel.setTextColor(Color.WHITE);
		mLabel.setBackgroundColor(Color.TRANSPARENT);
		mLabel.setText(getResources().getString(R.string.next_game_label));

		LayoutParams labelLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelLayoutParams.addRule(CENTER_VERTICAL);
		int sideMargin = (int) Utils.convertDpToPixel(5, context);
		labelLayoutParams.leftMargin = sideMargin;
		addView(mLabel, labelLayoutParams);

		mArrowView = new ArrowView(context);
		mArrowView.setBackgroundColor(Color.TRANSPARENT);
		int size = (int) getResources().getDimension(
				R.dimen.game_side_control_size);
		LayoutParams arrowLayoutParams = new LayoutParams(size, size);
		arrowLayoutParams.addRule(RIGHT_OF, labelId);
		arrowLayoutParams.addRule(CENTER_VERTICAL);
		addView(mArrowView, arrowLayoutParams);

		// The background is applied in a posted runnable, after the current message has been
		// handled. setBackground is used on Jelly Bean and later, and the deprecated call on older
		// SDKs.
		post(new Runnable() {
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					setBackground(mBackground);
				} else {
					setBackgroundDrawable(mBackground);
				}
			}
		});

	}

	public void handleOnSkipClick(OnClickListener clickListener) {
		if (mIsEnabled) {
			// For example, the first call selects; a second call within 3000 ms unselects and
			// calls onClick. After a timeout, the next call selects again.
			if (mCurrentColor != SELECTED_COLOR) {
				select();
			} else {
				unselect();
				if (clickListener != null) {
					clickListener.onClick(this);
				}
			}
		}
	}

	private void unselect() {
		// Does nothing when the control is already unselected. Removing the pending callbacks
		// keeps a stale revert from firing after the state has been reset.
		if (mChangeStateTimer != null || mChangeStateTimerTask != null) {
			mLabel.setVisibility(View.GONE);
			changeBackGroundColor(UNSELECTED_COLOR);
			mChangeStateTimer.removeCallbacksAndMessages(null);
			mChangeStateTimerTask = null;
			mChangeStateTimer = null;
		}
	}

	private void select() {
		// Only acts when not already selected. The new Handler posts to the looper of the calling
		// thread.
		if (mChangeStateTimer == null || mChangeStateTimerTask == null) {
			mLabel.setVisibility(View.VISIBLE);
			changeBackGroundColor(SELECTED_COLOR);
			mChangeStateTimer = new Handler();
			mChangeStateTimerTask = new Runnable() {
				@Override
				public void run() {
					unselect();
				}
			};
			mChangeStateTimer.postDelayed(mChangeStateTimerTask,
					CHANGE_STATE_DELAY);
		}
	}

	private void animateOpacity(boolean enabled) {
		// Children use alpha 1.0 or 0.5, and the background uses 255 or 130 on its 0 to 255 scale.
		final float opacity = enabled ? 1.0f : 0.5f;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setAlpha(opacity);
		}
		mBackground.setAlpha(enabled ? 255 : 130);
	}

	public void disable() {
		mIsEnabled = false;
		animateOpacity(mIsEnabled);
	}

	public void enable() {
		mIsEnabled = true;
		animateOpacity(mIsEnabled);
	}

}
