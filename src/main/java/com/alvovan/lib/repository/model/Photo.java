/*
 * Holds one photo's image and thumbnail paths, its engine type and the questions or activities
 * attached to it, and turns them into decoded bitmaps, UI labels and readiness checks. The engine
 * type is set from a one-letter marker, and setActivities reads it to switch each activity's mode,
 * so the engine type has to be set before the activities. Changes to the question or activity
 * lists are pushed to observers through the inherited StateObservable. Loading runs in a
 * background task that prepares each question in turn and then each activity, blocking on each one
 * and stopping at the first failure.
 */
package com.alvovan.lib.repository.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.utils.ImageUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Base class that holds all data related to photo
 */
public class Photo extends StateObservable  implements Comparable<Photo>{

    /**
     * Each engine has a one-letter marker used when parsing stored data. QUESTION_ENGINE is built
     * with an empty marker but reports "Q" through getEngineTypeMarker.
     */
    public enum EngineType {
        READING_ENGINE("R"), SOUNDBOARD_ENGINE("A"), VIDEO_ENGINE("V"), QUESTION_ENGINE(""), PUZZLE_ENGINE("P"), TEXT_INPUT_ENGINE("T");
        private String mEngineMarker;

        private EngineType(String engineMarker) {
            mEngineMarker = engineMarker;
        }

        public String getEngineTypeMarker() {
            return this == QUESTION_ENGINE ? "Q" : mEngineMarker;
        }
    }

    /**
     * Scans every engine and compares the marker with getEngineTypeMarker, so "Q" resolves to
     * QUESTION_ENGINE. A null or unknown marker yields null. The markers are all different, so at
     * most one engine matches.
     */
    private EngineType getEngineTypeByMarker(String marker) {
        EngineType engineType = null;
        if (marker != null) {
            for (EngineType engine : EngineType.values()) {
                if (marker.equals(engine.getEngineTypeMarker())) {
                    engineType = engine;
                }
            }
        }
        return engineType;
    }

    /**
     * Null until setEngineType is called; getEngineType replaces null with QUESTION_ENGINE on
     * first read.
     */
    protected EngineType mEngineType;
    protected List<ActivityType> mActivities;
    protected List<Question> questions;
    protected String imagePath;
    protected Bitmap thumbImage;
    protected String thumbImagePath;
    protected Integer order;
    protected String folderPath;


    public boolean isPhotoWithActivities() {
        return mActivities != null && !mActivities.isEmpty();
    }

    /**
     * Reading the engine type also stores the default, so after this call mEngineType is never
     * null.
     */
    public EngineType getEngineType() {
        if (mEngineType == null) {
            mEngineType = EngineType.QUESTION_ENGINE;
        }
        return mEngineType;
    }

    public void setEngineType(String engineTypeMarker) {
        mEngineType = getEngineTypeByMarker(engineTypeMarker);
    }

    /**
     * Reads mEngineType directly, not through getEngineType, so a null engine type turns all three
     * mode flags off. Observers are notified once per activity with the whole list, so an empty
     * list sends no notification.
     */
    public void setActivities(List<ActivityType> activityTypes) {
        mActivities = activityTypes;

        for (ActivityType activityType : mActivities) {
            activityType.setReadingOnly(mEngineType == EngineType.READING_ENGINE);
            activityType.setPuzzleMode(mEngineType == EngineType.PUZZLE_ENGINE);
            activityType.setTextInputMode(mEngineType == EngineType.TEXT_INPUT_ENGINE);

            setChanged();
            notifyObservers(activityTypes);
        }
    }

    public List<? extends ActivityType> getActivities() {
        return mActivities;
    }

    public List<? extends Question> getQuestions() {
        return questions;
    }

