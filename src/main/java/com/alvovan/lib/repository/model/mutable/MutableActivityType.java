/*
 * Wraps an activity in an editable copy whose shapes are held as MutableShape objects, tracking
 * unsaved edits through the activityChanged flag together with each shape's own change flag.
 * Setters write mode options into the extended-info map and raise the flag only when a value
 * actually differs. New shapes get their own numbered folders under the activity folder. save()
 * turns the activity into a map with ordered shapes and the extended info encoded as UTF-8 plist
 * bytes, then clears the activity-level flag.
 */
package com.alvovan.lib.repository.model.mutable;

import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

public class MutableActivityType extends ActivityType {

    /**
     * Next number tried for a new shape folder name, starting at shape1.
     */
    private int incremental = 1;

    protected List<MutableShape> mMutableShapes;

    /**
     * Starts true so an activity built from a folder path counts as changed; the copy constructor
     * clears it.
     */
    boolean activityChanged = true;

    @Override
    public List<? extends MutableShape> getShapes() {
        return mMutableShapes;
    }

    public MutableActivityType(ActivityType activity) {
        mMutableShapes = new ArrayList<MutableShape>();
        mExtendedInfoData = activity.getExtendedInfoData();
        mFolderPath = activity.getFolderPath();
        mActivityIntroRecordingPath = activity.getIntroRecordingPath();
        mReadingOnly = activity.isReadingOnly();
        mPuzzleMode = activity.isPuzzleMode();
        mTextInputMode = activity.isInTextInputMode();
        mPuzzleStyle = activity.getPuzzleStyle();
        // Each source shape is wrapped in a MutableShape so that shape edits can be tracked
        // separately.
        for (Shape shape : activity.getShapes()) {
            mMutableShapes.add(new MutableShape(shape));
        }
        activityChanged = false;
    }

    public MutableActivityType(String folderPath) {
        mMutableShapes = new ArrayList<MutableShape>();
        mFolderPath = folderPath;
        // Creates the activity folder and any missing parents so that recordings and shape folders
        // can be written into it.
        new File(mFolderPath).mkdirs();
    }

    public boolean hasRecording() {
        // All three checks must pass: the path is non-null, non-empty, and the file exists on
        // disk.
        return mActivityIntroRecordingPath != null && !mActivityIntroRecordingPath.isEmpty()
                && new File(mActivityIntroRecordingPath).exists();
    }

    public void questionRecordedSuccesfully(String path) {
        mActivityIntroRecordingPath = path;
        activityChanged = true;
    }

    public String getFutureQuestionRecordingPath() {
        // A fixed file name inside the activity folder, for example folder "/a" gives
        // "/a/activity0.aac".
        return mFolderPath + File.separator + "activity0.aac";
    }

    public String getQuestionsRecordingPath() {
        return mActivityIntroRecordingPath;
    }

    @Override
    public boolean isCompleted() {
        // Modes are checked in priority order: reading-only, then text input, then puzzle, then
        // soundboard; with no shapes, every looping branch returns false.
        boolean completed = false;
        if (isReadingOnly()) {
            if (hasRecording()) {
                completed = true;
            }
        } else if (isInTextInputMode()) {
            // A single shape that qualifies is enough to mark the whole activity complete.
            for (Shape shape : getShapes()) {
                completed = (completed || shape.isCompletedForTextInput());
            }
        } else if (isPuzzleMode()) {
            for (Shape shape : getShapes()) {
                completed = (completed || shape.hasPoints());
            }
        } else {
            for (Shape shape : getShapes()) {
                boolean isShapeCompleted;
                if (isPuzzleMode()) {
                    isShapeCompleted = shape.isCompletedforPuzzle();
                } else {
                    isShapeCompleted = shape.isCompletedForSoundboard();
                }
                completed = (completed || isShapeCompleted);
            }
        }
        return completed;
    }

    public boolean isActivityChanged() {
        boolean result = false;
        // The activity-level flag decides on its own; shape flags are consulted only when it is
        // false.
        if (activityChanged) {
            result = activityChanged;
        } else {
            if (!getShapes().isEmpty()) {
                for (MutableShape shape : getShapes()) {
                    result = (result || shape.isShapeChanged());
                }
            }
        }
        return result;
    }

    public void setAdvance(boolean b) {
        if (mExtendedInfoData == null) {
            mExtendedInfoData = new HashMap<String, Object>();
        }
        mExtendedInfoData.put("advance", b);
        // Unlike the other setters, this marks the activity changed even when the value is
        // unchanged.
        activityChanged = true;
    }

