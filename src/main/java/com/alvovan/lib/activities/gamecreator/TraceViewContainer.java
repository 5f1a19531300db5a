/*
 * Wraps the trace drawing view of the game creator screen: it forwards shape, answer and enable
 * calls to it, and routes its events back to the side layout and the activity. Showing or hiding
 * the trace either switches visibility at once or, when a source view was set with
 * setViewToAnimateFrom, renders the current trace frame on a background task. It then animates a
 * snapshot image between that view's content bounds and the trace view's bounds. The render task,
 * the resize animation and the shared fade animations live in fields, so isResizeAnimationRunning
 * can tell whether a transition is in progress.
 */
package com.alvovan.lib.activities.gamecreator;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvovan.lib.R;
import com.alvovan.lib.animation.ResizeMoveAnimation;
import com.alvovan.lib.newdrawing.creator.TraceView;
import com.alvovan.lib.newdrawing.creator.TraceViewListener;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutableShape;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;
import com.alvovan.lib.utils.Utils;

import java.util.List;

class TraceViewContainer {
	/**
	 * Duration in milliseconds used for every fade and resize-move animation here.
	 */
	private final static int SCALE_ANIMATION_SPEED = 300;

	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private GameCreatorActivity activity;
	private RelativeLayout relativeLayout;
	/**
	 * Both this and renderTask are non-null only while a show or hide transition is in flight, and
	 * isResizeAnimationRunning depends on them being reset to null when it finishes.
	 */
	private ResizeMoveAnimation rmAnimation;
	private RenderTask renderTask;
	private ImageView animatingImageView;
	/**
	 * Set by animateShowTraceView and read back by animateHideTraceView, so the snapshot shrinks
	 * back into the same rectangle it grew from.
	 */
	private Rect animateRect;
	private TraceView traceView;
	/**
	 * When null, showTraceView and hideTraceView switch visibility immediately instead of
	 * animating.
	 */
	private View viewToAnimateFrom;
	private ViewContainer viewContainer;


	TraceViewContainer(GameCreatorActivity activity, ViewContainer viewContainer) {
		this.activity = activity;
		this.viewContainer = viewContainer;

		setupTraceView();

	}
	
