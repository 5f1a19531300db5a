/*
 * Editable photo that holds lists of MutableQuestion and MutableActivityType, each kept in its own
 * subfolder under basePath. It is built either from an existing Photo or from a bitmap that is
 * written to disk with a thumbnail. Adding a question or activity picks a subfolder name not yet
 * on disk and sets the engine type to match. save removes subfolders that no item uses, drops
 * incomplete questions, turns everything into a map, and resets the baseline that isPhotoChanged
 * compares against.
 */
package com.alvovan.lib.repository.model.mutable;

import android.graphics.Bitmap;
import android.util.Pair;

import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.utils.Settings;
import com.alvovan.lib.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Mutable {@link Photo}
 */
public class MutablePhoto extends Photo {

    /**
     * File names for the full image and thumbnail inside basePath; the extension comes from
     * Settings.
     */
    private final static String PHOTO_IMAGE_PATH = "photo." + Settings.getImageExtension();
    private final static String THUMB_PHOTO_IMAGE_PATH = "thumb." + Settings.getImageExtension();


    @Override
    public String getPhotoDescription() {
        return super.getPhotoDescription();
    }

    /**
     * Suffix counters for new question and activity folder names. They only grow, and the add
     * methods skip names whose folder already exists.
     */
    private int incremental = 0;
    private int incrementalA = 0;
    /**
     * Set by setPhotoChanged and cleared by save.
     */
    private boolean photoChanged = false;

    /**
     * Sizes of the lists at construction or at the last save; isPhotoChanged compares the current
     * sizes with these.
     */
    private int originalQuestionsCount =0;
    private int originalActivitiesCount = 0;

    private List<MutableQuestion> mutableQuestions;
    private List<MutableActivityType> mutableActivities;

    /**
     * Folder holding this photo's files and its question and activity subfolders;
     * removeUnusedFiles lists it.
     */
    protected String basePath;

    /**
     * Leaves both lists null; createQuestionPhotoFromImage assigns them after using this
     * constructor.
     */
    public MutablePhoto() {

    }
    /**
     * Converts a regular {@link Photo} to a {@link MutablePhoto}
     *
     * @param oldPhoto to be converted
     */
    public MutablePhoto(Photo oldPhoto) {
        // Here basePath is the same as the old photo's folder path.
        folderPath = oldPhoto.getFolderPath();
        basePath = folderPath;
        imagePath = oldPhoto.getImagePath();
        thumbImagePath = oldPhoto.getThumbImagePath();
        mutableQuestions = new ArrayList<MutableQuestion>();
        mutableActivities = new ArrayList<MutableActivityType>();
        mEngineType = oldPhoto.getEngineType();
        if (oldPhoto.getQuestions() != null) {
            for (Question question : oldPhoto.getQuestions()) {
                mutableQuestions.add(new MutableQuestion(question));
            }
        }
        if (oldPhoto.getActivities() != null) {
            for (ActivityType activityType : oldPhoto.getActivities()) {
                mutableActivities.add(new MutableActivityType(activityType));
            }
        }
        originalQuestionsCount = mutableQuestions.size();
        originalActivitiesCount = mutableActivities.size();

        // For a photo that is not ready, the engine type is cleared, so save later writes the
        // question engine marker.
        if (!oldPhoto.isReady()) {
            mEngineType = null;
        }
    }

    /**
     * Returns null if any argument is null. The full image is written first; the 300x200 thumbnail
     * is saved only if getImage returns a bitmap, otherwise thumbImagePath stays unset. If writing
     * the full image fails, imagePath is null.
     */
    public static MutablePhoto createQuestionPhotoFromImage(Bitmap image, String baseDir, String photoDir) {
        if (image != null && photoDir != null && baseDir != null) {
            MutablePhoto photo = new MutablePhoto();
            photo.basePath = baseDir + File.separator + photoDir;
            photo.folderPath = photoDir;
            new File(photo.basePath).mkdirs();
            photo.imagePath = photo.savePhotoToDisk(image, photo.getFuturePhotoImagePath());
            Pair<Bitmap, Point> imageWithOffset = photo.getImage(300, 200);
            if (imageWithOffset != null && imageWithOffset.first != null) {
                photo.thumbImage = imageWithOffset.first;
                photo.thumbImagePath = photo.savePhotoToDisk(imageWithOffset.first, photo.getFutureThumbImagePath());
            }
            photo.mutableQuestions = new ArrayList<MutableQuestion>();
            photo.mutableActivities = new ArrayList<MutableActivityType>();
            return photo;
        } else {
            return null;
        }
    }

