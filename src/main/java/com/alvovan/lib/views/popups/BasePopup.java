/*
 * A full-screen overlay that builds its content view lazily from a subclass, slides it in from the
 * top and out again, and reports each completed transition to a listener. The container starts
 * GONE, and the first prepare() or show() adds the subclass view and loads the slide-in animation
 * exactly once. show() then raises the popup and plays that animation, and its end triggers
 * onShown(). hide() plays a freshly loaded slide-out animation, then makes the popup INVISIBLE and
 * calls onHidden(). Subclasses can hook willBeShown, willBeHidden and onViewInitialized, and
 * choose which child is animated.
 */
package com.alvovan.lib.views.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.alvovan.lib.R;

public abstract class BasePopup extends FrameLayout {

    /**
     * Set before the view is built, so getViewForPopup() is called at most once for the life of
     * this popup.
     */
    private boolean initialized = false;
    /**
     * Set when show() starts and cleared when hide() starts, not when the animations end; hide()
     * uses it to ignore repeat calls.
     */
    private boolean isPopoupShown = false;

    /**
     * Loaded once and reused on every show; its listener drives onShown().
     */
    private Animation showAnimation;

    public PopupListener getListener() {
        return listener;
    }

    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    private PopupListener listener;

    public BasePopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hidden until the first show(), so an unprepared popup takes no space or touches.
        this.setVisibility(View.GONE);
    }

    protected abstract View getViewForPopup();

    protected View popupView;

    private void initializeWithView(View view) {
        this.popupView = view;

        this.addView(view);
        onViewInitialized();

        // Consuming every touch on the container stops taps from reaching views behind the popup
        // while it is visible.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    protected void onViewInitialized(){
        
    }
    
    private void initializeIfNeeded() {

        if (!initialized) {
            initialized = true;
            this.initializeWithView(this.getViewForPopup());

            this.showAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_in_from_top);
            this.showAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    BasePopup.this.onShown();
                }
            });
        }
    }

    /**
     * Safe to call early to build the view before the first show(); any exception is logged
     * instead of thrown.
     */
    public void prepare() {
        try {
            this.initializeIfNeeded();
        } catch (Exception ex) {
            Log.e(BasePopup.class.getSimpleName(), ex.toString());
        }
    }
    
    protected void willBeShown(){
        
    }
    
    protected void willBeHidden(){
        
    }

    protected void onShown() {
        
        // Clears the finished slide-in animation from this container.
        this.clearAnimation();
        
        if (this.listener != null) {
            this.listener.popupDidAppear(this);
        }
    }

    protected void onHidden() {

        if (this.listener != null) {
            this.listener.popupDidDisappear(this);
        }
    }

    /**
     * Unlike hide(), this has no shown-state guard, so calling it again replays the slide-in.
     */
    public void show() {
    	
    	prepare();
    	willBeShown();
    	
        this.isPopoupShown = true;

        this.bringToFront();
        try {
            // Once initialization has run, this is a no-op because prepare() has already set the
            // flag.
            this.initializeIfNeeded();
        } catch (Exception ex) {
        	String msg;
        	if (ex.getMessage() == null) {
        		msg = "Error in show()";
        	} else {
        		msg = ex.getMessage();
        	}
            Log.e(BasePopup.class.getSimpleName(), msg);
        }
        try {
            this.setVisibility(View.VISIBLE);
            // The animation must target the view from viewToAnimate(); subclasses that override it
            // change what slides.
            this.viewToAnimate().startAnimation(this.showAnimation);
        } catch (Exception ex) {
        	String msg;
        	if (ex.getMessage() == null) {
        		msg = "Error in show()";
        	} else {
        		msg = ex.getMessage();
        	}
            Log.e(BasePopup.class.getSimpleName(), msg);
        }
    }

    public void hide() {
        if (!this.isPopoupShown)
            return;
        
        this.isPopoupShown = false; // not in animation end since we want to make sure we don't invoke the hide() method twice


        willBeHidden();
        // Loaded on every call, so each hide gets its own listener.
        Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_out_to_top);
        this.viewToAnimate().startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE, not the constructor's GONE, so the popup keeps its place in the
                // layout after hiding.
                BasePopup.this.setVisibility(View.INVISIBLE);              
                
                BasePopup.this.onHidden();
                
            }
        });
    }
    
    protected View viewToAnimate(){
        return this.popupView;
    }
    
    @Override
    public void bringToFront() {
    	// Raises the content inside the container before raising the container among its siblings.
    	popupView.bringToFront();
        super.bringToFront();
    }
    
    public boolean onBackPressed(){
        return false;
    }

    public boolean isPopupShown(){
        return isPopoupShown;
    }

    public interface PopupListener {
        void popupDidAppear(BasePopup popup);

        void popupDidDisappear(BasePopup popup);
    }
}
