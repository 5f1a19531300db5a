/*
 * Holds the runtime state of one Shape during play: hit-testing geometry, loaded sound clips,
 * answer status, mistake and tap counters, and a two-value offset that drags and animations move.
 * A drag goes through setTouchDownPoint, then touchMove calls, then endTouch, which accepts the
 * drop when the offset is near (0,0). The animations write to the same offset array: animate
 * builds a TransformationChangeAnimation and an AnimRunnable, which steps it every 10 ms on a
 * Handler. answeredRight has three states: null while unanswered, true once right, and false after
 * setWrongAnswered.
 */
package com.alvovan.lib.repository.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Region;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Pair;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.alvovan.lib.utils.Polygon;
import com.alvovan.lib.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShapeState {
	private Shape mShape;
	protected Polygon mPolygon;
	protected Region mRegion;
	protected Integer mSound1ID;
	protected Integer mSound2ID;
	protected Integer sound1Duration;
	protected Integer sound2Duration;
	protected Bitmap mShapeSpotBitmap;

	/**
	 * Current x/y offset of the shape. initTransformIfNeeded fills it lazily from the shape's own
	 * translate, and (0,0) is the accepted target position.
	 */
	protected float[] mCurrentTransform;
	protected Point mTopLeftPoint = new Point(-1, 0, 0);
	protected Point mBottomRightPoint = new Point(-1, 0, 0);
	protected ArrayList<String> mTextInputMistakesArray;
	protected String mTextInputCorrectAnswer;

	protected Point lastTouchPoint = null;
	/**
	 * Null means not yet answered, and containsPoint only reports hits while it stays null.
	 */
	protected Boolean answeredRight = null;
	protected int mistakesCount = 0;
	private int mTapsCount;
	private int mCorrectTapsCount;
	/**
	 * The animation that AnimRunnable is stepping; it is set back to null when its progress
	 * reaches 1.
	 */
	TransformationChangeAnimation currentTransformAnimation = null;
	private int color;

	public Region getRegion() {
		return this.mRegion;
	}

	public ShapeState(Shape shape) {
		mShape = shape;
	}

	public String getTextInputCorrectAnswer() {
		return mTextInputCorrectAnswer;
	}

	public void setTextInputCorrectAnswer(String mTextInputCorrectAnswer) {
		this.mTextInputCorrectAnswer = mTextInputCorrectAnswer;
		// Storing the answer also marks the shape as answered right.
		answeredRight = true;
	}

	public ArrayList<String> getTextInputMistakesArray() {
		return mTextInputMistakesArray;
	}

	public void addMistake(String mistake) {
		// Null mistakes are ignored. The list is created on first use, and each stored mistake
		// also raises mistakesCount.
		if (mistake != null) {
			if (mTextInputMistakesArray == null) {
				mTextInputMistakesArray = new ArrayList<>();
			}
			mTextInputMistakesArray.add(mistake);
			mistakesCount++;
		}
	}

	public int getCorrectTapsCount() {
		return mCorrectTapsCount;
	}

	public int getTapsCount() {
		return mTapsCount;
	}

	public void incrementCorrectTapsCount() {
		mCorrectTapsCount++;
	}

	public void incrementTapsCount() {
		mTapsCount++;
	}

	public Integer playSound1(SoundPool soundPool) {
		// Returns -1 when no first clip was loaded; otherwise it returns the cached duration,
		// which may be null if it could not be read.
		Integer duration = -1;
		if (mSound1ID != null) {
			// Plays the clip once at full left and right volume, with priority 1, no loop and
			// normal rate.
			soundPool.play(mSound1ID, 1, 1, 1, 0, 1f);
			duration = sound1Duration;
		}
		return duration;
	}

	public Integer playSound2(SoundPool soundPool) {
		Integer duration = -1;
		if (mSound2ID != null) {
			soundPool.play(mSound2ID, 1, 1, 1, 0, 1f);
			duration = sound2Duration;
		}
		return duration;
	}

	public void loadSoundsToPool(SoundPool soundPool, Context context) {
		// Each recording is loaded only when its path is set. Its duration is measured right away,
		// so later play calls can return it.
		if (getShape().getFilePathFirstRecording() != null) {
			mSound1ID = soundPool.load(getShape().getFilePathFirstRecording(), 1);
			calculateSound1Duration(context);
		}
		if (getShape().getFilePathSecondRecording() != null) {
			mSound2ID = soundPool.load(getShape().getFilePathSecondRecording(), 1);
			calculateSound2Duration(context);
		}
	}

	public int calculateSound1Duration(Context context) {
		// The duration is cached after the first successful read. A null result is returned as 0
		// and is not cached, so the next call reads the file again.
		if (sound1Duration != null) {
			return sound1Duration;
		}
		sound1Duration = getDuration(context, getShape().getFilePathFirstRecording());
		return sound1Duration != null ? sound1Duration : 0;
	}

	public int calculateSound2Duration(Context context) {
		if (sound2Duration != null) {
			return sound2Duration;
		}
		sound2Duration = getDuration(context, getShape().getFilePathSecondRecording());
		return sound2Duration != null ? sound2Duration : 0;
	}

	private static Integer getDuration(Context context, String filePath) {
		return Utils.getSoundDuration(context, filePath);
	}

	public boolean containsPoint(int x, int y, float scale) {
		boolean result = false;
		// Hits are ignored once the shape has any answer, and also when no polygon is set, even if
		// a region exists.
		if (mPolygon != null && answeredRight == null) {
			initTransformIfNeeded();
			// Moves the touch point back by the scaled offset into the shape's own coordinates;
			// e.g. offset (50,20), scale 2 and touch (300,200) give a test at (200,160). The
			// compound assignment truncates the float result to int.
			x -= mCurrentTransform[0] * scale;
			y -= mCurrentTransform[1] * scale;
			// When a region is set, it takes priority over the polygon.
			if (mRegion != null) {
				result = mRegion.contains(x, y);
			} else {
				result = mPolygon.contains(x, y);
			}
		}
		return result;
	}

	/**
	 * Tests the raw point with no offset, whatever the answer state.
	 */
	public boolean backgroundContainsPoint(int x, int y) {
		if (mRegion != null) {
			return mRegion.contains(x, y);
		}
		if (mPolygon == null) {
			return false;
		}
		return mPolygon.contains(x, y);
	}

	public Bitmap getShapeBitmap() {
		return mShape.getShapeBitmap();
	}

	public void setShapeBitmap(Bitmap bitmap) {
		mShape.setShapeBitmap(bitmap);
	}

	public Point getTopLeftPoint() {
		return mTopLeftPoint;
	}

	public Point getBottomRightPoint() {
		return mBottomRightPoint;
	}

	public void setPolygon(Polygon mPolygon) {
		this.mPolygon = mPolygon;
	}

	public List<Point> getPoints() {
		return getShape().getPoints();
	}

	public int getIndex() {
		return getShape().getOrder();
	}

	public int getLinkedPhoto() {
		return getShape().getLinkedPhoto();
	}

	public boolean isFlat() {
		return getShape().isFlat();
	}

	public Integer getSound1ID() {
		return mSound1ID;
	}

	public float[] getTranslate() {
		initTransformIfNeeded();
		return mCurrentTransform;
	}

	public void setTouchDownPoint(float x, float y) {
		// Makes sure the offset exists before touchMove writes to it.
		initTransformIfNeeded();
		lastTouchPoint = new Point(-1, x, y);
	}

	public void touchMove(float x, float y) {
		// Needs mCurrentTransform to exist, which setTouchDownPoint ensures. If no down point was
		// recorded, the first move becomes the reference and causes no shift.
		if (lastTouchPoint == null) {
			lastTouchPoint = new Point(-1, x, y);
		}
		// The offset follows the finger by the change since the last event; e.g. last (100,100)
		// and now (110,95) give diff (-10,5), so the offset grows by (10,-5).
		float diffx = lastTouchPoint.getX() - x;
		float diffy = lastTouchPoint.getY() - y;
		mCurrentTransform[0] = (mCurrentTransform[0] - diffx);
		mCurrentTransform[1] = (mCurrentTransform[1] - diffy);
		lastTouchPoint.setX(x);
		lastTouchPoint.setY(y);
	}

	public void setAnsweredRight(Boolean b) {
		answeredRight = b;
	}

	public boolean endTouch() {
		boolean result;
		// A failed drop counts a mistake but leaves answeredRight null, so the shape can still be
		// dragged.
		lastTouchPoint = null;
		if (isCurrentTransformAcceptable()) {
			answeredRight = true;
			result = true;
		} else {
			mistakesCount++;
			result = false;
		}
		return result;
	}

	/**
	 * Sums the absolute offsets from (0,0); e.g. (100,-50) sums to 150 and passes, while (100,-70)
	 * sums to 170 and fails.
	 */
	private boolean isCurrentTransformAcceptable() {
		// accepted when the shape is close enough to its target position
		return Math.abs(mCurrentTransform[0]) + Math.abs(mCurrentTransform[1]) < 160;
	}

	/**
	 * Starts the help animation with a 100000 ms wait. While it waits, each tick writes the start
	 * value, so the shape sits at (0,0) until startHelpAnimation() shortens the wait.
	 */
	public void prepareHelpAnimation(Context context) {
		startHelpAnimation(context, 100000);
	}

	public void startHelpAnimation() {
		if (currentTransformAnimation != null) {
			// Replaces the remaining wait with 0 to 199 ms: a random value in 0..999 taken modulo
			// 200.
			currentTransformAnimation.timeBeforeStart = (int) (Math.random() * 1000) % 200;
		}
	}

	public void startHelpAnimation(Context context, int delay) {
		initTransformIfNeeded();
		float startX = 0;
		float startY = 0;
		// Moves from the target (0,0) to the current offset.
		float finishX = mCurrentTransform[0];
		float finishY = mCurrentTransform[1];

		animate(context, startX, startY, finishX, finishY, delay, 600);
	}

	public void startTurnBackAnimation(Context context) {
		initTransformIfNeeded();
		float startX = mCurrentTransform[0];
		float startY = mCurrentTransform[1];
		// Goes back to the initial offset given by the shape.
		Pair<Float, Float> result = getShape().getTranslate();
		float finishX = result.first;
		float finishY = result.second;
		int delay = 0;
		// Keeps a speed of 800 units per second; e.g. a distance of 400 gives 500 ms.
		float time = 1000 * (float) Math.sqrt(Math.pow(startX - finishX, 2) + Math.pow(startY - finishY, 2)) / 800f;
		animate(context, startX, startY, finishX, finishY, delay, (int) time);

	}

	public void startRightAnswerAnimation(Context context) {
		initTransformIfNeeded();
		float startX = mCurrentTransform[0];
		float startY = mCurrentTransform[1];
		float finishX = 0;
		float finishY = 0;
		int delay = 0;
		int duration = 80;
		animate(context, startX, startY, finishX, finishY, delay, duration);
	}

	private void animate(Context context, float startX, float startY, float finishX, float finishY, int delay,
			int duration) {
		// The Handler uses the calling thread's looper, so every animation tick runs on that
		// thread.
		Handler animationHandler = new Handler();
		currentTransformAnimation = new TransformationChangeAnimation(context, startX, startY, finishX, finishY);
		currentTransformAnimation.setDuration(duration);
		currentTransformAnimation.timeBeforeStart = delay;
		// AnimRunnable reads the animation's duration, so currentTransformAnimation must be
		// assigned and sized first. The first tick is applied at once, and the runnable then
		// reposts itself every timeStep ms until it finishes.
		Runnable run = new AnimRunnable(animationHandler);
		run.run();
		animationHandler.postDelayed(run, AnimRunnable.timeStep);
	}

	@Override
	public String toString() {
		return "ShapeState{" + "mShape=" + mShape + ", mPolygon=" + mPolygon + ", mRegion=" + mRegion + ", mSound1ID="
				+ mSound1ID + ", mSound2ID=" + mSound2ID + ", sound1Duration=" + sound1Duration + ", sound2Duration="
				+ sound2Duration + ", mShapeSpotBitmap=" + mShapeSpotBitmap + ", mCurrentTransform="
				+ Arrays.toString(mCurrentTransform) + ", mTopLeftPoint=" + mTopLeftPoint + ", mBottomRightPoint="
				+ mBottomRightPoint + ", mTextInputMistakesArray=" + mTextInputMistakesArray
				+ ", mTextInputCorrectAnswer='" + mTextInputCorrectAnswer + '\'' + ", lastTouchPoint="
				+ lastTouchPoint + ", answeredRight=" + answeredRight + ", mistakesCount=" + mistakesCount
				+ ", mTapsCount=" + mTapsCount + ", mCorrectTapsCount=" + mCorrectTapsCount
				+ ", currentTransformAnimation=" + currentTransformAnimation + ", color=" + color + '}';
	}

	/**
	 * Moves linearly between two offsets, eased by the accelerate-decelerate interpolator.
	 * AnimRunnable drives it by hand through time and timeBeforeStart instead of Android's
	 * animation clock.
	 */
	public class TransformationChangeAnimation extends Animation {
		float startX;
		float startY;
		float finishX;
		float finishY;
		float time = 0;
		/**
		 * Wait in ms before progress starts, counted down by AnimRunnable. Its default of 1000 is
		 * also the value setStartOffset gets in the constructor.
		 */
		int timeBeforeStart = 1000;

		public TransformationChangeAnimation(Context context, float startX, float startY, float finishX, float finishY) {
			this.startX = startX;
			this.startY = startY;
			this.finishX = finishX;
			this.finishY = finishY;
			this.setInterpolator(context, android.R.anim.accelerate_decelerate_interpolator);
			this.setStartOffset(timeBeforeStart);
			this.setDuration(600);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear interpolation; e.g. start 0, finish 200 and interpolated 0.25 give 50. The
			// Transformation argument is not used, so AnimRunnable passes null.
			float x = startX + (finishX - startX) * interpolatedTime;
			float y = startY + (finishY - startY) * interpolatedTime;
			mCurrentTransform[0] = x;
			mCurrentTransform[1] = y;
		}

	}

	private class AnimRunnable implements Runnable {
		Handler animationHandler;
		float animStep;
		public static final int timeStep = 10;

		AnimRunnable(Handler animationHandler) {
			this.animationHandler = animationHandler;
			// Progress added per tick. A 600 ms duration adds 10/600 per 10 ms tick, which is
			// about 60 ticks.
			animStep = (float) timeStep / currentTransformAnimation.getDuration();
		}

		@Override
		public void run() {
			if (currentTransformAnimation != null) {
				// While a wait remains, progress stays the same, but the transform is still
				// written at that progress.
				if (currentTransformAnimation.timeBeforeStart > 0) {
					currentTransformAnimation.timeBeforeStart -= timeStep;
				} else {
					currentTransformAnimation.time += animStep;
				}
				currentTransformAnimation.applyTransformation(
						currentTransformAnimation.getInterpolator().getInterpolation(currentTransformAnimation.time),
						null);
				// Finishing clears the shared field, and this chain stops because it no longer
				// reposts.
				if (currentTransformAnimation.time >= 1f) {
					currentTransformAnimation = null;
				} else {
					animationHandler.postDelayed(this, timeStep);
				}
			}
		}
	}

	/**
	 * Called before the offset is read, so that it starts at the shape's translate.
	 */
	protected void initTransformIfNeeded() {
		if (mCurrentTransform == null) {
			Pair<Float, Float> result = getShape().getTranslate();
			mCurrentTransform = new float[] { result.first, result.second };
		}

	}

	/**
	 * Drops any drag or animation offset and reloads the shape's translate.
	 */
	public void resetTransform() {
		mCurrentTransform = null;
		initTransformIfNeeded();
	}

	/**
	 * Sets the offset directly and creates the array if it does not exist.
	 */
	public void setTransform(float inX, float inY) {
		if (mCurrentTransform == null) {
			mCurrentTransform = new float[] { inX, inY };
		} else {
			mCurrentTransform[0] = inX;
			mCurrentTransform[1] = inY;
		}
	}

	public Bitmap getShapeSpotBitmap() {
		return mShapeSpotBitmap;
	}

	public void setShapeSpotBitmap(Bitmap mShapeSpotBitmap) {
		this.mShapeSpotBitmap = mShapeSpotBitmap;
	}

	public boolean isAnsweredRight() {
		// Null (unanswered) counts as not right.
		return answeredRight != null && answeredRight == true;
	}

	public void setWrongAnswered() {
		answeredRight = false;
		mistakesCount++;
	}

	public Shape getShape() {
		return mShape;
	}

	public void setRegion(Region mRegion) {
		this.mRegion = mRegion;
	}

	public boolean containsPoint(Point point) {
		// Works on a copy, so mRegion is not changed. The test uses the bounding rectangle grown
		// by 10 on each side, not the exact outline.
		Region reg = new Region(mRegion);
		Rect rect = reg.getBounds();
		rect.inset(-10, -10);
		reg.set(rect);

		return reg.contains((int) point.getX(), (int) point.getY());
	}

	public boolean intersectsWithShape(ShapeState anotherShape) {
		// Both regions are copied because op overwrites reg with the intersection. quickReject
		// skips the work when the bounds cannot overlap, and op then returns true only if the
		// intersection is not empty.
		Region reg = new Region(mRegion);
		Region anotherReg = new Region(anotherShape.mRegion);

		return (!reg.quickReject(anotherReg) && reg.op(anotherReg, Region.Op.INTERSECT));
	}

	public boolean shouldShowTooltip() {
		String tooltipText = getShape().getTooltipText();
		return tooltipText != null && !tooltipText.isEmpty();
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public boolean isAnswered() {
		// True for either a right or a wrong answer.
		return this.answeredRight == null ? false : true;
	}

	public boolean isRightAnswered() {
		// Gives the same result as isAnsweredRight.
		return this.answeredRight == null ? false : (this.answeredRight == true ? true : false);
	}
	
	public int getMistakesCount() {
		return mistakesCount;
	}
}