	public void showTraceAfterFirstShape() {
		if (traceView != null) {
			traceView.showTraceAfterFirstShape();
		}
	}
	private void setupTraceView() {
		fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fadeout);
		fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fadein);

		relativeLayout = (RelativeLayout) activity.findViewById(R.id.play_frame_layout);
		relativeLayout.setClipChildren(true);
		animatingImageView = (ImageView) activity.findViewById(R.id.trace_image_view);

		traceView = (TraceView) activity.findViewById(R.id.background_player_layout);

		// Trace changes rebuild the side layout's trace sublayout, and edit requests open the
		// activity's edit popover for that shape state.
		traceView.setTraceViewListener(new TraceViewListener() {

			@Override
			public void traceChanged() {
				viewContainer.sideLayoutContainer.setupTraceSublayout();
			}

			@Override
			public void editShape(MutableShapeState ss) {
				activity.showEditShapePopover(ss);
			}

		});
	}

	/**
	 * A null state is ignored; otherwise the answer is set and the state's shape is passed through
	 * shapeChanged.
	 */
	void setTextInputAnswer(ShapeState ss){
		if (null != ss) {
			traceView.setTextAnswer(ss);
			shapeChanged((MutableShape) ss.getShape());
		}
	}

	void processShapesFrom(MutableActivityType action, boolean manual) {
		traceView.processShapesFrom(action, manual);
	}

	void startTraceAnimation() {
		traceView.startAnimation();
	}
	void disableTrace() {
		traceView.setEnabled(false);
	}

	void enableTrace() {
		traceView.setEnabled(true);
	}

	/**
	 * Fetches a background only when none is set, sized to the trace view's current width and
	 * height; hideTraceView clears it, so the next show fetches a new one.
	 */
	void setTraceImageIfNeeded() {
		if (traceView.getBackgroundImage() == null) {
			traceView.setBackgroundImage(activity.getBitmapFor(traceView.getWidth(), traceView.getHeight()));
		}
	}

	void setShapePoints(List<Point> shapePoints) {
		traceView.setShapePoints(shapePoints);
	}

	boolean isTraceAnimating() {
		return traceView.isAnimating();
	}

	boolean hasTracedShape() {
		return traceView.hasShape();
	}

	Pair<List<Point>, Bitmap> getTraceResult() {
		return new Pair<List<Point>, Bitmap>(traceView.getShapePoints(), traceView.getShapeImage());
	}

	void shapeChanged(MutableShape selectedShape) {
		traceView.shapeChanged(selectedShape);
	}

	void cleanTraceShape() {
		traceView.cleanShape();
	}

	/**
	 * Gives the snapshot image and the trace view the same size, with a 5dp top margin on the
	 * image only.
	 */
	private void setupTraceSize(Rect rectInParent) {
		int padding = (int) Utils.convertDpToPixel(5, activity);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animatingImageView.getLayoutParams();
		params.width = rectInParent.width();
		params.height = rectInParent.height();
		params.topMargin = padding;

		animatingImageView.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams) traceView.getLayoutParams();
		params.width = rectInParent.width();
		params.height = rectInParent.height();
		traceView.setLayoutParams(params);

	}

	/**
	 * Cancelling first and then acting only when not already visible makes repeated calls
	 * harmless. Points are cleared and the dim setting applied before the trace appears. With a
	 * source view, the render task gets true, so its bitmap feeds animateShowTraceView.
	 */
	void showTraceView() {
		traceView.cancelAnimation();

		if (traceView.getVisibility() != View.VISIBLE) {
			setShapePoints(null);
			traceView.setDrawDim(activity.shouldDrawDim());

			if (viewToAnimateFrom != null) {
				renderTask = new RenderTask();
				renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
			} else {
				traceView.setVisibility(View.VISIBLE);
				viewContainer.hideGridView();
			}
		}
	}

	/**
	 * Places the snapshot over the source view's content area in the play frame layout's
	 * coordinates, fades it in, then resize-moves it onto the trace view.
	 */
	private void animateShowTraceView(Bitmap render) {
		int[] tileLocation = new int[2];
		int[] relativeLocation = new int[2];

		viewToAnimateFrom.getLocationOnScreen(tileLocation);
		relativeLayout.getLocationOnScreen(relativeLocation);

		// getLocationOnScreen returns the position of the corner of the view,
		// however, the image might be much smaller than the tile it's on and have
		// some padding. we'd like to animate from the actual image size, so determine
		// how much padding we need to account for.
		int leftPadding = viewToAnimateFrom.getPaddingLeft();
		int rightPadding = viewToAnimateFrom.getPaddingRight();
		int topPadding = viewToAnimateFrom.getPaddingTop();
		int bottomPadding = viewToAnimateFrom.getPaddingBottom();

		// Screen positions are turned into layout-relative ones, e.g. tile at x 300, layout at x
		// 100 and left padding 8 give left 208.
		int left = tileLocation[0] - relativeLocation[0] + leftPadding;
		int top = tileLocation[1] - relativeLocation[1] + topPadding;

		// For example, left 208, width 120 and right padding 8 give right 320.
		animateRect = new Rect(left, top, left + viewToAnimateFrom.getWidth() - rightPadding, top
				+ viewToAnimateFrom.getHeight() - bottomPadding);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animatingImageView.getLayoutParams();

		params.leftMargin = animateRect.left;
		params.topMargin = animateRect.top;
		// The +1 counts both edges, so left 208 and right 320 give width 113.
		params.width = animateRect.right - animateRect.left + 1;
		params.height = animateRect.bottom - animateRect.top + 1;

		animatingImageView.setImageBitmap(render);

		// The bounds are passed in the reverse order from animateHideTraceView.
		rmAnimation = new ResizeMoveAnimation(animatingImageView, traceView.getLeft(), traceView.getTop(),
				traceView.getRight(), traceView.getBottom(), animateRect.left, animateRect.top, animateRect.right,
				animateRect.bottom);

		rmAnimation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// The trace view appears under the snapshot. 400 ms later the snapshot is hidden, the
			// grid is hidden, and the fields are cleared, which ends what isResizeAnimationRunning
			// reports.
			public void onAnimationEnd(Animation animation) {
				traceView.setVisibility(View.VISIBLE);

				new Handler().postDelayed(new Runnable() {
					public void run() {
						animatingImageView.setVisibility(View.INVISIBLE);
						viewContainer.hideGridView();
						rmAnimation = null;
						renderTask = null;
					}
				}, 400);
			}
		});
		rmAnimation.setDuration(SCALE_ANIMATION_SPEED);
		rmAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

		// The fade-in animation is shared, so its listener is replaced on each show. It brings the
		// snapshot to the front when it starts, and its end starts the resize-move, so the two run
		// one after the other.
		fadeInAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				animatingImageView.setVisibility(View.VISIBLE);
				animatingImageView.bringToFront();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animatingImageView.startAnimation(rmAnimation);

			}
		});
		fadeInAnimation.setDuration(SCALE_ANIMATION_SPEED);
		fadeInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

		animatingImageView.startAnimation(fadeInAnimation);
	}

	/**
	 * Mirrors showTraceView and acts only when the trace is not already invisible. Without a
	 * source view, the grid is shown, the trace is hidden and its background released at once.
	 */
	void hideTraceView() {
		if (traceView.getVisibility() != View.INVISIBLE) {

			traceView.cancelAnimation();

			setShapePoints(null);
			viewContainer.updateGrid();

			if (viewToAnimateFrom != null) {
				renderTask = new RenderTask();
				renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
			} else {
				viewContainer.showGridView();
				traceView.setVisibility(View.INVISIBLE);
				traceView.setBackgroundImage(null);
			}
		}
	}

	/**
	 * Runs the show sequence in reverse: resize-move from the trace bounds to animateRect, then
	 * fade out.
	 */
	private void animateHideTraceView(Bitmap render) {
		animatingImageView.setImageBitmap(render);

		rmAnimation = new ResizeMoveAnimation(animatingImageView, animateRect.left, animateRect.top, animateRect.right,
				animateRect.bottom, traceView.getLeft(), traceView.getTop(), traceView.getRight(), traceView.getBottom());

		rmAnimation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				viewContainer.showGridView();
				animatingImageView.setVisibility(View.VISIBLE);
				animatingImageView.bringToFront();

				// Hiding the trace 10 ms after the snapshot is made visible and brought to front
				// means the trace disappears only once the snapshot covers it.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						traceView.setVisibility(View.INVISIBLE);
					}
				}, 10);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				fadeOutAnimation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						animatingImageView.setVisibility(View.INVISIBLE);

						animatingImageView.setImageBitmap(null);
					}

				});
				fadeOutAnimation.setDuration(SCALE_ANIMATION_SPEED);
				fadeOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
				animatingImageView.startAnimation(fadeOutAnimation);

				// These run when the resize ends, while the fade-out is still playing;
				// isResizeAnimationRunning keeps reporting true through fadeOutRunning until the
				// fade ends.
				traceView.setBackgroundImage(null);
				rmAnimation = null;
				renderTask = null;
			}
		});
		rmAnimation.setDuration(SCALE_ANIMATION_SPEED);
		rmAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

		animatingImageView.startAnimation(rmAnimation);
	}

	/**
	 * True while either fade is between start and end, or while a render task or resize-move
	 * animation exists.
	 */
	boolean isResizeAnimationRunning() {
		boolean fadeInRunning = fadeInAnimation.hasStarted() && !fadeInAnimation.hasEnded();
		boolean fadeOutRunning = fadeOutAnimation.hasStarted() && !fadeOutAnimation.hasEnded();
		boolean resizeMoveRunning = rmAnimation != null || renderTask != null;

		return fadeInRunning || fadeOutRunning || resizeMoveRunning;
	}

	public void setViewToAnimateFrom(View viewToAnimateFrom) {
		this.viewToAnimateFrom = viewToAnimateFrom;
	}

	/**
	 * Returns the trace view's top-left position in the window together with its path scale.
	 */
	public Pair<int[], Float> getPresentationData() {
		int[] location = new int[2];
		traceView.getLocationInWindow(location);
		return new Pair<int[], Float>(location, traceView.getPathScale());
	}

	/**
	 * The Boolean parameter picks the show path (true) or the hide path (false); with no
	 * parameter, shouldShow keeps its default of false.
	 */
	private class RenderTask extends AsyncTask<Boolean, Void, Bitmap> {
		boolean shouldShow = false;
		int visibility = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The visibility is saved and the view forced visible before rendering, then restored
			// in onPostExecute before either animation starts.
			visibility = traceView.getVisibility();
			traceView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(Boolean... params) {
			if (params.length > 0) {
				shouldShow = params[0];
			}
			Log.d("DEBUG", "Debug this. are there UI problems?");
			Bitmap render = traceView.renderCurrentFrame(true);
			return render;

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			traceView.setVisibility(visibility);

			if (shouldShow) {
				animateShowTraceView(result);
			} else {
				animateHideTraceView(result);
				// After the hide animation starts, the trace view processes shapes again with no
				// action and manual set to true.
				traceView.processShapesFrom(null, true);
			}

		}

	}
}