    public void setQuestions(List<Question> questions) {
        // Only a different list instance triggers a notification, so setting the same list object
        // again notifies no one.
        if (this.questions != questions) {
            this.questions = questions;
            setChanged();
            notifyObservers(questions);
        }

    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Decodes the image scaled down for the requested size in two passes. The first pass reads
     * only the bounds, and ImageUtils turns them into a sample size and a Point. The second pass
     * decodes with that sample size, and the Point is returned unchanged next to the bitmap.
     * Returns null when the path is null or the file does not exist.
     */
    public Pair<Bitmap,Point> getImage(int curWidth, int curHeight) {

        Pair<Bitmap, Point> result = null;
        if (imagePath != null) {
            File imgFile = new File(imagePath);
            Log.d("Bitmap", "Bitmap length is " + imgFile.length());
            if (imgFile.exists()) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                Log.d("Bitmap", "Bitmap load game image");

                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

                Pair<Integer,Point> sizesAndAspectRatio = ImageUtils.calculateInSampleSize(options, curWidth, curHeight);
                options.inSampleSize = sizesAndAspectRatio.first;
                options.inJustDecodeBounds = false;
                Bitmap tempImage = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                result = new Pair<Bitmap, Point>(tempImage, sizesAndAspectRatio.second);
            }
        }
        return result;
    }

    public void setThumbImagePath(String thumbImagePath) {
        this.thumbImagePath = thumbImagePath;
    }

    public String getThumbImagePath() {
        return thumbImagePath;
    }

    /**
     * Caches the first bitmap that loads, so the density matters only on that first call and later
     * densities are ignored. A null result is not cached, so the next call tries to load again.
     */
    public Bitmap getThumbImage(int density) {
        if (thumbImage == null) {
            Bitmap tempImage = loadThumbImage(density);
            thumbImage = tempImage;
        }
        return thumbImage;
    }

