/*
 * Exposes a ShapeStateArea's x and y position for tweening. Every call delegates straight to the
 * wrapped area.
 */
package com.alvovan.lib.newdrawing.tween;

import com.alvovan.lib.newdrawing.shapes.ShapeStateArea;

public class ShapeAreaContainer {

	private ShapeStateArea shapeStateArea;

	public ShapeAreaContainer(ShapeStateArea area) {
		shapeStateArea = area;
	}

	public float getX() {
		return shapeStateArea.getXPosition();
	}

	public float getY() {
		return shapeStateArea.getYPosition();
	}
	
	public void setXY(float x, float y) {
		shapeStateArea.setXYPosition(x, y);
	}
	
}
