/*
 * Implements an action built from an activity's shapes plus a free-form extended-info map. The
 * map's keys switch on modes (fun, sound fun, sound flat, easy), video playback, auto-advance,
 * page links, a puzzle theme and an affine transform. setExtendedInfoData stores the map and
 * parses the transform at once; every other key is read on demand by its getter. setShapes pushes
 * the sound-flat flag into each shape, and getReadyShapes lazily filters the shapes by the current
 * input mode. The loading task loads point data through PointsFastLoadFromXml.
 */
package com.alvovan.lib.repository.model;

import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.repository.model.loader.PointsFastLoadFromXml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivityType extends Action {

    protected static final String SHOW_SHAPE_KEY = "showShape";
    protected static final String FUN_MODE_KEY = "funMode";
    protected static final String VIDEO_URL_KEY = "videoURL";
    protected static final String VIDEO_RANGE_KEY = "videoRange";
    protected static final String ADVANCE_KEY = "advance";
    protected static final String SOUND_FUN_MODE_KEY = "soundFunMode";
    protected static final String SOUND_FLAT_MODE_KEY = "soundFlatMode";
    protected static final String SHAPE_PUZZLE_THEME_KEY = "ShapePuzzleTheme";
    protected static final String LINK_TO_PAGE_KEY = "linkToPage";
    protected static final String TRANSFORM_KEY = "transform";
    private static final String TAG = ActivityType.class.getSimpleName();
    protected boolean mReadingOnly = false;
    protected String mActivityIntroRecordingPath;
    protected Integer mOrder;
    protected boolean mTextInputMode;
    protected Map<String, Object> mExtendedInfoData;
    protected String mFolderPath;
    protected boolean mPuzzleMode = false;
    protected PuzzleStyle mPuzzleStyle;
    private List<Shape> mShapes;
    private List<Shape> mReadyShapes;
    private Float[] mParsedTransform;

    /**
     * Maps a stored marker to a style and falls back to STYLE_3D for unknown values: 1 gives
     * STYLE_FLAT, while 0 or 7 give STYLE_3D.
     */
    private PuzzleStyle getPuzzleStyle(int marker) {
        PuzzleStyle type = PuzzleStyle.STYLE_3D;
        for (PuzzleStyle style : PuzzleStyle.values()) {
            if (marker == style.getMarker()) {
                type = style;
                break;
            }
        }
        return type;
    }

    public String getFolderPath() {
        return mFolderPath;
    }

    public void setFolderPath(String path) {
        mFolderPath = path;
    }

    /**
     * Builds the ready list only on the first call and keeps it afterwards. Later calls to
     * setShapes, setPuzzleMode or setTextInputMode therefore do not change it. mShapes must be
     * non-null by the first call.
     */
    private void generateReadyShapesIfNeeded() {
        if (mReadyShapes == null) {
            mReadyShapes = new ArrayList<>();

            for (Shape shape : mShapes) {
                // Text input mode takes precedence over puzzle mode; shapes are checked for
                // soundboard completeness only when neither mode is set.
                if (isInTextInputMode() ? shape.isCompletedForTextInput() : (isPuzzleMode() ? shape.isCompletedforPuzzle() : shape.isCompletedForSoundboard()))
                    mReadyShapes.add(shape);
            }
        }
    }

    @Override
    public List<? extends Shape> getReadyShapes() {
        generateReadyShapesIfNeeded();
        return mReadyShapes;
    }

    public List<? extends Shape> getShapes() {
        return mShapes;
    }

    /**
     * The flat flag is read from the extended-info map at this moment, so setExtendedInfoData must
     * run first for soundFlatMode to reach the shapes. A null list is stored without touching any
     * shape.
     */
    public void setShapes(List<Shape> shapes) {

        this.mShapes = shapes;
        if(shapes != null){
            boolean flat = isSoundFlatMode();
            for(Shape shape : shapes){
                shape.setFlat(flat);
            }
        }
    }

    public void setActivityIntroRecordingPath(String path) {
        mActivityIntroRecordingPath = path;

    }

    @Override
    public int compareTo(Action another) {

        // Same ordering rule as in Action: a null own order compares as equal.
        return (getOrder() == another.getOrder() || getOrder() == null) ? 0 : getOrder().compareTo(another.getOrder());

    }

    @Override
    protected LoadingTask createLoadingTask() {
        return new LoadingTask(this) {

            @Override
            protected State doInBackground(Void... params) {

                // Sets the priority of the thread running the load before point parsing starts.
                android.os.Process.setThreadPriority(9);
                long currentTime = System.currentTimeMillis();

                Log.d(TAG, "Loading shape points strated");

                PointsFastLoadFromXml pointsLoader = new PointsFastLoadFromXml();
                // Loads point data for this activity; the elapsed time in milliseconds is logged
                // afterwards.
                pointsLoader.fastLoadInfoFromActivity(ActivityType.this);

                currentTime = System.currentTimeMillis() - currentTime;

                Log.d(TAG, "Loading shape points finished: " + currentTime);

                return pointsLoader != null ? State.LOADED : State.LoadingFAILED;

            }
        };
    }

    @Override
    public Integer getOrder() {
        return mOrder;
    }

    public void setOrder(Integer order) {
        mOrder = order;

    }

    public Map<String, Object> getExtendedInfoData() {
        return mExtendedInfoData;
    }

    /**
     * The map must be non-null. The transform entry is a JSON array string parsed with Gson into
     * Float[], e.g. "[1.5, 2]" becomes {1.5f, 2.0f}. Without that key, any transform parsed
     * earlier is kept.
     */
    public void setExtendedInfoData(Map<String, Object> data) {
        mExtendedInfoData = data;
        String transform = (String) data.get(TRANSFORM_KEY);
        if(transform != null){
            mParsedTransform = new Gson().fromJson(transform, Float[].class);
        }

    }

    public String getIntroRecordingPath() {
        return mActivityIntroRecordingPath;
    }

    public boolean shouldGoNextAfterQuestionFinishPlaying() {
        boolean advance = false;

        // A present key must hold a Boolean, or the cast fails. The same holds for the mode keys
        // read by the getters below.
        if (mExtendedInfoData != null && mExtendedInfoData.containsKey(ADVANCE_KEY)) {
            advance = (boolean) mExtendedInfoData.get(ADVANCE_KEY);
        }

        return mReadingOnly && advance;
    }

    public int getLinkToPhoto() {

        Integer linkToPage = -1;
        if (mExtendedInfoData != null) {
            if (mExtendedInfoData.containsKey(LINK_TO_PAGE_KEY)) {
                Object linkCandidate = mExtendedInfoData.get(LINK_TO_PAGE_KEY);
                // Accepts the page link as Integer or Long and narrows a Long to int; any other
                // type, or no key, leaves -1.
                if (linkCandidate instanceof Integer) {
                    linkToPage = (Integer) linkCandidate;
                } else if (linkCandidate instanceof Long) {
                    linkToPage = ((Long) linkCandidate).intValue();
                }
            }

        }
        return linkToPage;
    }


    public void setReadingOnly(boolean readingOnly) {
        mReadingOnly = readingOnly;
    }

    public boolean isReadingOnly() {
        return mReadingOnly;
    }

    public boolean isInTextInputMode() {
        return mTextInputMode;
    }

    public void setTextInputMode(boolean mTextInputMode) {
        this.mTextInputMode = mTextInputMode;
    }

    public boolean shouldRepeatQuestion() {

        // Puzzle mode never repeats the question. Otherwise the question repeats only when at
        // least one ready shape exists, and this check also triggers the lazy ready-shape build.
        boolean shouldRepeatQuestion = false;
        if (isPuzzleMode()) {
            shouldRepeatQuestion = false;
        } else if (getReadyShapes() != null) {
            shouldRepeatQuestion = getReadyShapes().size() > 0;
        }

        return shouldRepeatQuestion;
    }

    public boolean shouldPlayVideo() {
        return getVideoURL() != null;
    }


    public String getVideoURL() {
        // Any value stored under videoURL must be a String; shouldPlayVideo is true whenever that
        // value is non-null.
        return (mExtendedInfoData == null) ? null : (String) mExtendedInfoData.get(VIDEO_URL_KEY);
    }

    public boolean isSoundFunMode() {
        boolean soundFunMode = false;
        if (mExtendedInfoData != null) {
            if (mExtendedInfoData.containsKey(SOUND_FUN_MODE_KEY)) {
                soundFunMode = (boolean) mExtendedInfoData.get(SOUND_FUN_MODE_KEY);
            }

        }

        return soundFunMode;
    }

    public boolean isSoundFlatMode() {
        boolean soundFlatMode = false;
        if (mExtendedInfoData != null) {
            if (mExtendedInfoData.containsKey(SOUND_FLAT_MODE_KEY)) {
                soundFlatMode = (boolean) mExtendedInfoData.get(SOUND_FLAT_MODE_KEY);
            }

        }

        return soundFlatMode;
    }

    public boolean isFunMode() {
        boolean funMode = false;
        if (mExtendedInfoData != null) {
            if (mExtendedInfoData.containsKey(FUN_MODE_KEY)) {
                funMode = (boolean) mExtendedInfoData.get(FUN_MODE_KEY);
            }

        }

        return funMode;
    }

    public boolean isEasyMode() {
        boolean showShape = false;
        if (mExtendedInfoData != null) {
            if (mExtendedInfoData.containsKey(SHOW_SHAPE_KEY)) {
                showShape = (boolean) mExtendedInfoData.get(SHOW_SHAPE_KEY);
            }

        }

        return showShape;
    }

    public Pair<Float, Float> getVideoTimeFrame() {
        Pair<Float, Float> result = null;
        if (mExtendedInfoData != null) {
            if (mExtendedInfoData.containsKey(VIDEO_RANGE_KEY)) {
                // The range is text such as "{1.5, 4}": the first and last characters are dropped
                // and the rest is split on comma plus space, giving (1.5, 4.0). Text shorter than
                // six characters, fewer than two parts or a non-string value all give null. A
                // non-numeric part makes parseFloat throw.
                if (mExtendedInfoData.get(VIDEO_RANGE_KEY) instanceof String) {
                    String range = ((String) mExtendedInfoData.get(VIDEO_RANGE_KEY));
                    if (range.length() < 6)
                        return null;

                    String rangeCropped = range.substring(1, range.length() - 1);
                    String[] values = rangeCropped.split(", ");
                    if (values.length < 2) {
                        return null;
                    }
                    result = new Pair(Float.parseFloat(values[0]), Float.parseFloat(values[1]));
                } else {
                    return null;
                }
            }
        }
        return result;
    }

    public boolean isCompleted() {

        return true;
    }

    public boolean isPuzzleMode() {
        return mPuzzleMode;
    }

    public void setPuzzleMode(boolean puzzleMode) {
        this.mPuzzleMode = puzzleMode;
    }

    @Override
    public boolean shouldCountScore() {
        return isPuzzleMode() || isInTextInputMode();
    }

    public PuzzleStyle getPuzzleStyle() {

        // Without the theme key the style uses marker 0. A present value must be an Integer to
        // survive the int cast.
        int style = 0;
        if (mExtendedInfoData != null) {
            if (mExtendedInfoData.containsKey(SHAPE_PUZZLE_THEME_KEY)) {
                style = (int) mExtendedInfoData.get(SHAPE_PUZZLE_THEME_KEY);
            }

        }

        return getPuzzleStyle(style);
    }

    public Float[] getAffineTransform() {
        return mParsedTransform;
    }

    /**
     * check if current activity might has some photo which the activity is linked to, otherwise returns false.
     */
    @Override
    public boolean isMenu(){
        // Returns true as soon as one shape has a linked photo other than -1; null or empty shapes
        // give false.
        Shape shape;
        if(mShapes != null){
            for(Shape shapeTemp : mShapes){
                shape = shapeTemp;
                if(shape.getLinkedPhoto() != -1)
                    return true;
            }
        }
        return false;
    }

    public enum PuzzleStyle {
        /**
         * Each style carries the integer marker stored under the ShapePuzzleTheme key.
         */
        STYLE_3D(0), STYLE_FLAT(1);

        private int mMarker;

        private PuzzleStyle(int marker) {
            mMarker = marker;
        }

        public int getMarker() {
            return mMarker;
        }
    }


}
