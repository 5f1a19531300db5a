/*
 * Holds a question being edited. It tracks whether anything changed, hands out fresh recording
 * file paths in the question's folder, writes the answer shape image and shape path plist there,
 * and turns the question into a property map. The recording callbacks, setPoints and a successful
 * image save set questionChanged, and save clears it. save writes the shape path when points exist
 * and fills any missing recording path with an unused one. It then deletes every other file in the
 * folder whose name ends in aac, so the recordings to keep must be set before it runs.
 */
package com.alvovan.lib.repository.model.mutable;

import android.graphics.Bitmap;
import android.util.Log;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.repository.model.loader.PlistKeys;
import com.alvovan.lib.utils.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

/**
 * Mutable {@link Question}: its files (recordings, answer shape path and image) live in its own folder.
 */
public class MutableQuestion extends Question {
    private static final String AUDIO_EXTENSION = "aac";
    private static final String SHAPE_PATH = "shapePath.plist";

    /**
     * Shared by the three prefixes and only ever increased, so one instance never hands out the
     * same name twice; it restarts at 0 for each instance, which the exists check covers.
     */
    private int recordingIndex = 0;
    private boolean questionChanged = false;

    /**
     * Converts a loaded {@link Question}. Its file paths are absolute; its folder is the one
     * holding its answer shape image.
     */
    public MutableQuestion(Question question) {
        name = question.getName();
        points = question.getPoints();
        shapePath = question.getShapePath();
        shapeImagePath = question.getShapeImagePath();
        questionsRecordingPath = question.getQuestionsRecordingPath();
        answerRecordingPath = question.getAnswerRecordingPath();
        wrongRecordingPath = question.getWrongRecordingPath();
        date = question.getDate();
        order = question.getOrder();
        // The folder is the shape image's parent directory, so the loaded question must have a
        // shape image path; new File(null) throws NullPointerException.
        mFolderPath = new File(shapeImagePath).getParent();
    }

    /**
     * A new question starts as changed so it is saved even if nothing is recorded; mkdirs creates
     * the folder and any missing parents.
     */
    public MutableQuestion(String basePath) {
        mFolderPath = basePath;
        new File(basePath).mkdirs();
        questionChanged = true;
    }

    String getBasePath() {
        return mFolderPath;
    }

    public boolean isQuestionChanged() {
        return questionChanged;
    }

    @Override
    public void setPoints(List<Point> points) {
        super.setPoints(points);
        questionChanged = true;
    }

    public String getFutureQuestionRecordingPath() {
        return getFutureRecordingPath("question_");
    }

    public String getFutureAnswerRecordingPath() {
        return getFutureRecordingPath("answer_");
    }

    public String getFutureWrongAnswerRecordingPath() {
        return getFutureRecordingPath("wrong_");
    }

    // a new file each time: a cancelled recording deletes its file, the current one must survive it
    private String getFutureRecordingPath(String prefix) {
        String path;
        do {
            // Example: with recordingIndex 0 and question_0.aac already on disk, the first pass
            // builds question_0.aac, finds it exists, and the second returns question_1.aac,
            // leaving the index at 2.
            path = mFolderPath + File.separator + prefix + recordingIndex++ + "." + AUDIO_EXTENSION;
        } while (new File(path).exists());
        return path;
    }

    public void questionRecordedSuccesfully(String path) {
        questionsRecordingPath = path;
        questionChanged = true;
    }

    public void answerRecordedSuccesfully(String path) {
        answerRecordingPath = path;
        questionChanged = true;
    }

    public void wrongAnswerRecordedSuccesfully(String path) {
        wrongRecordingPath = path;
        questionChanged = true;
    }