    public Map<String, Object> save() {

        Map<String, Object> activity = new HashMap<String, Object>();
        activity.put("ManagedObjectName", "Activity");

        // When no recording was made, the expected future path is stored, even though no file may
        // exist there.
        mActivityIntroRecordingPath = mActivityIntroRecordingPath != null ? mActivityIntroRecordingPath
                : getFutureQuestionRecordingPath();

        activity.put("filePathIntroRecording", mActivityIntroRecordingPath);
        activity.put("folderPath", mFolderPath);

        // Shape order is 1-based, so three shapes are saved with orders 1, 2 and 3 in list order.
        int order = 1;
        ArrayList<Map<String, Object>> shapes = new ArrayList<Map<String, Object>>();
        for (MutableShape shape : getShapes()) {
            Map<String, Object> shapeSave = shape.save();
            shapeSave.put("order", order++);
            shapes.add(shapeSave);
        }
        activity.put("shapes", shapes);

        // An empty map is created here, so an empty plist is written rather than no extendedInfo
        // entry.
        if (mExtendedInfoData == null) {
            mExtendedInfoData = new HashMap<String, Object>();
        }
        String strPList = Plist.toPlist(mExtendedInfoData);
        byte[] strBytes = strPList.getBytes(Charset.forName("UTF-8"));
        activity.put("extendedInfo", strBytes);
        activityChanged = false;
        return activity;
    }

    String getBasePath() {
        return mFolderPath;
    }

    public void setFunMode(boolean checked) {
        if (mExtendedInfoData == null) {
            mExtendedInfoData = new HashMap<String, Object>();
        }
        // The current value is compared before the put, so re-setting the same value leaves the
        // flag untouched.
        if (checked != isFunMode()) {
            activityChanged = true;
        }
        mExtendedInfoData.put("funMode", checked);
    }

    public void setPuzzleStyle(PuzzleStyle style) {
        if (mExtendedInfoData == null) {
            mExtendedInfoData = new HashMap<String, Object>();
        }
        if (style != getPuzzleStyle()) {
            activityChanged = true;
        }
        // The style must not be null, because its marker is read to store it.
        mExtendedInfoData.put("ShapePuzzleTheme", style.getMarker());

    }

    public MutableShapeState addShapeFromPoints(List<Point> points) {
        String sPath = "shape" + (incremental++);
        // Skips names whose folder already exists on disk, for example shape1 and shape2 existing
        // gives shape3.
        while (new File(mFolderPath + File.separator + sPath).exists()) {
            sPath = "shape" + (incremental++);
        }
        MutableShape shape = new MutableShape(mFolderPath + File.separator + sPath,
                new ArrayList<Point>(points)); // make copy of points
        mMutableShapes.add(shape);
        return new MutableShapeState(shape);
    }

    public void setEasyMode(boolean b) {
        if (mExtendedInfoData == null) {
            mExtendedInfoData = new HashMap<String, Object>();
        }
        if (b != isEasyMode()) {
            activityChanged = true;
        }
        mExtendedInfoData.put("showShape", b);

    }

    public void setSoundFunMode(boolean checked) {
        if (mExtendedInfoData == null) {
            mExtendedInfoData = new HashMap<String, Object>();
        }
        if (checked != isSoundFunMode()) {
            activityChanged = true;
        }
        mExtendedInfoData.put("soundFunMode", checked);

    }

    public void setSoundFlatMode(boolean checked) {
        if (mExtendedInfoData == null) {
            mExtendedInfoData = new HashMap<String, Object>();
        }
        if (checked != isSoundFlatMode()) {
            activityChanged = true;
        }
        mExtendedInfoData.put("soundFlatMode", checked);

    }

    public void setLinkToOtherPhoto(int link) {
        if (mExtendedInfoData == null) {
            mExtendedInfoData = new HashMap<String, Object>();
        }
        // The old link is read before the map is changed, so the comparison below sees the
        // previous value.
        final int oldLink = getLinkToPhoto();
        // A value of -1 removes the link entry instead of storing it.
        if (link == -1) {
            mExtendedInfoData.remove("linkToPage");
        } else {
            mExtendedInfoData.put("linkToPage", link);
        }
        if (oldLink != link) {
            activityChanged = true;
        }
    }

    public void deleteShape(Shape shape) {
        getShapes().remove(shape);
        // Marked changed even when the shape was not in the list.
        activityChanged = true;
    }

}
