/*
 * Tracks a player's progress through a game's questions and turns it into scores, a saved best
 * result and a compact summary string. Per-question arrays, indexed by game.getIndexOfAction, hold
 * whether each question was answered, its mistake count and the seconds spent; resetScore sizes
 * them and the constructor calls it. setCurrentAction must run before decreaseResult,
 * answerCurrentQuestion or a failed puzzleReleased, because these read currentAction; it also
 * restarts the per-question score and timer. Shape states touched by the player collect in
 * shapesSet and feed the tap counts in getScoreString, and gameStarted must run before
 * getTotalTimeSpent.
 */
package com.alvovan.lib.player;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Responsible of counting, storing and builds game results.
 * 
 */
public class ScoreCounter {
	/**
	 * The maximum score to be achieved from a question (all answers were given
	 * correctly from the first try)
	 */
	protected static final int MAX_SCORE = 3;

	/**
	 * The minimum score a question has (the question has been answered after
	 * more than 2 tries)
	 */
	protected static final int MIN_SCORE = 1;

	/**
	 * Mistakes per question index. decreaseResult raises an entry only while MAX_SCORE minus it
	 * exceeds MIN_SCORE, so it stays within 0..2 and a right answer always earns at least 1.
	 */
	protected int[] mistakesByQuestion;

	protected boolean[] questionsAnswers;

	protected final Game game;

	protected double[] secondsByQuestion;

	/**
	 * Wrong puzzle drops since the last score reduction; resetResult and decreaseResult set it
	 * back to 0.
	 */
	protected int currentPuzzleCounter;

	protected int currentTextInputCounter;

	protected int mCorrectAnswersCounter;

	protected int mCorrectInputTextAnswersCounter;

	protected int mCorrectPuzzleAnswersCounter;

	protected Action currentAction;

	protected Date currentActionDate;

	/**
	 * Score for the current question: it starts at MAX_SCORE on setCurrentAction and
	 * decreaseResult never lets it fall below MIN_SCORE.
	 */
	protected int currentResult;

	protected Date gameStartDate;

	protected HashSet<ShapeState> shapesSet;

	/**
	 * Text-input actions keyed by game index; calculateResults scores these per letter instead of
	 * by mistakes.
	 */
	private Map<Integer, Action> mTextInputActions;

	private float bestResult;

	public Action getCurrentAction() {
		return currentAction;
	}

	private void addTextInputAction(Action action) {
		if (action != null) {
			if (action.isInTextInputMode()) {
				if (mTextInputActions == null)
					mTextInputActions = new HashMap<Integer, Action>();
				// Keyed by game index so that calculateResults, which loops by index, can find the
				// action; adding the same action again overwrites its entry.
				mTextInputActions.put(game.getIndexOfAction(action), action);
			}
		}
	}

	private Action getTextInputActionByIndex(int index) {
		if (mTextInputActions == null)
			return null;
		return mTextInputActions.get(index);
	}

	/*
	 * Returns the score rating of a text input page
	 * 
	 * Score=non wrong letters score for each letter: 3 points score - 2 points
	 * score if the letter has 1 mistake on it - 1 point score if the letter has
	 * 2 mistakes on it
	 */
	private float calculateTextInputPageScore(Action action) {
		List<? extends ShapeState> readyShapesStates = action.getShapesStates();
		float score = 0f;

		// Only shapes answered right add points; for example, three right letters with 0, 1 and 3
		// mistakes give 3 + 2 + 1 = 6.
		for (ShapeState shapeState : readyShapesStates) {
			if (shapeState.isAnsweredRight()) {
				ArrayList<String> textInputMistakesArray = shapeState
						.getTextInputMistakesArray();

				if (textInputMistakesArray == null
						|| textInputMistakesArray.isEmpty()) {
					score += 3;
				} else if (textInputMistakesArray.size() == 1) {
					score += 2;
				} else if (textInputMistakesArray.size() > 1) {
					score += 1;
				}
			}

		}
		return score;
	}

