/*
 * Drives an editor screen where the user builds a game from a grid of photos, gives each photo an
 * engine (questions, reading, puzzle, soundboard or text input), records and plays audio clips,
 * and saves or launches the result. Every screen change goes through switchToState, which asks the
 * view container to switch and only then stores the new state, while the selected photo, question,
 * activity and shape fields tell the views and the recording code what they act on. Recording and
 * playback are toggles keyed by AudioType, with a one-second handler tick that stops a recording
 * after 30 seconds. Saving, sharing, going home and playing all pass through saveGameIfNeeded,
 * which writes a changed game on a background executor before running the caller's continuation.
 */
package com.alvovan.lib.activities.gamecreator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dorviren.mp3.Mp3Record;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.adapters.QuestionArrayAdapter;
import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.dialogs.QuestionDialog;
import com.alvovan.lib.enums.AnalyticsEvent;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.listeners.ShareListener;
import com.alvovan.lib.managers.AnalyticsManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.purchase.events.ShowSaveGamePopupEvent;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.BackgroundMusic;
import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.repository.model.mutable.MutableQuestion;
import com.alvovan.lib.repository.model.mutable.MutableShape;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;
import com.alvovan.lib.shelf.GameCreatorGridAdapter;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.popovers.ChallengeModeConfiguratingPopover;
import com.alvovan.lib.views.popovers.ChooseEnginePopover;
import com.alvovan.lib.views.popovers.EditShapePopover;
import com.alvovan.lib.views.popovers.MusicPopover;
import com.alvovan.lib.views.popovers.PopoverView;
import com.alvovan.lib.views.popovers.PuzzleSettingsPopover;
import com.alvovan.lib.views.popovers.ReadingSettingsPopover;
import com.alvovan.lib.views.popovers.SoundboardSettingsPopover;
import com.alvovan.lib.views.popovers.TextInputSettingsPopover;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public abstract class GameCreatorActivity extends BaseActivity implements LoginStatusListener {

	/**
	 * Intent extra keys read in onCreate: the repository path of a game to edit and its store id.
	 */
	public static String GAME_TO_EDIT = "GAME_TO_EDIT";
	public static String GAME_TO_EDIT_STORE_PK = "store_pk";

	private static final String TAG = "GameCreatorActivity";

	/**
	 * Titles matched exactly by getDefaultBackgroundMusic when no music file is selected at save
	 * time.
	 */
	public static final String NON_QUIZ_DEFAULT_MUSIC_NAME = "No Music";
	public static final String QUIZ_DEFAULT_MUSIC_NAME = "Cuckoo to You";

	/**
	 * Screens the editor can show; currentState only takes a value after the view container
	 * accepts the switch.
	 */
	public static enum State {
		UNDEFINED, NORMAL, PHOTO, QUESTION_AUDIO, QUESTION_SHAPE, READING, PUZZLE, SOUNDBOARD, TEXT_INPUT
	}

	/**
	 * Which recording or playback slot is active: the intro or question clip, the right-answer
	 * clip, the wrong-answer clip, or a clip on a shape. UNDEFINED means idle.
	 */
	enum AudioType {
		UNDEFINED, QUESTION, ANSWER, WRONG, SHAPE
	}

	protected abstract Class<? extends BaseActivity> getArtistActivityClass();

	/**
	 * Called from the background thread started by launchGame, not from the main thread, with the
	 * path of the saved game.
	 */
	protected abstract void goPlay(String newGamePath);

	protected abstract Class<? extends PlayGameActivity> playActivityClass();

	/**
	 * Request code for the artist screen; onActivityResult adds the returned image to the grid
	 * only for this code.
	 */
	private static final int REQUEST_CODE_ARTIST = 1;

	private ViewContainer viewContainer;
	private PopoverView activePopover;
	private GameCreatorGridAdapter gameGridAdapter;
	private MutablePhoto mSelectedPhoto = null;
	private MutableQuestion mSelectedQuestion = null;
	private MutableActivityType mSelectedActivityType = null;
	private State currentState = State.NORMAL;
	private AudioType currentRecordType = AudioType.UNDEFINED;
	private AudioType currentPlayType = AudioType.UNDEFINED;
	private MutableShape mSelectedShape = null;
	private EditShapePopover editShapePopover;
	private String mEditedGamePath;
	private String mEditedGameStoreId;
	private List<BackgroundMusic.MusicFile> music;
	private Mp3Record recorder = new Mp3Record();
	/**
	 * Whole seconds elapsed in the current recording; reset to 0 at each start and advanced by
	 * recordTimerRunnable.
	 */
	private int secondsCounter = 0;
	private FragmentActivity mActivityContext;
	/**
	 * View the last selected photo was tapped on, used as the anchor for the engine chooser
	 * popover.
	 */
	private View viewToAnimateFrom;

	/**
	 * Both callbacks end playback the same way: the play type goes back to UNDEFINED so the next
	 * play tap starts a new sound, and the side buttons and any open shape popover are told
	 * playback stopped.
	 */
	private AudioPlayer audioPlayer = AudioPlayer.create(new AudioPlayer.AudioUtilsListener() {

		@Override
		public void onMediaPlayerFinishPaying(AudioPlayer audioPlayer) {
			currentPlayType = AudioType.UNDEFINED;
			viewContainer.sideLayoutContainer.updateAudioButtons();
			if (editShapePopover != null) {
				editShapePopover.playStopped();
			}
		}

		@Override
		public void onMediaPlayerError(AudioPlayer audioPlayer, Exception e) {
			e.printStackTrace();
			currentPlayType = AudioType.UNDEFINED;
			viewContainer.sideLayoutContainer.updateAudioButtons();
			if (editShapePopover != null) {
				editShapePopover.playStopped();
			}
		}

	});

	private final Handler recordHandler = new Handler();

	/**
	 * Ticks once a second while recording. The 31st tick stops and saves the recording, then
	 * explains the limit; earlier ticks update the labels and reschedule. Example: secondsCounter
	 * 7 gives "Stop 00:07", 12 gives "Stop 00:12".
	 */
	private Runnable recordTimerRunnable = new Runnable() {
		public void run() {

			secondsCounter++;

			if (secondsCounter > 30) {

				// A plain stop, not a cancel, so the clip recorded so far is kept.
				switchRecordingAudio();

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GameCreatorActivity.this);
				alertDialogBuilder.setTitle((getString(R.string.max_recording_time_exceeded)));

				StringBuilder builder = new StringBuilder();
				builder.append(getString(R.string.recordings_are_limited_to_up_to_i_seconds_recording_was_saved));
				alertDialogBuilder.setMessage(builder.toString()).setCancelable(true).setNegativeButton(getString(R.string.OK), null);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();

			} else {

				String text = getString(R.string.Stop) + " 00:" + (secondsCounter > 9 ? secondsCounter : "0" + secondsCounter);
				viewContainer.sideLayoutContainer.setTimeLabelsText(text);

				if (editShapePopover != null) {
					editShapePopover.getRecordingTextView().setText(text);
				}

				// Rescheduling only here means the tick chain ends once the limit is hit or
				// switchRecordingAudio removes the callback.
				recordHandler.postDelayed(this, 1000);

			}
		}
	};

	/**
	 * Passes the game to the view container so it can refresh the challenge-mode button.
	 */
	public void updateChallengeButton(Game game) {
		viewContainer.updateChallengeButton(game);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for the anonymous listeners, which need a FragmentActivity for dialogs and fragment
		// managers.
		mActivityContext = this;

		viewContainer = new ViewContainer(this);
		// Record type is still UNDEFINED here, so the recording cancel inside switchToState does
		// nothing and only the views are set up.
		switchToState(GameCreatorActivity.State.NORMAL);
		Bundle extras = getIntent().getExtras();
		mEditedGamePath = extras == null ? null : extras.getString(GAME_TO_EDIT);
		mEditedGameStoreId = extras == null ? null : extras.getString(GAME_TO_EDIT_STORE_PK);
		// One-element arrays let the anonymous classes below use and fill values that are set
		// after they are created.
		final MutableGame[] editedGames = { null };
		if (mEditedGamePath != null) {
			final Game[] game = { Repository.getInstance().getItem(mEditedGamePath) };
			updateChallengeButton(game[0]);
			// The game's album loads asynchronously; the observer below waits until it reports
			// loaded before filling the UI.
			final MutableGame editedGame = MutableGame.editGameWithPath(mEditedGamePath);

			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.Loading));
			progressDialog.show();
			progressDialog.setCanceledOnTouchOutside(false);
			// Cancelling the spinner abandons the edit: cancelLoadingGame finishes the activity
			// and detaches all observers.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					progressDialog.dismiss();
					cancelLoadingGame(editedGame);
				}
			});
			editedGame.addObserver(new Observer() {

				@Override
				public void update(Observable observable, Object data) {
					// Any change notification before the album is loaded is ignored; the first one
					// after loading removes this observer so the UI is filled only once.
					if (editedGame.getAlbum() != null && editedGame.getAlbum().isLoaded()) {
						editedGame.deleteObserver(this);
						// Notifications may come from a loader thread, so view updates are posted
						// to the main thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateMusicList(editedGame);
								viewContainer.updateGridWithName(editedGame.getName());
								viewContainer.updateUIDueToBookCoverType(gameGridAdapter.getGame().getCoverType());
								viewContainer.sideLayoutContainer.updatePlayGameButtonState(canPlayGame());
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}

						});
					}

				}
			});

			editedGames[0] = editedGame;
		}

		// The music list must exist before any save, because saveGameIfNeeded and
		// getDefaultBackgroundMusic loop over it.
		initBgMusicList();
		// With no game to edit this is null and the adapter starts a new empty game.
		setupGameGridAdapter(editedGames[0]);

		viewContainer.updateUIDueToBookCoverType(gameGridAdapter.getGame().getCoverType());

		// When the activity was started with an image URI, that image becomes the first photo of
		// the game.
		if (getIntent().getData() != null) {
			gameGridAdapter.addBitmap(ImageUtils.getRotatedBitmapFromFile(Utils.getRealPathFromURI(getIntent().getData(), this)));
		}

		viewContainer.updateGridOnUiThread();

		AnalyticsManager.getInstance().sendScreenEvent(AnalyticsEvent.FLURRY_GAME_CREATOR_ACTIVITY);
	}

	public void initBgMusicList() {
		music = BackgroundMusic.createListOfMusic(this);
	}

	private void setRandomDefaultBackgroundSound(String musicPath) {
		if (musicPath == null && music != null && !music.isEmpty()) {
			int random = (int) (Math.random() * 1000) % (music.size() - 1);
			BackgroundMusic.MusicFile musicFile = music.get(random);
			musicFile.setSelected(true);
		}
	}

	/**
	 * Opens the shape editor next to a shape. Its listener routes record, play and stop taps into
	 * the same toggles the side buttons use, with the SHAPE slot and mSelectedShape set first.
	 */
	void showEditShapePopover(final MutableShapeState aShapeState) {
		EditShapePopover.EditShapeListener listener = new EditShapePopover.EditShapeListener() {

			@Override
			public void stop(MutableShapeState aShapeState) {
				// One stop button serves both modes: it ends a recording if one is running,
				// otherwise it toggles playback.
				if (isRecording()) {
					switchRecordingAudio();
				} else {
					switchCurrentAudioPlay();
				}
			}

			@Override
			public void startRecording(MutableShapeState aShapeState) {
				mSelectedShape = aShapeState.getShape();
				currentRecordType = AudioType.SHAPE;
				switchRecordingAudio();
			}

			@Override
			public void startPlaying(MutableShapeState aShapeState) {
				mSelectedShape = aShapeState.getShape();
				currentPlayType = AudioType.SHAPE;
				switchCurrentAudioPlay();
			}

			@Override
			public void shapeDeleted() {
				viewContainer.traceContainer.processShapesFrom(mSelectedActivityType, false);
			}

			@Override
			public boolean isRecording() {
				return recorder.isRecording();
			}

			@Override
			public boolean isPlaying() {
				return audioPlayer.isPlaying();
			}

			@Override
			public void shapeLinked() {
				viewContainer.traceContainer.processShapesFrom(mSelectedActivityType, false);
			}

			@Override
			public void textInputAnswerEntered(ShapeState aShapeState) {
				viewContainer.traceContainer.setTextInputAnswer(aShapeState);
			}

		};

		// The anchor is the shape's top-right point plus its translation times the trace view's
		// scale, offset by the trace view's on-screen location. Example: point (100,50), translate
		// (10,20), scale 2, location (0,200) gives left 120, top 290 and the 30 by 30 rect
		// (120,290,150,320).
		Pair<int[], Float> pData = viewContainer.traceContainer.getPresentationData();
		int[] location = pData.first;
		float scale = pData.second;

		Point point = aShapeState.getTopRightPoint();
		float originX = point.getIntX();
		float originY = point.getIntY();
		double translateX = aShapeState.getTranslate()[0] * scale;
		double translateY = aShapeState.getTranslate()[1] * scale;
		int left = (int) (originX + translateX + location[0]);
		int top = (int) (originY + translateY + location[1]);
		Rect rectForPopup = new Rect(left, top, left + 30, top + 30);
		editShapePopover = EditShapePopover.showPopover(this, parentView(), rectForPopup, listener, aShapeState, mSelectedActivityType,
				gameGridAdapter.getGame().getAlbum().getPhotos());
	}

	/**
	 * Going to NORMAL first cancels any recording and clears the selected activity and question,
	 * so the view container gets nulls. If the view container refuses the switch, currentState
	 * keeps its old value.
	 */
	private void switchToState(State newState) {
		if (newState == GameCreatorActivity.State.NORMAL) {
			switchRecordingAudio(true);
			mSelectedActivityType = null;
			mSelectedQuestion = null;
		}
		boolean result = viewContainer.switchToState(newState, mSelectedActivityType, mSelectedQuestion);
		if (result) {
			currentState = newState;
		}
	}

	/**
	 * Requires a selected photo; returns only the bitmap of the pair the photo gives back.
	 */
	Bitmap getBitmapFor(int width, int height) {
		return mSelectedPhoto.getImage(width, height).first;
	}

	/**
	 * Dims unless the selected photo uses the reading engine.
	 */
	boolean shouldDrawDim() {
		return mSelectedPhoto == null || mSelectedPhoto.getEngineType() != Photo.EngineType.READING_ENGINE;
	}

	/**
	 * Taps during an animation are dropped. A photo that already has questions or activities opens
	 * the screen for its engine; a photo with neither gets the engine chooser instead.
	 */
	private void photoTapped(MutablePhoto photo) {
		if (viewContainer.isAnimationRunning()) {
			return;
		}

		// Empty actions are cleared from the photo being left before the selection moves.
		if (mSelectedPhoto != null) {
			mSelectedPhoto.removeEmptyActions();
		}
		mSelectedPhoto = photo;

		if (!photo.getQuestions().isEmpty() || !photo.getActivities().isEmpty()) {

			switch (photo.getEngineType()) {
			case QUESTION_ENGINE: {
				switchToState(GameCreatorActivity.State.PHOTO);
			}
				break;
			case READING_ENGINE: {
				showReading();
			}
				break;
			case PUZZLE_ENGINE: {
				showPuzzle();
			}
				break;
			case SOUNDBOARD_ENGINE: {
				showSoundboard();
			}
				break;
			case TEXT_INPUT_ENGINE: {
				showTextInput();
			}
				break;
			default: {
				showNotSupported();
			}
				break;
			}
		} else {

			activePopover = ChooseEnginePopover.showPopover(this, parentView(), viewToAnimateFrom, new ChooseEnginePopover.ChooseEngineListener() {
				@Override
				public void readingSelected() {
					showReading();
				}

				@Override
				public void questionSelected() {
					addQuestion();
				}

				@Override
				public void puzzleSelected() {
					showPuzzle();
				}

				@Override
				public void soundboardSelected() {
					showSoundboard();
				}

				@Override
				public void textInputSelected() {
					showTextInput();
				}
			});
		}
	}

	private void showNotSupported() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(true);
		dialog.setMessage(this.getString(R.string.this_feature_is_not_available_on_alvovan_at_the_moment));
		dialog.setPositiveButton(R.string.OK, null);

		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * The four show methods share one pattern: make an activity of the matching kind only if the
	 * photo has none, select the first activity, then switch state. The selection must come first
	 * because switchToState passes it to the views.
	 */
	private void showReading() {
		if (mSelectedPhoto.getActivities().size() == 0) {
			mSelectedPhoto.addReadingActivity();
		}
		mSelectedActivityType = mSelectedPhoto.getActivities().get(0);
		switchToState(GameCreatorActivity.State.READING);
	}

	private void showPuzzle() {
		if (mSelectedPhoto.getActivities().size() == 0) {
			mSelectedPhoto.addPuzzleActivity();
		}
		mSelectedActivityType = mSelectedPhoto.getActivities().get(0);
		switchToState(GameCreatorActivity.State.PUZZLE);
	}

	private void showSoundboard() {
		if (mSelectedPhoto.getActivities().size() == 0) {
			mSelectedPhoto.addSoundboardActivity();
		}
		mSelectedActivityType = mSelectedPhoto.getActivities().get(0);
		switchToState(GameCreatorActivity.State.SOUNDBOARD);
	}

	private void showTextInput() {
		if (mSelectedPhoto.getActivities().size() == 0) {
			mSelectedPhoto.addTextInputActivity();
		}
		mSelectedActivityType = mSelectedPhoto.getActivities().get(0);
		switchToState(GameCreatorActivity.State.TEXT_INPUT);
	}

	/**
	 * Selecting the question before switching lets the QUESTION_AUDIO screen show it.
	 */
	void questionTapped(MutableQuestion question) {
		mSelectedQuestion = question;
		switchToState(GameCreatorActivity.State.QUESTION_AUDIO);
	}

	void addQuestion() {
		// Appends a question to the selected photo and opens it right away.
		questionTapped(mSelectedPhoto.addQuestion());
	}

	/**
	 * Back is handled in order: ignored during an animation, then closes an attached shape popover
	 * (cancelling a shape recording), then closes any other popover, then leaves a non-NORMAL
	 * screen, and only from NORMAL with nothing open does it go home.
	 */
	public void onBackPressed() {
		if (viewContainer.isAnimationRunning()) {
			Log.e("GameCreatorActivity", "Animation is running. onBackPressed cancelled");
			return;
		}

		if (editShapePopover != null && editShapePopover.getParent() != null) {

			if (currentRecordType == AudioType.SHAPE) {
				// Cancelling deletes the partial shape clip instead of saving it.
				switchRecordingAudio(true);
			}

			if (editShapePopover != null) {
				editShapePopover.dissmissPopover(true);
			}
			editShapePopover = null;

		} else if (!dismissActivePopover()) {

			if (mSelectedPhoto != null && currentState != GameCreatorActivity.State.NORMAL) {
				mSelectedPhoto.removeEmptyActions();
				switchToState(GameCreatorActivity.State.NORMAL);
			} else {
				goHome();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch outside the active popover closes it; the touch is still dispatched to the
		// views below.
		if (activePopover != null && !activePopover.isPopoverTouched(ev)) {
			dismissActivePopover();
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setActivePopover(PopoverView activePopover) {
		this.activePopover = activePopover;
	}

	/**
	 * Returns true only if a popover was attached to a parent and is now dismissed, which lets
	 * onBackPressed know whether back was used up.
	 */
	public boolean dismissActivePopover() {
		if (activePopover == null || activePopover.getParent() == null) {
			return false;
		}
		activePopover.dissmissPopover(true);
		activePopover = null;
		return true;
	}

	void changeCover() {
		if (viewContainer.isAnimationRunning()) {
			Log.e("GameCreatorActivity", "Animation is running. changeCover cancelled");
			return;
		}
		MutableGame game = gameGridAdapter.getGame();
		// Moves the game to the next cover type and restyles the views for it.
		game.setCoverType(BookCoverType.nextCoverTypeForInt(game.getCoverType()));
		viewContainer.updateUIDueToBookCoverType(gameGridAdapter.getGame().getCoverType());
	}

	void musicTapped(View v) {
		if (viewContainer.isAnimationRunning()) {
			Log.e("GameCreatorActivity", "Animation is running. musicTapped cancelled");
			return;
		}

		activePopover = MusicPopover.showPopover(this, parentView(), v, music);
	}

	void configureChallengeMode(View v) {
		if (viewContainer.isAnimationRunning()) {
			return;
		}

		activePopover = ChallengeModeConfiguratingPopover.showPopover(this, parentView(), v, gameGridAdapter.getGame());
	}

	/**
	 * Saves if the game is playable and then returns the game path to the caller and posts an
	 * event; an unplayable game goes to discardGame instead.
	 */
	void goHome() {
		if (viewContainer.isAnimationRunning()) {
			Log.e("GameCreatorActivity", "Animation is running. goHome cancelled");
			return;
		}

		if (mSelectedPhoto != null) {
			mSelectedPhoto.removeEmptyActions();
		}
		saveGameIfNeeded(new Runnable() {

			@Override
			public void run() {
				Intent i = new Intent();
				i.putExtra("POPULATE_GAME_KEY", gameGridAdapter.getGame().getPath());
				setResult(RESULT_OK, i);
				EventBus.getDefault().post(new ShowSaveGamePopupEvent(gameGridAdapter.getGame().getPath()));
				finish();

			}
		}, discardGame);

	}

	/**
	 * Leaves an activity screen for the grid after dropping empty actions from the photo.
	 */
	void backFromActivity() {
		if (mSelectedPhoto != null) {
			mSelectedPhoto.removeEmptyActions();
			switchToState(GameCreatorActivity.State.NORMAL);
		}
	}

	/**
	 * Back from a question returns to the photo's question list if any question is left, else to
	 * the grid.
	 */
	void backFromQuestion() {
		if (mSelectedPhoto != null) {
			mSelectedPhoto.removeEmptyActions();

			if (mSelectedPhoto.haveQuestions()) {
				switchToState(GameCreatorActivity.State.PHOTO);
			} else {
				switchToState(GameCreatorActivity.State.NORMAL);
			}

		}
	}

	void backFromPhoto() {
		switchToState(GameCreatorActivity.State.NORMAL);
	}

	void backFromTrace() {
		switchToState(GameCreatorActivity.State.QUESTION_AUDIO);
	}

	private void setEditMode(boolean eMode) {
		viewContainer.setEditMode(eMode);
	}

	private void switchRecordingAudio() {
		switchRecordingAudio(false);
	}

	/**
	 * Toggles recording for currentRecordType; UNDEFINED makes it a no-op. Playback is stopped
	 * first. A running recording is stopped and its file is either deleted (cancel) or handed to
	 * the owning question, activity or shape. Otherwise a new recording starts at the path for
	 * that slot and the one-second timer begins. Any error is shown as a dialog.
	 */
	private void switchRecordingAudio(boolean cancel) {
		try {
			if (currentRecordType != AudioType.UNDEFINED) {

				if (currentPlayType != AudioType.UNDEFINED) {
					switchCurrentAudioPlay();
				}

				// Nothing is recorded unless a question or an activity is selected, even for the
				// SHAPE slot.
				if (mSelectedActivityType == null && mSelectedQuestion == null) {

					Log.e("GameCreatorActivity", "There is no object to record to.");

				} else {
					if (recorder.isRecording()) {

						String defaultStringForAudioRecorderButton = getString(R.string.Stop) + " 00:00";
						viewContainer.sideLayoutContainer.setTimeLabelsText(defaultStringForAudioRecorderButton);
						if (editShapePopover != null) {
							editShapePopover.getRecordingTextView().setText(defaultStringForAudioRecorderButton);
						}

						viewContainer.sideLayoutContainer.setTimeLabelsVisibility(View.INVISIBLE);
						// Stopping the tick before the recorder keeps the timer from firing on a
						// finished recording.
						recordHandler.removeCallbacks(recordTimerRunnable);
						recorder.stop();
						String path;
						switch (currentRecordType) {
						case QUESTION:
							viewContainer.sideLayoutContainer.setTextToTimeButtons();
							path = recorder.getPathOfRecord();

							if (cancel) {
								new File(path).delete();
							} else {
								// Both saves are tried; each does nothing when its target is null,
								// so the clip goes to whichever of question or activity is
								// selected.
								saveQuestionRecording(path);
								saveActivityRecording(path);
							}
							viewContainer.sideLayoutContainer.updateRecordButtonTitle();

							break;

						case ANSWER:
							viewContainer.sideLayoutContainer.setTextToTimeButtons();
							path = recorder.getPathOfRecord();

							if (cancel) {
								new File(path).delete();
							} else {
								mSelectedQuestion.answerRecordedSuccesfully(path);
							}

							break;

						case WRONG:
							viewContainer.sideLayoutContainer.setTextToTimeButtons();
							path = recorder.getPathOfRecord();

							if (cancel) {
								new File(path).delete();
							} else {
								mSelectedQuestion.wrongAnswerRecordedSuccesfully(path);
							}

							break;

						case SHAPE:
							path = recorder.getPathOfRecord();

							boolean alreadyHasRecording = false;

							if (cancel) {
								new File(path).delete();
							} else {
								// Tells a first recording from a re-recording: the popover stays
								// open only when the shape already had a clip on disk.
								String oldPath = mSelectedShape.getFilePathFirstRecording();
								if (oldPath != null && new File(oldPath).exists()) {
									alreadyHasRecording = true;
								} else {
									alreadyHasRecording = false;
								}

								mSelectedShape.audioRecordedSuccessfully(path);
								viewContainer.traceContainer.shapeChanged(mSelectedShape);
							}

							if (editShapePopover != null) {
								editShapePopover.recordingAnimationStopped();

								if (!alreadyHasRecording) {
									editShapePopover.dissmissPopover(true);
									editShapePopover = null;
								}
							}
							break;
						}

						// Back to idle, so another call does nothing until recordTapped sets a
						// slot again.
						currentRecordType = AudioType.UNDEFINED;
						viewContainer.sideLayoutContainer.cleanTimeButtonsAnimation();

						if (cancel) {
							Toast.makeText(this, "Recording canceled...", Toast.LENGTH_LONG).show();
						}
					} else {
						String path;
						switch (currentRecordType) {
						case QUESTION:
							viewContainer.sideLayoutContainer.setTimeLabelsVisibility(View.VISIBLE);
							viewContainer.sideLayoutContainer.animateTimeButtons();
							// Prefers the selected question's path over the selected activity's,
							// matching the save order above.
							path = getQuestionRecordingPath();
							recorder.startRecording(path);
							break;

						case ANSWER:
							viewContainer.sideLayoutContainer.animateRightAnswerButtons();
							recorder.startRecording(mSelectedQuestion.getFutureAnswerRecordingPath());
							break;

						case WRONG:
							viewContainer.sideLayoutContainer.animateWrongAnswerButtons();
							recorder.startRecording(mSelectedQuestion.getFutureWrongAnswerRecordingPath());
							break;

						case SHAPE:
							if (editShapePopover != null) {
								editShapePopover.recordingAnimationStarted();
							}
							recorder.startRecording(mSelectedShape.getFutureRecordingPath());
							break;
						}

						// Reset before scheduling so the first tick reports 00:01.
						secondsCounter = 0;
						recordHandler.postDelayed(recordTimerRunnable, 1000);
					}

					viewContainer.sideLayoutContainer.updateAudioButtons();
				}
			}
		} catch (Throwable t) {
			showError(t.getLocalizedMessage());
		}

	}

	/**
	 * Returns null when neither a question nor an activity is selected.
	 */
	private String getQuestionRecordingPath() {
		String path = null;
		if (mSelectedQuestion != null) {
			path = mSelectedQuestion.getFutureQuestionRecordingPath();
		} else if (mSelectedActivityType != null) {
			path = mSelectedActivityType.getFutureQuestionRecordingPath();
		}
		return path;
	}

	private void saveActivityRecording(String path) {
		if (mSelectedActivityType != null) {

			mSelectedActivityType.questionRecordedSuccesfully(path);
		}
	}

	private void saveQuestionRecording(String path) {
		if (mSelectedQuestion != null) {
			boolean wasWithoutRecording = !mSelectedQuestion.haveRecording();
			mSelectedQuestion.questionRecordedSuccesfully(path);
			if (wasWithoutRecording) {
				// first recording of this question: continue with tracing its shape
				switchToState(State.QUESTION_SHAPE);
			}
		}
	}

	private void showError(String error) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(true);
		dialog.setMessage(error);
		dialog.setPositiveButton(R.string.OK, null);

		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * Toggles playback for currentPlayType. If something is playing it is paused and the slot
	 * cleared; otherwise the slot's clip starts and the slot stays set until the player's finish
	 * or error callback clears it.
	 */
	private void switchCurrentAudioPlay() {

		if (currentPlayType != AudioType.UNDEFINED) {

			if (audioPlayer.isPlaying()) {
				audioPlayer.pause();
				currentPlayType = AudioType.UNDEFINED;
			} else {
				switch (currentPlayType) {
				case QUESTION:
					if (mSelectedQuestion != null) {
						audioPlayer.playSound(mSelectedQuestion.getQuestionsRecordingPath());
					} else if (mSelectedActivityType != null) {
						audioPlayer.playSound(mSelectedActivityType.getQuestionsRecordingPath());
					}
					break;

				case ANSWER:
					audioPlayer.playSound(mSelectedQuestion.getAnswerRecordingPath());
					break;

				case WRONG:
					audioPlayer.playSound(mSelectedQuestion.getWrongRecordingPath());
					break;

				case SHAPE:
					audioPlayer.playSound(mSelectedShape.getFilePathFirstRecording());
					break;
				}

			}

			// Delayed so the buttons reflect the player after it has started or paused.
			viewContainer.sideLayoutContainer.updateAudioButtonsDelayed();

		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The grid is refreshed for any successful artist result, even one without an image URI.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_ARTIST) {
				if (data != null && data.getData() != null) {
					gameGridAdapter.addBitmap(ImageUtils.getRotatedBitmapFromFile(Utils.getRealPathFromURI(data.getData(), GameCreatorActivity.this)));
				}

				viewContainer.updateGridOnUiThread();
			}
		}
	}

	/**
	 * Saves, then shares the stored copy from the repository. If login is needed the dialog is
	 * shown, and onLogin calls this method again. With a null discard action, an unplayable game
	 * only gets the "can't share an empty game" toast.
	 */
	void shareOrUpdate() {

		saveGameIfNeeded(new Runnable() {
			@Override
			public void run() {

				final String gamePath = gameGridAdapter.getGame().getPath();
				final Game game = Repository.getInstance().getItem(gamePath);

				ShareUtils.shareGame(mActivityContext, game, new ShareListener() {

					@Override
					public void onLoginNeeded() {
						LoginManager.getInstance().showLoginDialog(mActivityContext);

					}

					@Override
					public void onUploadToServerNeeded() {
						UiManager.getInstance().showSaveGamePopup(mActivityContext, GameCreatorActivity.this.parentView(), game);
					}

					@Override
					public void onGetDescriptionStart() {

					}

					@Override
					public void onGetDescriptionFinished() {

					}
				}, true);
			}
		}, null);

	}

	/**
	 * Nothing happens for a game that is not ready to play.
	 */
	void goPlay() {
		if (canPlayGame()) {
			saveGameIfNeeded(launchGame, null);
		}
	}

	/**
	 * Picks the quiz or non-quiz default by exact title; returns null when no music file has that
	 * title.
	 */
	public BackgroundMusic.MusicFile getDefaultBackgroundMusic() {

		String musicTitle = null;
		if (gameGridAdapter.getGame().getAlbum().isQuizModeEnabled()) {
			musicTitle = QUIZ_DEFAULT_MUSIC_NAME;
		} else {

			musicTitle = NON_QUIZ_DEFAULT_MUSIC_NAME;
		}
		for (BackgroundMusic.MusicFile musicFile : music) {
			if (musicFile.getTitle().equals(musicTitle)) {
				return musicFile;
			}
		}

		return null;
	}

	/**
	 * Only a playable game is saved. Music is the first selected file, or else the default; if
	 * neither exists the album's music is left alone. The typed name is always copied in. An
	 * unchanged game runs success at once; a changed one is saved on the thread-pool executor
	 * behind a spinner that cannot be cancelled, and success runs on the main thread after it. An
	 * unplayable game runs discard, or shows a toast when discard is null.
	 */
	private void saveGameIfNeeded(Runnable success, Runnable discard) {
		if (canPlayGame()) {

			BackgroundMusic.MusicFile selectedMusic = null;
			for (BackgroundMusic.MusicFile musicFile : music) {
				if (musicFile.isSelected()) {
					selectedMusic = musicFile;
					break;
				}
			}
			if (selectedMusic == null) {
				// no background music selected: use the default for quiz / non-quiz mode
				selectedMusic = getDefaultBackgroundMusic();
			}

			if (selectedMusic != null) {
				gameGridAdapter.getGame().getAlbum().setMusicFile(selectedMusic.getPath());
			}

			gameGridAdapter.getGame().setName(viewContainer.getEnteredGameName());

			if (!gameGridAdapter.getGame().isGameChanged()) {
				success.run();
			} else {

				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getString(R.string.packaging_game));
				progressDialog.show();

				AsyncTask<Object, String, Boolean> async = new AsyncTask<Object, String, Boolean>() {

					@Override
					protected Boolean doInBackground(Object... params) {
						try {
							gameGridAdapter.getGame().save(GameCreatorActivity.this);
							Repository.getInstance().createOrUpdateGame(gameGridAdapter.getGame().getPath());
							// Set on the shared game object so later screens can see the game was
							// just saved.
							gameGridAdapter.getGame().shouldWelcomeAnimate = true;
							Log.d(TAG, "shouldWelcomeAnimate " + gameGridAdapter.getGame().getPath());
						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}
						return true;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						progressDialog.dismiss();
						if (result) {
							success.run();
						} else {
							// On a failed save the continuation is skipped and an error dialog is
							// shown.
							showError(getString(R.string.something_went_wrong));
						}
					}

				};
				async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
			}
		} else {
			if (discard != null) {
				discard.run();
			} else {
				Toast.makeText(this, getResources().getString(R.string.cant_share_an_empty_game), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Polls the repository copy every 100 ms on its own thread until it has loaded or failed, then
	 * hands the path to goPlay. A failed load still launches.
	 */
	private Runnable launchGame = new Runnable() {
		@Override
		public void run() {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// wait until the saved game has finished loading
						Game game = Repository.getInstance().getItem(gameGridAdapter.getGame().getPath());
						while (!game.isLoaded() && !game.isLoadingFailed()) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						launchPlayActivity();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();

		}
	};

	/**
	 * An album with no photos is dropped without asking; otherwise the user confirms before the
	 * activity finishes, and declining keeps editing.
	 */
	private Runnable discardGame = new Runnable() {

		@Override
		public void run() {
			if (gameGridAdapter.getGame().getAlbum().getPhotos() == null || gameGridAdapter.getGame().getAlbum().getPhotos().size() == 0) {

				finish();
			} else {
				QuestionDialog questionDialog = new QuestionDialog();
				Bundle b = new Bundle();
				b.putString("title", mActivityContext.getString(R.string.discard_game));
				b.putString("question", mActivityContext.getString(R.string.please_add_at_least_one_question_to_share_your_game_add_question));
				b.putString("positiveBtnText", mActivityContext.getString(R.string.Discard));
				questionDialog.setArguments(b);
				questionDialog.setSelectionListener(new QuestionDialog.OnDialogSelectionListener() {
					@Override
					public void onPositiveSelection() {
						finish();
					}

					@Override
					public void onNegativeSelection() {
						return;
					}
				});
				questionDialog.show(mActivityContext.getSupportFragmentManager(), "QuestionDialog");

			}
		}
	};

	private void launchPlayActivity() {
		goPlay(gameGridAdapter.getGame().getPath());
	}

	/**
	 * False when the adapter or its game is missing; otherwise the game decides.
	 */
	boolean canPlayGame() {
		return gameGridAdapter != null && gameGridAdapter.getGame() != null ? gameGridAdapter.getGame().isReadyToPlay() : false;
	}

	private boolean hasActivePopover() {
		return activePopover != null && activePopover.getParent() != null;
	}

	private void setupGameGridAdapter(MutableGame mutableGame) {
		if (mutableGame == null) {
			gameGridAdapter = new GameCreatorGridAdapter(this);
		} else {
			gameGridAdapter = new GameCreatorGridAdapter(this, mutableGame);
		}
		viewContainer.setGridAdapter(gameGridAdapter);
	}

	/**
	 * Finishes first, then detaches every observer from the game and its album so a late load does
	 * not update a closed screen.
	 */
	private void cancelLoadingGame(MutableGame aMutableGame) {
		finish();
		aMutableGame.deleteObservers();
		if (aMutableGame.getAlbum() != null) {
			aMutableGame.getAlbum().deleteObservers();
		}
	}

	/**
	 * Marks as selected the first music file whose path equals the album's music path, ignoring
	 * case.
	 */
	private void updateMusicList(MutableGame aMutableGame) {
		if (music != null && !music.isEmpty()) {
			for (BackgroundMusic.MusicFile musicFile : music) {
				if (musicFile.getPath().equalsIgnoreCase(aMutableGame.getAlbum().getMusicFile())) {
					musicFile.setSelected(true);
					break;
				}
			}
		}
	}

	@Override
	public void onLogin() {
		shareOrUpdate();
	}

	@Override
	public void onLogout() {
		return;
	}

	/**
	 * The login listener is registered only while the activity is in the foreground, so onLogin
	 * resumes a share only on a visible screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		LoginManager.getInstance().registerListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LoginManager.getInstance().unregisterListener(this);
	}

	/**
	 * The grid leaves edit mode before the artist screen opens; its image comes back through
	 * onActivityResult.
	 */
	void openArtistActivity() {
		setEditMode(false);
		Intent artistIntent = new Intent(this, getArtistActivityClass());
		artistIntent.putExtra("newGame", false);
		startActivityForResult(artistIntent, REQUEST_CODE_ARTIST);
	}

	void deletePhoto(MutablePhoto photo) {
		gameGridAdapter.getGame().deletePhoto(photo);
	}

	@Override
	protected void updateViewWithTypeface() {
	}

	/**
	 * Ignored while a popover is attached, so a tap meant to close the popover does not also open
	 * a photo.
	 */
	void selectPhoto(MutablePhoto photo, View view) {
		if (!hasActivePopover()) {
			viewContainer.traceContainer.setViewToAnimateFrom(view);
			viewToAnimateFrom = view;
			photoTapped(photo);
		}
	}

	boolean hasSelectedPhoto() {
		return mSelectedPhoto != null;
	}

	boolean hasSelectedQuestion() {
		return mSelectedQuestion != null;
	}

	boolean hasSelectedActivityType() {
		return mSelectedActivityType != null;
	}

	/**
	 * Also true when the selected question has a recording, not only when the activity does.
	 */
	boolean hasSelectedActivityRecording() {
		return (hasSelectedActivityType() && mSelectedActivityType.hasRecording()) || hasQuestionRecording();
	}

	boolean hasQuestionRecording() {
		return hasSelectedQuestion() && mSelectedQuestion.haveRecording();
	}

	boolean hasQuestionAnswer() {
		return hasSelectedQuestion() && mSelectedQuestion.haveAnswerRecording();
	}

	/**
	 * A question counts as complete once it has both a recording and a traced answer shape.
	 */
	boolean isQuestionCompleted() {
		return hasSelectedQuestion() && (mSelectedQuestion.haveRecording() && mSelectedQuestion.haveAnswerShape());
	}

	boolean hasQuestionWrongAnswer() {
		return hasSelectedQuestion() && mSelectedQuestion.haveWrongRecording();
	}

	AudioType currentPlayType() {
		return currentPlayType;
	}

	AudioType currentRecordType() {
		return currentRecordType;
	}

	void showReadingSettingsPopover(View v) {
		activePopover = ReadingSettingsPopover.showPopover(this, parentView(), v, mSelectedActivityType, gameGridAdapter.getGame().getAlbum().getPhotos());
	}

	void showPuzzleSettingsPopover(View v) {
		activePopover = PuzzleSettingsPopover.showPopover(this, parentView(), v, mSelectedActivityType);
	}

	void showSoundboardSettingsPopover(View v) {
		activePopover = SoundboardSettingsPopover.showPopover(this, parentView(), v, mSelectedActivityType);
	}

	void showTextInputSettingsPopover(View v) {
		activePopover = TextInputSettingsPopover.showPopover(this, parentView(), v, mSelectedActivityType, gameGridAdapter.getGame().getAlbum().getPhotos());
	}

	void introPlayTapped() {
		playTapped(AudioType.QUESTION);
	}

	void introRecordTapped() {
		recordTapped(AudioType.QUESTION);
	}

	/**
	 * goToPhoto is read before the new points are stored, so it reflects whether the question had
	 * an answer shape before this trace. A first trace returns to the photo's questions; a
	 * re-trace returns to the question's audio screen.
	 */
	void traceDoneTapped() {
		boolean goToPhoto = !mSelectedQuestion.haveAnswerShape();

		Pair<List<Point>, Bitmap> pair = viewContainer.traceContainer.getTraceResult();
		mSelectedQuestion.setPoints(pair.first);
		mSelectedQuestion.saveShapeImage(pair.second);

		if (goToPhoto) {
			switchToState(GameCreatorActivity.State.PHOTO);
		} else {
			backFromTrace();
		}
	}

	void goTrace() {
		switchToState(GameCreatorActivity.State.QUESTION_SHAPE);
	}

	/**
	 * Tapping play on the slot being recorded stops that recording instead of playing it.
	 */
	void playTapped(AudioType audioType) {
		if (currentRecordType == audioType) {
			switchRecordingAudio();
		} else {
			currentPlayType = audioType;
			switchCurrentAudioPlay();
		}
	}

	void recordTapped(AudioType audioType) {
		currentRecordType = audioType;
		switchRecordingAudio();
	}

	/**
	 * Swaps the two positions rather than moving one item. Example: [A,B,C] with from 0 and to 2
	 * becomes [C,B,A].
	 */
	void dragQuestion(int from, int to) {
		Log.e("GameCreatorActivity", "dragQuestion " + from + " " + to);

		Collections.swap(mSelectedPhoto.getQuestions(), from, to);
		mSelectedPhoto.setPhotoChanged();
	}

	/**
	 * Removes the question at the index and marks the photo changed. Removing the last one clears
	 * the photo's engine type and returns to the grid. The removed question is returned to the
	 * caller.
	 */
	MutableQuestion deleteQuestion(int which) {
		MutableQuestion question = mSelectedPhoto.getQuestions().get(which);
		mSelectedPhoto.getQuestions().remove(question);
		mSelectedPhoto.setPhotoChanged();

		if (mSelectedPhoto.getQuestions().size() == 0) {

			mSelectedPhoto.setEngineType(null);
			switchToState(GameCreatorActivity.State.NORMAL);
		}

		return question;
	}

	/**
	 * Decodes the saved shape image of the selected question, or returns null if there is no
	 * question or no image.
	 */
	Bitmap getTracedImage() {
		return hasSelectedQuestion() && mSelectedQuestion.getShapeImagePath() != null ? ImageUtils.decodeFile(mSelectedQuestion.getShapeImagePath()) : null;
	}

	QuestionArrayAdapter createQuestionAdapter() {
		return new QuestionArrayAdapter(this, mSelectedPhoto.getQuestions());
	}

	public State getCurrentState() {
		return currentState;
	}

	public ViewGroup parentView() {
		return viewContainer.getParentView();
	}

	public boolean isQuizModeEnabled() {
		return gameGridAdapter.getGame().getAlbum().isQuizModeEnabled();
	}

	/**
	 * Guarded because viewContainer is set only in onCreate.
	 */
	public void showTraceAfterFirstShape() {
		if (viewContainer != null) {
			viewContainer.showTraceAfterFirstShape();
		}
	}
}
