/*
 * A soundboard item for creator mode with one button at the shape's top-right point. The button is
 * a done button if the shape is already complete for the soundboard and an edit button otherwise.
 * The top's delegate moves the button whenever the top moves and passes the button to the caller's
 * ButtonAnimator on touch-up. The add and remove overrides keep the button's membership in the
 * parent in step with the superclass views.
 */
package com.alvovan.lib.newdrawing.shapes.creator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvovan.lib.newdrawing.shapes.ShapeStateArea;
import com.alvovan.lib.newdrawing.shapes.ShapeTop;
import com.alvovan.lib.newdrawing.shapes.drawers.SoundboardItem;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;

public class CreatorSoundboardItem extends SoundboardItem {
	/**
	 * Supplied by the caller so it can animate the button after the user lifts a finger from the
	 * shape.
	 */
	public interface ButtonAnimator {
		public void runButtonAnimation(ShapeStateArea button);
	}
	
	public ShapeButton button;

	public CreatorSoundboardItem(Context context, MutableShapeState shapeState, float scale,
			View.OnClickListener buttonClickListener, final ButtonAnimator animator) {
		super(context, shapeState, scale);
		
		if (shapeState.getShape().isCompletedForSoundboard()) {
			// The button type is fixed here; if completion changes later, this item does not swap
			// the button.
			button = ShapeButton.createDoneButton(context, shapeState, shapeState.getTopRightPoint(), buttonClickListener, scale);
		} else { //not completed yet: show the edit button
			button = ShapeButton.createEditButton(context, shapeState, shapeState.getTopRightPoint(), buttonClickListener, scale);
		}
				
		// The top is forced to full opacity so the shape is fully visible while it is being
		// edited.
		top.setAlpha(1f);
		top.delegate = new ShapeTop.ShapeTopDelegate() {
			
			@Override
			public void shapeTopUpdatePosition(ShapeTop shapeTop) {
				button.updatePosition();
			}
			
			@Override
			public void shapeTopTouchUp(ShapeTop shapeTop) {
				animator.runButtonAnimation(button);
			}
		};	}
	
	public ShapeButton getButton() {
		return button;
	}
	
	@Override
	public void removeAllViews() {
		super.removeAllViews();
		// Detaching only happens when the button has a ViewGroup parent, so removal before adding
		// does nothing for it.
		if (button.getParent() instanceof ViewGroup) {
			((ViewGroup) button.getParent()).removeView(button);
		}
	}
	
	@Override
	public void addAllViews(ViewGroup parentView) {
		super.addAllViews(parentView);
		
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
