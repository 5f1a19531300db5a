/*
 * Defines the abstract base for one step of an interactive flow, adding a completion flag and a
 * list of shape states on top of StateObservable. Subclasses must supply the order, the completion
 * check and the folder path. Every other query returns a neutral default for subclasses to
 * override: null, false, -1, an empty list, or true for repeating the question. Actions are
 * ordered by getOrder through compareTo.
 */
package com.alvovan.lib.repository.model;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.alvovan.lib.repository.StateObservable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class Action extends StateObservable implements Comparable<Action> {

    protected boolean mActionCompleted = false;
    private List<ShapeState> mShapesStates;

    public abstract Integer getOrder();

    public abstract boolean isCompleted();

    public abstract String getFolderPath();

    @Override
    public int compareTo(@NonNull Action another) {
        // A null order on this side compares as equal to any other action.
        return (getOrder() == another.getOrder() || getOrder() == null) ? 0 : getOrder().compareTo(another.getOrder());
    }

    public String getIntroRecordingPath() {
        return null;
    }

    public String getAudioRightAnswerPath() {
        return null;
    }

    public String getAudioWrongAnswerPath() {
        return null;
    }

    public boolean shouldShowExitCorner() {
        return false;
    }

    public boolean shouldGoNextAfterQuestionFinishPlaying() {
        return false;
    }

    public int getLinkToPhoto() {
        return -1;
    }

    /**
     * Derived from getLinkToPhoto, so overriding that one method is enough: the default -1 gives
     * false, and any index from 0 up gives true.
     */
    public boolean shouldLinkToPhoto() {
        return getLinkToPhoto() >= 0;
    }

    public boolean shouldRepeatQuestion() {
        return true;
    }

    public boolean shouldPlayVideo() {
        return false;
    }

    /**
     * Returns a new empty list on each call, so a caller that adds to it changes nothing held by
     * the action.
     */
    public List<Point> getPoints() {
        return new ArrayList<>();
    }

    public String getVideoURL() {
        return null;
    }

    public Pair<Float, Float> getVideoTimeFrame() {
        return null;
    }

    public List<? extends Shape> getReadyShapes() {
        return null;
    }


    public boolean shouldCountScore() {
        return false;
    }

    public boolean isSoundFunMode() {
        return false;
    }

    public boolean isSoundFlatMode() {
        return false;
    }

    public boolean isPuzzleMode() {
        return false;
    }

    public List<ShapeState> getShapesStates() {
        return mShapesStates;
    }

    public void setShapesStates(List<ShapeState> shapesStates) {
        this.mShapesStates = shapesStates;
    }

    /**
     * Check if answer require to insert the text
     *
     * @return true if Action require text input to answer
     */
    public boolean isInTextInputMode() {
        return false;
    }

    public boolean isReadingOnly() {
        return false;
    }

    public boolean isFunMode() {
        return false;
    }

    public boolean isEasyMode() {
        return false;
    }

    public boolean isMenu() {
        return false;
    }

    /**
     * Completion is a plain flag, set by setActionCompleted and reset by clearCompletenessStatus.
     * It is separate from the abstract isCompleted.
     */
    public boolean isActionCompleted() {
        return mActionCompleted;
    }

    public boolean hasIntro() {
        // Needs both a path and an existing file on disk; a path to a missing file counts as
        // having no intro.
        return getIntroRecordingPath() != null && new File(getIntroRecordingPath()).exists();
    }

    public void setActionCompleted() {
        this.mActionCompleted = true;
    }

    public void clearCompletenessStatus() {
        this.mActionCompleted = false;
    }


}
