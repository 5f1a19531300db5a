/*
 * Runs one play session through an album's ready photos and the actions on each, keeping a current
 * and a next position as photo index plus action index, and moving between them on answers, slide
 * moves, links and shape taps. Each phase is published to observers by setting currentState,
 * calling notifyObservers, then putting the field back. Views report taps, answers, puzzle drops
 * and transition ends through the PlayGameViewListener callbacks, and the voice player reports
 * when a sound ends; SoundStatus decides what that end means (advance, replay, finish help). The
 * player also observes the Game and its Album so it can show a progress dialog until the next
 * action has loaded and then go on with setup. Calls to GameEventsListener are posted with
 * runOnUiThread, and after finalizePlayer the game, context and score counter are null, so the
 * player must not be used again.
 */
package com.alvovan.lib.player;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.audio.MediaLibrary;
import com.alvovan.lib.newdrawing.player.PlayGameView;
import com.alvovan.lib.player.challenge.ChallengeScoreCounter;
import com.alvovan.lib.player.challenge.PostResultsUtils;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Photo.EngineType;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.youtube.YoutubeUtils;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class GamePlayer extends Observable implements PlayGameView.PlayGameViewListener, AudioPlayer.AudioUtilsListener,
        Observer {

    private static final String LOG_TAG = GamePlayer.class.getSimpleName();

    /**
     * Wrong answers counted before help replaces feedback: the counter goes 0 to 1 to 2 on the
     * first two wrong answers, then the third sees 2 >= 2, shows help and resets to 0.
     */
    private static final int WRONG_ATTMEPS_BEFORE_HELP = 2;
    /**
     * Album music whose path contains this suffix is not started, so isBMPlaying stays false for
     * it.
     */
    private static final String SILENCE_SOUND_PATH_END = "Silence.m4a";
    /**
     * Background music volume, set at startup and set again on every transitionFinished for pages
     * that are not video pages; video pages drop it to 0.
     */
    private static final float BM_VOLUME = 0.14f;

	/**
	 * Tells answerQuestionInternal how the move was triggered: ANSWER counts for score on every
	 * engine, MOVE_SLIDE skips to the next photo, and MOVE and LINK follow the next position
	 * computed by setupNextIndexes.
	 */
	public enum NextPhotoLink {
		ANSWER, MOVE, MOVE_SLIDE, LINK
	}

	/**
	 * Values published to observers; each changeStateTo method sets one, notifies, and then sets
	 * currentState again, so observers should read getCurrentState inside their update call.
	 */
	public enum State {
		IDLE, CHANGE_RESULT, PRE_SETUP, SETUP, START_HELP, FINISH_HELP, HIGHLIGHT_SHAPES, TAP_TO_CONTINUE, DISABLE_VIEW, START_WRONG_ANSWER_ANIMATION
	}

    private static final int WAITING_START_TIME = 0;
    /**
     * Added to the reminder delay each time a reminder is armed, so after initWaitingHandler the
     * replays come at 5000, then 10000, then 15000 ms.
     */
    private static final int WAITING_INCREACE_TIME = 5000;
	
	
	/**
	 * A position in the album: photo is an index into the ready photos, action an index into that
	 * photo's actions, and -1 marks an unset value. Callers copy instances with the copy
	 * constructor before storing them, so current and next never share one object.
	 */
	private static class IndexPath {
		int photo;
		int action;

        private IndexPath(int photo, int action) {
            this.photo = photo;
            this.action = action;
        }

        /**
         * Starts at the first action of the photo.
         */
        private IndexPath(int photo) {
            this.photo = photo;
            this.action = 0;
        }

        private IndexPath(IndexPath indexPath) {
            this.photo = indexPath.getPhoto();
            this.action = indexPath.getAction();
        }

		private int getPhoto() {
            return photo;
        }

		private int getAction() {
            return action;
        }

		/**
		 * An unset photo is -1, as made by undefinedIndexPath.
		 */
		private boolean isPhotoSet() {
            return this.photo >= 0;
        }

		private boolean isActionSet() {
            return this.photo >= 0;
        }

		/**
		 * Does no bounds check; getPhotoForIndexPath turns an index past the last photo into a
		 * null photo.
		 */
		private IndexPath getNextPhotoIndexPath() {
			return new IndexPath(this.photo +1);
		}

		private IndexPath getNextActionIndexPath() {
			return new IndexPath(this.photo, this.action+1);
		}

        private static IndexPath undefinedIndexPath() {
            return new IndexPath(-1,-1);
        }
	}


	private static final int UNDEFINED = -1;

	protected Game mGame;
	protected PlayGameActivity context;
	/**
	 * Voice player for questions and answer feedback; it reports to this object, and its end
	 * events drive handleSoundSwitchers. The background player gets no listener, so music events
	 * never reach the sound logic.
	 */
	private AudioPlayer audioUtils = AudioPlayer.create(this);
    /**
     * Created on the first correct puzzle drop, with no listener, so snap and success sounds
     * neither cut off the voice player nor trigger handleSoundSwitchers.
     */
    private AudioPlayer audioPuzzleUtils = null;
    protected AudioPlayer backgroundMusicPlayer = AudioPlayer.create(null);
	protected Handler mUtilsHandler;
    /**
     * True once the user has done something since the last initWaitingHandler; while true,
     * setupWaitingHandler arms no reminder and highlightShapesIfNeeeded does nothing.
     */
    private boolean actionPerformed = false;
    /**
     * True while the progress dialog waits for the next action to load; update(Album) only
     * proceeds to setup when it is set.
     */
    private boolean mIsQuestionLoading;
    private ProgressDialog progressDialog;
    /**
     * Both start unset. nextIndexPath becomes null when setupNextIndexes finds no further action
     * and no link, and getNextAction then returns null, which ends the game on the next answer.
     */
    private IndexPath currentIndexPath = IndexPath.undefinedIndexPath();
    private IndexPath nextIndexPath = IndexPath.undefinedIndexPath();
    protected State currentState = State.IDLE;
    /**
     * Reset to 0 on each transitionFinished and whenever help is shown.
     */
    private int wrongAnswerCounter;
    /**
     * Set by goToPhoto and by a linked shape tap, cleared by transitionFinished and
     * goToShapeLinkedPhoto; while set, goToPhoto and shapeTapped do nothing and shouldProcessEvent
     * returns false.
     */
    protected boolean waitForTransitionEnd = false;
    /**
     * Set by the activity while it closes so that no new progress dialog is shown.
     */
    private Boolean isPlayGameActivityClosing = false;


	/**
	 * Posted by setupWaitingHandler to replay the question as a reminder when the user stays idle.
	 */
	Runnable questionRun = new Runnable() {
		@Override
		public void run() {
			playCurrentQuestion();
		}
	};

	protected ScoreCounter scoreCounter;
    /**
     * What the voice player is doing, or what must happen when it stops; handleSoundSwitchers
     * reads it and resets it to IDLE.
     */
    protected SoundStatus currentSoundStatus = SoundStatus.IDLE;
	public enum SoundStatus {
		IDLE, QUESTION_PLAYING, QUESTION_PENDING, RIGHT_ANSWER_PLAYING, RIGHT_ANSWER_PENDING, WRONG_ANSWER_PLAYING, 
	}

    protected GameState gameState = GameState.NOT_STARTED;

	public enum GameState {
		NOT_STARTED, STARTED, PAUSED, FINISHED
	}

	protected GameEventsListener listener;

	private OnPageChangedListener pageChangedListener;
	/**
	 * Holds the one pending reminder; setupWaitingHandler always cancels the old one before
	 * posting a new one.
	 */
	private Handler currentWaitingHandler;
	private int currentWaitingTime = 0;
	/**
	 * While false, answers wait on a background thread until it becomes true, and
	 * transitionFinished does not play the question.
	 */
	private boolean isNavigationClosed = true;
	/**
	 * Set when the pre-setup notification goes out or a right answer is played with the next
	 * action loaded; cleared by goToPhoto and transitionFinished. resume and startAudio use it to
	 * decide between advancing and replaying.
	 */
	private boolean isPresetupInProgress = false;
	/**
	 * Set by goToPhoto and finalizePlayer; a waiting answer thread exits when it sees it, and
	 * startAudio then skips replaying the question.
	 */
	private boolean goToAnotherPage = false;
	/**
	 * Re-entry guard for changeStateToPreSetupInternal while its observers are being notified.
	 */
	private boolean presetupNotFinished = false;
	protected boolean isBMPlaying = false;
	/**
	 * At most one thread waits for navigation to close; a new answer interrupts the previous one.
	 */
	private Thread answerWaitingThread;

	/**
	 * Rejects a null game or context, registers as the game's observer, then either handles an
	 * already-prepared album right away through update or starts async loading and waits for
	 * update. Background music starts here, and the mode defaults to REGULAR; subclasses can
	 * change it with setGamePlayerMode.
	 */
	public GamePlayer(Game game, PlayGameActivity context) {
		Log.d("TinuTapResult", "GamePlayer");
		if (game == null) {
			throw new IllegalArgumentException("You must provide game to GamePlayer");
		}
		if (context == null) {
			throw new IllegalArgumentException("You must provide context to GamePlayer");
		}
		this.context = context;
		mGame = game;
		game.addObserver(this);
		if (game.getAlbum() != null) {
			update(game, null);
		} else {
			game.prepareAsync();
		}
		scoreCounter = new ScoreCounter(game, context);
		setupBackgroundMusic();
		setGamePlayerMode(GamePlayerMode.REGULAR);
	}
	
	public void setPlayGameActivityClosing(boolean isClosing) {
		this.isPlayGameActivityClosing = isClosing;
	}

	/**
	 * Every call this class makes to these methods is posted through runOnUiThread.
	 */
	public interface GameEventsListener {
		void playVideo(String videoKey,
				Pair<Float, Float> videoLocationAndSize, Float[] affineTransform);

		void gameStarted();

		void gameFinshedWithResult(float toSpin, int perfectResult,
                   Pair<Float, Boolean> result, String scoreResultsString);
		
		void challengeFinshedWithResult(ChallengeScoreCounter.ResultEntity result,
                                        String scoreResultsString);

		void transitionStarted();

        void animationStarted();

        void animationFinished();
	}

    private GamePlayerMode mGamePlayerMode;

	public enum GamePlayerMode {
		REGULAR,
        CHALLENGE
	}
	
	public boolean isPlayerInChallengeMode(){
		return this.mGamePlayerMode == GamePlayerMode.CHALLENGE; 
	}
	
	public boolean isPlayerInRegularMode(){
		return this.mGamePlayerMode == GamePlayerMode.REGULAR;
	}
	
	/**
	 * These four checks hold only in challenge mode; a null game stops the check before getAlbum,
	 * but a non-null game is expected to have an album.
	 */
	public boolean isTimeGlobalChallengeModeActivated(){
		return this.mGamePlayerMode == GamePlayerMode.CHALLENGE &&
				this.mGame != null &&
				this.mGame.getAlbum().isTimeGlobalLimitConfigured();
	}

	public boolean isTimeActivityChallengeModeActivated(){
		return this.mGamePlayerMode == GamePlayerMode.CHALLENGE &&
				this.mGame != null &&
				this.mGame.getAlbum().isTimeActivityLimitConfigured();
	}

	public boolean isLivesGlobalChallengeModeActivated(){
		return this.mGamePlayerMode == GamePlayerMode.CHALLENGE &&
				this.mGame != null &&
				this.mGame.getAlbum().isLivesGlobalLimitConfigured();
	}

	public boolean isLivesActivityChallengeModeActivated(){
		return this.mGamePlayerMode == GamePlayerMode.CHALLENGE &&
				this.mGame != null &&
				this.mGame.getAlbum().isLivesActivityLimitConfigured();
	}
	
	protected void setGamePlayerMode(GamePlayerMode gamePlayerMode){
		this.mGamePlayerMode = gamePlayerMode;
	}

	public PlayGameActivity getContext() {
		return context;
	}
	
	public GameState getGameState() {
		return gameState;
	}

	public Game getGame(){
		return mGame;
	}
	
	/**
	 * Returns an empty string after finalizePlayer has cleared the game.
	 */
	public String getGameAlbumId() {
		return (mGame == null) ? "" : mGame.metaInfo.albumId;
	}


    /**
     * Prefers the first file listFiles returns from the game's own music folder; otherwise plays
     * the album's music file through MediaLibrary unless it is the silence track. Any exception on
     * that path, including a null music file, falls back to standalone music. isBMPlaying records
     * whether playback started.
     */
    protected void preSetupBackgroundMusic(){
        String musicFilePath = "";
        String customMusicPath = mGame.getPath() + "/music";
        File f = new File(customMusicPath);
        String musicFile = "";
        if(f.isDirectory()){
            File[] listOfFiles = f.listFiles();
            // listFiles returns null on an I/O error; an empty folder also falls through to the
            // album music.
            if (listOfFiles != null && listOfFiles.length >0) {
                musicFile = listOfFiles[0].getAbsolutePath();
            }
        }
        if(!musicFile.isEmpty()){
            musicFilePath = musicFile;
            isBMPlaying = backgroundMusicPlayer.playSound(musicFilePath);
        } else {
            try {
                musicFilePath = mGame.getAlbum().getMusicFile();
                if(!musicFilePath.contains(SILENCE_SOUND_PATH_END)) {
                    isBMPlaying = MediaLibrary.playBackgroundMusic(backgroundMusicPlayer, musicFilePath, context);
                }
            } catch (Exception e) {
                isBMPlaying = MediaLibrary.playStandaloneMusic(backgroundMusicPlayer, context);
                Log.e(LOG_TAG, e.toString());
            }
        }
        Log.d("GamePlayer", "musicFile= " + musicFilePath);
    }

	/**
	 * Volume and looping are applied after playback has started.
	 */
	private void setupBackgroundMusic() {
        preSetupBackgroundMusic();
        backgroundMusicPlayer.setVolume(BM_VOLUME);
        backgroundMusicPlayer.setLooping(true);
	}

	public boolean isGameStarted() {
		return gameState != GameState.NOT_STARTED;
	}

	public boolean isGamePaused() {
		return gameState == GameState.PAUSED;
	}

	public int getSelectedPhotoIndex() {
		return currentIndexPath.getPhoto();
	}

	
	/**
	 * Returns null when the game has been released or the album has no ready photos. An unset
	 * photo index maps to the first photo, and an index out of range is caught, logged to
	 * Crashlytics and turned into null; for example index 3 with three ready photos gives null.
	 */
	private Photo getPhotoForIndexPath(IndexPath indexPath) {
		Photo photo;

		if (mGame == null) {
			photo = null;
		} else {
	        if (mGame.getAlbum().getReadyPhotos() == null || mGame.getAlbum().getReadyPhotos().isEmpty()) {
	            photo = null;
	        } else {
	        	if (!indexPath.isPhotoSet()) {
	            	photo = mGame.getAlbum().getReadyPhotos().get(0);
	            } else {
                    try {
                        photo = mGame.getAlbum().getReadyPhotos().get(indexPath.getPhoto());
                    } catch (Exception e) {
                        Crashlytics.log(e.getMessage());
                        photo = null;
                    }
                }
	        }
		}

		return photo;
	}
	
	/**
	 * An unset position gives the photo's first action, and a null photo gives a null action, so
	 * an index past the last photo also yields null here.
	 */
	private Action getActionForIndexPath(IndexPath indexPath) {
		Photo photo = getPhotoForIndexPath(indexPath);
		Action action;
		
		if (photo == null) {
			action = null;
		} else if (!indexPath.isActionSet()) {
			action = photo.getActions().get(0);
		} else {
        	action = photo.getActionWithIndex(indexPath.getAction());
        }
		
		return action;
	}

    public Photo getCurrentPhoto() {
    	return getPhotoForIndexPath(currentIndexPath);
    }

    protected Action getCurrentAction() {
        return getActionForIndexPath(currentIndexPath);
    }

	/**
	 * A null nextIndexPath means there is nothing after the current action.
	 */
	public Action getNextAction() {
		return nextIndexPath == null ? null : getActionForIndexPath(nextIndexPath);
	}
	
	public Photo getNextPhoto(){
		return getPhotoForIndexPath(nextIndexPath);
	}

	/**
	 * Jumps to the first action of the given photo, ignored while a transition is pending. Current
	 * and next are both set to that position so the readiness check looks at the target; if it is
	 * loaded, setup runs now, otherwise the progress dialog shows and update(Album) runs setup
	 * once it has loaded.
	 */
	public void goToPhoto(final int index) {
		
		if (!waitForTransitionEnd) {
			waitForTransitionEnd = true;
			goToAnotherPage = true;

			nextIndexPath = new IndexPath(index);

			isPresetupInProgress = false;
			
			currentIndexPath = new IndexPath(nextIndexPath);
			
			// True means the target action is ready; the name is the inverse of the check it
			// wraps.
			if (showProgressIfQuestionNotReadyYet()){
				changeStateToSetup();
                if(listener != null){
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            listener.animationStarted();
                        }
                    });
                }
			}
			actionPerformed();

			notifyPageChanged();
		}
	}

	protected boolean isNextQuestionAvailable() {
		return nextIndexPath != null && nextIndexPath.isPhotoSet() && nextIndexPath.isActionSet();
	}
	
	/**
	 * Runs on the UI thread via answerCurrentQuestion. It marks question and puzzle actions
	 * completed, credits the score, then copies next into current. Example: at (0,1) on a photo
	 * with two actions among three photos, setupNextIndexes left next at (1,0), so current becomes
	 * (1,0) and the page listener is told. Next stays equal to current until transitionFinished
	 * recomputes it, so the second getNextAction check only ends the game when the new position
	 * has no action.
	 */
	private synchronized void answerQuestionInternal(NextPhotoLink link){
		
		boolean answer = (link == NextPhotoLink.ANSWER);
		boolean moveToActionFromLink = false;
		// Question and puzzle actions are marked completed on any link type, not only on ANSWER.
		if (this.getCurrentPhoto().getEngineType() == EngineType.QUESTION_ENGINE ||
				this.getCurrentPhoto().getEngineType() == EngineType.PUZZLE_ENGINE){
			getCurrentAction().setActionCompleted();
		}
		EngineType engine = getCurrentPhoto().getEngineType();
		// Soundboard and reading pages earn credit for any move; other engines only for ANSWER.
		if (answer || (engine == EngineType.SOUNDBOARD_ENGINE || engine == EngineType.READING_ENGINE)) {
			scoreCounter.answerCurrentQuestion();
		}
		if (gameState != GameState.FINISHED) {
			if (getNextAction() != null) {
				// Replaces the computed next with the first action of the following photo,
				// skipping remaining actions and any link. Past the last photo that position has
				// no action, so the check below ends the game.
				if (link == NextPhotoLink.MOVE_SLIDE) {
					nextIndexPath = new IndexPath(currentIndexPath.getNextPhotoIndexPath());
				}
				
				if (nextIndexPath != null && nextIndexPath.isPhotoSet() && nextIndexPath.isActionSet()) {
					currentIndexPath = new IndexPath(nextIndexPath);
					notifyPageChanged();
					moveToActionFromLink = true;
				}
				
				// Checked again because a MOVE_SLIDE replacement may point past the last photo.
				if (getNextAction() == null) {
					notifyListenerWithGameEndResult();
					playGameFinishedSound();
				} else {
					// Stops the question voice before setup begins.
					if (currentSoundStatus == SoundStatus.QUESTION_PLAYING) {
						audioUtils.pause();
	                }
					if (moveToActionFromLink) {
						if (showProgressIfQuestionNotReadyYet()){
							changeStateToSetup();
						}
					}
				}
			} else {
				notifyListenerWithGameEndResult();
				playGameFinishedSound();
			}
		}
	}
	
	/**
	 * With navigation closed the answer is posted straight to the UI thread. Otherwise a
	 * background thread checks every 30 ms until navigation closes, then posts it; it gives up
	 * when interrupted by a newer answer or when goToAnotherPage is set, so only the latest
	 * pending answer can land.
	 */
	private void answerCurrentQuestion(final NextPhotoLink link){
		
		if (isNavigationClosed()) {
            context.runOnUiThread(new Runnable() {
                public void run() {
                   answerQuestionInternal(link);
                }
            });
        } else {
			if (answerWaitingThread != null) {
				answerWaitingThread.interrupt();
				answerWaitingThread = null;
			}
			answerWaitingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (!isNavigationClosed()) {
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
						if (goToAnotherPage) {
							return;
						}
					}
					context.runOnUiThread(new Runnable() {
						public void run() {
							answerQuestionInternal(link);
						}
					});
					answerWaitingThread = null;
				}
			});
			answerWaitingThread.start();
        }
		
	}

	/**
	 * Called from transitionFinished once the new current action is on screen. Next is the
	 * following action on this photo, else the first action of the next photo, else null. Example
	 * with four photos: at (1,0) on a three-action photo next is (1,1); at (1,2) it is (2,0); at
	 * (3,2) on the last photo it is null. A link on the current action to a photo overrides all
	 * three.
	 */
	private void setupNextIndexes() {
		boolean haveNextAction;
		boolean haveNextPhoto;
		int actionCount = this.getCurrentPhoto().getActions().size();
		int photosCount = mGame.getAlbum().getReadyPhotos().size();

		haveNextAction	= currentIndexPath.getAction() + 1 < actionCount;
		// An unset photo index never counts as having a next photo.
		haveNextPhoto	= currentIndexPath.getPhoto() != -1 &&
				currentIndexPath.getPhoto() + 1 < photosCount;


		int linkedPhotoIndex = mGame.getAlbum().getPhotoIndexForLink(getCurrentAction().getLinkToPhoto());

		if (haveNextAction) {
			nextIndexPath = currentIndexPath.getNextActionIndexPath();
		} else if (haveNextPhoto) {
			nextIndexPath = currentIndexPath.getNextPhotoIndexPath();
		} else {
			nextIndexPath = null;
		}
		// Link values below 0 or equal to Integer.MAX_VALUE are treated as no link.
		if (linkedPhotoIndex > -1 && linkedPhotoIndex < Integer.MAX_VALUE) {
			nextIndexPath = new IndexPath(linkedPhotoIndex);
		}
	}
	
	/**
	 * Pages are reported one-based: photo index 0 is page 1 of the ready photo count.
	 */
	private void notifyPageChanged(){
		if (this.pageChangedListener != null){
            context.runOnUiThread(new Runnable() {
                public void run() {
                    pageChangedListener.pageChanged(currentIndexPath.getPhoto() + 1, mGame.getAlbum().getReadyPhotos().size());
                }
            });
		}
	}
	
	protected void playGameFinishedSound() {
		MediaLibrary.playLevelCompleted(audioUtils, context);
	}

	/**
	 * Results are read right away; only building the score text and calling the listener wait for
	 * the UI thread.
	 */
	protected void calculateResultsAndNotifyListener() {
		final Pair<Float, Boolean> result = scoreCounter.calculateResults();
		final float bestResult = scoreCounter.bestResult();
		final int perfectResult = scoreCounter.perfectResult();
		if (this.listener != null) {
            context.runOnUiThread(new Runnable() {
                public void run() {
                    String gameResultString = PostResultsUtils.createScoreResultsString(scoreCounter, context);
                    listener.gameFinshedWithResult(bestResult, perfectResult, result, gameResultString);
                }
            });
		}
	}
	
	/**
	 * Results go out first, then reminders are cancelled and views disabled; FINISHED is set last
	 * and makes answerQuestionInternal and resume do nothing from then on.
	 */
	protected void notifyListenerWithGameEndResult(){
		calculateResultsAndNotifyListener();
		cancelWaitingHandler();
		changeStateToDisableViews();
		gameState = GameState.FINISHED;
	}

	/**
	 * Only reading-only actions get this one-shot notification.
	 */
	private void changeStateToTapToContinue() {
        if (getCurrentAction() != null && getCurrentAction().isReadingOnly()) {
            currentState = State.TAP_TO_CONTINUE;
            this.setChanged();
            this.notifyObservers();
            currentState = State.IDLE;
        }
	}

	private void changeStateToDisableViews() {
		currentState = State.DISABLE_VIEW;
		this.setChanged();
		this.notifyObservers();
		currentState = State.IDLE;
	}

	/**
	 * goToAnotherPage is set first so a waiting answer thread exits. Observers are removed from
	 * this object, the game and the album, the progress dialog is hidden while context is still
	 * set, and then the game, context, dialog and score counter are cleared; most other methods
	 * dereference these, so no calls may follow.
	 */
	public void finalizePlayer() {
		Log.d("GamePlayer", "GamePlayer finilize");

		goToAnotherPage = true;

		deleteObservers();
		cancelWaitingHandler();
		if (audioUtils != null) {
			audioUtils.finilize();
		}
		audioUtils = null;
		if (backgroundMusicPlayer != null) {
			backgroundMusicPlayer.finilize();
		}
		backgroundMusicPlayer = null;
		if (mGame != null){
			mGame.deleteObserver(this);
			if (mGame.getAlbum() != null){
				mGame.getAlbum().deleteObserver(this);
			}
		}
		if (isWaitingForQuestionLoad()){
			this.hideProgress();
		}
		mGame = null;
		context = null;
		progressDialog = null;
		scoreCounter = null;
        if(mUtilsHandler != null) {
            mUtilsHandler.removeCallbacksAndMessages(null);
        }
	}

	/**
	 * The loading flag is only set when the dialog is actually shown.
	 */
	private void showProgress(){
		if (!isPlayGameActivityClosing) {
			this.showProgressDialog();
			mIsQuestionLoading = true;
		}
	}

	/**
	 * Reuses an existing dialog; cancelling it goes back through the activity's back handling.
	 */
	private void showProgressDialog() {

		if (!isPlayGameActivityClosing) {
			if (progressDialog == null){
				progressDialog = new ProgressDialog(context);
			}
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					context.onBackPressed();
					progressDialog = null;
				}
			});
			progressDialog.show();
		}
	}

	private void hideProgress(){
		dismissProgressDialog();
		mIsQuestionLoading = false;
	}
	
	private void dismissProgressDialog() {
		if (progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Both positions go unset, which getCurrentPhoto maps to the first ready photo, so the score
	 * counter starts on that photo's first action; at least one ready photo is required here.
	 */
	private void resetGame() {
		currentIndexPath = IndexPath.undefinedIndexPath();
		nextIndexPath = IndexPath.undefinedIndexPath();

		if (scoreCounter != null){
			scoreCounter.setCurrentAction(this.getCurrentPhoto().getActionWithIndex(0));
			scoreCounter.resetScore();
		}

		gameState = GameState.NOT_STARTED;
	}

	/**
	 * Runs once, while the game is NOT_STARTED. It reports the play to the server with the store
	 * key, resets, and with next unset the readiness check looks at the first action of the first
	 * photo. If that is loaded, setup runs now; otherwise the dialog shows and update(Album) runs
	 * setup later. STARTED is set after the setup notification.
	 */
	public void startGame() {

		if (!isGameStarted()) {
            Log.i(LOG_TAG, "GamePlayer startGame " + mGame.metaInfo.storePk);
            ConnectionManager.playGameWithPK(mGame.metaInfo.storePk, context);
            resetGame();
			if (showProgressIfQuestionNotReadyYet()){
				changeStateToSetup();
			}
			notifyPageChanged();
			gameState = GameState.STARTED;
			scoreCounter.gameStarted();
			if (listener != null) {
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        listener.gameStarted();
                    }
                });
			}
		}
	}

	/**
	 * Pre-setup runs first unless already done, an unset photo defaults to 0, sound status is
	 * cleared, and then SETUP is published.
	 */
	private void changeStateToSetup() {
		Log.d("GamePlayer", "GamePlayer changeStateToSetup start");

		if (!isPresetupInProgress) {
			changeStateToPreSetup();
		}

		if (!currentIndexPath.isPhotoSet()) {
			currentIndexPath = new IndexPath(0);
		}

		currentSoundStatus = SoundStatus.IDLE;

		currentState = State.SETUP;
		this.setChanged();
		this.notifyObservers();

		currentState = State.IDLE;
		Log.d("GamePlayer", "GamePlayer changeStateToSetup done");
	}

	/**
	 * While the voice is playing, this checks again every second on mUtilsHandler, created on the
	 * calling thread's looper. In that case changeStateToSetup goes on to publish SETUP before
	 * PRE_SETUP is published.
	 */
	private void changeStateToPreSetup() {

		if (audioUtils.isPlaying()) {
            if (mUtilsHandler == null) {
                mUtilsHandler = new Handler();
            }
			mUtilsHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					changeStateToPreSetup();
				}
			}, 1000);
		} else {
			changeStateToPreSetupInternal();
		}

	}

	/**
	 * An observer that triggers another pre-setup during the notification is ignored by the guard.
	 */
	private void changeStateToPreSetupInternal() {
		if (!presetupNotFinished) {

			presetupNotFinished = true;
			// Stays true after return, until goToPhoto or transitionFinished clears it.
			isPresetupInProgress = true;
			currentState = State.PRE_SETUP;
			this.setChanged();
			this.notifyObservers();
			currentState = State.IDLE;
			Log.d("GamePlayer", "GamePlayer changeStateToPreSetup done");
			presetupNotFinished = false;
		}
	}

	private void changeStateToStartHelp() {
		Log.d("GamePlayer", "GamePlayer changeStateToStartHelp");

		currentState = State.START_HELP;
		this.setChanged();
		this.notifyObservers();
		currentState = State.IDLE;
	}

	private void changeStateToFinishHelp() {
		Log.d("GamePlayer", "GamePlayer changeStateToFinishHelp");

		currentState = State.FINISH_HELP;
		this.setChanged();
		this.notifyObservers();
		currentState = State.IDLE;
	}

	private void changeStateToPostResult() {
		Log.d("GamePlayer", "GamePlayer changeStateToPostResult");
		currentState = State.CHANGE_RESULT;
		this.setChanged();
		this.notifyObservers(Integer.valueOf(scoreCounter.currentResult()));
		currentState = State.CHANGE_RESULT;
	}

	private void changeStateToHighlightShapes() {
		Log.d("GamePlayer", "GamePlayer changeStateToHighlightShapes");
		currentState = State.HIGHLIGHT_SHAPES;
		this.setChanged();
		this.notifyObservers();
		currentState = State.IDLE;
	}

	/**
	 * A new result is published only when the score counter reports a change.
	 */
	private void decreaceResult() {
		Log.d("GamePlayer", "GamePlayer decreaceResult");
		if (scoreCounter.decreaceResult()) {
			changeStateToPostResult();
		}
	}

	/**
	 * Help starts with START_HELP; the view then calls currentQuestionHelpAnimationStarted, which
	 * ends help with FINISH_HELP.
	 */
	public void showHelp() {
		cancelWaitingHandler();

		Log.d("GamePlayer", "GamePlayer showHelp");

		changeStateToStartHelp();
	}

	/**
	 * Returns true only when the intro recording started. Nothing happens while a right answer
	 * plays or without a photo set. Any false result, including the case where the same question
	 * is already playing, schedules shape highlighting one second later and arms the reminder.
	 */
	public boolean playCurrentQuestion() {
		boolean result = false;

		if (currentIndexPath.isPhotoSet() && currentSoundStatus != SoundStatus.RIGHT_ANSWER_PLAYING) {

			Action action = getCurrentAction();
			if (action != null) {
				String path = action.getIntroRecordingPath();
				// A question still playing is not restarted; playSound is skipped and the result
				// stays false.
				boolean currentlyPlayQuestion = audioUtils != null	&& audioUtils.isPlaying() && currentSoundStatus == SoundStatus.QUESTION_PLAYING;
				if (path != null && !currentlyPlayQuestion) {
					currentSoundStatus = SoundStatus.IDLE;
					result = audioUtils != null && audioUtils.playSound(path);
				}
				Log.d("GamePlayer", "playSound (" + result + ")" + path);
				if (result) {
					currentSoundStatus = SoundStatus.QUESTION_PLAYING;
				} else {
                    // The handler is made inside the UI runnable so its delay runs on the main
                    // looper.
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    highlightShapesIfNeeeded();
                                }
                            }, 1000);
                            setupWaitingHandler();
                        }
                    });
				}
			}
		}

		return result;
	}

	/**
	 * When the next action is already loaded, marking pre-setup in progress lets startAudio and
	 * resume move on after this answer instead of replaying the question.
	 */
	protected boolean playCurrentRightAnswer() {
		Log.d("GamePlayer", "GamePlayer Audio playCurrentRightAnswer");
		
		if (!isQuestionNotReadyYet()){
			isPresetupInProgress = true;
		}
	
		boolean result = playRightAnswerSound();
		
		handleRightAnswer();
 
		return result;
	}
	
	/**
	 * Ignored while earlier wrong-answer feedback is still playing. A Question's mistake counter
	 * goes up even when help is shown instead.
	 */
	protected boolean playCurrentWrongAnswer() {
		
		boolean result = false;
		if (isWrongAnswerCounterCanBeIncremented()) {
			
			if (getCurrentAction() instanceof Question) {
				Question action = (Question) getCurrentAction();
				action.incrementMistakesCounter();
			}

			if (wrongAnswerCounter >= WRONG_ATTMEPS_BEFORE_HELP) {
				Log.d("GamePlayer",	"GamePlayer showHelp instead of wrong answer");
				this.showHelp();
				wrongAnswerCounter = 0;
				result = true;
			} else {
				wrongAnswerCounter++;
				decreaceResult();
				String audioWrongAnswerPath = null;
				if (getCurrentAction() != null){
					audioWrongAnswerPath = getCurrentAction().getAudioWrongAnswerPath();
				}
				result = audioWrongAnswerPath != null && audioUtils.playSound(audioWrongAnswerPath);
				if (!result){
					result = MediaLibrary.playDefaultWrongAnswer(audioUtils, context);
				}
				// Set even when no sound started; when feedback ends, handleSoundSwitchers replays
				// the question on question pages.
				currentSoundStatus = SoundStatus.WRONG_ANSWER_PLAYING;
			}
		}
		
		return result;
	}

	/**
	 * Blocks only while wrong-answer feedback is playing.
	 */
	protected boolean isWrongAnswerCounterCanBeIncremented() {
		boolean result = true;
		if (currentSoundStatus == SoundStatus.WRONG_ANSWER_PLAYING) {
			Log.d("GamePlayer", "GamePlayer wrong answer already playing");
			result = false;
		}

		return result;
	}

	/**
	 * Only question-engine pages add to the score counter's answer count; puzzleCompleted also
	 * lands here.
	 */
	@Override
	public void currentQuestionAnswered() {
		if (this.getCurrentPhoto().getEngineType() == EngineType.QUESTION_ENGINE){
			this.scoreCounter.incrementAnswersCounter();
		}
		this.answerTheQuestion();
	}

	/**
	 * Cancels the reminder, plays feedback or help, and shakes the view only in text input mode.
	 */
	@Override
	public void currentQuestionWrongAnswered(PlayGameView gameView) {
		actionPerformed();
		playCurrentWrongAnswer();
		playWrongAnswerAnimation(gameView);
		
	}

	protected boolean shouldPlayWrongAnswerAnimation() {
		return getCurrentAction().isInTextInputMode();
	}
	
	protected void playWrongAnswerAnimation(PlayGameView gameView) {
		if (shouldPlayWrongAnswerAnimation() && gameView != null) {
			gameView.runShakeAnimation();
		}
	}
	
	@Override
	public void shapeTapped(final ShapeState shape, Float lastDuration) {
		if (!waitForTransitionEnd) {
            if (scoreCounter != null && shape != null) {
                scoreCounter.soundboardShapeTapped(shape);
            }

            actionPerformed();
            stopAudioIfQuestion();

            if (lastDuration != null && shape != null && hasLinkToPhoto(shape.getLinkedPhoto())) {
                waitForTransitionEnd = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goToShapeLinkedPhoto(shape);
                    }
                }, (int) (1000 * lastDuration));

            }
        }
	}

	@Override
	public void puzzleAudioPlayed() {
		stopAudioIfQuestion();		
	}
	
	private void stopAudioIfQuestion(){
		if (currentSoundStatus == SoundStatus.QUESTION_PLAYING) {
            stopAudio();
		}
	}
	
	/**
	 * The flag is cleared first because goToPhoto does nothing while it is set; goToPhoto then
	 * sets it again.
	 */
	private void goToShapeLinkedPhoto(ShapeState shape) {
        waitForTransitionEnd = false;
        if (shape != null && hasLinkToPhoto(shape.getLinkedPhoto())) {
            goToPhoto(getPhotoIndexFromLink(shape.getLinkedPhoto()));
        }
	}
	
	/**
	 * Same range as setupNextIndexes: 0 up to but not including Integer.MAX_VALUE.
	 */
	private boolean hasLinkToPhoto(int link){
		int linkedPhoto = getPhotoIndexFromLink(link);
		return linkedPhoto >= 0 && linkedPhoto < Integer.MAX_VALUE;
	}
	
	/**
	 * Returns 0 when the game has been released.
	 */
	private int getPhotoIndexFromLink(int link){
		return mGame != null ? mGame.getAlbum().getPhotoIndexForLink(link) : 0;
	}

	/**
	 * The posted runnable tells the listener and, two seconds later, runs pre-setup if the next
	 * action is ready; the right-answer sound below usually starts before that runnable runs.
	 */
	@Override
	public void currentQuestionRightAnswerAnimationStarted() {
        context.runOnUiThread(new Runnable() {
            public void run() {
            	if(listener != null){
            		listener.animationStarted();
            	}
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isQuestionNotReadyYet()){
							changeStateToPreSetup();
						}
					}
				}, 2000);
            }
        });
		actionPerformed();
		playCurrentRightAnswer();
		
	}

	public boolean isVoicePlaying() {
		return audioUtils.isPlaying();
	}

	/**
	 * Not allowed while a right answer plays or anything is pending.
	 */
	public void replayQuestion() {
		if (currentSoundStatus == SoundStatus.IDLE
				|| currentSoundStatus == SoundStatus.WRONG_ANSWER_PLAYING
				|| currentSoundStatus == SoundStatus.QUESTION_PLAYING) {
			replayQuestionInternal();
		}
	}
	
	/**
	 * Only question-engine pages replay after wrong feedback.
	 */
	private void replayQuestionAfterWrongFeedback(){
		if (getCurrentPhoto() != null) {
			if (getCurrentPhoto().getEngineType() == EngineType.QUESTION_ENGINE){
		        replayQuestionInternal();
		    }
		}
	}
	
	private void replayQuestionInternal(){
		stopAudio();
        playCurrentQuestion();
	}

	/**
	 * While the right-answer sound plays the move is put off as RIGHT_ANSWER_PENDING;
	 * handleSoundSwitchers resets the status to IDLE and calls this again, so the second call goes
	 * on to answer.
	 */
	private void answerTheQuestion() {
		if (currentSoundStatus == SoundStatus.RIGHT_ANSWER_PLAYING) {
			currentSoundStatus = SoundStatus.RIGHT_ANSWER_PENDING;
		} else {
			actionPerformed();
			answerCurrentQuestion(NextPhotoLink.ANSWER);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof Game){
			Game g = (Game) observable;
			if (g.isLoaded()){
				g.getAlbum().addObserver(this);
				if (g.getAlbum().isLoaded()){
					this.update(g.getAlbum(), null);
				} else {
					g.getAlbum().prepareAsync();
				}
			}
		}

		if (observable instanceof Album){
			if (getNextAction() != null && getNextAction().isLoaded() && this.isWaitingForQuestionLoad()){
				hideProgress();
				changeStateToSetup();
                if(listener != null){
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            listener.animationStarted();
                        }
                    });
                }
				notifyPageChanged();
				Log.e("GamePlayer", "GamePlayer Current Question is Loaded");
			}
			Log.d("GamePlayer", "GamePlayer Album notified changes");
		}
	}

	private boolean isWaitingForQuestionLoad(){
		return mIsQuestionLoading;
	}

	/**
	 * Returns true when ready, and shows the progress dialog when not.
	 */
	private boolean showProgressIfQuestionNotReadyYet(){
		boolean result = this.isQuestionNotReadyYet();
		
		if (result){
			Log.e("GamePlayer", "GamePlayer Show progress dialog. Waiting for question");
			this.showProgress();
		}

		return !result;
	}

	/**
	 * A null next action counts as not ready. Within the branch where the game or the next action
	 * is not loaded, a failed load of a loaded game throws, and only the loading and not-loaded
	 * flags make it not ready; any other mix counts as ready.
	 */
	private boolean isQuestionNotReadyYet() {
		boolean result = false;
		/*
		No next action available yet, treat it as still loading.
		 */
		if (getNextAction() == null) {
			result = true;
		} else {
			if (!mGame.isLoaded() || !getNextAction().isLoaded()) {
				// A failed action is only fatal once the game itself has loaded.
				if (mGame.isLoaded() && getNextAction().isLoadingFailed()) {
					throw new IllegalStateException(
							"You should check game before start it with broken questions");
				}

				boolean gameIsLoading = mGame.isLoading();
				boolean currentQuestionIsLoading = getNextAction().isLoading();
				boolean currentQuestionIsNotLoaded = getNextAction().isNotLoaded();
				if (gameIsLoading || currentQuestionIsLoading || currentQuestionIsNotLoaded) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Called when the voice ends or fails. The status is saved and cleared to IDLE first, so a
	 * deferred answerTheQuestion proceeds and new sounds can set their own status. A finished
	 * right answer with nothing pending just goes idle. Every path ends by trying to arm the
	 * reminder.
	 */
	private void handleSoundSwitchers() {
		if (getCurrentPhoto() != null) {
            Log.e("","handleSoundSwitchers " + currentSoundStatus);
            SoundStatus tmpStatus = currentSoundStatus;
            currentSoundStatus = SoundStatus.IDLE;
            
            if (tmpStatus == SoundStatus.RIGHT_ANSWER_PENDING) {
                answerTheQuestion();
            }
            if (tmpStatus == SoundStatus.QUESTION_PENDING) {
                changeStateToFinishHelp();
            }
            if (tmpStatus == SoundStatus.WRONG_ANSWER_PLAYING) {
                this.replayQuestionAfterWrongFeedback();
            }
            
            // On reading pages the action counts as completed once its text has been read aloud.
            // The action then either advances by LINK or highlights its shapes and asks for a tap.
            if (tmpStatus == SoundStatus.QUESTION_PLAYING) {
            	if (this.getCurrentPhoto().getEngineType() == EngineType.READING_ENGINE){
        			this.getCurrentAction().setActionCompleted();
        		}
                if (getCurrentAction().shouldGoNextAfterQuestionFinishPlaying()) {
                    this.answerCurrentQuestion(NextPhotoLink.LINK);
                } else {
                	this.highlightShapesIfNeeeded();
                    changeStateToTapToContinue();
                }
            }
            setupWaitingHandler();
        }
	}

	/**
	 * Highlights only when shapes exist and the user has not acted since the last reset.
	 */
	private void highlightShapesIfNeeeded() {
		if (this.getCurrentAction() != null && this.getCurrentAction().getReadyShapes() != null &&
				!this.getCurrentAction().getReadyShapes().isEmpty() && !this.actionPerformed){
			this.changeStateToHighlightShapes();
		}
	}

	public State getCurrentState() {
		return currentState;
	}

	public void setListener(GameEventsListener listener) {
		this.listener = listener;
	}

	public void setPageChangedListener(OnPageChangedListener pagechangedListener){
		this.pageChangedListener = pagechangedListener;
	}

	/**
	 * Returns the new state; isBMPlaying keeps the user's choice so resumeMusic after a pause only
	 * restarts music that was on.
	 */
	public boolean switchMusic() {
		Log.e("GamePlayer", "GamePlayer switchMusic");

		if (backgroundMusicPlayer.isPlaying()) {
			isBMPlaying= false;
            backgroundMusicPlayer.pause();
        } else {
			isBMPlaying = backgroundMusicPlayer.resume();
        }
		return isBMPlaying;
	}
	
	/**
	 * Cancels the pending reminder and blocks new ones until initWaitingHandler runs.
	 */
	private void actionPerformed(){
		cancelWaitingHandler();
		actionPerformed = true;
	}
	
	private void cancelWaitingHandler(){
		if (currentWaitingHandler != null){
			currentWaitingHandler.removeCallbacks(questionRun);
			currentWaitingHandler = null;
		}
	}
	
	/**
	 * Resets the delay so the next reminder comes after 5000 ms.
	 */
	private void initWaitingHandler(){
		cancelWaitingHandler();
		actionPerformed = false;
		currentWaitingTime = 0;
	}
	
	/**
	 * Each arming adds WAITING_INCREACE_TIME: 5000 ms after a reset, and 10000 if that reminder
	 * plays and ends with the user still idle.
	 */
	protected void setupWaitingHandler(){
		this.cancelWaitingHandler();
		if (!actionPerformed && getCurrentAction() != null && getCurrentAction().shouldRepeatQuestion()){
			currentWaitingTime += WAITING_INCREACE_TIME;
			currentWaitingHandler = new Handler();
			currentWaitingHandler.postDelayed(questionRun, currentWaitingTime);
		}
	}

	@Override
	public void onMediaPlayerFinishPaying(AudioPlayer audioPlayer) {
		Log.e("GamePlayer", "GamePlayer finished media player");
		handleSoundSwitchers();
	}

	/**
	 * For failed feedback the default sound is played and the status kept, so its end still
	 * reaches handleSoundSwitchers; other failures count as the sound ending.
	 */
	@Override
	public void onMediaPlayerError(AudioPlayer audioPlayer, Exception error) {
		if (currentSoundStatus == SoundStatus.RIGHT_ANSWER_PLAYING){
			MediaLibrary.playDefaultGoodAnswer(audioUtils, context);
		} else if (currentSoundStatus == SoundStatus.WRONG_ANSWER_PLAYING){
			MediaLibrary.playDefaultWrongAnswer(audioUtils, context);
		} else {
			handleSoundSwitchers();
		}
		Log.e("GamePlayer", "GamePlayer sound error", error);
	}

	@Override
	public void transitionStarted() {
		Log.d("GamePlayer", "GamePlayer transitionStarted");
		if (listener != null) {
            context.runOnUiThread(new Runnable() {
                public void run() {
                    listener.transitionStarted();
                }
            });
		}
	}

	/**
	 * Main step after a new action appears: clear the flags, compute next from the new current,
	 * point the score counter at the action, publish the result and reset wrong answers. Then a
	 * video plays through the listener, or, with navigation closed, the question plays and
	 * reminders restart.
	 */
	@Override
	public void transitionFinished() {
		waitForTransitionEnd = false;
        Log.d("GamePlayer", "GamePlayer transitionFinished");
        if (listener != null) {
            context.runOnUiThread(new Runnable() {
                public void run() {
                    listener.animationFinished();
                }
            });
        }
		isPresetupInProgress = false;		
		
		// Needs current already updated; it reads the current action's link.
		setupNextIndexes();

		scoreCounter.setCurrentAction(getCurrentAction());

		changeStateToPostResult();

		wrongAnswerCounter = 0;

		boolean playVideo = getCurrentAction().shouldPlayVideo();
		if (playVideo) {
            final ActivityType video = (ActivityType) getCurrentAction();
            final Float[] affineTransform = video.getAffineTransform();

			if (listener != null) {
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        listener.playVideo(
                                YoutubeUtils.getNewYoutubeVideoId(video.getVideoURL()),
                                video.getVideoTimeFrame(), affineTransform);
                    }
                });
			}
		} else {
			// With navigation open the question is not played here; startAudio or resume play it
			// later.
			if (isNavigationClosed() && !playVideo) {
				playCurrentQuestion();
				initWaitingHandler();
			}
		}

		// Music is muted on video pages and restored on every other page.
		if (getCurrentPhoto().getEngineType() == EngineType.VIDEO_ENGINE) {
			backgroundMusicPlayer.setVolume(0.0f);
		} else {
			backgroundMusicPlayer.setVolume(BM_VOLUME);
		}
	}

	/**
	 * If the question started, QUESTION_PENDING makes its end close help; otherwise help closes
	 * right away.
	 */
	@Override
	public void currentQuestionHelpAnimationStarted() {
		boolean questionPending = playCurrentQuestion();
		if (!questionPending) {
			changeStateToFinishHelp();
		} else {
			currentSoundStatus = SoundStatus.QUESTION_PENDING;
		}

	}

	/**
	 * A finished game stays FINISHED; both players pause and any reminder is cancelled.
	 */
	public void pause() {
		if (gameState != GameState.FINISHED) {
			gameState = GameState.PAUSED;
		}
		pauseMusic();
		if (audioUtils != null) {
			audioUtils.pause();
		}
		actionPerformed();
	}

	public void resumeMusic() {
		if (isBgMusicPlaying()) {
            backgroundMusicPlayer.resume();
        }
	}

	public boolean isBgMusicPlaying() {
		return backgroundMusicPlayer != null && isBMPlaying;
	}

	public void pauseMusic() {
		if (backgroundMusicPlayer != null) {
            backgroundMusicPlayer.pause();
        }
	}

	/**
	 * -1 from the activity means stay on the current page.
	 */
	public void resume() {
		resume(context.getMoveIndex());
	}

	/**
	 * With a right answer already given and the next action set up, resuming moves on; otherwise
	 * the current question replays and reminders restart. Any other index jumps to that photo.
	 */
	public void resume(int indexToMove) {
		Log.d("GamePlayer", "GamePlayer resume");
		if (gameState == GameState.PAUSED) {
			gameState = GameState.STARTED;
		}
		resumeMusic();

		if (gameState == GameState.FINISHED) {
			Log.d("GamePlayer", "GamePlayer resume skipping because game finished");
		} else {
			if (indexToMove == -1) {
				if (isPresetupInProgress){
                    answerCurrentQuestion(NextPhotoLink.ANSWER);
                    Log.d("GamePlayer", "GamePlayer resume answerCurrentQuestion");
			    }else {
                    Log.d("GamePlayer", "GamePlayer resume playCurrentQuestion");
                    playCurrentQuestion();
                    initWaitingHandler();
			    }
			} else {
			    goToPhoto(indexToMove);
			}
		}
	}

	public boolean isRetina() {
		return (mGame != null && mGame.getAlbum() != null) ? 
				mGame.getAlbum().isRetina() 
				: false;
	}

    public int getCurrentPhotoIndex() {
        return currentIndexPath.getPhoto();
    }
	
	/**
	 * Pairs answered actions with the count of actions that count toward score.
	 */
	private Pair<Integer, Integer> getQuestionInfoForPage(int pageIndex) {
        Photo photo =  mGame.getAlbum().getReadyPhotos().get(pageIndex);
        int answeredQuestion = scoreCounter.answeredQuestionsCount(photo.getActions());
        int questionsCount = 0;
        for (Action action : photo.getActions()){
            if(action.shouldCountScore()){
                questionsCount++;
            }
        }
        return new Pair<Integer, Integer>(answeredQuestion, questionsCount);
	}

    /**
     * For question pages with a description the text becomes its first character plus
     * answered/total; for example "Animals" with 2 of 5 answered gives "A. 2/5".
     */
    public String getPageActionDescription(int pageIndex) {
    	Photo photo =  mGame.getAlbum().getReadyPhotos().get(pageIndex);
    	String result = photo.getPhotoDescription();
    	
    	if (result != null && photo.getEngineType() == EngineType.QUESTION_ENGINE) {
	    	Pair<Integer, Integer> questionInfo = this.getQuestionInfoForPage(pageIndex);
	    	
	        result = result.substring(0,1) + 
	        		". " + 
	        		String.valueOf(questionInfo.first) + 
	        		"/" + 
	        		String.valueOf(questionInfo.second);
    	}
        return result;
    }

	/**
	 * Pauses the voice without resetting the sound status, cancels the reminder, and ends help if
	 * a help question was pending.
	 */
	public void stopAudio() {
		Log.d("GamePlayer", "GamePlayer stopAudio");
		
		if (audioUtils != null){
			audioUtils.pause();
		}
		
		cancelWaitingHandler();
		if (currentSoundStatus == SoundStatus.QUESTION_PENDING) {
			changeStateToFinishHelp();
		}
	}

	/**
	 * Skipped while loading or paused. The right answer is played again and marked pending so that
	 * its end moves on; otherwise the question replays unless a page jump is under way.
	 */
	public void startAudio() {
		if (!isWaitingForQuestionLoad() && gameState != GameState.PAUSED){
			boolean soundIsOnAnswer = currentSoundStatus == SoundStatus.RIGHT_ANSWER_PENDING ||
					currentSoundStatus == SoundStatus.RIGHT_ANSWER_PLAYING;
			if (isPresetupInProgress && soundIsOnAnswer) {
				playCurrentRightAnswer();
				currentSoundStatus = SoundStatus.RIGHT_ANSWER_PENDING;
			} else if (!goToAnotherPage) {
				Log.d("GamePlayer", "GamePlayer startAudio");
				playCurrentQuestion();
				initWaitingHandler();
			}
		}
	}

	/**
	 * Transitions are shown only for a photo's first action or an unset position.
	 */
	@Override
	public boolean shouldShowTransition() {
		return currentIndexPath.getAction() <= 0;
	}

	public boolean isNavigationClosed() {
		return isNavigationClosed;
	}

	public void setNavigationClosed(boolean isNavigationClosed) {
		this.isNavigationClosed = isNavigationClosed;
	}

	/**
	 * Menu actions have no next-slide button.
	 */
	public void nextSlideClickled() {
		if (shouldShowNextSlideButton()){
			this.goNext();
		}
		
	}

	/**
	 * MOVE_SLIDE skips to the next photo; goToNextSlide uses MOVE, which follows the computed
	 * next, links included.
	 */
	public void goNext() {
		actionPerformed();
		answerCurrentQuestion(NextPhotoLink.MOVE_SLIDE);
	}

    protected void goToNextSlide() {
        actionPerformed();
        this.answerCurrentQuestion(NextPhotoLink.MOVE);
    }

	public boolean shouldShowNextSlideButton() {
		return this.getCurrentAction() != null && !this.getCurrentAction().isMenu();
	}

	public boolean shouldBlockDrawer() {
		return false;
	}
	
	/**
	 * Completes the action the score counter holds and answers it.
	 */
	public void videoDidFinishPlaying() {
		this.scoreCounter.getCurrentAction().setActionCompleted();
		this.answerCurrentQuestion(NextPhotoLink.ANSWER);
	}
	
	/**
	 * The result is published if the counter changed; each correct drop plays a snap and the last
	 * one plays the success sound on the separate puzzle player.
	 */
	@Override
	public void puzzleReleased(boolean result, boolean last,
			ShapeState shapeState) {
		if (scoreCounter.puzzleReleased(result, shapeState)) {
			changeStateToPostResult();
		}

		actionPerformed();
        if (result) {
            if (audioPuzzleUtils == null) {
                audioPuzzleUtils = AudioPlayer.create(null);
            }
            if (last) {
            	MediaLibrary.playDefaultGoodAnswer(audioPuzzleUtils, context);
            } else {
            	MediaLibrary.playSnapSound(audioPuzzleUtils, context);
            }
        }
	}

	@Override
	public void puzzleCompleted() {
		currentQuestionAnswered();
	}
	
	/**
	 * Views drop input while a page transition is pending.
	 */
	@Override
	public boolean shouldProcessEvent(){
		return !waitForTransitionEnd;
	}

	public String getScoreString() {
		return scoreCounter.getScoreString();
	}

	public void resetScoreAndResult() {
		scoreCounter.resetScore();
		scoreCounter.resetResult();
	}

	private void incrementAnswersCounter() {
		if (getCurrentAction() instanceof Question) {
			Question action = (Question) getCurrentAction();
			action.incrementAnswersCounter();
		}
	}

	/**
	 * Counts on the Question itself, separate from the score counter's answer count.
	 */
	public void handleRightAnswer() {
		incrementAnswersCounter();
	}

	@Override
	public void playBoardTapped() {
		if (getCurrentAction() instanceof Question) {
			Question action = (Question) getCurrentAction();
			action.incrementTapsCounter();
		}
	}

	/**
	 * Falls back to the default sound; the status is set to RIGHT_ANSWER_PLAYING whether or not
	 * any sound started.
	 */
	@Override
	public boolean playRightAnswerSound() {

		String path = getCurrentAction().getAudioRightAnswerPath();
		boolean result = path != null && audioUtils.playSound(path);

		if (!result) {
			result = MediaLibrary.playDefaultGoodAnswer(audioUtils, context);
		}

		currentSoundStatus = SoundStatus.RIGHT_ANSWER_PLAYING;

		return result;
	}

	@Override
	public void textEntered(boolean correct, ShapeState shapeState) {
		this.scoreCounter.textEntered(correct, shapeState);
	}
	
	@Override
	public void puzzleCompletedWrongly() {
	}

	/**
	 * currentPage is one-based; pagesCount is the number of ready photos.
	 */
	public interface OnPageChangedListener {
		public void pageChanged(int currentPage, int pagesCount);
	}
}