	/**
	 * Initializes a new ScoreCounter instance
	 * 
	 * @param aGame
	 *            The game for which the score calculation is valid for.
	 */
	public ScoreCounter(Game aGame, Context context) {
		game = aGame;
		this.context = context;
		bestResult = Utils.bestResultForGame(context, aGame.getPath());
		// game must be assigned first, because resetScore sizes its arrays from the game's
		// question count.
		resetScore();
	}

	public void incrementAnswersCounter() {
		mCorrectAnswersCounter++;
	}

	protected int calculateTotalUserScore() {
		int calculateTotalUserScore = mCorrectPuzzleAnswersCounter
				+ mCorrectAnswersCounter + mCorrectInputTextAnswersCounter;
		Log.e("AlvoVanResult", "counter calculateTotalUserScore: "
				+ calculateTotalUserScore);
		return calculateTotalUserScore;
	}

	protected int calculateUserScore() {
		// Truncated percentage of the game's maximum total; for example, 7 of 12 gives 58.
		return (int) ((float) calculateTotalUserScore()
				/ (float) getMaximumTotalScoreForChallengeGame() * 100.0f);
	}

	protected int getMaximumTotalScoreForChallengeGame() {
		int maximumTotalScoreForChallengeGame = game
				.getMaximumTotalScoreForGame();
		return maximumTotalScoreForChallengeGame;
	}

	public void addAdditionalGameResultInfo(HashMap<String, Object> result) {
		// Calls calculateResults, so it can also raise and save the best result; for example, a
		// score of 10 out of a perfect 12 is stored as round(83.3) = 83.
		result.put(
				"score",
				Math.round((float) calculateResults().first.intValue()
						/ (float) perfectResult() * 100.0f));
	}

	/**
	 * Returns the game for which the score calculation is valid for.
	 */
	public Game getGame() {
		return game;
	}

	public String getAlbumStoreId() {
		return game.metaInfo.storePk;
	}

	public HashSet<ShapeState> getShapeStates() {
		return shapesSet;
	}

	public float bestResult() {
		return bestResult;
	}

	protected final Context context;

	public int perfectResult() {
		// 3 is per question results
		return game.getScoredQuestionsCount() * MAX_SCORE;
	}

	public Pair<Float, Boolean> calculateResults() {
		float score = 0;
		for (int i = 0; i < questionsAnswers.length; i++) {

			Log.d("ScoreCounter", "questionsAnswers   " + i + " "
					+ questionsAnswers[i]);
			Log.d("ScoreCounter", "mistakesByQuestion " + i + " "
					+ mistakesByQuestion[i]);

			// A text-input page scores per letter, so it can add more than MAX_SCORE; any other
			// answered question adds 3 minus its mistakes (2 mistakes give 1), and an unanswered
			// one adds nothing.
			Action action = getTextInputActionByIndex(i);
			if (action != null && action.isInTextInputMode()) {
				score += calculateTextInputPageScore(action);
			} else if (questionsAnswers[i]) {
				score += MAX_SCORE - mistakesByQuestion[i];
			}
		}

		// Strict comparison, so a score equal to the best is not a new best and is not saved
		// again.
		Boolean theBestResultNow = score > bestResult;

		if (theBestResultNow) {
			bestResult = score;
			Utils.setBestResultForGame(context, game.getPath(), bestResult);
		}

		return new Pair<Float, Boolean>(score, theBestResultNow);
	}

	/**
	 * Resets the score calculation for the given game.
	 */
	public void resetScore() {
		int questionsCount = game.getQuestionsCount();

		questionsAnswers = new boolean[questionsCount];
		mistakesByQuestion = new int[questionsCount];
		secondsByQuestion = new double[questionsCount];
		shapesSet = new HashSet<ShapeState>();

		// Only these arrays and shapesSet are cleared; the answer counters, bestResult and
		// gameStartDate keep their values.
		for (int i = 0; i < questionsAnswers.length; i++) {
			questionsAnswers[i] = false;
			mistakesByQuestion[i] = 0;
			secondsByQuestion[i] = 0;
		}
	}

