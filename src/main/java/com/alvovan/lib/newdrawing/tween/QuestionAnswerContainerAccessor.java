/*
 * Lets the tween engine animate a QuestionAnswerContainer's scale, scale with alpha together, or
 * alpha alone. getValues fills the engine's array and returns the slot count. setValues applies
 * interpolated values back in the same order.
 */
package com.alvovan.lib.newdrawing.tween;

import aurelienribon.tweenengine.TweenAccessor;

public class QuestionAnswerContainerAccessor implements TweenAccessor<QuestionAnswerContainer> {

	public static final int SCALE = 1;
	public static final int SCALE_ALPHA = 2;
	public static final int ALPHA = 3;
    
	@Override
	public int getValues(QuestionAnswerContainer target, int tweenType, float[] returnValues) {
		// Returned as -1 for unknown types when assertions are disabled.
		int returnValue=-1;
        switch (tweenType) {
            case SCALE:      
                    returnValues[0] = target.getScale();
                    returnValue=1;
                    break;
            case SCALE_ALPHA:      
                // Slot 0 holds scale and slot 1 holds alpha, matching the argument order of
                // setScaleAndAlpha.
                returnValues[0] = target.getScale();
                returnValues[1] = target.getAlpha();
                returnValue=2;
                break;
            case ALPHA:   
                returnValues[0] = target.getAlpha();
                returnValue=1;
            	break;
            // Unknown types leave the array untouched.
            default: assert false;
        }
        
        return returnValue;
	}

	@Override
	public void setValues(QuestionAnswerContainer target, int tweenType, float[] newValues) {
		  switch (tweenType) {
          case SCALE: target.setScale(newValues[0]);
          	break;
          case SCALE_ALPHA:
              target.setScaleAndAlpha(newValues[0], newValues[1]);
              break;
          case ALPHA:
        	  target.setAlpha(newValues[0]);
          	break;
          default: assert false;
      }

	}

}
