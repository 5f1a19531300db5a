/*
 * Lets the tween engine animate an ImageViewContainer. getValues copies the values for a tween
 * type into the engine's array and returns how many slots it used. setValues writes interpolated
 * values back through the matching container setter. The slot order in each case must agree
 * between the two methods.
 */
package com.alvovan.lib.newdrawing.tween;

import aurelienribon.tweenengine.TweenAccessor;

public class ImageViewContainerAccessor implements TweenAccessor<ImageViewContainer> {

	/**
	 * Tween-type ids, which only need to be unique within this accessor. No type uses the value 2.
	 */
	public static final int POSITION_XY_ROTATION = 1;
	public static final int POSITION_XY = 3;
	public static final int SCALE_AND_POSITION = 4;
	public static final int OPACITY = 5;
	public static final int ROTATION = 6;

	@Override
	public int getValues(ImageViewContainer target, int tweenType, float[] returnValues) {
		// Stays -1 for an unknown type, since the assert below only fires when assertions are
		// enabled.
		int returnValue=-1;
        switch (tweenType) {
                case POSITION_XY:
                	returnValues[0] = target.getX();
                	returnValues[1] = target.getY();
                	returnValue=2;
                	break;
                case POSITION_XY_ROTATION:
                    returnValues[0] = target.getX();
                    returnValues[1] = target.getY();
                    // getAngle rounds to whole degrees, so a rotation tween starts from the
                    // rounded angle.
                    returnValues[2] = target.getAngle();
                    returnValue=3;
                    break;
                case SCALE_AND_POSITION:
                    // Only scaleX is reported, because setScaleAndPosition applies one scale to
                    // both axes.
                    returnValues[0] = target.getScaleX();
                    returnValues[1] = target.getX();
                    returnValues[2] = target.getY();
                    returnValue=3;
                    break;
                case OPACITY:
                    returnValues[0] = target.getAlpha();
                    returnValue=1;
                	break;
                case ROTATION:
                    returnValues[0] = target.getAngle();
                    returnValue=1;
                	break;
                default:
                        assert false;
        }
        
        return returnValue;
	}

	@Override
	public void setValues(ImageViewContainer target, int tweenType, float[] newValues) {
		switch (tweenType) {			
			case POSITION_XY:
				target.setXY(newValues[0], newValues[1]);
	            break;
			case POSITION_XY_ROTATION:
				// setXYandRotation rebuilds the matrix, so any earlier scale is removed.
				target.setXYandRotation(newValues[0], newValues[1], newValues[2]);
	            break;
	        case SCALE_AND_POSITION:
                target.setScaleAndPosition(newValues[0], newValues[1], newValues[2]);
                break;
	        case OPACITY:
	        	target.setAlpha(newValues[0]);	        	
                break;
            case ROTATION:
            	target.setAngle(newValues[0]);
                break;

            default:
                    assert false;
		}

	}

}