	public void resetResult() {
		currentResult = ScoreCounter.MAX_SCORE;
		currentPuzzleCounter = 0;
		currentActionDate = new Date();
	}

	public boolean decreaceResult() {
		return decreaseResult();
	}

	/**
	 * Returns whether the failure counted. On a fresh question the first failure takes
	 * currentResult from 3 to 2 and mistakes from 0 to 1 and returns true; the second gives 1 and
	 * 2, also true; the third leaves both unchanged and returns false. Actions that don't count
	 * score change nothing and return false.
	 */
	private boolean decreaseResult() {
		boolean countFail = true;

		if (currentAction.shouldCountScore() == false) {
			countFail = false;
		} else {
			// Requires currentAction to be set, otherwise this dereference fails.
			int i = game.getIndexOfAction(currentAction);
			int oldMistakesCount = mistakesByQuestion[i];
			int oldCurrentResult = currentResult;
			currentPuzzleCounter = 0;
			currentTextInputCounter = 0;
			currentResult -= 1;
			currentResult = currentResult > MIN_SCORE ? currentResult
					: MIN_SCORE;

			if (MAX_SCORE - oldMistakesCount > MIN_SCORE) {
				mistakesByQuestion[i] = oldMistakesCount + 1;
			} else {
				if (oldCurrentResult == currentResult) {
					countFail = false;
				}
			}
		}

		return countFail;

	}

	public int currentResult() {
		return currentResult;
	}

	public void answerCurrentQuestion() {
		if (currentActionDate != null) {
			// The start date is not moved here, so each call adds the full time since the last
			// setCurrentAction or resetResult.
			int i = game.getIndexOfAction(currentAction);
			// save the time elapsed from the currentActionDate
			// time to now in seconds

			secondsByQuestion[i] += (new Date().getTime()
					- currentActionDate.getTime()) / 1000.0;

			// Only scored actions are flagged. Unscored ones stay false, so they add nothing in
			// calculateResults and are skipped by answeredQuestionsCount.
			if (currentAction.shouldCountScore()) {
				// we mark the question as answered (win)
				questionsAnswers[i] = true;
			}
		}
	}

	public void setCurrentAction(Action question) {
		currentAction = question;
		addTextInputAction(question);

		// Restores currentResult to MAX_SCORE and restarts the timer that answerCurrentQuestion
		// reads.
		resetResult();
	}

	public int answeredQuestionsCount(List<? extends Action> questions) {
		int counter = 0;

		for (Action aQuestion : questions) {
			if (aQuestion.shouldCountScore()) {
				// we should count score
				int i = game.getIndexOfAction(aQuestion);
				// if question is answered then add 1 to counter
				counter += questionsAnswers[i] ? 1 : 0;
			}
		}

		return counter;
	}

	public void textEntered(boolean success, ShapeState stateChild) {
		addShapeToSet(stateChild);
		// A correct entry raises the total and marks the question answered. A wrong one only bumps
		// currentTextInputCounter, which decreaseResult clears.
		if (success) {
			mCorrectInputTextAnswersCounter++;
			answerCurrentQuestion();
		} else {
			currentTextInputCounter++;
		}
	}

	public boolean puzzleReleased(boolean success, ShapeState shapeState) {
		boolean result = false;

		addShapeToSet(shapeState);

		if (success) {
			mCorrectPuzzleAnswersCounter++;
		} else {
			// At full score the first wrong drop costs a point at once. After that a point is lost
			// only when wrong drops reach half the ready shapes, using integer halving: 5 shapes
			// need 2 drops, and with 1 shape the half is 0, so every drop counts.
			if (currentResult == MAX_SCORE) {
				result = decreaceResult();
			} else {
				// we check the currentPuzzleCounter and make sure to increment
				// only after half of the pieces were wrong.
				int puzzleCountHalf = currentAction.getReadyShapes().size() / 2;

				currentPuzzleCounter++;
				if (currentPuzzleCounter >= puzzleCountHalf) {
					result = decreaceResult();
				}
			}
		}

		return result;
	}

