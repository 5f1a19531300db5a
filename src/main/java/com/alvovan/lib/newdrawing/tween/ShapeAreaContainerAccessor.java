/*
 * Tween accessor with a single type that moves a ShapeAreaContainer. getValues puts x and y in
 * slots 0 and 1 and returns 2. setValues writes them back.
 */
package com.alvovan.lib.newdrawing.tween;

import aurelienribon.tweenengine.TweenAccessor;

public class ShapeAreaContainerAccessor implements TweenAccessor<ShapeAreaContainer> {

	public static final int POSITION_XY = 1;
    
	@Override
	public int getValues(ShapeAreaContainer target, int tweenType, float[] returnValues) {
		// Any other type leaves the array untouched and returns -1 once assertions are disabled.
		int returnValue=-1;
        switch (tweenType) {
            case POSITION_XY:      
                    returnValues[0] = target.getX();
                    returnValues[1] = target.getY();
                    returnValue = 2;
                    break;
            default: assert false;
        }
        
        return returnValue;
	}

	@Override
	public void setValues(ShapeAreaContainer target, int tweenType, float[] newValues) {
		switch (tweenType) {
          case POSITION_XY: target.setXY(newValues[0], newValues[1]);
          	break;
          default: assert false;
      }

	}

}
