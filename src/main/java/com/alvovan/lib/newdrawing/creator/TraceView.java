/*
 * Lets the user trace a closed outline over a background image, turns it into a new shape, and
 * shows every shape of the current activity as a puzzle, text-input or soundboard item. The inner
 * touch listener keeps the live trace in pointsToAdd and draws it on the dim overlay. On finger-up
 * it tries to snap the trace to a rectangle or circle, cuts away any overlap with existing shapes,
 * and offers a floating add button; tapping that button commits the shape. processShapesFrom
 * rebuilds all drawers and must run before touches do anything, since most paths return early
 * while mAction is null. Points are stored divided by pathScale and multiplied back before they
 * are compared with touch coordinates.
 */
package com.alvovan.lib.newdrawing.creator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Cubic;

import com.alvovan.lib.newdrawing.GameBaseView;
import com.alvovan.lib.newdrawing.shapes.ShapeStateArea;
import com.alvovan.lib.newdrawing.shapes.creator.CreatorPuzzleItem;
import com.alvovan.lib.newdrawing.shapes.creator.CreatorSoundboardItem;
import com.alvovan.lib.newdrawing.shapes.creator.CreatorTextInputItem;
import com.alvovan.lib.newdrawing.shapes.creator.ShapeButton;
import com.alvovan.lib.newdrawing.shapes.drawers.Drawer;
import com.alvovan.lib.newdrawing.shapes.drawers.ShapeDrawer;
import com.alvovan.lib.newdrawing.shapes.drawers.SoundboardItem;
import com.alvovan.lib.newdrawing.tween.ImageViewContainer;
import com.alvovan.lib.newdrawing.tween.ImageViewContainerAccessor;
import com.alvovan.lib.newdrawing.tween.ShapeAreaContainer;
import com.alvovan.lib.newdrawing.tween.ShapeAreaContainerAccessor;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutableShape;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;
import com.alvovan.lib.utils.Polygon;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.utils.graphics.GraphicsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TraceView extends GameBaseView implements CreatorSoundboardItem.ButtonAnimator{

	/**
	 * Candidate shape built from the finished trace while the add button is shown; cleanShape sets
	 * it back to null.
	 */
	private MutableShapeState addNewShape = null;
	/**
	 * Set on ACTION_DOWN only when the touch lands inside addNewShape, and cleared by any action
	 * other than DOWN or MOVE.
	 */
	private MutableShapeState selectedShape = null;
	/**
	 * First existing shape whose background the finger crossed during the current trace; crossing
	 * a second, different one wipes the trace.
	 */
	private MutableShapeState intersectedShape = null;

	private MutableActivityType mAction; 
	/**
	 * Shape states shown on screen, in the order that touchedShapeBackground searches them.
	 */
	private List<MutableShapeState> mShapes = new ArrayList<MutableShapeState>();


	TraceTouchListener touchListener = new TraceTouchListener();
	private TraceViewListener traceViewListener;
	private FingerAnimationView fingerView;
	private ShapeButton addButton;
	private DimView dimView;
	/**
	 * Non-null while a button pulse runs; runButtonAnimation uses it as a guard.
	 */
	Tween curentButtonTween = null;

	public TraceView(Context context) {
		super(context, null, 0);
	}

	public TraceView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public TraceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}	

	/**
	 * Does nothing when no text-input drawer holds a shape state equal to the given one.
	 */
	public void setTextAnswer(ShapeState shapeState) {
		CreatorTextInputItem item = findByShape(shapeState);
		if(item != null){
			item.setTextAnswer(shapeState);
		}
	}

	private CreatorTextInputItem findByShape(ShapeState pShapeState) {

		for (Drawer drawer : mShapeDrawers) {
			if(drawer instanceof CreatorTextInputItem){
				CreatorTextInputItem textItem =  (CreatorTextInputItem)drawer;
				// Matches by equals(), unlike getHandlerForShape, which compares Shape references.
				if(textItem.getShapeState().equals(pShapeState)){
					return textItem;
				}

			}
		}
		return null;
	}

	@Override
	protected void setup() {
		super.setup();
		// The accessor must be registered before any tween targets a ShapeAreaContainer.
		Tween.registerAccessor(ShapeAreaContainer.class, new ShapeAreaContainerAccessor());

		dimView = new DimView(getContext());
		// The dim overlay is added before the finger view, so the hint animation is drawn above
		// the dim layer.
		addSprite(dimView);

		fingerView = new FingerAnimationView(getContext());
		addSprite(fingerView);
	}

	/**
	 * Used for the overlays and for the add button, so each covers the whole view.
	 */
	private void addSprite(View sprite){
		addView(sprite);
		sprite.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public Bitmap getShapeImage(){
		Bitmap result = null;
		// Returns null unless the trace has more than 10 points and a background image exists.
		if(touchListener.isShapeFilled() && getBackgroundImage() != null){
			Point topLeftPoint = new Point(-1,0,0);
			Point bottomRightPoint = new Point(-1,0,0);

			// The two placeholder points are passed to calculatePointsFrom, then reused as the
			// crop corners for the thumbnail.
			GraphicsHelper.calculatePointsFrom(touchListener.pointsToAdd, topLeftPoint, bottomRightPoint, touchListener.pathScale);
			result = GraphicsHelper.thumbImageFrom(getBackgroundImage(), touchListener.pointsToAdd, topLeftPoint, bottomRightPoint, touchListener.pathScale, touchListener.imageScale);	
		}		
		return result;
	}

	public List <Point> getShapePoints(){
		// Returns a new list, so callers can reorder or clear it without touching the live trace;
		// the Point objects are still shared.
		return new  ArrayList<Point>(touchListener.pointsToAdd);
	}

	public void setShapePoints(List <Point> points){
		touchListener.setShapePoints(points);
	}

	public boolean hasShape(){
		// Same more-than-10-points rule as isShapeFilled; the MOVE_TO and CLOSE entries count
		// toward it.
		return touchListener.pointsToAdd.size() > 10;
	}

	public void cleanShape(){
		touchListener.cleanShape();
	}


	public TraceViewListener getTraceViewListener() {
		return traceViewListener;
	}

	public void setTraceViewListener(TraceViewListener traceViewListener) {
		this.traceViewListener = traceViewListener;

	}

	public void startAnimation(){
		fingerView.startAnimation(mAction);
	}

	public void cancelAnimation(){
		fingerView.cancelAnimation();		
	}

	public boolean isAnimating(){
		return fingerView.isAnimating();
	}

	public boolean isDrawDim() {
		return dimView.getVisibility() == View.VISIBLE;
	}

	public void setDrawDim(boolean pDrawDim) {
		dimView.setVisibility(pDrawDim ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Resets all trace, selection and drawer state first, then builds one shape state per activity
	 * shape with regions and a polygon at the current pathScale. The drawer type comes from the
	 * mode: puzzle, then text input, otherwise soundboard.
	 */
	public void processShapesFrom(MutableActivityType pAction, final boolean animate){

		mAction = pAction;

		cleanShape();
		// With no action the loop below is skipped, so the overlay is redrawn here.
		if (pAction == null) {
			dimView.invalidate();
		}
		removeAllDrawers();
		mShapes.clear();
		dimView.clearPreviousPath();
		touchListener.removeAddButton();
		selectedShape = null;
		intersectedShape = null;


		if(pAction != null && pAction.getShapes() != null){
			for (Shape shape : pAction.getShapes()) {

				final MutableShapeState shapeState = new MutableShapeState(shape);
				shapeState.generateRegionsWithScale(touchListener.pathScale);
				shapeState.setPolygon(GraphicsHelper.createPolygonFrom(shapeState.getPoints(), shapeState.getTopLeftPoint(), shapeState.getBottomRightPoint(), touchListener.pathScale));

				if(pAction.isPuzzleMode()){
					CreatorPuzzleItem puzzle  = touchListener.addPuzzleAnimation(pAction, shapeState, false);
					if(animate){
						// The random stagger gives each puzzle piece a delay from 300 to 1199 (300
						// plus 0 to 899), so the help animations do not start together.
						int delay = 300 + (int)(Math.random() * 900f);
						runPuzzleHelpAnimation(puzzle, delay);
					}
				} else if (pAction.isInTextInputMode()){
					touchListener.addTextInput(shapeState);
				} else{
					touchListener.addSoundboardAnimation(pAction, shapeState);
				}

				mShapes.add(shapeState);
			}
			// Reversing both lists puts the last activity shape first, so touchedShapeBackground
			// finds it before the earlier ones.
			Collections.reverse(mShapeDrawers);
			Collections.reverse(mShapes);
			resortViews();
		}
	}


	/**
	 * Rebuilds the drawer of one edited shape in soundboard or text-input mode; puzzle drawers are
	 * left as they are. The old drawer's child views are removed first so that no orphan views
	 * stay on screen.
	 */
	public void shapeChanged(Shape shape){
		if(mAction != null && !mAction.isPuzzleMode()){
			Drawer handler = getHandlerForShape(shape);
			if(handler != null ){
				handler.removeAllViews();
			}
			mShapeDrawers.remove(handler);
			MutableShapeState shapeState = getShapeStateForShape(shape);
			if (mAction.isInTextInputMode()){
				touchListener.addTextInput(shapeState);
			} else
			{
				touchListener.addSoundboardAnimation(mAction, shapeState);
			}
		}
	}

	private MutableShapeState getShapeStateForShape(
			Shape shape) {
		// Matches by reference, so the argument must be the same Shape instance that is held by a
		// state in mShapes.
		for (MutableShapeState shapeState : mShapes) {
			if(shapeState.getShape() == shape){
				return shapeState;
			}
		}
		return null;
	}

	/**
	 * Needs selectedShape to be non-null.
	 */
	private Drawer getSelectedHandler() {
		return getHandlerForShape(selectedShape.getShape());
	}

	private Drawer getHandlerForShape(Shape shape) {
		for (Drawer drawer : mShapeDrawers) {
			// Only ShapeDrawer instances are searched, and they are compared by Shape reference.
			if(drawer instanceof ShapeDrawer){
				ShapeDrawer txdrawer = (ShapeDrawer) drawer;
				if (shape == txdrawer.getShapeState().getShape()) {
					return drawer;
				}			
			}
		}
		return null;
	}	

	private MutableShapeState touchedShapeBackground(int x, int y) {
		MutableShapeState res = null;
		{

			// Returns the first match in mShapes, so when backgrounds overlap, list order decides
			// which shape is hit.
			for (MutableShapeState shape : mShapes) {
				if(shape.backgroundContainsPoint(x, y)){
					res = shape;
					break;
				}
			}
		}
		return res;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false while disabled leaves the event unconsumed, so the rest of the gesture
		// is not sent here.
		if(!isEnabled())
			return false;
		return touchListener.onTouch(this, ev);
	}

	@Override
	protected GameOnTouchListener getTocuhListener() {
		return touchListener;
	}

	public void showTraceAfterFirstShape(){
		// The finger hint starts only when exactly one shape exists.
		if(mShapes.size() == 1){
			startAnimation();
		}
	}

	private boolean revertToPreviousPath() {
		// Text-input mode never restores a previous path; otherwise the result tells whether
		// dimView restored one.
		if(mAction != null && mAction.isInTextInputMode()){
			return false;
		} else{
			return dimView.revertToPreviousPath();
		}
	}

	@Override
	public void runButtonAnimation(ShapeStateArea button) {
		// Requests that arrive while a pulse is running are dropped, so repeated taps do not stack
		// tweens on the same button.
		if(curentButtonTween != null){
			return;
		}
		ImageViewContainer container = new ImageViewContainer();
		container.setImageView(button);
		// pulse the button once, then allow a new animation
		curentButtonTween = Tween.to(container, ImageViewContainerAccessor.SCALE_AND_POSITION, 0.3f);
		// The position targets are the container's current x and y, so only the scale changes, up
		// to 1.4 and back through the yoyo.
		curentButtonTween.target(1.4f, container.getX(), container.getY()).setCallback(new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				if(type == TweenCallback.COMPLETE){
					curentButtonTween = null;
				}
			}
		});
		curentButtonTween.ease(Cubic.INOUT).repeatYoyo(1, 0.1f).start(tweenManager);
	}

	@Override
	protected void resortViews() {
		// Nothing is reordered until an action is set.
		if(mAction == null){
			return;
		}
		super.resortViews();
		// Sets the z-order from bottom to top: base drawers, then the finger hint, then the add
		// button, then the selected shape's top and button.
		fingerView.bringToFront();
		if(addButton != null){
			addButton.bringToFront();
		}
		if(selectedShape != null){
			Drawer shape = getSelectedHandler();
			if(shape != null){
				// The casts rely on the drawer kinds that processShapesFrom, shapeChanged and
				// addShape create for each mode. When the selection is the pending candidate, no
				// drawer matches and this block is skipped.
				if(mAction.isPuzzleMode()){
					CreatorPuzzleItem item = (CreatorPuzzleItem) shape;
					item.getTop().bringToFront();
					item.getButton().bringToFront();
				} else if(mAction.isInTextInputMode()){
					CreatorTextInputItem item = (CreatorTextInputItem) shape;
					item.getTop().bringToFront();
					item.getButton().bringToFront();
				} else{
					CreatorSoundboardItem item = (CreatorSoundboardItem) shape;
					item.getTop().bringToFront();
					item.getButton().bringToFront();
				}
			}
		}
	}

	/**
	 * Holds the trace being drawn and turns touch events into trace points, snapping, clipping and
	 * shape creation.
	 */
	class TraceTouchListener extends GameOnTouchListener{

		/**
		 * Index of the first point in pointsToAdd not yet sent to the dim overlay; updatePath
		 * sends only the points from there on.
		 */
		private int cursor = 0;
		/**
		 * Trace points in path space, meaning touch coordinates divided by pathScale; CLOSE
		 * entries use (0,0).
		 */
		private List <Point> pointsToAdd = Collections.synchronizedList(new ArrayList<Point>());		

		/**
		 * Selection handling runs first; only events it does not claim extend the trace. Every
		 * trace change is pushed to the overlay through updatePath.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			float x = ev.getX();
			float y = ev.getY();

			// In text-input mode, any event within 5dp of an existing shape's bounds discards the
			// whole trace, including a drag that runs into a shape.
			if(mAction != null && mAction.isInTextInputMode()){
				for (MutableShapeState currentShape : mShapes) {
					Point point = new Point(x, y);
					if(!canBuildTextInput(currentShape, point)){
						pointsToAdd.clear();	
						dimView.clearShape();
						return false;
					}
				}
			}

			boolean res = false;
			boolean processPuzzleMotionEvent = processPuzzleShapeMotionEvent(ev);
			if(processPuzzleMotionEvent){
				// Touching the pending candidate returns false, which stops the rest of that
				// gesture from arriving; any other claimed event is consumed.
				res = addNewShape != null ? selectedShape != addNewShape : true;
			} else{
				boolean update = true;
				if(ev.getAction() == MotionEvent.ACTION_DOWN){
					// reset path
					Path path = dimView.getPath();
					if(path != null){
						RectF pathBounds = new RectF();
						path.computeBounds(pathBounds, true);
						// A press inside the current path's bounds first tries to restore the
						// previous path and resync the points from it, instead of starting a new
						// trace.
						if(pathBounds.contains(x, y) && revertToPreviousPath() ){
							updatePointsToAddFromDim();
							return false;
						}					
					}
					// Starts a fresh trace: clears both overlay paths, stops the hint, empties the
					// points and removes the add button.
					dimView.clearPath();
					dimView.clearPreviousPath();
					cancelAnimation();
					cursor = 0;
					pointsToAdd.clear();

					removeAddButton();
					// Stored in path space, for example touch (100,60) at pathScale 2 becomes
					// (50,30).
					pointsToAdd.add(new Point(Point.POINT_MOVE_TO, x / pathScale, y/ pathScale));	
				} else if(ev.getAction() == MotionEvent.ACTION_MOVE){

					// A move with no trace started by a DOWN is ignored.
					if(pointsToAdd.size() == 0){
						return false;
					}
					Point lastPoint = pointsToAdd.get(pointsToAdd.size() - 1);					
					// Manhattan distance in screen pixels. With last point (50,30) at scale 2,
					// touch (103,63) gives 6 and adds a point, while (102,62) gives 4, which adds
					// nothing and skips the redraw.
					float distance = Math.abs(lastPoint.getX() * pathScale - x) + Math.abs(lastPoint.getY() * pathScale - y); 

					if(distance > 5f){
						Log.d("", "updatePath distance" + distance);
						pointsToAdd.add(new Point(Point.POINT_LINE_TO, x / pathScale, y/ pathScale));	
					} else{
						update = false;
					}
				} else{
					pointsToAdd.add(new Point(Point.POINT_CLOSE, 0, 0));
					handleTouchUpEvent();
				}

				if(update){
					updatePath();
				}
				res = true;
			}
			return res;
		}

		// a text input can't start within the (slightly enlarged) bounds of an existing shape
		private boolean canBuildTextInput(MutableShapeState currentShape, Point point) {
			// A negative inset grows the rectangle. With a 10px margin, bounds (100,100,200,150)
			// become (90,90,210,160).
			int margin = (int) Utils.convertDpToPixel(5, getContext());
			Rect rect = new Rect(currentShape.getRegion().getBounds());
			rect.inset(-margin, -margin);
			if(rect.contains((int)point.getX(), (int)point.getY())){
				return false;
			} else{
				return true;
			}
			

		}

		private boolean handleTouchUpEvent() {

			// A restored previous path is kept as it is, with no snapping and no add button.
			if(dimView.isPreviousPathExists()){
				return false;
			}
			drawDetectedView();

			if(mAction == null){
				Log.d("", "handleTouchUpEvent no action" );
				return false;
			}

			// A trace of 10 or fewer points is wiped, not kept.
			if(!isShapeFilled()){
				Log.d("", "handleTouchUpEvent shape not filled" );
				cleanShape();
				return false;
			}


			addAddButton();

			return true;
		}

		protected void updatePointsToAddFromDim() {
			// Resamples the overlay path at scale 1/pathScale, so screen coordinates go back to
			// path space; at pathScale 2, (200,100) becomes (100,50). Resetting cursor makes the
			// next updatePath resend every point.
			pointsToAdd = converPathToPoints(dimView.getPath(), 1);
			cursor = 0;
		}

		/**
		 * Runs in every mode, not only puzzle mode, and returns true when the selection logic
		 * claims the event, so onTouch skips its trace handling.
		 */
		private boolean processPuzzleShapeMotionEvent(MotionEvent ev) {
			boolean res = false;
			if(mAction == null)
				return res;
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			float scale = pathScale;

			switch(ev.getAction()){
			case MotionEvent.ACTION_MOVE:

				// While the pending candidate is selected, moves are swallowed.
				if(addNewShape != null && addNewShape == selectedShape){
					return true;
				}

				if(pointsToAdd.size() > 0){

					// Crossing back into the recorded shape is allowed; entering a different
					// shape's background clears the trace.
					final MutableShapeState touchShape = touchedShapeBackground(x, y);
					if(touchShape != null){
						if(intersectedShape == null){
							intersectedShape = touchShape;
						} else if(intersectedShape != touchShape){
							cleanShape();
							res = true;
							break;
						}
					}		
				}

				// Outside puzzle mode, a move is claimed only while a shape is selected.
				if(!mAction.isPuzzleMode()){
					res = selectedShape != null;
					break;
				}

				break;

			case MotionEvent.ACTION_DOWN:
				selectedShape = null;

				// A press inside the pending candidate selects it, raises and pulses the add
				// button, and restores the previous overlay path before resyncing points from it.
				if(addNewShape != null && addNewShape.containsPoint(x, y, scale)){
					selectedShape = addNewShape;
					resortViews();
					if(addButton != null){
						runButtonAnimation(addButton);
					}
					revertToPreviousPath();
					updatePointsToAddFromDim();
					return true;
				}

				if(!mAction.isPuzzleMode()){
					if(selectedShape != null){
						CreatorSoundboardItem handler = (CreatorSoundboardItem)getSelectedHandler();
						if (handler != null) {
							runButtonAnimation(handler.getButton());
						}
						res = true;
					}
					break;
				}

				break;
			// UP, CANCEL and the other actions drop the selection.
			default:
				if(selectedShape != null){
					selectedShape = null;
				}
				break;
			}
			return res;
		}

		private void updatePath() {
			// Sends only the new tail. With 12 points and cursor at 9, points 9 to 11 are passed
			// and cursor becomes 12.
			List<Point> points = pointsToAdd.subList(cursor, pointsToAdd.size());
			cursor = pointsToAdd.size();
			dimView.updatePath(pathScale, points);
			if(traceViewListener != null){
				traceViewListener.traceChanged();
			}

		}

		private RectF getBoundingBox(){
			// Returns null for an empty trace; otherwise returns the box in screen pixels, found
			// by multiplying the path-space extremes by pathScale.
			if(pointsToAdd != null && !pointsToAdd.isEmpty()){
				float minX = pointsToAdd.get(0).getX();
				float minY = pointsToAdd.get(0).getY();
				float maxX = pointsToAdd.get(0).getX();
				float maxY = pointsToAdd.get(0).getY();
				for (Point p : pointsToAdd) {
					p.printToLog();
					// Zero coordinates are skipped so that CLOSE markers at (0,0) don't drag the
					// box to the origin. Real points with a zero x or y are skipped too.
					if(p.getX() != 0 && minX > p.getX()){
						minX = p.getX();
					}
					if(p.getY() != 0 && minY > p.getY()){
						minY = p.getY();
					}
					if(p.getX() != 0 && maxX < p.getX()){
						maxX = p.getX();
					}
					if(p.getY() != 0 && maxY < p.getY()){
						maxY = p.getY();
					}				
				}
				return new RectF(minX * pathScale, minY  * pathScale, maxX  * pathScale, maxY * pathScale);
			}
			return null;
		}


		private void drawDetectedView() {
			// Text-input traces always become a rectangle. Other traces try a rectangle, then a
			// circle, and stay freehand when neither fits.
			if(!dimView.isPreviousPathExists()){
				if(mAction != null && mAction.isInTextInputMode()){
					buildRectForTextInput();
				}
				else{
					if(!detectRectangle()){
						detectCircle();
					}					
				}
			}			
		}

		private boolean detectCircle() {
			// try to detect circle
			RectF boundingBox = getBoundingBox();
			if(boundingBox == null){
				return false;
			}
			// Every path point except the last two must lie within 20% of the radius from the box
			// center. With radius 100, a point at 85 passes (15%) and one at 125 fails (25%).
			float circlePercentagePrecision = 20f;
			boolean detected = true;
			Point center = new Point(boundingBox.centerX(), boundingBox.centerY());
			Point circlePointY = new Point(boundingBox.centerX(), boundingBox.top);
			Point circlePointX = new Point(boundingBox.left, boundingBox.centerY());
			double radiusY = Utils.calculateaDistanceFromPointToPoint(center, circlePointY);
			double radiusX = Utils.calculateaDistanceFromPointToPoint(center, circlePointX);
			// The radius is the larger half-side, so a wide oval is measured against its
			// half-width.
			double radius = Math.max(radiusY, radiusX);
			List <Point> points = Utils.getPathPoints(dimView.getPath());
			for (int i = 0; i < points.size() - 2; i++) {
				Point point = points.get(i);
				double distance = Utils.calculateaDistanceFromPointToPoint(center, point);
				double radiusPercentages = (distance/radius) * 100;
				if(Math.abs(100 - radiusPercentages) > circlePercentagePrecision ){
					detected =  false;
				}
			}
			if(detected){
				// On success the overlay path is replaced by the circle, and the points are
				// resampled from it.
				dimView.drawPathCircle((float)radius, boundingBox.centerX(), boundingBox.centerY());
				updatePointsToAddFromDim();
				return true;
			}		
			return false;	
		}	

		private void buildRectForTextInput() {
			RectF boundingBox = getBoundingBox();
			float rectPadding = Utils.convertDpToPixel(15, getContext());
			if(boundingBox == null){
				return;
			}

			// The bounding box is used as it is, with no padding applied.
			dimView.drawPathRect(boundingBox);
			updatePointsToAddFromDim();
		}

		// a rectangle is detected when no drawn point lies inside the bounding box shrunk by the padding
		private boolean detectRectangle() {
			RectF boundingBox = getBoundingBox();
			float padding = Utils.convertDpToPixel(15, getContext());
			boolean detected = false;
			if(boundingBox == null){
				return false;
			}
			// Example: box (0,0,200,100) with 30px padding gives the inner rectangle
			// (30,30,170,70), so a point at (100,50) rules out a rectangle. When either side is
			// under twice the padding, the inner rectangle is empty, contains never matches, and
			// the trace always snaps to a rectangle.
			float x1 = boundingBox.left + padding;
			float y1 = boundingBox.top + padding;
			float x2 = boundingBox.right - padding;
			float y2 = boundingBox.bottom - padding;
			RectF rect = new RectF(x1, y1, x2, y2);
			List <Point> points = Utils.getPathPoints(dimView.getPath());		
			for (Point point : points) {
				if(rect.contains(point.getX(), point.getY())){
					return false;
				}
			}
			detected = true;
			dimView.drawPathRect(boundingBox);
			updatePointsToAddFromDim();
			return detected;
		}

		private void clearPath() {
			// The listener is told about every trace change, clears included.
			dimView.clearPath();
			if(traceViewListener != null){
				traceViewListener.traceChanged();
			}
		}

		public boolean isShapeFilled() {
			return pointsToAdd.size() > 10;
		}


		/**
		 * Resets the trace, the candidate and the intersection tracking, but keeps the overlay's
		 * previous path; setShapePoints and processShapesFrom clear that separately.
		 */
		public void cleanShape() {
			removeAddButton();
			pointsToAdd.clear();
			cursor = 0;
			clearPath();
			intersectedShape = null;
			addNewShape = null;
		}

		public void setShapePoints(List<Point> pShapePoints) {
			dimView.clearPreviousPath();
			cleanShape();
			// cleanShape has reset cursor, so updatePath draws every restored point; an empty or
			// null list just redraws the cleared overlay.
			if(pShapePoints != null && !pShapePoints.isEmpty()){
				pointsToAdd.addAll(pShapePoints);
				updatePath();
			} else{
				dimView.invalidate();
			}
		}

		private void removeAddButton(){
			if(addButton != null){
				removeView(addButton);
			}
			addButton = null;
		}

		private void addAddButton(){
			Log.d("", "addAddButton" );
			// The candidate gets a copy of the points, because processShape may later replace
			// pointsToAdd.
			Shape shape = new MutableShape("", new ArrayList<Point>(pointsToAdd));
			addNewShape = new MutableShapeState(shape);
			addNewShape.generateRegionsWithScale(pathScale);

			Polygon polygon = GraphicsHelper.createPolygonFrom(addNewShape.getPoints(), addNewShape.getTopLeftPoint(), addNewShape.getBottomRightPoint(), pathScale);
			addNewShape.setPolygon(polygon);

			// When clipping against existing shapes leaves 10 or fewer points, the trace is
			// dropped.
			if(!processShape()){
				Log.d("", "addAddButton !processShape" );
				addNewShape = null;
				cleanShape();
				return;
			}

			final Point pt = addNewShape.getTopRightPoint();
			if(pt == null){
				Log.d("", "addAddButton point is null" );
				cleanShape();
				addNewShape = null;
				return;
			}
			// The button sits at the candidate's top-right point. Its click commits the shape,
			// fixes the z-order, clears the trace and redraws the overlay.
			ShapeButton ok = ShapeButton.createAddButton(getContext(), addNewShape, pt, new OnClickListener() {

				@Override
				public void onClick(View view) {
					addShape();
					resortViews();
					cleanShape();				
					dimView.invalidate();
				}
			}, pathScale);
			addSprite(ok);
			addButton = ok;

		}

		private boolean processShape() {
			List<MutableShapeState> shapes = mShapes;
			boolean res = false;
			// For each existing shape the candidate overlaps, that shape's area is subtracted from
			// the trace region, and the trace becomes the resampled boundary of what remains.
			for (ShapeState shapeState : shapes) {
				if(addNewShape.intersectsWithShape(shapeState)){
					Region clip = new Region(0, 0, getWidth(), getHeight());

					Region closeRegion = new Region();
					// Both paths are built at scale 1 from path-space points, so the subtraction
					// and the result stay in path space; converPathToPoints gets pathScale, which
					// gives a factor of 1.
					Path closePath = GraphicsHelper.generatePathFrom(shapeState.getPoints(), 0, 0, 1);
					closeRegion.setPath(closePath, clip);

					Region pointsRegion = new Region();
					Path pointsPath = GraphicsHelper.generatePathFrom(pointsToAdd, 0, 0, 1);
					pointsRegion.setPath(pointsPath, clip);

					pointsRegion.op(closeRegion, Region.Op.DIFFERENCE);

					Path p = pointsRegion.getBoundaryPath();

					pointsToAdd = converPathToPoints(p, pathScale);
					addNewShape.setPoints(pointsToAdd);
					cursor = 0;
					updatePath();
					// Regions and polygon are rebuilt after each cut, so later overlap checks use
					// the clipped outline.
					addNewShape.generateRegionsWithScale(pathScale);
					addNewShape.setPolygon(GraphicsHelper.createPolygonFrom(addNewShape.getPoints(), addNewShape.getTopLeftPoint(), addNewShape.getBottomRightPoint(), pathScale));
				}
			}
			if(pointsToAdd.size() > 10){
				res = true;
			}
			return res;
		}

		/**
		 * Samples the first contour of the path every 20 units and scales each sample by
		 * pFromScale/pathScale. A contour 100 long yields samples at 0, 20, 40, 60 and 80, plus
		 * CLOSE, for 6 points; an empty path yields only CLOSE.
		 */
		private ArrayList<Point> converPathToPoints(Path p, float pFromScale) {

			float scale = pFromScale / pathScale;

			PathMeasure pm = new PathMeasure(p, true);
			ArrayList<Point> buff = new ArrayList<Point>();

			float length = pm.getLength();
			float distance = 0f;
			float speed = 20f;
			float[] aCoordinates = new float[2];
			while (distance < length) {
				pm.getPosTan(distance, aCoordinates, null);
				int pointType = buff.isEmpty() ? Point.POINT_MOVE_TO : Point.POINT_LINE_TO;
				buff.add(new Point(pointType, aCoordinates[0] * scale, aCoordinates[1] * scale));
				distance += speed;

			}

			buff.add(new Point(Point.POINT_CLOSE, 0f, 0f));
			Log.d("converPathToPoints", "resultPoints " + buff.size());

			return buff;
		}

		private void addShape() {
			Log.d("", "addShape " );
			if(mAction == null){
				Log.d("", "addShape action is null");
				return;
			}
			// The committed points are read back from the overlay path, which may be a snapped
			// rectangle or circle, and not from the raw trace.
			List <Point> points = Utils.getPathPoints(dimView.getPath());
			Utils.normalizePointsWithScale(points, pathScale);
			pointsToAdd = points;
			final MutableShapeState shapeState = mAction.addShapeFromPoints(pointsToAdd);
			shapeState.generateRegionsWithScale(pathScale);
			Polygon polygon = GraphicsHelper.createPolygonFrom(shapeState.getPoints(), shapeState.getTopLeftPoint(), shapeState.getBottomRightPoint(), pathScale);
			shapeState.setPolygon(polygon);	
			mShapes.add(shapeState);
			if(!mAction.isPuzzleMode()){			
				if(mAction.isInTextInputMode()){
					addTextInput(shapeState);

					// The editor opens for the new shape only when every other shape is already
					// completed for text input.
					boolean showEdit = true;
					for (ShapeState shapeState1 : mShapes) {
						MutableShapeState shape = (MutableShapeState) shapeState1;
						if(shape == shapeState){
							continue;
						}

						if(shape.getShape().isCompletedForTextInput()){
							continue;
						}
						showEdit = false;
						break;							
					}

					if(showEdit){
						traceViewListener.editShape(shapeState);
					}
					return;
				}

				addSoundboardAnimation(mAction, shapeState);

				// The editor opens only when every other shape already has audio.
				boolean showEdit = true;
				for (ShapeState shapeState1 : mShapes) {
					MutableShapeState shape = (MutableShapeState) shapeState1;
					if(shape == shapeState){
						continue;
					}

					if(shape.hasAudio()){
						continue;
					}
					showEdit = false;
					break;							
				}

				if(showEdit){
					traceViewListener.editShape(shapeState);
				}

				return;
			}
			// Puzzle mode sets an initial transform, then adds the piece with its entry animation.
			initTransformForShapeState(shapeState);
			addPuzzleAnimation(mAction, shapeState, true);
		}

		private void initTransformForShapeState(MutableShapeState shapeState) {
			int xDirection = 1;
			int yDirection = 1;
			int canvasCenterX = getWidth() / 2;
			int canvasCenterY = getHeight() / 2;
			int shapeCenterX = (shapeState.getBottomRightPoint().getIntX() + shapeState.getTopLeftPoint().getIntX()) / 2;
			int shapeCenterY = (shapeState.getBottomRightPoint().getIntY() + shapeState.getTopLeftPoint().getIntY()) / 2;
			int xdistance = canvasCenterX - shapeCenterX;
			int ydistance = canvasCenterY - shapeCenterY;

			// Each direction points toward the canvas center; both come out +1 at the exact
			// center. With canvas center (400,300) and shape center (500,200), x is -1 and y is 1.
			xDirection = xdistance < 0 ? -1 : 1;
			yDirection = ydistance >= 0 ? 1 : -1;

			shapeState.getShape().initParsedTransform(xDirection, yDirection);
		}

		private CreatorPuzzleItem addPuzzleAnimation(MutableActivityType pAction, final MutableShapeState shapeState, boolean shouldAnimate) {
			// The first bitmap becomes the spot image and the second the piece image.
			Pair<Bitmap, Bitmap> pair = GraphicsHelper.puzzleCreatorImagesFrom(getBackgroundImage(), shapeState.getPoints(), shapeState.getTopLeftPoint(), shapeState.getBottomRightPoint(), pathScale, imageScale, getContext());
			shapeState.setShapeSpotBitmap(pair.first);
			shapeState.setShapeBitmap(pair.second);

			CreatorPuzzleItem puzzle = new CreatorPuzzleItem(getContext(), shapeState, pathScale, new OnClickListener() {
				@Override
				public void onClick(View v) {
					traceViewListener.editShape(shapeState);
				}
			});

			// Newly drawn pieces animate in; pieces loaded by processShapesFrom have their
			// transform reset instead.
			if(shouldAnimate){
				Log.d("", "runTurnBackAnimation " );
				runPuzzleInitAnimation(puzzle);
			} else{
				shapeState.resetTransform();
			}
			addDrawer(puzzle);
			return puzzle;
		}

		private void addSoundboardAnimation(MutableActivityType pAction, final MutableShapeState shapeState) {
			Bitmap bitmap = GraphicsHelper.soundboardCreatorImagesFrom(getBackgroundImage(), shapeState.getPoints(), shapeState.getTopLeftPoint(), shapeState.getBottomRightPoint(), pathScale, imageScale, getContext());
			shapeState.setShapeBitmap(bitmap);

			// TraceView is passed as the button animator, so the item can trigger
			// runButtonAnimation.
			SoundboardItem handler = new CreatorSoundboardItem(getContext(), shapeState, pathScale, new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					traceViewListener.editShape(shapeState);	
				}
			}, TraceView.this);
			addDrawer(handler);
		}

		private void addTextInput(final MutableShapeState shapeState) {
			// The null guard covers buildTextInputCopyShapeState returning null when all four
			// neighbor slots are taken.
			if(shapeState == null){
				return;
			}

			Bitmap bitmap = GraphicsHelper.soundboardCreatorImagesFrom(getBackgroundImage(), shapeState.getPoints(), shapeState.getTopLeftPoint(), shapeState.getBottomRightPoint(), pathScale, imageScale, getContext());
			shapeState.setShapeBitmap(bitmap);


			final CreatorTextInputItem creatorTextInputItem = new CreatorTextInputItem(getContext(), shapeState, pathScale, new OnClickListener() {
				@Override
				public void onClick(View v) {
					traceViewListener.editShape(shapeState);
				}
			}, TraceView.this);

			// Touching the item adds a copy of it in the first free neighboring slot.
			creatorTextInputItem.setTouchDelegate(new CreatorTextInputItem.ITouchDelegate() {

				@Override
				public void onTouch(MutableShapeState shapeState) {
					addTextInput(buildTextInputCopyShapeState(creatorTextInputItem));	
				}
			});

			addDrawer(creatorTextInputItem);

		}

		private MutableShapeState copy(MutableShapeState object){
			// Returns null when cloning is not supported.
			MutableShapeState clone = null;
			try {
				clone = object.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return clone;
		}

		private List<MutableShapeState> generateTextInputCopiesCandidates(
				CreatorTextInputItem textInput) {

			MutableShapeState shapeState = (MutableShapeState) textInput.getShapeState();
			Rect boundingBox = shapeState.getRegion().getBounds();

			Path path;
			RectF rectF;

			int width = boundingBox.width();
			int height = boundingBox.height();
			// Each copy moves by its own size plus a 10dp gap; with width 100, height 40 and a
			// 20px gap, the offsets are 120 and 60.
			int offsetX = (int) (width + Utils.convertDpToPixel(10, getContext()));
			int offsetY = (int) (height + Utils.convertDpToPixel(10, getContext()));

			MutableShapeState rightObject = copy(shapeState);
			// The bounds are a separate Rect, so shifting them leaves the copy's region unchanged
			// until setRegion replaces it.
			Rect rightBox = rightObject.getRegion().getBounds();
			rightBox.right += offsetX;
			rightBox.left += offsetX;

			path = new Path();
			rectF = new RectF(rightBox);
			path.addRect(rectF, Path.Direction.CW);		
			rightObject.setRegion(new Region(rightBox));
			rightObject.setPoints(Utils.normalizePointsWithScale(Utils.getPathPoints(path), pathScale));

			MutableShapeState leftObject = copy(shapeState);		
			Rect leftBox = leftObject.getRegion().getBounds();
			leftBox.right -= offsetX;
			leftBox.left -= offsetX;

			path = new Path();
			rectF = new RectF(leftBox);
			path.addRect(rectF, Path.Direction.CW);		
			leftObject.setRegion(new Region(leftBox));
			leftObject.setPoints(Utils.normalizePointsWithScale(Utils.getPathPoints(path), pathScale));


			MutableShapeState upperObject = copy(shapeState);
			Rect upperBox = upperObject.getRegion().getBounds();
			upperBox.top -= offsetY;
			upperBox.bottom -= offsetY;

			path = new Path();
			rectF = new RectF(upperBox);
			path.addRect(rectF, Path.Direction.CW);		
			upperObject.setRegion(new Region(upperBox));
			upperObject.setPoints(Utils.normalizePointsWithScale(Utils.getPathPoints(path), pathScale));


			MutableShapeState bottomObject = copy(shapeState);
			Rect bottomBox = bottomObject.getRegion().getBounds();
			bottomBox.top += offsetY;
			bottomBox.bottom += offsetY;

			path = new Path();
			rectF = new RectF(bottomBox);
			path.addRect(rectF, Path.Direction.CW);		
			bottomObject.setRegion(new Region(bottomBox));
			bottomObject.setPoints(Utils.normalizePointsWithScale(Utils.getPathPoints(path), pathScale));


			// The list order bottom, upper, left, right sets which free slot is tried first.
			List<MutableShapeState> candidates = new ArrayList<MutableShapeState>();
			candidates.add(bottomObject);
			candidates.add(upperObject);
			candidates.add(leftObject);
			candidates.add(rightObject);
			return candidates;
		}

		private MutableShapeState buildTextInputCopyShapeState(CreatorTextInputItem textInput) {
			List<MutableShapeState> candidates = generateTextInputCopiesCandidates(textInput);
			candidateLoop:
				for (MutableShapeState candidate : candidates) {
					for (Drawer iterateTextInput : mShapeDrawers) {
						if(!(iterateTextInput instanceof CreatorTextInputItem)){
							continue;
						}
						CreatorTextInputItem iterateCreatorTextInput = (CreatorTextInputItem) iterateTextInput;
						if(candidate.intersectsWithShape(iterateCreatorTextInput.getShapeState())){
							continue candidateLoop;
						}
					}
					return candidate;
				}
			return null;
		}	
	}
}
