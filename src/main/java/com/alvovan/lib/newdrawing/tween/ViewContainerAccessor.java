/*
 * Tween accessor with one type, opacity, which reads and writes a ViewContainer's alpha through
 * slot 0.
 */
package com.alvovan.lib.newdrawing.tween;

import aurelienribon.tweenengine.TweenAccessor;

public class ViewContainerAccessor implements TweenAccessor<ViewContainer> {

	/**
	 * Shares the value 5 with ImageViewContainerAccessor.OPACITY, which is allowed because ids
	 * only need to be unique per accessor.
	 */
	public static final int OPACITY = 5;

	@Override
	public int getValues(ViewContainer target, int tweenType, float[] returnValues) {
		// Stays -1 for unknown types when assertions are disabled.
		int returnValue=-1;
        switch (tweenType) {
                case OPACITY:
                    returnValues[0] = target.getAlpha();
                    returnValue=1;
                	break;
                default:
                        assert false;
        }
        
        return returnValue;
	}

	@Override
	public void setValues(ViewContainer target, int tweenType, float[] newValues) {
		switch (tweenType) {			
	        case OPACITY:
	        	target.setAlpha(newValues[0]);
	        	break;
            default:
                    assert false;
		}

	}

}
