/*
 * A shape top that keeps an attached button above itself: whenever it is brought to the front, the
 * button is raised right after it, so the button is never hidden under the shape.
 */
package com.alvovan.lib.newdrawing.shapes.creator;

import android.content.Context;

import com.alvovan.lib.newdrawing.shapes.MovingShapeTop;
import com.alvovan.lib.newdrawing.shapes.ShapeStateArea;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;

public class CreatorMovingShapeTop extends MovingShapeTop {
	/**
	 * Assigned from outside after construction, by CreatorPuzzleItem; it stays null until then,
	 * which bringToFront allows for.
	 */
	ShapeStateArea button;
	
	CreatorMovingShapeTop(Context context) {
		this(context, null, 1f);
	}
	
	CreatorMovingShapeTop(Context context, MutableShapeState shapeState, float scale) {
		super(context, shapeState, scale);
	}

	@Override
	public void bringToFront() {
		super.bringToFront();	
		if (button != null) {
			button.bringToFront();
		}
	}

}
