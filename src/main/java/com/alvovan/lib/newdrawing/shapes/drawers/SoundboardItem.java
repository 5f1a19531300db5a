/*
 * SoundboardItem is one tappable shape: a SoundboardShapeTop that starts fully transparent and is
 * faded in and back out by a yoyo tween in runAnimation. Before animating, it asks its delegate
 * whether the tap plays. The float returned is either a sound length in seconds, which sets how
 * long the top stays visible, or one of two negative sentinel codes. Only sound-backed tweens are
 * kept in tween, and a kept tween blocks further taps until it completes or stopAnimation kills
 * it.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.alvovan.lib.newdrawing.shapes.ShapeTop;
import com.alvovan.lib.newdrawing.shapes.SoundboardShapeTop;
import com.alvovan.lib.newdrawing.tween.ImageViewContainer;
import com.alvovan.lib.newdrawing.tween.ImageViewContainerAccessor;
import com.alvovan.lib.repository.model.ShapeState;

public class SoundboardItem extends ShapeDrawer {

    protected ShapeTop top;

    private Tween tween = null;

    /**
     * Set once a real sound duration comes back and never cleared; Soundboard reads it to choose
     * which items to pulse.
     */
    private boolean isPlayed = false;

    private SoundboardItemDelegate delegate;

    public interface SoundboardItemDelegate {
        float soundboardItemTapped(SoundboardItem item, boolean fromTouchDown);

        TweenManager getTweenManager();
    }

    /**
     * Sentinels returned in place of a duration: HIGHLIGHT_DURATION asks for a one-second silent
     * pulse, ERROR_DURATION for no animation at all.
     */
    public static final int HIGHLIGHT_DURATION = -2;
    public static final int ERROR_DURATION = -1;

    public SoundboardItem(Context context, ShapeState shapeState, float scale) {
        super(shapeState);
        top = new SoundboardShapeTop(context, shapeState, scale);
        // The top stays invisible until an animation fades it in.
        top.setAlpha(0f);
    }

    public ShapeTop getTop() {
        return top;
    }

    @Override
    public void removeAllViews() {
        if (top.getParent() instanceof ViewGroup) {
            ((ViewGroup) top.getParent()).removeView(top);
        }
    }

    @Override
    public void addAllViews(ViewGroup vg) {
        vg.addView(top);
        top.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void bringSpotToFront() {
    }

    @Override
    public void bringTopToFront() {
        if (top != null) {
            top.bringToFront();
        }
    }

    @Override
    public void bringAdditionToFront() {
    }

    public void setDelegate(SoundboardItemDelegate delegate) {
        this.delegate = delegate;
    }

    public void runAnimation(boolean fromTouchDown) {
        // While a sound-backed tween is stored, taps are ignored and the delegate is not called,
        // so the sound cannot be retriggered mid-play.
        if (delegate != null && tween == null) {
            final float duration = delegate.soundboardItemTapped(this, fromTouchDown);
            if (duration == ERROR_DURATION) {
                return;
            }
            final boolean save;
            float d;
            // A highlight pulse is not stored, so it neither blocks a later real tap nor marks the
            // item as played.
            if (duration == HIGHLIGHT_DURATION) {
                save = false;
                d = 1;
            } else {
                save = true;
                d = duration;
                isPlayed = true;
            }
            TweenManager tweenManager = delegate.getTweenManager();
            ImageViewContainer imgTopContainer = new ImageViewContainer();
            imgTopContainer.setImageView(top);
            // Raises opacity to 1 over 0.1 s, then yoyos back to 0 once after a delay of d
            // seconds. With d = 2.5 the top is visible for about 2.7 s.
            final Tween tw = Tween.to(imgTopContainer, ImageViewContainerAccessor.OPACITY, 0.1f).target(1f).repeatYoyo(1, d)
                    .setCallback(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            // Clearing the field on completion re-enables taps on this item.
                            if (type == TweenCallback.COMPLETE) {
                                tween = null;
                            }
                        }
                    });
            if (save) {
                tween = tw;
            }

            tw.start(tweenManager);

        }
    }

    /**
     * Only the stored tween is killed and the top is hidden; untracked highlight tweens keep
     * running.
     */
    public void stopAnimation() {
        if (tween != null) {
            tween.kill();
            tween = null;
            top.setAlpha(0f);
        }
    }

    @Override
    public void finilize() {
        stopAnimation();
    }

    public boolean isPlayed() {
        return isPlayed;
    }
}