    /**
     * Adds a new question
     *
     * @return {@link MutableQuestion} created
     */
    public MutableQuestion addQuestion() {
        // For example, with incremental at 0 and a folder named question0 already present, the new
        // question gets question1 and incremental ends at 2.
        String qPath = "question" + (incremental++);
        while(new File(basePath + File.separator + qPath).exists())
            qPath = "question" + (incremental++);
        MutableQuestion question = new MutableQuestion(basePath + File.separator + qPath);
        mutableQuestions.add(question);
        // Adding a question switches the photo to the question engine, whatever activities it
        // holds.
        this.setEngineType(Photo.EngineType.QUESTION_ENGINE.getEngineTypeMarker());
        return question;
    }

    /**
     * Public entry point that drops incomplete questions and then incomplete activities.
     */
    public void removeEmptyActions() {
        removeEmptyQuestions();
        removeEmptyActivities();
    }

    private void removeEmptyQuestions() {
        if (!mutableQuestions.isEmpty()) {
            // After a removal the index steps back so the element that moved into slot i is
            // checked. With [incomplete A, B], A is removed, i goes to -1 and then to 0, and B is
            // checked next.
            for (int i = 0; i < mutableQuestions.size(); ++i) {
                Question q = mutableQuestions.get(i);
                if (!q.isCompleted()) {
                    mutableQuestions.remove(i);
                    --i;
                }
            }
            // The engine type is cleared only when a non-empty list becomes empty.
            if (mutableQuestions.size() == 0) {
                this.setEngineType(null);
            }
        }
    }

    private void removeEmptyActivities() {
        if (!mutableActivities.isEmpty()) {
            for (int i = 0; i < mutableActivities.size(); ++i) {
                MutableActivityType act = mutableActivities.get(i);
                if (!act.isCompleted()) {
                    mutableActivities.remove(i);
                    --i;
                }
            }
            if (mutableActivities.size() == 0) {
                this.setEngineType(null);
            }
        }
    }

    public boolean haveQuestions() {
        return mutableQuestions != null && mutableQuestions.size() > 0;
    }

    @Override
    public List<MutableQuestion> getQuestions() {
        return mutableQuestions;
    }

    @Override
    public List<MutableActivityType> getActivities() {
        return mutableActivities;
    }

    @Override
    public EngineType getEngineType() {
        return mEngineType;
    }

    public String getFuturePhotoImagePath() {
        return basePath + File.separator + PHOTO_IMAGE_PATH;
    }

    public String getFutureThumbImagePath() {
        return basePath + File.separator + THUMB_PHOTO_IMAGE_PATH;
    }

