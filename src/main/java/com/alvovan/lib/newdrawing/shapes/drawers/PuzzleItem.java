/*
 * One draggable puzzle piece made of a movable top view and a fixed spot view, both built from the
 * same shape state. Drag start and end events from the top are passed to a single item delegate,
 * which also supplies the tween manager used for fading. Answered state is read from the top's
 * shape state and decides whether the top may be raised above the other views. A piece can be
 * added to or removed from a parent, hidden, shown or faded out, and drawn straight onto a canvas.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.alvovan.lib.newdrawing.shapes.MovingShapeTop;
import com.alvovan.lib.newdrawing.shapes.ShapeSpot;
import com.alvovan.lib.newdrawing.shapes.ShapeTop;
import com.alvovan.lib.newdrawing.tween.ImageViewContainer;
import com.alvovan.lib.newdrawing.tween.ImageViewContainerAccessor;
import com.alvovan.lib.repository.model.ShapeState;

public class PuzzleItem extends ShapeDrawer {

	/**
	 * Receives this piece's movement events; Puzzleboard installs one shared instance on every
	 * item.
	 */
	public interface PuzzleItemDelegate {
		public void puzzleStartMoving(PuzzleItem item);
		public void puzzleEndMoving(PuzzleItem item, boolean isRightAnswer);
		public TweenManager getTweenManager ();
	}
	protected MovingShapeTop top;
	protected ShapeSpot spot;
	private PuzzleItemDelegate delegate;

	public PuzzleItem(Context context, ShapeState shapestate, float scaleDivider) {
		super(shapestate);

		// The top is built through an overridable factory. The listener below forwards its drag
		// events with this item, not the top, as the argument.
		top = createShapeTop(context, shapestate, scaleDivider);
		top.setMovingDelegate(new MovingShapeTop.MovingShapeTopDelegate() {

			@Override
			public void topStartMoving(MovingShapeTop top) {
				if (delegate !=null) delegate.puzzleStartMoving(PuzzleItem.this);
			}

			@Override
			public void topEndMoving(MovingShapeTop top,boolean isCorrect) {
				if (delegate !=null) delegate.puzzleEndMoving(PuzzleItem.this, isCorrect);
			}

		});
		spot = new ShapeSpot(context, shapestate, scaleDivider);
	}

	protected MovingShapeTop createShapeTop(Context context, ShapeState shapestate, float scaleDivider){
		return new MovingShapeTop(context, shapestate, scaleDivider);
	}

	public ShapeTop getTop() {
		return top;
	}

	public ShapeSpot getSpot() {
		return spot;
	}

	/**
	 * Each view is detached only if its parent is a ViewGroup, so calling this on a piece that was
	 * never added does nothing.
	 */
	public void removeAllViews(){
		if (spot.getParent() instanceof ViewGroup)
			((ViewGroup)spot.getParent()).removeView(spot);
		if (top.getParent() instanceof ViewGroup)
			((ViewGroup)top.getParent()).removeView(top);
	}

	/**
	 * The spot is added before the top, so the top is drawn above it; both views fill the parent.
	 */
	public void addAllViews(ViewGroup parent){
		parent.addView(spot);
		spot.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		parent.addView(top);
		top.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Raising the spot would cover a top that is already answered, so that top is raised again
	 * right after.
	 */
	public void bringSpotToFront(){
		if (spot != null){
			spot.bringToFront();
			if (isAnswered()) top.bringToFront();
		}
	}
	public void bringTopToFront(){
		// An answered top keeps its current layer and is not raised.
		if (top != null && !isAnswered()) top.bringToFront();
	}
	public void bringAdditionToFront(){

	}
	/**
	 * Draws the spot bitmap at the spot's position.
	 */
	public void drawSpotOnCanvas(Canvas canvas){
		canvas.drawBitmap(this.spot.getShapeState().getShapeSpotBitmap(), this.spot.getXPosition(), this.spot.getYPosition(),  null);

	}
	/**
	 * With drawInSpotPlace true, the top bitmap is drawn at the spot's coordinates instead of the
	 * top's current ones.
	 */
	public void drawTopOnCanvas(Canvas canvas, boolean drawInSpotPlace){
		float XPosition       = drawInSpotPlace ? this.spot.getXPosition()       : this.top.getXPosition()    ;
		float YPosition       = drawInSpotPlace ? this.spot.getYPosition()       : this.top.getYPosition()    ;

		canvas.drawBitmap(this.top.getShapeState().getShapeBitmap(),   XPosition, YPosition,    null);
	}

	public void setDelegate(PuzzleItemDelegate delegate){
		this.delegate = delegate;
	}

	public boolean isAnswered() {
		return top.getShapeState().isAnswered();
	}

	public boolean isRightAnswered() {
		return top.getShapeState().isRightAnswered();
	}

	public final void hidePuzzle(){
		top.setAlpha(0);
		spot.setAlpha(0);
		top.updatePosition();
		spot.updatePosition();
	}
	
	/**
	 * A delegate must already be set, because the tween manager comes from it. Both fades start
	 * after the same delay, but the spot's duration of 0.1 is a third of the top's 0.3, so the
	 * spot vanishes first.
	 */
	public final void hidePuzzleAnimated(float delay){
		TweenManager tweenManager = delegate.getTweenManager();
		ImageViewContainer topImageViewContainer = new ImageViewContainer();
		topImageViewContainer.setImageView(top);
		Tween.to(topImageViewContainer, ImageViewContainerAccessor.OPACITY, 0.3f).target(0).delay(delay).start(tweenManager);
		
		ImageViewContainer spotImageViewContainer = new ImageViewContainer();
		spotImageViewContainer.setImageView(spot);
		Tween.to(spotImageViewContainer, ImageViewContainerAccessor.OPACITY, 0.1f).target(0).delay(delay).start(tweenManager);
	}
	
	/**
	 * Restores full opacity on both views, undoing hidePuzzle or hidePuzzleAnimated.
	 */
	public final void showPuzzle(){
		top.setAlpha(1);
		spot.setAlpha(1);
	}

	@Override
	public void finilize() {
	}
}
