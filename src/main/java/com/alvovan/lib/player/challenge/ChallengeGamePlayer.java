/*
 * Runs a game in challenge mode, where questions are played against a lives budget and a countdown
 * timer that is either global for the whole game or set per activity. playCurrentQuestion and the
 * end of question audio drive configureChallengeInfoPanel and runTimer. These build a
 * CountDownTimer whose ticks update ChallengeInfoView and play clock sounds through a single
 * MediaPlayer. Wrong answers and timeouts take a life, break a heart in the view and record bonus
 * data in ChallengeScoreCounter; the view then calls onBreakLife, which restores touches and
 * restarts the timer. Running out of lives, or out of global time, marks the challenge failed and
 * ends the game.
 */
package com.alvovan.lib.player.challenge;

import android.media.MediaPlayer;
import android.util.Log;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.game.events.DisablePlayGameTouches;
import com.alvovan.lib.modes.challenge.views.ChallengeInfoView;
import com.alvovan.lib.newdrawing.player.PlayGameView;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.CountDownTimer;

import de.greenrobot.event.EventBus;

public class ChallengeGamePlayer extends GamePlayer implements ChallengeInfoView.IOnLifeBreaksListener {

    /**
     * Time limit in seconds: the album's global limit when configured, otherwise its per-activity
     * limit, truncated to int.
     */
    private final int mTimeLimit;
    /**
     * Lives still left; starts at the global or per-activity limit and is only decremented, never
     * below zero.
     */
    private int mLivesLimit;
    private final ChallengeInfoView mChallengeInfoView;
    /**
     * Milliseconds left at the last tick; zero means no timer is in progress, which makes
     * playCurrentQuestion build a new panel and timer.
     */
    private long mMillisUntilFinished;
    private CountDownTimer mTimer;
    /**
     * Whole seconds left, truncated from the tick value; read through getTimeLeft for bonus and
     * result calculations.
     */
    private volatile long mTimeLeftValue;
    /**
     * Length in seconds of the current timer, the base for the critical-period percentage.
     */
    private volatile long mTimerLimit;
    /**
     * Guards startTimer so the timer, start sound and animation are not started twice.
     */
    private boolean mIsTimerStarted;
    private Photo.EngineType mCurrentEngineType;
    private MediaPlayer mPlayer;

    public ChallengeGamePlayer(Game game, PlayGameActivity context) {
        super(game, context);
        Log.d("TinuTapResult", "ChallengeGamePlayer");
        final Album album = game.getAlbum();
        mLivesLimit = album.isLivesGlobalLimitConfigured() ? album.getGlobalLivesLimit() : album.getActivityLivesLimit();
        mTimeLimit = (int) (album.isTimeGlobalLimitConfigured() ? album.getGlobalTimeLimit() : album.getActivityTimeLimit());
        setGamePlayerMode(GamePlayerMode.CHALLENGE);
        mChallengeInfoView = context.getChallengeInfoView();
        // The counter gets this player so it can read lives, time left and the current photo index
        // when recording bonuses.
        scoreCounter = new ChallengeScoreCounter(this, context);
    }

    @Override
    public void resumeMusic() {
        if (gameState != GameState.FINISHED) {
            super.resumeMusic();
        }
    }

    @Override
    public void finalizePlayer() {
        destroyTimer();
        releasePlayer();
        super.finalizePlayer();
    }

    @Override
    public void puzzleCompleted() {
        // The right answer is handled first, so the bonus is recorded and a per-activity timer
        // destroyed before the base completion logic runs.
        handleRightAnswer();
        super.puzzleCompleted();
    }

    @Override
    public void replayQuestion() {

    }

    @Override
    public void pause() {
        super.pause();
        if (mTimer != null) {
            if (!mTimer.isPaused()) {
                mTimer.pause();
                stopSound();
            }
        }
    }

    public void decrementLivesLimit() {
        // Floors lives at zero so repeated wrong answers or timeouts cannot go negative.
        if (mLivesLimit > 0) {
            --mLivesLimit;
        }

    }

    public int getAvailableLives() {
        return mLivesLimit;
    }

    public float getActivityTimeLimit() {
        float timeLimit = mGame.getAlbum().getActivityTimeLimit();
        // Puzzle and text-input activities get the per-activity limit once per ready shape; e.g. a
        // 10-second limit with 3 ready shapes gives 30 seconds.
        if (getCurrentPhoto().getEngineType() == Photo.EngineType.PUZZLE_ENGINE || getCurrentPhoto().getEngineType() == Photo.EngineType.TEXT_INPUT_ENGINE) {
            timeLimit *= getCurrentAction().getReadyShapes().size();
        }
        return timeLimit;
    }


