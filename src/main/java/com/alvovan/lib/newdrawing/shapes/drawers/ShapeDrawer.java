/*
 * Base for drawers tied to one ShapeState, which is stored at construction and only read
 * afterwards.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import com.alvovan.lib.repository.model.ShapeState;

public abstract class ShapeDrawer implements Drawer {
	private ShapeState shapeState;
	
	public ShapeDrawer (ShapeState shapeState) {
		this.shapeState = shapeState;
	}

	public ShapeState getShapeState() {
		return shapeState;
	}
	
	
}