    public void saveShapeImage(Bitmap shapeBitmap) {
        if (shapeBitmap != null) {
            // A fixed file name, so each save overwrites the previous image.
            String path = mFolderPath + File.separator + "shapeImg." + Settings.getOpacityImageExtension();
            try {
                FileOutputStream out = new FileOutputStream(path);
                shapeBitmap.compress(Settings.getOpacityCompressFormat(), 100, out);
                out.close();
                shapeImagePath = path;
                questionChanged = true;
            } catch (IOException e) {
                // On failure shapeImagePath and the change flag stay as they were.
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the answer shape path and removes unused recordings
     *
     * @return the question as a map of its properties, as GameXmlRepresentation reads it
     */
    public Map<String, Object> save() {
        // Without points the existing shapePath is kept as it is.
        if (points != null) {
            shapePath = saveShapePath();
        }
        // A missing recording gets an unused path so the map always has all three keys; no file
        // exists at that path yet, and it also shields nothing from removeUnusedFiles.
        questionsRecordingPath = questionsRecordingPath != null ? questionsRecordingPath : getFutureQuestionRecordingPath();
        answerRecordingPath = answerRecordingPath != null ? answerRecordingPath : getFutureAnswerRecordingPath();
        wrongRecordingPath = wrongRecordingPath != null ? wrongRecordingPath : getFutureWrongAnswerRecordingPath();
        // Runs only after the three paths are final, so exactly those audio files survive.
        removeUnusedFiles();

        Map<String, Object> result = new HashMap<>();
        result.put(PlistKeys.Question.MANAGED_OBJECT_NAME_KEY, "Question");
        if (name != null) {
            result.put(PlistKeys.Question.NAME_KEY, name);
        }
        result.put(PlistKeys.Question.FOLDER_PATH_KEY, mFolderPath);
        if (shapePath != null) {
            result.put(PlistKeys.Question.FILE_PATH_SHAPE_KEY, shapePath);
        }
        if (shapeImagePath != null) {
            result.put(PlistKeys.Question.FILE_PATH_SHAPE_IMAGE_KEY, shapeImagePath);
        }
        result.put(PlistKeys.Question.FILE_PATH_QUESTION_RECORDING_KEY, questionsRecordingPath);
        result.put(PlistKeys.Question.FILE_PATH_ANSWER_RECORDING_KEY, answerRecordingPath);
        result.put(PlistKeys.Question.FILE_PATH_WRONG_RECORDING_KEY, wrongRecordingPath);
        // The field itself stays null; only the map gets the current time.
        result.put(PlistKeys.Question.DATE_KEY, date != null ? date : new Date());
        result.put(PlistKeys.Question.IS_READY_KEY, isCompleted() ? 1 : 0);
        // Play statistics start at zero in every map this method returns.
        result.put(PlistKeys.Question.CORRECT_ANSWERS_KEY, 0);
        result.put(PlistKeys.Question.WRONG_ANSWERS_KEY, 0);
        result.put(PlistKeys.Question.PLAY_COUNT_KEY, 0);

        questionChanged = false;
        return result;
    }

    /** Same format as MutableShape's path: type and little-endian float pairs (point, control points). */
    private String saveShapePath() {
        // Fixed name: each save replaces the previous shape path file.
        String path = mFolderPath + File.separator + SHAPE_PATH;
        List<Object> pathElements = new ArrayList<>();
        // Written as a plain true entry before the dicts; PointsFastLoadFromXml looks only at
        // dict, key, integer and data tags, so it skips it.
        pathElements.add(true);
        for (Point p : points) {
            int pairs;
            // Move and line points store one x, y pair (8 bytes); quad and cubic points store the
            // point and two control points (3 pairs, 24 bytes); any other type, a close included,
            // is dropped here, and a single close is appended after the loop.
            if (p.getType() == Point.POINT_MOVE_TO || p.getType() == Point.POINT_LINE_TO) {
                pairs = 1;
            } else if (p.getType() == Point.POINT_QUAD_TO || p.getType() == Point.POINT_CUBE_TO) {
                pairs = 3;
            } else {
                continue;
            }
            float[] values = {p.getX(), p.getY(), p.getCP1X(), p.getCP1Y(), p.getCP2X(), p.getCP2Y()};
            byte[] bytes = new byte[4 * 2 * pairs];
            for (int i = 0; i < 2 * pairs; i++) {
                // Float i goes at byte offset 4 * i, so pair k starts at 8 * k.
                MutableShape.enc_ufloat32be(values[i], bytes, 4 * i);
            }
            pathElements.add(pathElement(p.getType(), bytes));
        }
        // Eight zero bytes, so the loader's 8-byte minimum accepts it and reads a close point at
        // 0, 0.
        pathElements.add(pathElement(Point.POINT_CLOSE, new byte[4 * 2]));
        try {
            Plist.storeObject(pathElements, path);
        } catch (IOException e) {
            Log.e("MutableQuestion", "can't save " + path, e);
            // When writing fails, the previous path (possibly null) is kept, so the map points at
            // the last file that was saved.
            return shapePath;
        }
        return path;
    }

    private static Map<String, Object> pathElement(int type, byte[] points) {
        Map<String, Object> element = new HashMap<>();
        element.put(PlistKeys.Path.TYPE_KEY, type);
        element.put(PlistKeys.Path.POINTS_KEY, points);
        return element;
    }

    private void removeUnusedFiles() {
        // listFiles gives null when the folder is missing or unreadable; nothing is deleted then.
        File[] files = new File(mFolderPath).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String path = file.getAbsolutePath();
            // Compares absolute paths ignoring case; a file ending in aac that is none of the
            // three current recordings is deleted, whatever its prefix.
            if (path.endsWith(AUDIO_EXTENSION) && !path.equalsIgnoreCase(questionsRecordingPath)
                    && !path.equalsIgnoreCase(answerRecordingPath) && !path.equalsIgnoreCase(wrongRecordingPath)) {
                file.delete();
            }
        }
    }
}
