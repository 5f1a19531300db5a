/*
 * Holds one question: its name, answer points, and the paths of its prompt, right-answer,
 * wrong-answer and shape files. It also keeps per-session counters for taps, answers and mistakes.
 * Loading runs in a background task that fills the points list from XML through
 * PointsFastLoadFromXml. Completeness checks look for the files on disk on every call, instead of
 * trusting that a path is set.
 */
package com.alvovan.lib.repository.model;

import android.util.Log;

import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.repository.model.loader.PointsFastLoadFromXml;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Base class that holds all data related to question
 */
public class Question extends Action {


    /**
     * The taps, answers and mistakes counters only change through the increment methods and
     * resetCounters, and they are not persisted here.
     */
    public int getTapsCounter() {
        return mTapsCounter;
    }

    public void incrementTapsCounter() {
        mTapsCounter++;
    }

    /**
     * Resets all three counters together so a new attempt starts from zero.
     */
    public void resetCounters() {
        mTapsCounter = 0;
        mAnswersCounter = 0;
        mMistakes = 0;
    }

    public int getMistakesCounter() {
        return mMistakes;
    }

    public void incrementMistakesCounter() {
        mMistakes++;
    }

    public int getAnswersCounter() {
        return mAnswersCounter;
    }

    public void incrementAnswersCounter() {
        mAnswersCounter++;
    }

    protected String name;
    protected List<Point> points;
    protected String questionsRecordingPath;
    protected String shapePath;
    protected String answerRecordingPath;
    protected String wrongRecordingPath;
    protected String shapeImagePath;
    protected Date date;
    /**
     * Kept apart from any order in Action; getOrder and setOrder here use only this field.
     */
    protected Integer order;
    /*
    Private data fields
     */
    private int mTapsCounter;
    private int mAnswersCounter;
    private int mMistakes;
    /**
     * Returned by the getFolderPath override, so this path is the one Action callers see.
     */
    protected String mFolderPath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Point> getPoints() {
        return points;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }

    public String getShapePath() {
        return shapePath;
    }

    public void setShapePath(String shapePath) {
        this.shapePath = shapePath;
    }

    public String getAnswerRecordingPath() {
        return answerRecordingPath;
    }

    public void setAnswerRecordingPath(String answerRecordingPath) {
        this.answerRecordingPath = answerRecordingPath;
    }

    public String getQuestionsRecordingPath() {
        return questionsRecordingPath;
    }

    public void setQuestionsRecordingPath(String questionsRecordingsPath) {
        this.questionsRecordingPath = questionsRecordingsPath;
    }

    public String getWrongRecordingPath() {
        return wrongRecordingPath;
    }

    public void setWrongRecordingPath(String wrongRecordingPath) {
        this.wrongRecordingPath = wrongRecordingPath;
    }

    /**
     * Runs at background priority raised by one step, so points loading yields to the UI thread
     * but runs ahead of plain background work. The loader gets this question and replaces the
     * points list with its result, and the elapsed time is logged.
     */
    @Override
    protected LoadingTask createLoadingTask() {
        return new LoadingTask(this) {
            @Override
            protected State doInBackground(Void... voids) {
                Log.d("Question", "doInBackground");
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                long start = System.currentTimeMillis();
                Log.d("Question", "Loading points strated");
                PointsFastLoadFromXml pointsLoader = new PointsFastLoadFromXml();
                points = pointsLoader.fastLoadInfoFromQuestion(Question.this);
                long stop = System.currentTimeMillis();
                long res = stop - start;
                Log.d("Question", "Loading points finished: " + res);
                return pointsLoader != null ? State.LOADED : State.LoadingFAILED;
            }
        };
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    @Override
    public String getIntroRecordingPath() {
        return getQuestionsRecordingPath();
    }

    public String getAudioRightAnswerPath() {
        return getAnswerRecordingPath();
    }

    @Override
    public String getAudioWrongAnswerPath() {
        return getWrongRecordingPath();
    }

    @Override
    public boolean shouldCountScore() {
        return true;
    }

    public String getShapeImagePath() {
        return shapeImagePath;
    }

    public void setShapeImagePath(String shapeImagePath) {
        this.shapeImagePath = shapeImagePath;
    }

    /**
     * Returns true if the activity contains everything needed to run the activity.
     * In this case this is need  both recording and the answer shape.
     */
    @Override
    public boolean isCompleted() {
        return haveRecording() && haveAnswerShape();
    }

    public boolean haveAnswerShape() {
        return shapeImagePath != null && new File(shapeImagePath).exists();
    }

    /**
     * Checks the prompt recording; hasIntro and getIntroRecordingPath use this same file.
     */
    public boolean haveRecording() {
        return (questionsRecordingPath != null && new File(questionsRecordingPath).exists());
    }

    public boolean haveAnswerRecording() {
        return (answerRecordingPath != null && new File(answerRecordingPath).exists());
    }

    public boolean haveWrongRecording() {
        return (wrongRecordingPath != null && new File(wrongRecordingPath).exists());
    }

    @Override
    public boolean hasIntro() {
        return haveRecording();
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String getFolderPath() {
        return mFolderPath;
    }

    public void setFolderPath(String path) {
        mFolderPath = path;
    }
}
