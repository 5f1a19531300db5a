/*
 * A puzzle item for creator mode that pairs its shape with a done button anchored at the shape's
 * top-right point. createShapeTop builds a CreatorMovingShapeTop whose delegate moves the button
 * each time the top reports a position update. The constructor then creates the button and hands
 * it to that top, so raising the top also raises the button. addAllViews and removeAllViews add
 * and detach the button along with the superclass views.
 */
package com.alvovan.lib.newdrawing.shapes.creator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvovan.lib.newdrawing.shapes.MovingShapeTop;
import com.alvovan.lib.newdrawing.shapes.ShapeTop;
import com.alvovan.lib.newdrawing.shapes.drawers.PuzzleItem;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;

public class CreatorPuzzleItem extends PuzzleItem {
	private ShapeButton button;

	public CreatorPuzzleItem(Context context, MutableShapeState shapeState, float scale, View.OnClickListener buttonClickListener) {
		super(context, shapeState, scale);
		button = ShapeButton.createDoneButton(context, shapeState, shapeState.getTopRightPoint(), buttonClickListener, scale);
		((CreatorMovingShapeTop) getTop()).button = button;		
	}

	@Override
	protected MovingShapeTop createShapeTop(Context context, ShapeState shapeState, float scale) {
		CreatorMovingShapeTop top = new CreatorMovingShapeTop(context, (MutableShapeState) shapeState, scale);		
		top.delegate = new ShapeTop.ShapeTopDelegate() {
			
			@Override
			public void shapeTopUpdatePosition(ShapeTop shapeTop) {
				button.updatePosition();
			}
			
			@Override
			public void shapeTopTouchUp(ShapeTop shapeTop) {				
			}
		};
		return top;
	}
	
	public ShapeButton getButton() {
		return button;
	}
	
	@Override
	public void removeAllViews() {
		super.removeAllViews();
		// The button is detached only when it currently has a ViewGroup parent, so calling this
		// before addAllViews leaves the button alone.
		if (button.getParent() instanceof ViewGroup) {
			((ViewGroup) button.getParent()).removeView(button);
		}
	}
	
	@Override
	public void addAllViews(ViewGroup parentView) {
		super.addAllViews(parentView);
		
		parentView.addView(button);
		// The button fills the parent; its image is placed through its image matrix in
		// ShapeButton.updatePosition, not through layout.
		button.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));		
	}
	
	@Override
	public void bringAdditionToFront() {
		if(button != null){
			button.bringToFront();
		}
	}

}
