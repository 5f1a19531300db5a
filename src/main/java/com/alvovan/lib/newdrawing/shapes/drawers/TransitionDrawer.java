/*
 * Runs a page change by stacking two full-size images: the new page underneath and the old page on
 * top. It then fades the old one to transparent with a tween. create() returns null when no image
 * pair is given, so callers must check. The fade only advances when the TweenManager passed to
 * startTransition is updated, and the delegate is called once the tween completes. kill() and
 * finilize() clear the delegate so that no callback follows.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.ImageView;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quad;

import com.alvovan.lib.newdrawing.tween.ViewContainer;
import com.alvovan.lib.newdrawing.tween.ViewContainerAccessor;

/**
 * Page transition of the player: the rendered old page fades out over the new one, then the delegate is told.
 */
public class TransitionDrawer implements Drawer {
    /**
     * Length of the fade, in the time units the TweenManager is updated with.
     */
    private static final float TRANSITION_DURATION = 0.8f;

    public interface TransitionDrawerDelegate {
        void transitionFinished(TransitionDrawer drawer);
    }

    private final ImageView mOldImageView;
    private final ImageView mNewImageView;
    private final ViewContainer mOldImageContainer;
    /**
     * Not final, so that kill() and finilize() can null it and stop the completion callback.
     */
    private TransitionDrawerDelegate mDelegate;
    /**
     * Kept only so that kill() can stop the tween on the manager that runs it.
     */
    private TweenManager mTweenManager;

    private TransitionDrawer(Pair<ImageView, ImageView> images, TransitionDrawerDelegate delegate) {
        mOldImageView = images.first;
        mNewImageView = images.second;
        // FIT_XY stretches both images to the parent's full size, so the old and new pages line up
        // exactly while one fades over the other.
        mOldImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mNewImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mOldImageContainer = new ViewContainer(mOldImageView);
        mDelegate = delegate;
    }

    /**
     * Returns null when there is nothing to transit from (the pair is null).
     */
    public static TransitionDrawer create(Context context, Pair<ImageView, ImageView> images, TransitionDrawerDelegate delegate) {
        if (images == null) {
            return null;
        }
        return new TransitionDrawer(images, delegate);
    }

    public void startTransition(TweenManager tweenManager) {
        mTweenManager = tweenManager;
        // Only the old image is animated, from its current opacity to 0 with quadratic in-out
        // easing. The new image simply shows through as the old one fades.
        Tween.to(mOldImageContainer, ViewContainerAccessor.OPACITY, TRANSITION_DURATION)
                .target(0f)
                .ease(Quad.INOUT)
                .setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        // Reports only the completion event, and only if the delegate has not been
                        // cleared.
                        if (type == TweenCallback.COMPLETE && mDelegate != null) {
                            mDelegate.transitionFinished(TransitionDrawer.this);
                        }
                    }
                })
                .start(tweenManager);
    }

    /**
     * Stops the transition without telling the delegate.
     */
    public void kill() {
        mDelegate = null;
        if (mTweenManager != null) {
            // Stops any tween on the old image so its opacity stops changing and no completion
            // fires.
            mTweenManager.killTarget(mOldImageContainer);
        }
        removeAllViews();
    }

    @Override
    public void addAllViews(ViewGroup parent) {
        // Adding order sets drawing order: the old image, added last, is drawn on top of the new
        // one.
        parent.addView(mNewImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        parent.addView(mOldImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void removeAllViews() {
        // Each view is removed from whatever parent holds it, so this is safe to call when one or
        // both are not attached.
        if (mNewImageView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mNewImageView.getParent()).removeView(mNewImageView);
        }
        if (mOldImageView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mOldImageView.getParent()).removeView(mOldImageView);
        }
    }

    @Override
    public void finilize() {
        // Only drops the delegate. The views stay attached, and the tween keeps running if it was
        // started.
        mDelegate = null;
    }

    @Override
    public void bringSpotToFront() {
    }

    @Override
    public void bringTopToFront() {
    }

    @Override
    public void bringAdditionToFront() {
        // Same order as addAllViews, so the old image stays on top.
        mNewImageView.bringToFront();
        mOldImageView.bringToFront();
    }
}