	/**
	 * Every soundboard tap counts as both a tap and a correct tap and records the state for
	 * isShapeTapped.
	 */
	public void soundboardShapeTapped(ShapeState shapeState) {
		shapesSet.add(shapeState);
		shapeState.incrementTapsCount();
		shapeState.incrementCorrectTapsCount();
	}

	public void addShapeToSet(ShapeState shapeState) {
		if (shapeState != null) {
			Log.e("AlvoVanResult", "counter addShapeToSet");
			shapesSet.add(shapeState);
		}
	}

	/**
	 * Shapes are matched by their first recording's file path, compared case-insensitively in
	 * isShapeTapped and getStateForShape.
	 */
	public static String keyForShape(Shape shape) {
		return shape.getFilePathFirstRecording();
	}

	public String getScoreString() {
		String result = "";

		List<? extends Photo> photos = game.getAlbum().getReadyPhotos();
		// Photo summaries are joined with "."; for example, two photos give
		// "Q1:4.5,Q0:2.0.Q3:10.0".
		for (Photo photo : photos) {

			result += photoScoreSummaryString(photo);
			if (photos.indexOf(photo) < photos.size() - 1)
				result += ".";
		}

		return result;
	}

	private String photoScoreSummaryString(Photo photo) {
		String engineTypeMarker = photo.getEngineType().getEngineTypeMarker();
		// An empty engine marker falls back to "Q".
		if (engineTypeMarker.isEmpty())
			engineTypeMarker = "Q";

		/*
		 * Each action is written as marker + count + ":" + seconds, actions
		 * separated by ","; the count is the mistakes, or the tapped shapes
		 * when the action has shapes.
		 */

		String scoreStr = "";
		for (Action action : photo.getActions()) {
			if (scoreStr.length() > 0)
				scoreStr += ",";

			scoreStr += engineTypeMarker;

			int i = game.getIndexOfAction(action);

			// For example, an action with 4 ready shapes, 2 of them in shapesSet, after 7.5
			// seconds appends the marker followed by "2:7.5".
			if (action.getReadyShapes() == null
					|| action.getReadyShapes().size() == 0) {
				scoreStr += (mistakesByQuestion[i] + ":" + secondsByQuestion[i]);
			} else {
				int numberOfTapsOnShapes = 0;
				for (Shape shape : action.getReadyShapes())
					if (isShapeTapped(shape))
						numberOfTapsOnShapes++;

				scoreStr += (numberOfTapsOnShapes + ":" + secondsByQuestion[i]);
			}
		}

		return scoreStr;
	}

	public boolean isShapeTapped(Shape shape) {
		String shapeKey = ScoreCounter.keyForShape(shape);
		// A linear scan over the set, so each lookup costs one key comparison per recorded state.
		for (ShapeState state : shapesSet) {
			if (shapeKey.equalsIgnoreCase(ScoreCounter.keyForShape(state
					.getShape()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first state whose key matches, or null when the shape was never recorded.
	 */
	private ShapeState getStateForShape(Shape shape) {
		String shapeKey = ScoreCounter.keyForShape(shape);
		for (ShapeState state : shapesSet) {
			if (shapeKey.equalsIgnoreCase(ScoreCounter.keyForShape(state
					.getShape()))) {
				return state;
			}
		}
		return null;
	}

	public double getTotalTimeSpent() {
		if (gameStartDate == null) {
			throw new IllegalStateException(
					"getTotalTimeSpent called before gameStarted");
		}
		// Milliseconds elapsed since gameStarted, converted to seconds.
		return (double) (new Date().getTime() - gameStartDate.getTime()) / 1000.0;
	}

	public double getScondsByAction(Action action) {
		int i = game.getIndexOfAction(action);
		// Seconds summed by answerCurrentQuestion for this action; 0 if it was not answered since
		// the last resetScore.
		double sec = secondsByQuestion[i];

		return sec;
	}

	public boolean isGameStartDateNull() {
		return gameStartDate == null;
	}
	
	public void gameStarted() {
		gameStartDate = new Date();
	}
}