    private void playSound(int soundResource) {
        // A new sound starts only when none is playing, so a running sound is never cut off; the
        // previous player is released before a new one is created.
        if (context != null && (mPlayer == null || !mPlayer.isPlaying())) {
            releasePlayer();
            mPlayer = MediaPlayer.create(context, soundResource);
            mPlayer.start();
        }
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void stopSound() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
        }
    }

    private void handleFinishTimerEvent() {
        destroyTimer();
        // With a global timer, running out of time ends the whole challenge; a per-activity timer
        // instead counts as a wrong answer and costs a life.
        if (isTimeGlobalChallengeModeActivated()) {
            handleChallengeFailedEvent();
        }else {
            handleWrongAnswerAndStopTimer();
        }
        mChallengeInfoView.setTimerText(Integer.toString(0));
    }

    private void checkIfTimerInCriticalPeriod(){
        // Remaining time as a percentage of the timer limit (limit is in seconds)
        float timePassed = mMillisUntilFinished / 10.0F;
        // Milliseconds over 10 over seconds is the percentage left; e.g. 4000 ms left of a
        // 20-second limit gives 400 / 20 = 20, within 25, so the critical clock sound plays. Zero
        // is excluded so nothing plays at the very end.
        float timeLeftInPercentage = Math.round(timePassed/mTimerLimit);
        if(timeLeftInPercentage != 0 && timeLeftInPercentage <= 25){
            playSound(R.raw.clock_critical);
        }
    }

    private void setupTimer(final int timeLimit) {
        // A running global timer is kept; only a per-activity timer is torn down before the new
        // one is assigned.
        destroyTimerAfterGlobalChallengeActivationStatusChecking();
        mTimerLimit = timeLimit;
        mTimeLeftValue = timeLimit;
        mChallengeInfoView.setTimerProgress(0, timeLimit * 1000);
        // Limits are in seconds and converted to milliseconds; ticks come every 30 ms to update
        // the progress bar.
        final long intervalTime = 30;
        mTimer = new CountDownTimer(timeLimit * 1000, intervalTime) {
            @Override
            public void onTick(long millisUntilFinished) {
                mMillisUntilFinished = millisUntilFinished;
                // Integer division truncates, so 2999 ms left reports 2 seconds.
                mTimeLeftValue = millisUntilFinished / 1000;
                checkIfTimerInCriticalPeriod();
                mChallengeInfoView.setTimerProgress(timeLimit * 1000- millisUntilFinished, timeLimit * 1000);
            }

            @Override
            public void onFinish() {
                handleFinishTimerEvent();
            }
        };
    }

    public long getTimeLeft() {
        return mTimeLeftValue;
    }

    private void startTimer() {
        if (mTimer != null && !mIsTimerStarted) {
            mTimer.start();
            playSound(R.raw.clock_start);
            mChallengeInfoView.playStartTimerAnimation();
            mIsTimerStarted = true;
        }
    }

    private void stopTimerIfCan() {
        // A global timer keeps running across questions; only a per-activity timer is cancelled
        // here, and its object stays in place.
        if (mTimer != null && !isTimeGlobalChallengeModeActivated()) {
            stopSound();
            mTimer.cancel();
            mIsTimerStarted = false;
        }
    }

    public void destroyTimerAfterGlobalChallengeActivationStatusChecking(){
        if(!isTimeGlobalChallengeModeActivated()) {
            destroyTimer();
        }
    }
    private void destroyTimer() {
        if (mTimer != null) {
            stopSound();
            mTimer.cancel();
            mTimer = null;
            releasePlayer();
            mIsTimerStarted = false;
            // Resetting to zero tells playCurrentQuestion to set up a fresh panel and timer for
            // the next question.
            mMillisUntilFinished = 0;
        }
    }
    public boolean isLivesAvailable(){
        return getAvailableLives() > 0;
    }
    /**
     * Takes a life, breaks a heart, records the bonus and stops a per-activity timer; when the
     * last life is gone the timer is destroyed even in global mode and the challenge fails.
     */
    public void handleWrongAnswerAndStopTimer() {
        decrementLivesLimit();
        handleLifeBreak();
        addBonusEntity();
        if (!isTimeGlobalChallengeModeActivated()) {
            destroyTimer();
        }
        if(!isLivesAvailable()){
            destroyTimer();
            handleChallengeFailedEvent();
        }
    }

    public void handleLifeBreak() {
        // Touches stay disabled until the heart-break animation calls back into onBreakLife.
        EventBus.getDefault().post(new DisablePlayGameTouches(true));
        mChallengeInfoView.handleHeartBreak(getAvailableLives(),this);
        playSound(R.raw.heart_break_sound);
    }

    /**
     * Used for puzzle and text-input answers: a life is taken without disabling touches, playing
     * the heart-break sound or stopping the timer, so the player keeps trying within the same
     * time.
     */
    public void handleWrongAnswer() {
        decrementLivesLimit();
        mChallengeInfoView.handleHeartBreak(getAvailableLives(),this);
        addBonusEntity();
        if (!isLivesAvailable()) {
            destroyTimer();
            handleChallengeFailedEvent();
        }
    }

    @Override
    public void handleRightAnswer() {
        super.handleRightAnswer();
        // The bonus is recorded before the timer is destroyed, capturing lives and seconds left at
        // the moment of the answer.
        addBonusEntity();
        destroyTimerAfterGlobalChallengeActivationStatusChecking();
    }

    private void addBonusEntity() {
        // Bonus entries are kept only for per-activity limits; global limits are read directly
        // when results are calculated.
        if (isLivesActivityChallengeModeActivated() || isTimeActivityChallengeModeActivated()) {
            ((ChallengeScoreCounter) scoreCounter).addBonusEntity();
        }
    }



    @Override
    public void puzzleReleased(boolean result, boolean last, ShapeState shapeState){
        if (last) {
             destroyTimerAfterGlobalChallengeActivationStatusChecking();
        }
        super.puzzleReleased(result, last, shapeState);
    }





    public void destroyTimerIfCan() {
        destroyTimerAfterGlobalChallengeActivationStatusChecking();
    }

    public boolean isTimerRunning() {
        return mIsTimerStarted;
    }

    @Override
    protected boolean isWrongAnswerCounterCanBeIncremented() {
        return true;
    }

    @Override
    public boolean shouldShowNextSlideButton() {
        Photo.EngineType engineType = getCurrentPhoto().getEngineType();
        // Puzzle and question activities never show the next-slide button.
        return super.shouldShowNextSlideButton() && !(engineType == Photo.EngineType.PUZZLE_ENGINE || engineType == Photo.EngineType.QUESTION_ENGINE);
    }

    @Override
    public boolean shouldBlockDrawer() {
        return true;
    }

    @Override
    public void showHelp() {

    }

    @Override
    public boolean playCurrentQuestion() {
        if (gameState == GameState.FINISHED) {
            return false;
        }
        boolean result = super.playCurrentQuestion();
        mCurrentEngineType = getCurrentPhoto().getEngineType();
        // Zero means no timer was in progress, so panel and timer are built anew; otherwise the
        // existing timer is started again.
        if (mMillisUntilFinished == 0) {
            configureChallengeInfoPanel();
            runTimer();
        }else if (mTimer != null){
            mTimer.start();
        }

        return result;
    }

    @Override
    public void onMediaPlayerFinishPaying(AudioPlayer audioPlayer) {
        if (currentSoundStatus == SoundStatus.WRONG_ANSWER_PLAYING) {
            if (gameState != GameState.FINISHED) {
                goToNextSlide();
            }
        }

        // Status is captured before the super call so the timer decision uses the sound that just
        // ended.
        final SoundStatus soundStatus = currentSoundStatus;
        super.onMediaPlayerFinishPaying(audioPlayer);

        if (gameState != GameState.FINISHED) {
            if (soundStatus == SoundStatus.QUESTION_PLAYING) {
                runTimer();
            }
        }
    }

    private boolean isChallengeShouldBeEnabled(){
        return mCurrentEngineType == Photo.EngineType.PUZZLE_ENGINE || mCurrentEngineType == Photo.EngineType.QUESTION_ENGINE || mCurrentEngineType == Photo.EngineType.TEXT_INPUT_ENGINE;
    }

    public void configureChallengeInfoPanel() {
        // A running global timer must not be rebuilt, or the game-wide countdown would restart.
        if(mChallengeInfoView == null || (isTimerRunning() && isTimeGlobalChallengeModeActivated())) {
            return;
        }
        int livesLimit = 0;
        // Remaining lives are shown for global lives or photos with several actions; otherwise the
        // full per-activity limit, or zero when neither mode applies.
        if(isLivesGlobalChallengeModeActivated() || getCurrentPhoto().getActions().size()> 1){
            livesLimit = mLivesLimit;
        } else if (isLivesActivityChallengeModeActivated()) {
            livesLimit = mGame.getAlbum().getActivityLivesLimit();
        }
        int timeLimit = 0;
        int timeGameLimit = mTimeLimit;
        if (isTimeGlobalChallengeModeActivated()) {
            timeLimit = timeGameLimit;
        } else if (isTimeActivityChallengeModeActivated()) {
            timeLimit = (int) getActivityTimeLimit();
        }
        // A zero time limit creates no timer; the view still receives the zero.
        if (timeLimit > 0) {
            setupTimer(timeLimit);
        }
        mChallengeInfoView.setupView(timeLimit, livesLimit);
    }

    private void runTimer() {
        boolean engineSuits = true;
        // A per-activity timer waits until the question audio ends; a global timer runs through
        // it.
        if(currentSoundStatus == SoundStatus.QUESTION_PLAYING && !isTimeGlobalChallengeModeActivated()){
            engineSuits = false;
        }
        if (isChallengeShouldBeEnabled() && engineSuits) {
            startTimer();
        } else if(mIsTimerStarted) {
            stopTimerIfCan();
        }
    }

    private void handleChallengeFailedEvent() {
        ((ChallengeScoreCounter) scoreCounter).challengeFailed();
        notifyListenerWithGameEndResult();
        playGameFinishedSound();
    }

    private void playWrongAnswerAnimation() {
        // Observers see the animation state only during this notification; it returns to IDLE
        // right after.
        currentState = State.START_WRONG_ANSWER_ANIMATION;
        setChanged();
        notifyObservers();
        currentState = State.IDLE;
    }

    @Override
    protected void setupWaitingHandler() {

    }

    @Override
    public void currentQuestionAnswered() {
        if(isLivesAvailable()) {
            super.currentQuestionAnswered();
        }
    }

    @Override
    public void currentQuestionWrongAnswered(final PlayGameView gameView) {
        // Puzzle and text-input answers keep the timer running; other engines stop a per-activity
        // timer.
        if (getCurrentPhoto().getEngineType() == Photo.EngineType.PUZZLE_ENGINE || getCurrentPhoto().getEngineType() == Photo.EngineType.TEXT_INPUT_ENGINE) {
            handleWrongAnswer();
        } else {
            handleWrongAnswerAndStopTimer();
        }
        super.currentQuestionWrongAnswered(gameView);
    }

    @Override
    protected boolean shouldPlayWrongAnswerAnimation() {
        return isNextQuestionAvailable() && isLivesAvailable();
    }

    @Override
    protected void goToNextSlide() {
        // Text-input slides never advance here; puzzle slides stay while lives remain and the
        // timer runs, so pieces can still be placed.
        if(getCurrentPhoto().getEngineType() == Photo.EngineType.TEXT_INPUT_ENGINE){
            return;
        }
        else if((getCurrentPhoto().getEngineType() == Photo.EngineType.PUZZLE_ENGINE) && isLivesAvailable() && isTimerRunning()){
            return;
        }
        destroyTimerIfCan();
        super.goToNextSlide();
    }

    @Override
    protected void calculateResultsAndNotifyListener() {

        // Results are computed on the calling thread and delivered to the listener on the UI
        // thread.
        final ChallengeScoreCounter.ResultEntity result = ((ChallengeScoreCounter) scoreCounter).calculateChallengeResults();
        final String gameResultString = PostResultsUtils.createScoreResultsString((ChallengeScoreCounter) scoreCounter, context);
        if (listener != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.challengeFinshedWithResult(result, gameResultString);
                }
            });

        }

        this.pauseMusic();
        destroyTimer();
    }

    @Override
    public void onBreakLife() {
        // Called back by ChallengeInfoView after the heart-break animation; touches come back on
        // in every case.
        EventBus.getDefault().post(new DisablePlayGameTouches(false));
        if(getAvailableLives() > 0) {
            // While the wrong-answer sound plays, its completion advances the slide instead, so
            // the panel and timer are rebuilt only otherwise.
            if(currentSoundStatus != SoundStatus.WRONG_ANSWER_PLAYING) {
                configureChallengeInfoPanel();
                runTimer();
            }
        }
    }
}