    /**
     * Treats the file as drawn at DENSITY_DEFAULT (160 dpi) and scales it to the target density.
     * For example, a density of 320 doubles both dimensions.
     */
    private Bitmap loadThumbImage(int density) {

        if (thumbImagePath == null) {
            return null;
        }
        Bitmap tempImage = null;
        Log.d("Bitmap", "Bitmap load thumb image");
        File imgFile = new File(thumbImagePath);
        if (imgFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            options.inTargetDensity = density;
            options.inScaled = true;
            tempImage = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
        }
        return tempImage;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    /**
     * Orders photos by their order value, so both photos must have an order set.
     */
    @Override
    public int compareTo(Photo photo)
    {
        return this.getOrder().compareTo(photo.getOrder());
    }

    @Override
    protected LoadingTask createLoadingTask() {
        // Prepares the questions one at a time, blocking on each task, then the activities, but
        // only if every question loaded. Progress is published before the counter increments, so
        // with 3 questions the values are 0, 1/3 and 2/3. The returned state is that of the last
        // task waited on.
        return new LoadingTask(this) {
            @Override
            protected State doInBackground(Void... voids) {
                Log.d("Photo", "doInBackground " + getImagePath());
                State state = State.LOADED;
                float allItem = getQuestions().size();

                float loadedItem = 0;
                for (Question question : getQuestions()) {
                    Log.d("Photo", "pre question loop " + question.getName());
                    LoadingTask task = question.prepareAsync();
                    Log.d("Photo", "question loop " + question.getName());
                    state = waitLoadingTaskToFinish(task);
                    if (state != State.LOADED) {
                        break;
                    }
                    publishProgress(loadedItem != 0 ? (loadedItem/allItem) : 0);
                    loadedItem++;
                }
                if(getActivities() != null && state == State.LOADED) {
                    for(ActivityType activity : getActivities()) {
                        LoadingTask task = activity.prepareAsync();
                        state = waitLoadingTaskToFinish(task);
                        if (state != State.LOADED) {
                            break;
                        }
                    }
                }
                return state;
            }
        };
    }

    /**
     * Blocks until the task finishes. Both an interruption and an exception inside the task are
     * reported as LoadingFAILED, not thrown.
     */
    protected State waitLoadingTaskToFinish(LoadingTask task) {
        State state;
        try {
            state = task.get();
        } catch (InterruptedException e) {
            state = State.LoadingFAILED;
            e.printStackTrace();
        } catch (ExecutionException e) {
            state = State.LoadingFAILED;
            e.printStackTrace();
        }
        return state;
    }

    private Question getQuestionWithIndex(int index) {
        Question result = null;
        List<? extends Question> questions = getQuestions();
        if (questions != null && questions.size() > index) {
            result = questions.get(index);
        }
        return result;
    }

    private ActivityType getActivityWithIndex(int index) {
        ActivityType result = null;
        List<? extends ActivityType> activities = getActivities();
        if(activities != null && activities.size() > index) {
            result = activities.get(index);
        }
        return result;
    }

    /**
     * Looks in the questions first and falls back to the activities at the same index. For
     * example, index 2 with one question and three activities returns the third activity.
     */
    public Action getActionWithIndex(int index) {
        Action result = null;
        result = getQuestionWithIndex(index);
        if(result == null) {
            result = getActivityWithIndex(index);
        }
        return result;
    }

    /**
     * A non-empty activity list takes priority, and otherwise the question list is returned, which
     * may be null.
     */
    public List<? extends Action> getActions() {
        return isPhotoWithActivities() ? getActivities() : getQuestions();
    }

    /**
     * True as soon as any one action is completed, not all of them. A null or empty action list
     * gives false.
     */
    public boolean isReady() {
        boolean result = false;
        if (getActions() != null) {
            for (Action action : getActions()) {
                if (action.isCompleted()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getPhotoDescription() {

        String photoDescription = null;
        if (getEngineType() != null) {
            switch (getEngineType()) {
                case QUESTION_ENGINE:
                    photoDescription = "Question";
                    break;
                case READING_ENGINE:
                    photoDescription = "Reading";
                    break;
                case SOUNDBOARD_ENGINE:
                    photoDescription = "Soundboard";
                    break;
                case VIDEO_ENGINE:
                    photoDescription = "Video";
                    break;
                case PUZZLE_ENGINE:
                    photoDescription = "Shape Puzzle";
                    break;
                case TEXT_INPUT_ENGINE:
                    photoDescription = "Tap n' Type";
                    break;
            }
        }

        return photoDescription;
    }

    /**
     * For the question engine, the count of actions is appended only when it is above 1. Three
     * actions give "Question (3)", and one gives "Question".
     */
    public String getLongPhotoDescription() {

        String longPhotoDescription = null;
        if (getEngineType() == null) {
            longPhotoDescription = null;
        } else if (getEngineType() == Photo.EngineType.QUESTION_ENGINE) {
            longPhotoDescription = getPhotoDescription();
            int questionCount = getActions() != null ? getActions().size() : 0;

            longPhotoDescription += questionCount > 1 ? " ("+questionCount+")" : "";
        } else {
            longPhotoDescription = getPhotoDescription();
        }

        return longPhotoDescription;
    }

    /**
     * Stays 0 when no case matches.
     */
    public int getEngineBitmapResource() {

        int imageResource = 0;
        if (getEngineType() != null) {
            switch (getEngineType()) {
                case QUESTION_ENGINE:
                    imageResource = R.drawable.engine_thumb_question;
                    break;
                case READING_ENGINE:
                    imageResource = R.drawable.engine_thumb_reading;
                    break;
                case SOUNDBOARD_ENGINE:
                    imageResource = R.drawable.engine_thumb_audio;
                    break;
                case VIDEO_ENGINE:
                    imageResource = R.drawable.engine_thumb_video;
                    break;
                case PUZZLE_ENGINE:
                    imageResource = R.drawable.engine_thumb_shape;
                    break;
                case TEXT_INPUT_ENGINE:
                    imageResource = R.drawable.engine_thumb_text_input;
                    break;
            }
        }
        return imageResource;
    }

    /**
     * Shown only for soundboard or reading photos that have at least one activity asking to link
     * to another photo.
     */
    public boolean isLinkIconVisible() {
        boolean show = false;
        if ((getEngineType() == EngineType.SOUNDBOARD_ENGINE || getEngineType() == EngineType.READING_ENGINE) && getActivities() != null) {
            if (!getActivities().isEmpty()) {
                for (Action activity : getActivities()) {
                    if (activity.shouldLinkToPhoto())
                    {
                        show = true;
                        break;
                    }
                }
            }
        }
        return show;
    }
}
