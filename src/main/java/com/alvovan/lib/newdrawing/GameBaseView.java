/*
 * Extends the particle view with puzzle pieces that are handled through Drawer objects and a touch
 * listener supplied by the subclass. setup registers the tween accessor for ShapeAreaContainer and
 * installs that listener. setBackgroundImage scales the bitmap to fit the view and stores the
 * resulting path scale on the listener, which getPathScale reads back. Drawers live in
 * mShapeDrawers, and each added drawer or background change restacks their views. The puzzle
 * animations tween a piece's top through the tweenManager inherited from the parent.
 */
package com.alvovan.lib.newdrawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Cubic;

import com.alvovan.lib.newdrawing.shapes.drawers.Drawer;
import com.alvovan.lib.newdrawing.shapes.drawers.PuzzleItem;
import com.alvovan.lib.newdrawing.tween.ShapeAreaContainer;
import com.alvovan.lib.newdrawing.tween.ShapeAreaContainerAccessor;
import com.alvovan.lib.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class GameBaseView extends ParticleSystemView {
    public static final int RETINA_COEFFICIENT = 2;
    
    /**
     * Owned by this view: removeDrawer and removeAllDrawers call removeAllViews and finilize on
     * each drawer they drop.
     */
    protected List<Drawer> mShapeDrawers = new ArrayList<Drawer>();
    
    public GameBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public GameBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public GameBaseView(Context context) {
        super(context);
    }
    
    protected void setup() {
        super.setup();
        Tween.registerAccessor(ShapeAreaContainer.class, new ShapeAreaContainerAccessor());
        this.setOnTouchListener(getTocuhListener());
    }

    /**
     * Returns the listener's initial 1.0 until setBackgroundImage has run with a non-null bitmap.
     */
    public float getPathScale() {
        return getTocuhListener().pathScale;
    }
    
    @Override
    public void setBackgroundImage(Bitmap img) {
        if (img != null) {
            float imageScale = 1.0f;
            float backScale = 1.0f;

            // Fit ratios against the current view size, and the larger one wins so the whole image
            // fits. A 1024x768 bitmap in a 512x512 view gives 2 and 1.5, so imageScale is 0.5 and
            // the bitmap becomes 512x384.
            float BWdifShapes = (float) img.getWidth() / this.getWidth();
            float BHdifShapes = (float) img.getHeight() / this.getHeight();

            imageScale = 1 / Math.max(BWdifShapes, BHdifShapes);

            float desiredWidth = 2048.0f;
            float desiredHeight = 1536.0f;

            // Same fit against a fixed 2048x1536 reference. For 1024x768 both ratios are 2, so
            // backScale is 0.5 and pathScale is 0.5 * 0.5 * RETINA_COEFFICIENT = 0.5.
            float BWdif = desiredWidth / img.getWidth();
            float BHdif = desiredHeight / img.getHeight();
            backScale = 1 / Math.max(BWdif, BHdif);

            getTocuhListener().pathScale = backScale * imageScale*RETINA_COEFFICIENT;
            getTocuhListener().imageScale = 1.0f;

            img = Utils.resizedBitmapToScale(img, imageScale);
        }
        
        super.setBackgroundImage(img);
        
        // Restacks the drawer views after every background change, including a null bitmap.
        resortViews();
    }

    protected void resortViews() {
        // bring collision images to front
        if (mShapeDrawers != null) {
            Iterator<Drawer> i = mShapeDrawers.iterator();
            Drawer shape;
            while (i.hasNext()) {
                shape = i.next();
                shape.bringSpotToFront();
            }
            
            // bring shape images to front
            i = mShapeDrawers.iterator();
            while (i.hasNext()) {
                shape = i.next();
                shape.bringTopToFront();
            }
            
            i = mShapeDrawers.iterator();
            while (i.hasNext()) {
                shape = i.next();
                shape.bringAdditionToFront();
            }
            this.requestLayout();
        }
    }
    
    protected void runPuzzleInitAnimation(final PuzzleItem puzzle) {
        // The transform is reset before the top's position is read, so the tween target is taken
        // with no transform applied.
        puzzle.getShapeState().resetTransform();
        float finalX = puzzle.getTop().getXPosition();
        float finalY = puzzle.getTop().getYPosition();
        Tween tween = Tween.to(new ShapeAreaContainer(puzzle.getTop()), ShapeAreaContainerAccessor.POSITION_XY, 0.3f);
        tween.target(finalX, finalY);
        tween.setCallback(new TweenCallback() {
            
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                if (TweenCallback.COMPLETE == type) {
                    puzzle.getTop().setEnabled(true);
                }
            }
        });
        tween.ease(Cubic.INOUT)
             .start(tweenManager);
        // Zeroes the transform right after starting. The tween only moves on later tweenManager
        // updates, and the top is enabled only when the 0.3 s tween completes.
        puzzle.getShapeState().setTransform(0f, 0f);
    }
    
    public void runPuzzleHelpAnimation(final PuzzleItem puzzle, float delayBefore) {
        // Keeps the top disabled through the delay and the move; only COMPLETE enables it again.
        puzzle.getTop().setEnabled(false);
        float finalX = puzzle.getTop().getOriginalXPosition();
        float finalY = puzzle.getTop().getOriginalYPosition();
        puzzle.getShapeState().setTransform(0f, 0f);
        Tween tween = Tween.to(new ShapeAreaContainer(puzzle.getTop()), ShapeAreaContainerAccessor.POSITION_XY, 0.8f);
        tween.target(finalX, finalY).setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                if (TweenCallback.COMPLETE == type) {
                    puzzle.getTop().setEnabled(true);
                }
            }
        });
        // delayBefore is in milliseconds and is added to a fixed 0.7 s. For example, delayBefore
        // 500 gives a 1.2 s wait before the 0.8 s move.
        tween.delay(0.7f+delayBefore/1000f);

        tween.ease(Cubic.IN)
             .start(tweenManager);
    }
    
    /**
     * Holds the scales written by setBackgroundImage. getTocuhListener is called again on each
     * use, so it must return the same instance or the stored scales are lost.
     */
    public abstract class GameOnTouchListener implements OnTouchListener {
        public float pathScale = 1.0f;
        public float imageScale = 1.0f;
    }

    protected abstract GameOnTouchListener getTocuhListener();

    protected void addDrawer(Drawer drawer) {
        mShapeDrawers.add(drawer);
        drawer.addAllViews(this);
        resortViews();
    }

    protected void removeDrawer(Drawer drawer) {
        mShapeDrawers.remove(drawer);
        drawer.removeAllViews();
        drawer.finilize();
    }
    
    public void removeAllDrawers() {
        // The list is cleared only after the loop, so mShapeDrawers is not modified while it is
        // being iterated.
        for (Drawer drawer:mShapeDrawers) {
            drawer.removeAllViews();
            drawer.finilize();
        }
        mShapeDrawers.clear();
    }

    public void finilize() {
    	// Stops the parent's animation loop before tearing down the drawers.
    	super.finilize();
        removeAllDrawers();
    }
}
