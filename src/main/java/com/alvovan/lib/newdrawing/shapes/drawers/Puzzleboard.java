/*
 * Board view that links a list of puzzle items with an answer drawer built from the board bitmap.
 * Every item gets one shared delegate: picking a piece up plays its shape's first recording, and
 * dropping it runs a finish or error animation through the board delegate. The drop is then
 * reported along with whether every piece is answered. When all pieces are answered, they fade out
 * and the drawer plays its right answer. Completion is reported once the right-answer animation
 * has ended and no recording is still playing, whichever happens last.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;

import java.util.List;
import java.util.Random;

public class Puzzleboard extends View implements Drawer {

	protected QuestionAnswerDrawer drawer;
	public interface PuzzleboardDelegate{
		public float runPuzzleFinishAnimation(PuzzleItem puzzle);
		public float runPuzzleToCorrectLocationAnimation(PuzzleItem puzzle);
		public void runPuzzleHelpAnimation(PuzzleItem puzzle, float delay);
		public void runPuzzleTurnBackAnimation(PuzzleItem puzzle);
		public void puzzleCompleted();
		public void puzzleError();
		public void puzzleAudioPlayed();
		public void puzzleReleased(boolean isRightPuzzle, boolean isLastPuzzle, ShapeState shapeModel);
		public TweenManager getTweenManager();

	}
	protected PuzzleboardDelegate delegate;
	protected List<PuzzleItem> items;
	private MediaPlayer currentPlayer;
	private Action action;
	private boolean answerShown;

	private final PuzzleItem.PuzzleItemDelegate puzzleDelegate = new PuzzleItem.PuzzleItemDelegate() {
		@Override
		public void puzzleStartMoving(PuzzleItem puzzle) {
			// Only one recording plays at a time: any previous player is reset and released before
			// a new one is created.
			if( currentPlayer!=null ){
				currentPlayer.reset();
				currentPlayer.release();
				currentPlayer=null;
			}
			// MediaPlayer.create returns null if the player cannot be created. In that case
			// nothing plays and puzzleAudioPlayed is not sent.
			currentPlayer = MediaPlayer.create(getContext(), Uri.parse(puzzle.getShapeState().getShape().getFilePathFirstRecording()));

			if(currentPlayer!=null){
				currentPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { 
					@Override
					public void onCompletion(MediaPlayer mp) {
						// If this recording ends after the right-answer animation has already
						// finished (answerShown), this is the path that reports completion.
						boolean lastPuzzle=true;
						for( PuzzleItem puzzle:items){
							if(!puzzle.isAnswered()){
								lastPuzzle=false;
								break;
							}
						}
						if(lastPuzzle && answerShown){
							if(delegate!=null) delegate.puzzleCompleted();
						}
					}
				});
				currentPlayer.start();
			}
			puzzle.bringTopToFront();
			if (delegate!=null && currentPlayer !=null) delegate.puzzleAudioPlayed();
		}

		@Override
		public void puzzleEndMoving(PuzzleItem puzzle, boolean isRightAnwer) {
			//If fun mode - do nothing.
			if (isRightAnwer ) {
				// The finish animation's returned duration becomes the start delay of the 3D
				// fade-out.
				float delay = delegate.runPuzzleFinishAnimation(puzzle);
				//Hide puzzle items for 3D
				if (((ActivityType)action).getPuzzleStyle() == ActivityType.PuzzleStyle.STYLE_3D){
					puzzle.hidePuzzleAnimated(delay);
				}
			}
			else {
				// In fun mode a wrong drop runs no animation; otherwise subclasses choose which
				// error animation runs.
				if (!action.isFunMode() )handleErrorMoving(puzzle);
			}

			// isLastPuzzle stays true only if no item, including the one just dropped, reports
			// being unanswered. An empty list also counts as last.
			boolean isLastPuzzle = true;
			for (PuzzleItem item: items){
				if (!item.isAnswered()){
					isLastPuzzle = false;
					break;
				}
			}

			delegate.puzzleReleased(isRightAnwer, isLastPuzzle, puzzle.getShapeState());
			if (isLastPuzzle){
				handleLastPuzzleEndMoveEvent();
			}
		}


		@Override
		public TweenManager getTweenManager() {
			return Puzzleboard.this.delegate.getTweenManager();
		}

	};

	public Puzzleboard(Context context) {
		this(context, null, null, null);
	}

	/**
	 * Called from the constructor, so an override runs before any subclass fields are initialised.
	 */
	protected QuestionAnswerDrawer buildQuestionAnswerDrawer(Bitmap bitmap) {
		return new QuestionAnswerDrawer(getContext(), new Pair<Bitmap, Bitmap>(bitmap, null), new Point(), null);
	}

	public Puzzleboard(Context context, Action action, List<PuzzleItem> items, Bitmap board) {
		super(context);
		this.items = items;
		this.action = action;
		setDelegateToItems(puzzleDelegate);
		drawer = buildQuestionAnswerDrawer(board);
		drawer.setDelegate(new QuestionAnswerDrawer.QuestionAnswerDrawerDelegate() {

			@Override
			public boolean shouldInteractWithQuestion() {return false;}
			@Override
			public void rightAnswerDuringAnimation(int sampleIndex, int mixIndex) {}

			@Override
			public void rightAnswerAnimationFinished() {
				// Setting answerShown lets a recording that finishes later still report
				// completion. A null player counts as not playing.
				answerShown = true;
				boolean playing = currentPlayer!=null?currentPlayer.isPlaying():false;
				if (Puzzleboard.this.delegate!=null && !playing){
					Puzzleboard.this.delegate.puzzleCompleted();
				}
			}

			@Override
			public void rightAnswer(int mix) {
			}
			
			@Override
			public TweenManager getTweenManager() {
				return Puzzleboard.this.delegate.getTweenManager();
			}

			@Override
			public void wrongAnswer() {
				if (Puzzleboard.this.delegate != null){
					Puzzleboard.this.delegate.puzzleError();
				}
			}

			@Override
			public void wrongAnswer(int sampleIndex, int mixIndex, boolean touchDown) {}

			@Override
			public void boardTapped() {}
		});
	}

	private void setDelegateToItems(PuzzleItem.PuzzleItemDelegate delegate){
		for (PuzzleItem puzzle: items){
			puzzle.setDelegate(delegate);
		}
	}

	protected void handleErrorMoving(PuzzleItem current_puzzle) {
		delegate.runPuzzleTurnBackAnimation(current_puzzle);
	}

	/**
	 * There are two chained delays of 0.3: the pieces start fading at 0.3, and the drawer's right
	 * answer starts at 0.6, once the tops' 0.3 fade has run.
	 */
	protected void handleLastPuzzleEndMoveEvent(){
		final TweenManager tweenManager = delegate.getTweenManager();
		//Make a delay so the answer will not shown immediately
		Tween.call(new TweenCallback() {

			@Override
			public void onEvent(int arg0, BaseTween<?> arg1) {
				for (final PuzzleItem puzzleItem : items ){
					puzzleItem.hidePuzzleAnimated(0);
				}

				Tween.call(new TweenCallback() {
					@Override
					public void onEvent(int arg0, BaseTween<?> arg1) {
						drawer.rightAnswer(0);
					}

				}).delay(0.3f).start(tweenManager);
			}

		}).delay(0.3f).start(tweenManager);
	}

	public QuestionAnswerDrawer getDrawer(){
		return drawer;
	}

	@Override
	public void removeAllViews(){
		for (PuzzleItem puzzle: items){
			puzzle.removeAllViews();
		}
		drawer.removeAllViews();
		if (getParent() instanceof ViewGroup)
			((ViewGroup)getParent()).removeView(this);

	}

	@Override
	public void addAllViews(ViewGroup parent){
		// The board is added first, so the item views added after it sit above it. Each item is
		// hidden right after it is added until showPuzzles is called.
		parent.addView(this,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		for (PuzzleItem puzzle: items){
			puzzle.addAllViews(parent);
			puzzle.hidePuzzle();
		}
		drawer.addAllViews(parent);

		// Easy mode resets each piece's transform to (0, 0), moves its top there and schedules a
		// help animation. Its delay is 1000 plus nextInt(500), so it ranges from 1000 to 1499.
		if (action.isEasyMode()){
			for (PuzzleItem puzzle: items){
				puzzle.getShapeState().setTransform(0, 0);
				puzzle.getTop().updatePosition();
				delegate.runPuzzleHelpAnimation(puzzle, 1000+(new Random()).nextInt(500));
			}
		}
	}

	@Override
	public void bringSpotToFront(){
		// Items are raised in list order and the drawer last, so the drawer's views end up on top.
		for (PuzzleItem puzzle: items){
			puzzle.bringSpotToFront();
		}
		drawer.bringSpotToFront();
	}
	
	public void bringTopToFront(){
		for (PuzzleItem puzzle: items){
			puzzle.bringTopToFront();
		}
		drawer.bringTopToFront();
	}
	
	public void bringAdditionToFront(){
		for (PuzzleItem puzzle: items){
			puzzle.bringAdditionToFront();
		}
		drawer.bringAdditionToFront();
	}

	@Override
	public void finilize() {
		// Only stops audio; the views stay attached.
		stopAllSounds();
	}

	public void showPuzzles(){
		for (PuzzleItem puzzle: items){
			puzzle.showPuzzle();
		}
	}

	public void setDelegate(PuzzleboardDelegate delegate){
		this.delegate = delegate;
	}

	public List<PuzzleItem> getItems() { return items; }

	/**
	 * Once the player is null, calling this again does nothing.
	 */
	public void stopAllSounds(){
		if( currentPlayer!=null )
		{
			currentPlayer.reset();
			currentPlayer.release();
			currentPlayer = null;
		}
	}

}