    /**
     * Writes the bitmap at quality 90 in the format from Settings. It returns the path written, or
     * null if an IOException occurs.
     */
    public String savePhotoToDisk(Bitmap photo, String path) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            photo.compress(Settings.getCompressFormat(), 90, out);
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
            path = null;
        }
        return path;
    }

    /**
     * Removes unused files and builds the map representation of the photo
     *
     * @return the photo as a map of its properties
     */
    public Map<String, Object> save() {
        // Subfolders that no current question or activity uses are deleted before anything is
        // written to the map.
        removeUnusedFiles();

        Map<String, Object> photoMap = new HashMap<String, Object>();

        saveQuestionsTo(photoMap);
        saveActivitiesTo(photoMap);

        photoMap.put("ManagedObjectName", "Photo");

        photoMap.put("filePathImage", imagePath);
        photoMap.put("filePathImageThumb", thumbImagePath);
        photoMap.put("folderPath", folderPath);
        photoMap.put("isReady", isReady() ? 1 : 0);
        photoMap.put("date", new Date());
        EngineType eType = this.getEngineType();

        // A photo with no engine type is stored with the question engine marker.
        if(eType == null) {
            eType = EngineType.QUESTION_ENGINE;
        }
        photoMap.put("engineType", eType.getEngineTypeMarker());
        // Play statistics are written as zero on every save.
        photoMap.put("correctAnswers", 0);
        photoMap.put("playCount", 0);
        photoMap.put("wrongAnswers", 0);

        // Resets the change baseline so isPhotoChanged reports false until the next edit, unless
        // an item still reports its own change.
        photoChanged = false;
        originalQuestionsCount = mutableQuestions.size();
        originalActivitiesCount = mutableActivities.size();

        return photoMap;
    }

    private void saveQuestionsTo(Map<String, Object> photoMap) {
        // Incomplete questions are removed from the photo itself, not just left out of the map.
        removeEmptyQuestions();

        List<Map<String, Object>> questionsMapList = new ArrayList<Map<String, Object>>();
        // Order numbers follow list position starting at 0, and questionsEverAddedCount is the
        // number of questions saved.
        int order = 0;
        for (MutableQuestion question : mutableQuestions) {
            Map<String, Object> qMap = question.save();
            qMap.put("order", order++);
            questionsMapList.add(qMap);
        }
        photoMap.put("questions", questionsMapList);
        photoMap.put("questionsEverAddedCount", questionsMapList.size());
    }

    private void saveActivitiesTo(Map<String, Object> photoMap) {

        // Activities are saved as they are; incomplete ones are pruned only through
        // removeEmptyActions.
        List<Map<String, Object>> activitiesMapList = new ArrayList<Map<String, Object>>();
        for (MutableActivityType act : mutableActivities) {
            Map<String, Object> qMap = act.save();
            activitiesMapList.add(qMap);
        }
        photoMap.put("activities", activitiesMapList);
    }

    private void removeUnusedFiles() {
        File photoDir = new File(basePath);
        // Only directories are considered, so the image and thumbnail files are never removed
        // here. A folder counts as used when its absolute path ends with the base path of any
        // question or activity.
        for (File file : photoDir.listFiles()) {
            if (file.isDirectory()) {
                String curPath = file.getAbsolutePath();
                boolean isUsed = false;
                for (MutableQuestion question : mutableQuestions) {
                    if (curPath.endsWith(question.getBasePath())) {
                        isUsed = true;
                        break;
                    }
                }
                for (MutableActivityType act : mutableActivities) {
                    if (curPath.endsWith(act.getBasePath())) {
                        isUsed = true;
                        break;
                    }
                }
                if (!isUsed)
                    Utils.deleteRecursive(file);
            }
        }
    }

    @Override
    public boolean isReady() {
        // True if at least one question or activity is completed; empty or null lists give false.
        boolean ready = false;

        if (mutableQuestions != null) {
            for (MutableQuestion question : mutableQuestions) {
                if (question.isCompleted()) {
                    ready = true;
                    break;
                }
            }
        }
        if (mutableActivities != null) {
            for (MutableActivityType activityType : mutableActivities) {
                if (activityType.isCompleted()) {
                    ready = true;
                    break;
                }
            }
        }
        return ready;
    }

    /**
     * Checks whether the photo has ever been changed
     *
     * @return true if any change happened
     */
    public boolean isPhotoChanged() {
        // True if the flag is set, either list's size differs from the saved count, or any
        // question or activity reports a change. Once true, the loops keep it true.
        boolean isChanged = photoChanged;

        if (isChanged == false &&
            (originalQuestionsCount != mutableQuestions.size() ||
             originalActivitiesCount  != mutableActivities .size()))
        {
            isChanged = true;
        }

        if (mutableQuestions != null)
            for(MutableQuestion question: mutableQuestions)
            {
                if (isChanged || question.isQuestionChanged()) {
                    isChanged = true;
                } else
                    isChanged = false;
            }

        if (mutableActivities != null)
            for(MutableActivityType activityType: mutableActivities)
            {
                if (isChanged || activityType.isActivityChanged()) {
                    isChanged = true;
                } else
                    isChanged = false;
            }


        return isChanged;
    }

    public void setPhotoChanged() {
        this.photoChanged = true;
    }

    @Override
    protected Executor getExecutor() {
        // Each task runs on a new Thread; no threads are pooled or reused.
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                new Thread(command).start();
            }
        };
    }

    /**
     * Adds an interactive reading activity to the photo
     */
    public void addReadingActivity() {
        // Activities share the incrementalA counter and the "activity" prefix, so every activity
        // type draws from one naming sequence.
        String qPath = "activity" + (incrementalA++);
        while(new File(basePath + File.separator + qPath).exists())
            qPath = "activity" + (incrementalA++);
        MutableActivityType readingActivity = new MutableActivityType(basePath + File.separator + qPath);
        // A reading activity is read-only and set to advance, and the photo switches to the
        // reading engine.
        readingActivity.setReadingOnly(true);
        readingActivity.setAdvance(true);
        mutableActivities.add(readingActivity);
        setEngineType(Photo.EngineType.READING_ENGINE.getEngineTypeMarker());
    }
    /**
     * Adds puzzle activity to the photo
     */
    public void addPuzzleActivity() {

        String qPath = "activity" + (incrementalA++);
        while(new File(basePath + File.separator + qPath).exists())
            qPath = "activity" + (incrementalA++);

        // A puzzle activity uses the 3D style with easy and fun modes off, and the photo switches
        // to the puzzle engine.
        MutableActivityType puzzleActivity = new MutableActivityType(basePath + File.separator + qPath);
        puzzleActivity.setReadingOnly(false);
        puzzleActivity.setPuzzleMode(true);
        puzzleActivity.setPuzzleStyle(ActivityType.PuzzleStyle.STYLE_3D);
        puzzleActivity.setEasyMode(false);
        puzzleActivity.setFunMode(false);
        mutableActivities.add(puzzleActivity);
        setEngineType(Photo.EngineType.PUZZLE_ENGINE.getEngineTypeMarker());
    }

    /**
     * Adds open ended activity to the photo
     */
    public void addTextInputActivity() {

        String qPath = "activity" + (incrementalA++);
        while(new File(basePath + File.separator + qPath).exists())
            qPath = "activity" + (incrementalA++);
        // A text-input activity is not read-only and turns on text input mode, and the photo
        // switches to the text-input engine.
        MutableActivityType textInputActivity = new MutableActivityType(basePath + File.separator + qPath);
        textInputActivity.setReadingOnly(false);
        textInputActivity.setTextInputMode(true);
        mutableActivities.add(textInputActivity);
        setEngineType(Photo.EngineType.TEXT_INPUT_ENGINE.getEngineTypeMarker());
    }

    /**
     * Adds sound board activity to the photo
     */
    public void addSoundboardActivity() {

        String qPath = "activity" + (incrementalA++);
        while(new File(basePath + File.separator + qPath).exists())
            qPath = "activity" + (incrementalA++);
        // A sound board activity has puzzle, flat sound and fun sound modes all off, and the photo
        // switches to the sound board engine.
        MutableActivityType soundboardActivity = new MutableActivityType(basePath + File.separator + qPath);
        soundboardActivity.setReadingOnly(false);
        soundboardActivity.setPuzzleMode(false);
        soundboardActivity.setSoundFlatMode(false);
        soundboardActivity.setSoundFunMode(false);
        mutableActivities.add(soundboardActivity);
        setEngineType(Photo.EngineType.SOUNDBOARD_ENGINE.getEngineTypeMarker());
    }
}
