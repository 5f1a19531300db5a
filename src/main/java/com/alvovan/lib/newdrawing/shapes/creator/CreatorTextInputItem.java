/*
 * A text-input item for creator mode that shows a done or edit button, depending on whether the
 * shape is complete for text input. It also replaces the shape top with a read-only text field
 * that shows the first stored answer. initTextInputView builds the field's container, sized to the
 * shape bitmap, at the top's original position, fades it in and hides the top. A touch on the
 * field is forwarded to the ITouchDelegate with this item's mutable shape state. addAllViews
 * records the parent view, and removeAllViews uses it, so views must be added before they are
 * removed.
 */
package com.alvovan.lib.newdrawing.shapes.creator;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alvovan.lib.R;
import com.alvovan.lib.newdrawing.shapes.ShapeTop;
import com.alvovan.lib.newdrawing.shapes.drawers.TextInputItem;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.AutoResizeEditText;

import java.util.ArrayList;

public class CreatorTextInputItem extends TextInputItem {
	public ShapeButton button;
	private MutableShapeState mShapeState;
	private ViewGroup mParent;
	
	/**
	 * Receives the shape state whenever the text field is pressed.
	 */
	public interface ITouchDelegate{
		void onTouch(MutableShapeState shapeState);
	}
	
	private ITouchDelegate mTouchDelegate;

	public CreatorTextInputItem(Context context, MutableShapeState shapeState, float scale,
			View.OnClickListener buttonClickListener, final CreatorSoundboardItem.ButtonAnimator animator) {
		super(context, shapeState, scale);
		
		mShapeState = shapeState;
		
		if(shapeState.getShape().isCompletedForTextInput()) {
			button = ShapeButton.createDoneButton(context, shapeState, shapeState.getTopRightPoint(), buttonClickListener, scale);
		}else {
			button = ShapeButton.createEditButton(context, shapeState, shapeState.getTopRightPoint(), buttonClickListener, scale);
		}
		
		mTop.setAlpha(1f);
		mTop.delegate = new ShapeTop.ShapeTopDelegate() {
			
			@Override
			public void shapeTopUpdatePosition(ShapeTop shapeTop) {
				button.updatePosition();
			}
			
			@Override
			public void shapeTopTouchUp(ShapeTop shapeTop) {
				animator.runButtonAnimation(button);
			}
		};
	}
	
	@Override
	public void setTextAnswer(ShapeState shapeState) {
		// Nothing is shown when the view has not been built, the state is null or there are no
		// answers; otherwise only the first answer is shown.
		if(mInputView != null && shapeState != null){
			ArrayList<String> textAnswers = shapeState.getShape().getTextInputAnswers();
			if(textAnswers != null && !textAnswers.isEmpty()){
				mInputView.setText(textAnswers.get(0));
			}
		}
	}
	
	@Override
	public void initTextInputView(ViewGroup parentView) {		
		// The container takes the pixel size of the shape bitmap, so it covers the same area as
		// the hidden shape top.
		int textAreaWidth = mTop.getShapeState().getShapeBitmap().getWidth();
		int textAreaHeight = mTop.getShapeState().getShapeBitmap().getHeight();
		FrameLayout.LayoutParams flayoutParams = new FrameLayout.LayoutParams(textAreaWidth, textAreaHeight);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		int paddinginDP = 5;
		// 5 dp converted to pixels serves as the field's margin on all four sides and as its left
		// padding.
		int paddingInPx = (int) Utils.convertDpToPixel((float) paddinginDP, parentView.getContext());
		layoutParams.setMargins(paddingInPx, paddingInPx, paddingInPx, paddingInPx);
		layoutParams.gravity = Gravity.CENTER;
		mTextContainer = new LinearLayout(mTop.getContext());
		mInputView = new AutoResizeEditText(parentView.getContext());
		mInputView.setSingleLine();
		mInputView.setTextColor(Color.BLACK);
		// TYPE_NULL gives the field no text class, so the soft keyboard is not offered for typing
		// into it.
		mInputView.setInputType(InputType.TYPE_NULL);
		mInputView.setGravity(Gravity.CENTER);
		mTextContainer.setAlpha(0f);
		mInputView.setPadding(paddingInPx, 0, 0, 0);
		mInputView.setImeActionLabel(mInputView.getResources().getString(R.string.done), EditorInfo.IME_ACTION_DONE);
		parentView.addView(mTextContainer, flayoutParams);
		mTextContainer.addView(mInputView, layoutParams);		
		mInputView.setBackgroundColor(0);
		mTextContainer.setBackgroundResource(R.drawable.textfield_bg_wh);
		// The container is placed at the top's original position rather than its current one.
		mTextContainer.setX(mTop.getOriginalXPosition());
		mTextContainer.setY(mTop.getOriginalYPosition());
		mTextContainer.animate().alpha(1).setDuration(500).start();
		// The top is hidden so that the fading-in text field takes its place on screen.
		mTop.setVisibility(View.GONE);
		mTextContainer.bringToFront();
		setTextAnswer(mTop.getShapeState());
		mInputView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On press, the parent is asked not to intercept the gesture and the delegate is
				// told; on release, interception is allowed again.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
					if (mTouchDelegate != null) {
						mTouchDelegate.onTouch(mShapeState);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.getParent().requestDisallowInterceptTouchEvent(false);
				}
				// Returning false lets the text field still handle the event itself.
				return false;
			}
		});
	}
	
	public void setTouchDelegate(ITouchDelegate delegate){
		mTouchDelegate = delegate;
	}
	
	public ShapeButton getButton() {
		return button;
	}
	
	@Override
	public ShapeState getShapeState(){
		// Returns the mutable state saved in the constructor.
		return mShapeState;
	}
	
	@Override
	public void removeAllViews() {
		// mParent is only set in addAllViews; before that call it is null, so this needs
		// addAllViews to have run first.
		mParent.removeView(mTop);
		mParent.removeView(mTextContainer);
		mParent.removeView(button);
	}
	
	@Override
	public void addAllViews(ViewGroup parentView) {
		super.addAllViews(parentView);
		// Remembered for removeAllViews, which removes the top, the text container and the button
		// from this parent.
		mParent = parentView;
		parentView.addView(button);
		button.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	public void bringAdditionToFront() {
		if(button != null){
			button.bringToFront();
		}
	}
}
