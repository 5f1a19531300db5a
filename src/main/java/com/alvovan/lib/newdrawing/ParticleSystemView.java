/*
 * A FrameLayout that animates particle image views with the Tween Engine. setup runs from every
 * constructor; it registers the ImageViewContainer accessor and starts DrawRunnable, which posts
 * tweenManager updates to the UI thread while isAnimationRunning is true. Each add method stores
 * the particle in particles, adds its image view as a full-size child and tweens it through an
 * ImageViewContainer. When a tween with the callback completes, processEventForParticle removes
 * the view and the list entry. pauseParticles and finilize clear the flag to end the loop, and
 * resumeParticles starts a new thread.
 */
package com.alvovan.lib.newdrawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Cubic;
import aurelienribon.tweenengine.equations.Quad;

import com.alvovan.lib.newdrawing.particles.AnswerParticle;
import com.alvovan.lib.newdrawing.particles.Particle;
import com.alvovan.lib.newdrawing.shapes.drawers.ResultDrawer;
import com.alvovan.lib.newdrawing.tween.ImageViewContainer;
import com.alvovan.lib.newdrawing.tween.ImageViewContainerAccessor;
import com.alvovan.lib.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ParticleSystemView extends FrameLayout {
	private Thread drawThread;
	private List<Particle> particles = new ArrayList<Particle>();
	/**
	 * Advanced only by the updates that DrawRunnable posts, so no tween on it moves while the loop
	 * is stopped.
	 */
	protected TweenManager tweenManager = new TweenManager();
	private boolean isAnimationRunning = false;
	/**
	 * Built once from the view size on the first motion or balloon particle and reused afterwards,
	 * so later size changes are not reflected.
	 */
	Rect drawField = null;

	public ParticleSystemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public ParticleSystemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ParticleSystemView(Context context) {
		this(context, null, 0);
	}

	protected void setup() {
		Tween.registerAccessor(ImageViewContainer.class,
				new ImageViewContainerAccessor());
		startAnimationThread();
	}

	public void finilize() {
		setAnimationFalse();
	}

	public void addAnswerParticle(final AnswerParticle particle) {
		particles.add(particle);
		this.addView(particle.getImageView(), LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		ImageViewContainer imageContainer = new ImageViewContainer();

		imageContainer.setImageView(particle.getImageView());
		// The particle starts at its start pose with alpha 0. The opacity tween below fades it in
		// over 0.2 s while the move waits out its 0.5 s delay, then the move runs for 0.7 s.
		imageContainer.setXYandRotation(particle.getStartX(),
				particle.getStartY(), particle.getStartDegree());
		imageContainer.setAlpha(0);
		Tween tween = Tween
				.to(imageContainer, ImageViewContainerAccessor.POSITION_XY_ROTATION, 0.7f)
				.ease(Quad.IN)
				.target(particle.getFinishX(), particle.getFinishY(),
						particle.getFinishDegree())
				.delay(0.5f)
				.setCallback(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						processEventForParticle(type, particle);
					}
				});
		tween.start(tweenManager);
		// Only the move tween carries the callback, so removal happens when the move ends at 1.2
		// s, not when the fade ends.
		tween = Tween.to(imageContainer, ImageViewContainerAccessor.OPACITY, 0.2f);
		tween.ease(Cubic.IN).target(1).start(tweenManager);
	}

	private Rect setDrawField() {
		if (drawField == null)
			drawField = new Rect(0, 0, this.getWidth(), this.getHeight());
		return drawField;
	}

	public void addMotionParticle(final Particle particle) {

		particles.add(particle);

		// The draw field is attached before prepare is called, so prepare runs with the view
		// bounds already set.
		particle.setDrawField(setDrawField()).prepare();

		this.addView(particle.getImageView(), LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		ImageViewContainer imageContainer = new ImageViewContainer();
		imageContainer.setImageView(particle.getImageView());

		// A particle that does not move gets no tween, so it stays a child and stays in particles
		// until cleanParticles.
		addMovingToParticle(imageContainer, particle);
	}

	public void addBaloonParticle(final Particle particle) {
		particles.add(particle);

		particle.setDrawField(setDrawField()).prepare();

		this.addView(particle.getImageView(), LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		ImageViewContainer imageContainer = new ImageViewContainer();

		imageContainer.setImageView(particle.getImageView());

		addMoveAndRotateTo(imageContainer, particle);
	}

	private void addMovingToParticle(final ImageViewContainer container,
			final Particle particle) {
		if (!particle.isMoving())
			return;

		container.setXY(particle.getStartX(), particle.getStartY());
		// If start equals finish, no tween starts and no COMPLETE arrives, so the view is never
		// removed through processEventForParticle.
		if (particle.getStartX() != particle.getFinishX()
				|| particle.getStartY() != particle.getFinishY()) {
			Tween tween = Tween
					.to(container, ImageViewContainerAccessor.POSITION_XY, particle.getTime())
					.ease(Quad.IN)
					.target(particle.getFinishX(), particle.getFinishY())
					.setCallback(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							processEventForParticle(type, particle);
							Log.e("TweenCallback", container.getX() + " : "
									+ container.getY());
						}
					});
			tween.start(tweenManager);
		}
	}

	private void addMoveAndRotateTo(final ImageViewContainer container,
			final Particle particle) {
		// Needs both rotating and moving; otherwise no tween is started.
		if (!particle.isRotating())
			return;

		if (!particle.isMoving())
			return;

		container.setXYandRotation(particle.getStartX(), particle.getStartY(),
				particle.getStartDegree());
		// Waits 1 s, then eases to the finish pose over the particle's own time.
		Tween tween = Tween
				.to(container, ImageViewContainerAccessor.POSITION_XY_ROTATION, particle.getTime())
				.ease(Cubic.IN)
				.target(particle.getFinishX(), particle.getFinishY(),
						particle.getFinishDegree())
				.delay(1)
				.setCallback(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						processEventForParticle(type, particle);
					}
				});
		tween.start(tweenManager);
	}

	private void processEventForParticle(int type, final Particle particle) {
		// On COMPLETE the view is removed, then the list entry, then callComplete runs, so the
		// callback sees the particle already gone. Other event types are only logged.
		if (TweenCallback.COMPLETE == type) {
			removeView(particle.getImageView());
			particles.remove(particle);
			particle.callComplete();
		} else
			Log.d("TweenCallback", "TweenCallback event " + type);
	}

	private void startAnimationThread() {
		// Stops a second draw thread from starting while one is running. Resuming after a pause
		// gets past this check because pauseParticles cleared the flag.
		if (isAnimationRunning)
			return;
		isAnimationRunning = true;
		drawThread = new Thread(new DrawRunnable());
		drawThread.start();
	}

	private void setAnimationFalse() {
		isAnimationRunning = false;
	}

	public boolean isParticlesAlive() {
		return !particles.isEmpty();
	}

	public void pauseParticles() {
		setAnimationFalse();
		// Clearing the flag first lets the loop exit after its current sleep. join then blocks the
		// calling thread until it does, which takes up to about 16 ms.
		if (drawThread != null)

			try {
				drawThread.join();
			} catch (InterruptedException e) {
			}
	}

	public void resumeParticles() {
		startAnimationThread();
	}

	public boolean isParticlesPaused() {
		return !isAnimationRunning;
	}

	protected Bitmap backgroundImage = null;

	public void setBackgroundImage(Bitmap img) {
		backgroundImage = img;
		if (img == null)
			this.setBackgroundDrawable(null);
		else
			this.setBackgroundDrawable(new BitmapDrawable(this.getResources(),
					img));
	}

	public Bitmap getBackgroundImage() {
		return backgroundImage;
	}

	public Bitmap renderCurrentFrame(boolean includeBackground) {
		Bitmap oldImg = null;
		// Without the background, the stored bitmap is removed for the capture and put back
		// afterwards. When it was null, nothing needs restoring.
		if (!includeBackground) {
			oldImg = backgroundImage;
			setBackgroundImage(null);
		}
		// Children tagged with a Particle or a ResultDrawer are hidden for the snapshot and set
		// VISIBLE afterwards, whatever their visibility was before.
		for (int i = 0; i < this.getChildCount(); i++) {
			View view = this.getChildAt(i);

			if (view.getTag() instanceof Particle) {
				view.setVisibility(View.INVISIBLE);
			}

			if (view.getTag() instanceof ResultDrawer) {
				view.setVisibility(View.INVISIBLE);
			}
		}
		Bitmap result = ImageUtils.loadBitmapFromView(this);
		for (int i = 0; i < this.getChildCount(); i++) {
			View view = this.getChildAt(i);

			if (view.getTag() instanceof Particle) {
				view.setVisibility(View.VISIBLE);
			}

			if (view.getTag() instanceof ResultDrawer) {
				view.setVisibility(View.VISIBLE);
			}
		}
		if (oldImg != null)
			setBackgroundImage(oldImg);
		return result;
	}

	public Bitmap renderCurrentFrame() {
		return renderCurrentFrame(false);
	}

	/**
	 * Removes every particle view and empties the list without calling callComplete on any
	 * particle.
	 */
	public synchronized void cleanParticles() {
		Iterator<Particle> i = particles.iterator();
		while (i.hasNext()) {
			this.removeView(i.next().getImageView());
		}
		particles.clear();
	}

	// Advances the tween manager on the UI thread roughly every 16 ms
	class DrawRunnable implements Runnable {
		/**
		 * The value -1 marks the first pass, which only records the time and posts no update.
		 */
		private long lastMillis = -1;

		@Override
		public void run() {
			while (isAnimationRunning) {
				long currentMillis;
				if (lastMillis > 0) {
					currentMillis = System.currentTimeMillis();
					// Elapsed wall time in seconds; 17 ms since the last pass gives 0.017. It is
					// copied into a final local so the posted Runnable can use it.
					float delta = ((float) (currentMillis - lastMillis)) / 1000.0f;
					final float delt = delta;
					// The update runs on the UI thread through post, because the tweens change
					// views.
					post(new Runnable() {
						@Override
						public void run() {
							tweenManager.update(delt);
						}
					});

					lastMillis = currentMillis;
				} else
					lastMillis = System.currentTimeMillis();

				try {
					// Aims at about 60 passes per second. The measured delta also includes the
					// time the loop itself takes, so tweens follow real elapsed time.
					Thread.sleep(16);
				} catch (InterruptedException e) {
				}
			}
		}

	}
}
