/*
 * Runs the game board for a GamePlayer. The view observes the player and reacts to each state
 * change. For a new question it prepares the next photo's graphics state asynchronously, polls for
 * it on a worker thread, sometimes shows an advert, then runs a transition drawer before
 * installing the new background, puzzles and result display. Question drawers (question/answer,
 * puzzleboard, soundboard, text input) are installed by setters that clear the existing drawers,
 * and their delegate callbacks are forwarded to the listener, which is the same player object.
 * Balloon particles come from a self-reposting Handler runnable between startEmittingBaloons and
 * stopEmittingBaloons, and puzzle pieces move by tweens whose duration is distance divided by a dp
 * speed.
 */
package com.alvovan.lib.newdrawing.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quad;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.adverts.ChartboostManager;
import com.alvovan.lib.newdrawing.GameBaseView;
import com.alvovan.lib.newdrawing.particles.AnswerParticle;
import com.alvovan.lib.newdrawing.particles.DirectMotionParticle;
import com.alvovan.lib.newdrawing.shapes.drawers.Drawer;
import com.alvovan.lib.newdrawing.shapes.drawers.PuzzleItem;
import com.alvovan.lib.newdrawing.shapes.drawers.Puzzleboard;
import com.alvovan.lib.newdrawing.shapes.drawers.QuestionAnswerDrawer;
import com.alvovan.lib.newdrawing.shapes.drawers.ReadingDrawer;
import com.alvovan.lib.newdrawing.shapes.drawers.ResultDrawer;
import com.alvovan.lib.newdrawing.shapes.drawers.Soundboard;
import com.alvovan.lib.newdrawing.shapes.drawers.TextInput;
import com.alvovan.lib.newdrawing.shapes.drawers.TooltipDrawer;
import com.alvovan.lib.newdrawing.shapes.drawers.TransitionDrawer;
import com.alvovan.lib.newdrawing.shapes.listeners.TextInputDelegate;
import com.alvovan.lib.newdrawing.tween.QuestionAnswerContainer;
import com.alvovan.lib.newdrawing.tween.QuestionAnswerContainerAccessor;
import com.alvovan.lib.newdrawing.tween.ShapeAreaContainer;
import com.alvovan.lib.newdrawing.tween.ShapeAreaContainerAccessor;
import com.alvovan.lib.newdrawing.tween.ViewContainer;
import com.alvovan.lib.newdrawing.tween.ViewContainerAccessor;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.purchase.events.ShowTextInputToolTip;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/**
 * Player class which draws a game
 **/
