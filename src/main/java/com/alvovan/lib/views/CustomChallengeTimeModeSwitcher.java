/*
 * Wraps an inflated RadioGroup with activity and game options and mirrors the checked option in
 * mIsActivityMode. Taps go through the group's checked-change listener, which updates the flag and
 * calls the matching OnOptionChangeListener method. checkActivity and checkGlobal set both the
 * flag and the radio selection from code.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.alvovan.lib.R;

public class CustomChallengeTimeModeSwitcher extends FrameLayout {

	private OnOptionChangeListener mOnOptionChangeListener;
	
	private RadioGroup mRadioGroup;
	/**
	 * Starts true whatever option the layout marks as checked.
	 */
	private boolean mIsActivityMode = true;
	
	public boolean isIsInActivityMode() {
		return mIsActivityMode;
	}
	
	public CustomChallengeTimeModeSwitcher(Context context) {
		super( context );
		init(context);
	}

	public CustomChallengeTimeModeSwitcher(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CustomChallengeTimeModeSwitcher(Context context,
			AttributeSet attrs) {

		super(context, attrs);
		init(context);
	}
	
	public void setOnOptionChangeListener( OnOptionChangeListener onOptionListener ){
		this.mOnOptionChangeListener = onOptionListener;
	}
	
	/**
	 * RadioGroup.check fires onCheckedChanged when the selection actually changes, so a registered
	 * listener hears about programmatic changes too.
	 */
	public void checkActivity(){
		mIsActivityMode = true;
		mRadioGroup.check(R.id.activity);
	}
	
	public void checkGlobal(){
		mIsActivityMode = false;
		mRadioGroup.check(R.id.game);
	}

	private void init(Context context){
		// Inflated with no parent and added afterwards; the layout's root must be a RadioGroup or
		// this cast fails.
		mRadioGroup = (RadioGroup) inflate( context, R.layout.custom_challenge_time_switcher, null );
		mRadioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Without a listener, taps leave the flag unchanged; only checkActivity and
				// checkGlobal set it then.
				if( mOnOptionChangeListener != null  ){
					if( checkedId == R.id.game ){
						mIsActivityMode=false;
						mOnOptionChangeListener.onGameOptionSelected();
					}else if (checkedId == R.id.activity) {
						mIsActivityMode=true;
						mOnOptionChangeListener.onActivityOptionSelected();
					}
				}
			}
		});
		this.addView(mRadioGroup);
	}

	public interface OnOptionChangeListener{

		public void onActivityOptionSelected();
		public void onGameOptionSelected();
		
	}
}