public class PlayGameView extends GameBaseView implements Observer, TransitionDrawer.TransitionDrawerDelegate,
		Puzzleboard.PuzzleboardDelegate {
	/**
	 * Target ratio of view height to balloon bitmap height; resizedBitmapDueToRatio scales bitmaps
	 * whose ratio is 0.5 or more away from it.
	 */
	private static final float BEST_RATIO = 4;

	private GamePlayer mGamePlayer;
	/**
	 * Drawer that receives wrongAnswer() on START_WRONG_ANSWER_ANIMATION; setQuestionDrawer,
	 * setPuzzleboard and setTextInput assign it.
	 */
	private QuestionAnswerDrawer mQuestionDrawer;

	/**
	 * Created lazily by showLoadingProgressDialog and dismissed and cleared in transitionFinished,
	 * so repeated show calls reuse one dialog.
	 */
	private ProgressDialog	loadingPD;

	/**
	 * Holds the current question's graphics; prepared states are swapped into this single instance
	 * rather than replacing the reference, so it is never null.
	 */
	private final GameGraphicsState	graphicsState		= new GameGraphicsState();
	/**
	 * Cleared on the first finished transition so the foreground is removed only once per view.
	 */
	private boolean					shouldResetForeground	= true;


	// Whether the balloons have already been resized.
	private boolean				baloonsResized;

	private Bitmap	wrongAnswerBmp, rightAnswerBmp;

	/**
	 * Non-null exactly while a transition drawer is running; isTransitionInProgress and the
	 * question delegate's interaction check depend on it.
	 */
	private TransitionDrawer		transitionDrawer;
	/**
	 * Set to the same object as mGamePlayer in setGamePlayer, so the player must implement this
	 * interface.
	 */
	private PlayGameViewListener	listener;

	public interface PlayGameViewListener {
		public void currentQuestionAnswered ();

		public void currentQuestionRightAnswerAnimationStarted ();

		public void currentQuestionWrongAnswered (PlayGameView mapView);

		public boolean shouldShowTransition ();

		public void transitionStarted ();

		public void transitionFinished ();

		public void currentQuestionHelpAnimationStarted ();

		public boolean playRightAnswerSound ();

		public void shapeTapped (ShapeState shape, Float duration);

		public void textEntered (boolean isCorrect, ShapeState state);

		public void puzzleReleased (boolean isCorrect, boolean isDrawerHidden, ShapeState state);

		public void puzzleCompleted ();

		public void puzzleAudioPlayed ();

		public boolean shouldProcessEvent ();

		public void puzzleCompletedWrongly ();

		public void playBoardTapped ();
	}

	public PlayGameView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PlayGameView (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlayGameView (Context context) {
		super(context);
	}

	public GamePlayer getGamePlayer () {
		return mGamePlayer;
	}

	@Override
	protected void onAttachedToWindow () {
		super.onAttachedToWindow();
		// Registered only while attached, so onEventMainThread gets tooltip events only while the
		// view is on screen.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDetachedFromWindow () {
		super.onDetachedFromWindow();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void setup () {
		// The accessors must be registered before any Tween.to on those container types, or the
		// tween engine cannot animate them.
		super.setup();
		setupParticleSystemView();
		Tween.registerAccessor(QuestionAnswerContainer.class, new QuestionAnswerContainerAccessor());
		Tween.registerAccessor(ViewContainer.class, new ViewContainerAccessor());
	}

	public void setGamePlayer (GamePlayer player) {
		// Detaches this view from the previous player before replacing it; passing null leaves the
		// view with no listener and no player, as finilize does.
		if (listener instanceof Observable) {
			((Observable) listener).deleteObserver(this);
		}
		listener = player;
		this.mGamePlayer = player;
		if (listener != null) {
			player.addObserver(this);
		}
	}

	GameTouchListener				touchListener	= new GameTouchListener();

	class GameTouchListener extends GameOnTouchListener {
		@Override
		public boolean onTouch (View v, MotionEvent event) {
			// Returning false means this listener never consumes a touch.
			return false;
		}
	}

	@Override
	protected GameOnTouchListener getTocuhListener () {
		return touchListener;
	}

	/**
	 * Attaches the given player, clearing the result views first when it is in challenge mode.
	 **/
	public void preinit (GamePlayer player) {

		if(player!=null){
			// In challenge mode the old result views are removed before the new player is
			// attached.
			if(player.isPlayerInChallengeMode()){

				if(graphicsState.mResultHandler!=null){
					graphicsState.mResultHandler.removeAllViews();
				}
			}
		}
		setGamePlayer(player);

	}

	@Override
	public void finilize () {
		// The player is detached first, so no state update can arrive while balloon emission and
		// base cleanup are torn down.
		setGamePlayer(null);
		stopEmittingBaloons();
		super.finilize();
	}


	private void setupCurrentQuestion (Pair<Bitmap, Point> backgroundImage, List<Point> edges,
									   final boolean addPuzzleBaloons, final Action action) {
		// If the view is not laid out yet or the photo or its points are missing, the question is
		// skipped by calling goNext, which needs mGamePlayer to be set.
		if (getWidth() == 0 || getHeight() == 0 || edges == null || backgroundImage == null){
			Log.d("AlvoVanResult","setupCurrentQuestion crash");
			mGamePlayer.goNext();
			return;
		}
		Log.d("PlayGameView", "PlayGameView setupCurrentQuestion");

		// Cleared so the SETUP waiting thread waits for this preparation instead of taking a state
		// left from an earlier one.
		nextQuestionState = null;
		// Balloon resizing runs once for the lifetime of this view.
		if (!baloonsResized) {
			baloonsResized = true;
			resizeBalloons();
		}

		// Prepare the next state asynchronously
		GameGraphicsState.prepareStateAsync(new GameGraphicsState.OnPreparedListener() {

			@Override
			public void onPrepeared (GameGraphicsState graphicsState) {
				Log.d("PlayGameView", "PlayGameView nextQuestionState received");
				// Hands the prepared state to the SETUP waiting thread, which polls this field.
				nextQuestionState = graphicsState;
			}
		}, backgroundImage, edges, this, addPuzzleBaloons, action);

	}

	public void showLoadingProgressDialog () {
		if (loadingPD == null) {
			loadingPD = new ProgressDialog(getContext());
			loadingPD.setMessage(getContext().getString(R.string.Loading));
			loadingPD.show();
		}
	}

	/**
	 * Null means the next question's graphics are not ready yet; the waiting thread takes the
	 * value and clears it on the UI thread.
	 */
	GameGraphicsState	nextQuestionState;

	// triggered by updating GamePlayer
	@Override
	public void update (Observable observable, Object data) {

		if (observable instanceof GamePlayer) {
			GamePlayer player = (GamePlayer) observable;
			switch (player.getCurrentState()) {

				// Fetches the next photo scaled to the current view size and starts preparing it;
				// if the photo or its action is null, nothing is prepared.
				case PRE_SETUP:
					Log.d("PlayGameView", "PlayGameView PRE_SETUP");

					Photo nextPhoto = player.getNextPhoto();
					Action nextPhotoQuestion = player.getNextAction();

					if (nextPhoto != null && nextPhotoQuestion != null) {
						Pair<Bitmap, Point> backgroundImage = nextPhoto.getImage(getWidth(), getHeight());

						setupCurrentQuestion(	backgroundImage, nextPhotoQuestion.getPoints(),
												player.isRetina(), nextPhotoQuestion);
					}

					break;
				case SETUP:
					Log.d("PlayGameView", "PlayGameView SETUP");

					// Interrupting an earlier waiting thread makes its sleep throw, so it returns
					// without transitioning and only the newest SETUP proceeds.
					cancelSetupIfNeeded();

					setupWaitingThread = new Thread(new Runnable() {
						@Override
						public void run () {
							// wait until the next graphics state has been prepared
							while (nextQuestionState == null) {
								try {
									// Polls every 30 ms; a state that takes 300 ms to prepare is
									// seen after about ten sleeps.
									Thread.sleep(30);
								} catch (InterruptedException e) {
									return;
								}
							}

							((Activity) getContext()).runOnUiThread(new Runnable() {
								@Override
								public void run () {
									// The state is taken and cleared together so a later SETUP
									// cannot apply the same state twice.
									GameGraphicsState state = nextQuestionState;
									nextQuestionState = null;
									transiteToNewImage(state);
									setupWaitingThread = null;
								}
							});
						}
					});
					setupWaitingThread.start();
					break;
				case START_HELP:
					Log.d("PlayGameView", "PlayGameView START_HELP");

					// The listener hears that help started only when a QuestionAnswerDrawer is
					// present among the drawers.
					if (startHelpAnimation()) {
						listener.currentQuestionHelpAnimationStarted();
					}
					break;

				case FINISH_HELP:
					Log.d("PlayGameView", "PlayGameView FINISH_HELP");
					finishHelpAnimation();
					break;

				case HIGHLIGHT_SHAPES:
					Log.d("PlayGameView", "PlayGameView HIGHLIGHT_SHAPES");
					if (graphicsState.mSoundboard != null) {
						graphicsState.mSoundboard.highlightShapes();
					}
					break;
				case START_WRONG_ANSWER_ANIMATION:
					playWrongAnswerAnimation();
					break;
				case CHANGE_RESULT:
					Log.d("PlayGameView", "PlayGameView CHANGE_RESULT");
					// data must be an Integer here; anything else throws on the cast, and null
					// throws on unboxing.
					int result = (Integer) data;
					if (graphicsState.mResultHandler != null) {
						graphicsState.mResultHandler.setResult(result, tweenManager);
					}
					break;
				case TAP_TO_CONTINUE:
					Log.d("PlayGameView", "PlayGameView TAP_TO_CONTINUE");
					addTapToContinueDrawer();
					break;
				case DISABLE_VIEW:
					Log.d("PlayGameView", "PlayGameView TAP_TO_CONTINUE");
					addDisableViewsDrawer();
					break;
				default:
					break;
			}
		}
	}

	Thread	setupWaitingThread;

	/**
	 * Adds a full-view reading drawer; tapping it reports the question as answered.
	 */
	private void addTapToContinueDrawer () {
		addDrawer(new ReadingDrawer(getContext(),

									new ReadingDrawer.ReadingDrawerDelegate() {
										@Override
										public void readingDrawerClicked () {
											if (listener != null) {
												listener.currentQuestionAnswered();
											}
										}

									}));
	}

	private void addDisableViewsDrawer () {
		// A reading drawer with no delegate covers the board without reacting to taps.
		addDrawer(new ReadingDrawer(getContext(), null));
	}

	private void finishHelpAnimation () {
		// Every QuestionAnswerDrawer among the shape drawers is told to finish help, unlike
		// startHelpAnimation, which stops at the first.
		for (Drawer drawer : mShapeDrawers) {
			if (drawer instanceof QuestionAnswerDrawer) {
				((QuestionAnswerDrawer) drawer).finishHelpAnimation();
			}
		}
	}

	public void runShakeAnimation () {
		UiUtils.runShakeAnimation(this);
	}

	private void runShakeAnimation (Animation.AnimationListener listener) {
		Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.shake);

		// The listener is attached only if the animation loaded; startAnimation is called either
		// way.
		if (a != null) {
			a.setAnimationListener(listener);
		}

		startAnimation(a);
	}

	private void playWrongAnswerAnimation () {
		if (mQuestionDrawer != null) {
			mQuestionDrawer.wrongAnswer();
		}
	}

	/**
	 * Returns whether any QuestionAnswerDrawer was found, which decides whether START_HELP
	 * notifies the listener.
	 */
	private boolean startHelpAnimation () {
		for (Drawer drawer : mShapeDrawers) {
			if (drawer instanceof QuestionAnswerDrawer) {
				((QuestionAnswerDrawer) drawer).startHelpAnimation();
				return true;
			}
		}
		return false;
	}

	private void cancelSetupIfNeeded () {
		if (setupWaitingThread != null) {
			Log.d("PlayGameView", "PlayGameView setupWaitingThread interrupt");
			setupWaitingThread.interrupt();
			setupWaitingThread = null;
		}
	}

	public void rightAnswerAnimationFinished () {
		if (listener != null) {
			listener.currentQuestionAnswered();
		}
	}

	private void transiteToNewImageInternal (final GameGraphicsState graphicsState) {
		// Notifies transitionStarted, swaps the prepared graphics into graphicsState, then kills
		// any leftover transition before creating a new one.
		if (graphicsState == null) return;

		Log.d("PlayGameView", "PlayGameView transitionStarted");
		if (listener != null) {
			listener.transitionStarted();
		}

		Log.d("PlayGameView", "PlayGameView continue transitting");

		if (graphicsState != null) {
			this.graphicsState.swapGraphicsStates(graphicsState);
		}

		if (transitionDrawer != null) {
			transitionDrawer.kill();
			transitionDrawer = null;
		}

		// When no transition drawer can be made from the image pair, the finish path runs at once
		// with a null drawer, so the background and puzzles are still installed.
		transitionDrawer = TransitionDrawer.create(getContext(), this.graphicsState.transiteImagesPair, this);
		if (transitionDrawer != null) {
			// Clearing the background turns it black (see setBackgroundImage) while the transition
			// drawer paints the images.
			setBackgroundImage(null);
			addDrawer(transitionDrawer);
			transitionDrawer.startTransition(tweenManager);
		} else {
			transitionFinished(null);
		}
	}

	/**
	 * Synchronized so the advert check and transition start cannot interleave. Unless the player
	 * exists and is on photo index 1, the page-flip counter is decremented. When the counter call
	 * returns true, an advert may be shown and the transition is deferred to its close callback.
	 * In all other cases the transition runs immediately.
	 */
	private synchronized void transiteToNewImage (final GameGraphicsState graphicsState) {

		if ((mGamePlayer == null) || (mGamePlayer.getCurrentPhotoIndex() != 1)) {
			if (PlayGameActivity.getAdvertsManager().decrementPageFlipCounter()) {// decrement flip counter
				if (listener != null) {
					listener.transitionStarted();
				}
				boolean wasStartInter = mGamePlayer != null && mGamePlayer.getContext() != null &&
						mGamePlayer.getContext().showRandomAdvert(new ChartboostManager.IOnCharboostInterstitialAdClosedListener() {
							@Override
							public void handleCloseEvent () {
								transiteToNewImageInternal(graphicsState);
							}
						});

				// If no advert was shown, the close callback never fires, so the transition must
				// start here or the question would never appear.
				if (!wasStartInter) {
					transiteToNewImageInternal(graphicsState);
				}
				return;
			}
		}
		transiteToNewImageInternal(graphicsState);
	}








	@Override
	public void transitionFinished (TransitionDrawer drawer) {
		// Steps run in this order: drop the foreground once, dismiss loading, notify the listener,
		// remove the drawer, then install the new background, clear particles, show puzzles and
		// fade results in.
		if (shouldResetForeground) {
			shouldResetForeground = false;
			setForeground(null);
		}

		if (loadingPD != null) {
			loadingPD.dismiss();
			loadingPD = null;
		}

		if (listener != null) {
			listener.transitionFinished();
		}

		Log.d("PlayGameView", "transitionFinished");

		if(drawer!=null){
			removeDrawer(drawer);
		}
		setBackgroundImage(graphicsState.backgroundImage);
		// Clearing this field ends isTransitionInProgress, so question drawers start accepting
		// interaction again.
		transitionDrawer = null;

		cleanParticles();

		if (graphicsState.mPuzzleboard != null) {
			graphicsState.mPuzzleboard.showPuzzles();
		}
		if(graphicsState.mResultHandler!=null){
			graphicsState.mResultHandler.fadeIn(tweenManager);
		}
	}

	public void setQuestionDrawer (QuestionAnswerDrawer drawer) {
		Log.d("PlayGameView", "setQuestionDrawer ");
		// All earlier drawers are removed so only the new question drawer draws and receives
		// touches.
		removeAllDrawers();
		addDrawer(drawer);
		mQuestionDrawer = drawer;
		drawer.setDelegate(new QuestionAnswerDrawer.QuestionAnswerDrawerDelegate() {
			// One timestamp is shared by both particle callbacks, limiting answer particles to one
			// per 50 ms across wrong and right answers together.
			long	lastTime	= 0;

			@Override
			public void wrongAnswer (int xPosition, int yPosition,boolean isRealTouch) {
				if (System.currentTimeMillis() - lastTime >= 50) {
					lastTime = System.currentTimeMillis();
					AnswerParticle particle = new AnswerParticle(wrongAnswerBmp, getContext(), xPosition, yPosition);
					addAnswerParticle(particle);
					// Only real touches report a wrong answer to the listener; other calls just
					// show the cloud particle.
					if(isRealTouch){
						listener.currentQuestionWrongAnswered(null);
					}
				}
			}

			@Override
			public void rightAnswerAnimationFinished () {
				// Assumes the current state has a result handler; the results fade out before the
				// player is told the question is answered.
				graphicsState.mResultHandler.fadeOut(tweenManager);
				listener.currentQuestionAnswered();
			}

			@Override
			public void rightAnswer (int xPosition) {
				listener.currentQuestionRightAnswerAnimationStarted();
			}

			@Override
			public TweenManager getTweenManager () {
				return tweenManager;
			}

			@Override
			public boolean shouldInteractWithQuestion () {
				// Questions ignore interaction while a transition drawer is active.
				return !isTransitionInProgress();
			}

			@Override
			public void rightAnswerDuringAnimation (int xPosition, int yPosition) {
				if (System.currentTimeMillis() - lastTime >= 50) {
					lastTime = System.currentTimeMillis();
					AnswerParticle particle = new AnswerParticle(rightAnswerBmp, getContext(), xPosition, yPosition);
					addAnswerParticle(particle);
				}
			}

			@Override
			public void wrongAnswer () {
				listener.currentQuestionWrongAnswered(PlayGameView.this);
			}

			@Override
			public void boardTapped () {
				listener.playBoardTapped();
			}
		});
	}

	void setPuzzleboard (Puzzleboard puzzleboard) {
		Log.d("PlayGameView", "setPuzzleboard ");
		// The puzzleboard's inner drawer becomes the target of wrong-answer animations, and this
		// view itself receives the puzzle callbacks.
		mQuestionDrawer = puzzleboard.getDrawer();
		puzzleboard.setDelegate(this);
		removeAllDrawers();
		addDrawer(puzzleboard);
	}

	void setSoundboard (Soundboard soundboard) {
		Log.d("PlayGameView", "setSoundboard ");
		removeAllDrawers();
		addDrawer(soundboard);

		// Taps are forwarded through shapeTapped, which drops null shapes, and tooltips are added
		// as drawers on this view.
		soundboard.setDelegate(new Soundboard.SoundboardDelegate() {

			@Override
			public void shapeTapped (ShapeState shape, float lastDuration) {
				PlayGameView.this.shapeTapped(shape, lastDuration);
			}

			@Override
			public TweenManager getTweenManager () {
				return PlayGameView.this.getTweenManager();
			}

			@Override
			public void addTooltip (TooltipDrawer drawer) {
				addDrawer(drawer);
			}
		});
	}

	void setTextInput (TextInput input) {
		// A null input is ignored and leaves the current drawers in place.
		if (input != null) {
			removeAllDrawers();
			mQuestionDrawer = input.getDrawer();
			addDrawer(input);

			input.setDelegate(new TextInputDelegate() {
				@Override
				public void onCompleted () {

					// The pop animation marks the right-answer start when it begins and reports
					// the question answered only when it ends.
					Animation popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pop_animation);

					popAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart (Animation animation) {
							if (listener != null) {
								listener.currentQuestionRightAnswerAnimationStarted();
							}
						}

						@Override
						public void onAnimationRepeat (Animation animation) {}

						@Override
						public void onAnimationEnd (Animation animation) {
							if (listener != null) {
								listener.currentQuestionAnswered();
							}
						}
					});

					startAnimation(popAnimation);
				}

				@Override
				public void onErrorOccured () {
					Log.e("AlvoVanResult","onErrorOccured");
					// The wrong answer is reported after the shake finishes, so the listener
					// reacts once the animation is over.
					runShakeAnimation(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart (Animation animation) {

						}

						@Override
						public void onAnimationRepeat (Animation animation) {}

						@Override
						public void onAnimationEnd (Animation animation) {
							if (listener != null) {
								listener.currentQuestionWrongAnswered(PlayGameView.this);
							}
						}
					});

				}

				@Override
				public void onTextEntered (boolean success, ShapeState shapeState) {
					if (listener != null) {
						listener.textEntered(success, shapeState);
					}
				}

				@Override
				public TweenManager getTweenManager () {
					return PlayGameView.this.getTweenManager();
				}

				@Override
				public void onCorrectInput () {
					if (listener != null) {
						listener.playRightAnswerSound();
					}
				}

				@Override
				public void cancelTextInputItemSoundPlaying () {
				}
			});
		}
	}

	/**
	 * EventBus delivers this on the main thread, where adding a drawer is allowed; events of other
	 * types are ignored.
	 */
	public void onEventMainThread (Object event) {

		if (event instanceof ShowTextInputToolTip) {
			ShowTextInputToolTip tip = (ShowTextInputToolTip) event;
			addDrawer(tip.getTooltipDrawer());
		}
	}

	public boolean isTransitionInProgress () {
		boolean isInProgress = transitionDrawer != null;
		Log.d("PlayGameView", "isTransitionInProgress " + isInProgress);
		return isInProgress;

	}

	private Bitmap getRandomParticleImage () {
		// Picks one of four balloon images: floor(random*10) gives 0 to 9 and mod 4 maps it to 0
		// to 3; for example 0.73 gives 7 and then 3, so particleImage4. Indices 0 and 1 each come
		// from three of the ten values, 2 and 3 from two.
		double n = Math.floor(Math.random() * 10) % 4;
		Bitmap result;
		switch ((int) n) {
			case 0: {
				result = particleImage1;
				break;
			}
			case 1: {
				result = particleImage2;
				break;
			}
			case 2: {
				result = particleImage3;
				break;
			}
			case 3: {
				result = particleImage4;
				break;
			}
			default: {
				result = particleImage4;
				break;
			}
		}
		return result;
	}

	// =====================================PARTICLES=====================================//

	private Bitmap	particleImage1, particleImage2, particleImage3, particleImage4;

	/**
	 * Set to null by stopEmittingBaloons and recreated by startEmittingBaloons.
	 */
	private Handler	mFrontParticleHandler	= new Handler();

	private void setupParticleSystemView () {
		Log.d("Bitmap", "Bitmap creating patricles");

		wrongAnswerBmp = ImageUtils.decodeResource(getResources(), R.drawable.cloud);
	}

	private void resizeBalloons () {
	}

	private Bitmap resizedBitmapDueToRatio (Bitmap bitmap) {
		// Both heights are ints, so the ratio is a whole quotient. A 1000 px view over a 300 px
		// bitmap gives 3, which differs from 4 by 1, so the scale factor is 0.75 and the bitmap
		// becomes 225 px high.
		float ratio = getHeight() / bitmap.getHeight();
		if (!(Math.abs(ratio - BEST_RATIO) < 0.5)) {
			float scalingFactor = ratio / BEST_RATIO;
			Log.d("PlayGameView", "PlayGameView scaling balloon with: " + scalingFactor);
			bitmap = Bitmap.createScaledBitmap(	bitmap, (int) (bitmap.getWidth() * scalingFactor),
												(int) (bitmap.getHeight() * scalingFactor), true);
		}
		return bitmap;
	}

	private void setupParticleHandler () {
		// Removing before posting keeps exactly one repeating chain of the runnable, however many
		// times emission is started.
		mFrontParticleHandler.removeCallbacks(particleAddFrontRunnable);
		mFrontParticleHandler.postDelayed(particleAddFrontRunnable, 0);
	}

	public void startEmittingBaloons () {

		// Recreates the handler if stopEmittingBaloons cleared it, so emission can restart after a
		// stop.
		if (mFrontParticleHandler == null) {
			mFrontParticleHandler = new Handler();
		}

		setupParticleSystemView();
		setupParticleHandler();

	}

	public void stopEmittingBaloons () {
		// Images are released on stop; the runnable is also removed so no balloon is built from
		// them afterwards.
		particleImage1 = null;
		particleImage2 = null;
		particleImage3 =  null;
		particleImage4 = null;

		if (mFrontParticleHandler != null) {
			mFrontParticleHandler.removeCallbacks(particleAddFrontRunnable);
			mFrontParticleHandler = null;
		}
	}

	private void placeBalloonAtX (Integer x) {
		DirectMotionParticle baloon = new DirectMotionParticle(getRandomParticleImage(), getContext());
		baloon.appearFromBottom(x);
		// Angle
		if (new Random().nextInt() % 2 == 0) {
			baloon.rotate(-30, 30);
		} else {
			baloon.rotate(30, -30);
		}

		// Rise speed is 120 dp/s by default, with more on large screens; the large check runs
		// first, so it wins if both checks were true.
		float yNeededSpeed = 120;
		if(Utils.isLargeScreen(getContext())){
			yNeededSpeed = 180;
		}else if (Utils.isExtraLargeScreen(getContext())){
			yNeededSpeed = 240;
		}

		yNeededSpeed = Utils.convertDpToPixel(yNeededSpeed, getContext());

		// Time to cross the view equals height over pixel speed: 1920 px at 120 dp with density 3
		// (360 px/s) takes about 5.3 s.
		baloon.setTime((float) getHeight() / yNeededSpeed);
		addBaloonParticle(baloon);
	}

	private final Runnable	particleAddFrontRunnable	= new Runnable() {
														public void run () {
															// The runnable reposts itself before anything else,
															// so the 1 s cycle continues while particles are
															// paused; pausing only skips placing a balloon.
															mFrontParticleHandler.postDelayed(this, 1000);
															if (!isParticlesPaused()) {
																placeBalloonAtX(null);
															}

														}
													};

	public boolean getIsCurrentQuestionUnderBanner (Rect checkRect) {
		if (graphicsState == null) {
			return false;
		}
		return graphicsState.getIsCurrentQuestionUnderBanner(checkRect);
	}

	public boolean shouldShowTransition () {
		if (listener == null) {
			return false;
		}
		return listener.shouldShowTransition();
	}

	public void shapeTapped (ShapeState shape, Float lastDuration) {
		// Null shapes are dropped here, so the listener never sees a tap without a shape.
		if (listener == null || shape == null) {
			return;
		}
		listener.shapeTapped(shape, lastDuration);
	}

	public void puzzleReleased (boolean isCorrect, Point position, boolean isDrawerHidden, ShapeState shape) {
		// The release position is not passed on; the listener gets only correctness, drawer
		// visibility and the shape.
		if (listener != null) {
			listener.puzzleReleased(isCorrect, isDrawerHidden, shape);
		}
	}

	public void puzzleCompleted (Point position) {
		if (listener != null) {
			listener.puzzleCompleted();
		}
	}


	public boolean shouldProcessEvent () {
		if (listener == null) {
			return false;
		}
		return listener.shouldProcessEvent();
	}

	public void pause () {
		pauseParticles();
	}

	public void resume () {
		resumeParticles();
	}

	@Override
	public void setBackgroundImage (Bitmap backgroundImage) {
		super.setBackgroundImage(backgroundImage);
		// A null image falls back to a black background, as during transitions.
		if (backgroundImage == null) {
			setBackgroundColor(Color.BLACK);
		}
	}

	@Override
	public void runPuzzleTurnBackAnimation (final PuzzleItem puzzle) {

		// The piece is disabled for the whole tween and re-enabled only on COMPLETE, so it cannot
		// be dragged mid-flight.
		puzzle.getTop().setEnabled(false);

		float xPosition = puzzle.getTop().getOriginalXPosition();
		float yPosition = puzzle.getTop().getOriginalYPosition();
		final ShapeAreaContainer container = new ShapeAreaContainer(puzzle.getTop());

		float xDiff = Math.abs(xPosition - container.getX());
		float yDiff = Math.abs(yPosition - container.getY());

		float yNeededSpeed = 600L;
		yNeededSpeed = Utils.convertDpToPixel(yNeededSpeed, getContext());

		// Duration is Manhattan distance over a 600 dp/s speed: 300 px across and 150 px down at
		// density 2 (1200 px/s) gives 0.375 s.
		float delay = (xDiff + yDiff) / yNeededSpeed;

		Tween t = Tween.to(container, ShapeAreaContainerAccessor.POSITION_XY, delay);
		t.target(xPosition, yPosition);

		t.setCallback(new TweenCallback() {
			@Override
			public void onEvent (int type, BaseTween<?> source) {
				if (TweenCallback.COMPLETE == type) {
					puzzle.getTop().setEnabled(true);
				}
			}
		});

		t.ease(Quad.INOUT).start(tweenManager);

	}

	@Override
	public float runPuzzleFinishAnimation (final PuzzleItem puzzle) {

		// A slow 100 dp/s for the settle animation; the returned duration lets the caller wait for
		// it to end.
		float linearSpeed = 100;

		return buildPuzzleTranslateAnimation(puzzle, linearSpeed, new TweenCallback() {
			@Override
			public void onEvent (int type, BaseTween<?> source) {
				if (TweenCallback.COMPLETE == type) {
					puzzle.getTop().setEnabled(true);
				}
			}
		});
	}

	@Override
	public float runPuzzleToCorrectLocationAnimation (final PuzzleItem puzzle) {
		// The shape is marked wrong before the piece is moved, and the wrong answer is reported
		// only once the 3000 dp/s move completes.
		puzzle.getShapeState().setWrongAnswered();

		float linearSpeed = 3000;

		return buildPuzzleTranslateAnimation(puzzle, linearSpeed, new TweenCallback() {
			@Override
			public void onEvent (int type, BaseTween<?> source) {
				if (TweenCallback.COMPLETE == type) {
					puzzle.getTop().setEnabled(true);
					listener.currentQuestionWrongAnswered(PlayGameView.this);
				}
			}
		});
	}

	private float buildPuzzleTranslateAnimation (final PuzzleItem puzzle, float newLinearSpeed, TweenCallback callback) {

		float xPosition,yPosition;
		puzzle.getTop().setEnabled(false);

		xPosition = puzzle.getSpot().getXPosition();
		yPosition = puzzle.getSpot().getYPosition();
		final ShapeAreaContainer container = new ShapeAreaContainer(puzzle.getTop());

		float xDiff = Math.abs(xPosition - container.getX());
		float yDiff = Math.abs(yPosition - container.getY());
		float	linearSpeed = newLinearSpeed;

		linearSpeed = Utils.convertDpToPixel(linearSpeed,getContext());

		float delay = (xDiff + yDiff) / linearSpeed;

		Tween t = Tween.to(container, ShapeAreaContainerAccessor.POSITION_XY, delay);

		t.target(xPosition, yPosition);

		t.setCallback(callback);
		t.ease(Quad.INOUT).start(tweenManager);

		return delay;
	}

	@Override
	public TweenManager getTweenManager () {
		return tweenManager;
	}

	@Override
	public void puzzleAudioPlayed () {
		if (listener != null) {
			listener.puzzleAudioPlayed();
		}
	}

	@Override
	public void puzzleReleased (boolean success, boolean isDrawerHidden, ShapeState shape) {

		// Views are re-sorted before the listener hears about the release.
		resortViews();

		if (listener != null) {

			listener.puzzleReleased(success, isDrawerHidden, shape);

		}
	}

	@Override
	public void puzzleCompleted () {

		// Without a result handler the method returns early, so the listener is not told the
		// puzzle was completed in that case.
		if (graphicsState == null || graphicsState.mResultHandler == null) {
			return;
		}

		graphicsState.mResultHandler.fadeOut(tweenManager);
		if (listener != null) {
			listener.puzzleCompleted();
		}

	}

	@Override
	public void runPuzzleHelpAnimation (PuzzleItem puzzle, float linearSpeed) {
		super.runPuzzleHelpAnimation(puzzle, linearSpeed);

	}

	public void stopAudio () {
		// Stops sounds on whichever of the soundboard and puzzleboard the current state holds.
		if (graphicsState != null) {
			if (graphicsState.mSoundboard != null) {
				graphicsState.mSoundboard.stopAllSounds();
			}

			if (graphicsState.mPuzzleboard != null) {
				graphicsState.mPuzzleboard.stopAllSounds();
			}
		}
	}

	public void setResultHandler (ResultDrawer resultDrawer) {
		// Only adds the drawer for display; a null drawer is ignored and graphicsState is not
		// changed.
		if (resultDrawer != null) {
			addDrawer(resultDrawer);
		}
	}

	@Override
	public void puzzleError () {
		if (listener != null) {
			// Puzzle errors are reported as wrong answers with no view attached.
			listener.currentQuestionWrongAnswered(null);
		}
	}

}
