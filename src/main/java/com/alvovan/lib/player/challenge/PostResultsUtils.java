/*
 * Builds a JSON score report for a finished game from a ScoreCounter. The report has top-level
 * fields (version, store id, timestamp, time spent, question count) and a "slides" map. That map
 * is keyed by slide image path, then by action folder, and each action holds a list of per-shape
 * results. createScoreResultsString drives the work and calls createSlidesMap, which takes shape
 * results from the counter's ShapeState records via getShapeStateForShape and reads Question
 * counters directly. Building the report also clears each action's completeness status and resets
 * each question's counters.
 */
package com.alvovan.lib.player.challenge;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.alvovan.lib.player.ScoreCounter;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PostResultsUtils {
    
    /**
     * Returns the report as JSON, or null if any step throws, because theResultString is assigned
     * only after Gson succeeds. addAdditionalGameResultInfo runs last, just before serialization,
     * so whatever the counter puts into the map is included.
     */
    public static String createScoreResultsString(ScoreCounter theScoreCounter, Context context) {
        String theResultString = null;
        try {
            HashMap<String, Object> theResultsMap = new HashMap<>();
            // A null metaInfo throws here; the exception is caught below and the method returns
            // null.
            theResultsMap.put("version", theScoreCounter.getGame().metaInfo.getVersion());
            theResultsMap.put("albumStoreId", getAlbumId(theScoreCounter));
            // Whole-second timestamp in the device's default time zone.
            theResultsMap.put("date", getPlistFormatDate());
            theResultsMap.put("totalTimeSpent", theScoreCounter.getTotalTimeSpent());
            theResultsMap.put("totalQuestions", theScoreCounter.getGame().getScoreQuestionsCount());

            GameMetaInfo theGameMetaInfo = theScoreCounter.getGame().metaInfo;
            if (theGameMetaInfo != null) {
                // isEdited is written only when true, so an unedited game has no such key rather
                // than a false value.
                if (theGameMetaInfo.editedButNotUploaded)
                    theResultsMap.put("isEdited", theGameMetaInfo.editedButNotUploaded);
            }

            theResultsMap.put("slides", createSlidesMap(theScoreCounter, context));

            theScoreCounter.addAdditionalGameResultInfo(theResultsMap);

            Gson theGson = new Gson();
            theResultString = theGson.toJson(theResultsMap);
            Log.i("ChallengeUtils", "Score result string: " + theResultString);
        } catch (Exception exc) {
            Log.e("AlvoVanResult", "createScoreResultsString exception: " + exc.getMessage());
        }

        return theResultString;
    }

    /**
     * Maps each ready photo's relative image path to its engineType marker, thumbnail path and an
     * "activities" map keyed by action folder. Slides with the same relative image path overwrite
     * each other, and so do actions with the same folder.
     */
    private static HashMap<String, Object> createSlidesMap(ScoreCounter theScoreCounter, Context context) {
        // String.replace removes every occurrence of this prefix, not only a leading one. For
        // example, prefix "/g" turns "/g/img/1.png" into "/img/1.png".
        String thePathPrefix = theScoreCounter.getGame().getPath();
        HashMap<String, Object> theSlidesMap = new HashMap<>();
        List<? extends Photo> theSlides = theScoreCounter.getGame().getAlbum().getReadyPhotos();
        for (Photo slide : theSlides) {
            HashMap<String, Object> theImageMap = new HashMap<>();
            // Only consulted in the last branch below: puzzle or text-input actions and Question
            // actions are handled first even on a soundboard slide.
            boolean isSoundboardSlide = slide.getEngineType() == Photo.EngineType.SOUNDBOARD_ENGINE;
            theImageMap.put("engineType", slide.getEngineType().getEngineTypeMarker());

            String theImageThumbPath = slide.getThumbImagePath().replace(thePathPrefix, "");
            theImageMap.put("filePathThumb", theImageThumbPath);
            HashMap<String, Object> theActionsMap = new HashMap<>();
            for (Action theCurrAction : slide.getActions()) {
                HashMap<String, Object> theActionMap = new HashMap<>();
                
                String theActionFolder = null;
                if (theCurrAction.getFolderPath() != null) {
                    theActionFolder = theCurrAction.getFolderPath().replace(thePathPrefix, "");
                }
                
                if (theActionFolder != null) {
                    theActionMap.put("folderPath", theActionFolder);
                }
                // Reported duration is that of the action's intro recording.
                theActionMap.put("duration", Utils.getSoundDuration(context, theCurrAction.getIntroRecordingPath()));
                theActionMap.put("timeSpent", theScoreCounter.getScondsByAction(theCurrAction));

                ArrayList<HashMap<String, Object>> theShapes = new ArrayList<>();
                // Starts from the action's own flag. Each branch below replaces it, but a puzzle
                // action with a null or empty shape list keeps this value.
                boolean theActionCompleted = theCurrAction.isActionCompleted();
                if (theCurrAction.isPuzzleMode() || theCurrAction.isInTextInputMode()) {
                    boolean allShapesTapped = true;
                    List<? extends Shape> shapes = theCurrAction.getReadyShapes();
                    if (shapes != null) {
                        for (int i = 0; i < shapes.size(); i++) {
                            Shape shape = shapes.get(i);
                            HashMap<String, Object> theShapesMap = new HashMap<>();

                            ShapeState theShapeState = getShapeStateForShape(theScoreCounter, shape);
                            // A shape with no recorded state is reported from a fresh ShapeState
                            // built from the shape.
                            if (theShapeState == null) {
                                theShapeState = new ShapeState(shape);
                            }

                            String theSrcPath = shape.getFilePathThumb().replace(thePathPrefix, "");
                            theShapesMap.put("filePathThumb", theSrcPath);
                            theShapesMap.put("duration1", theShapeState.calculateSound1Duration(context));
                            theShapesMap.put("duration2", theShapeState.calculateSound2Duration(context));
                            theShapesMap.put("tapped", theShapeState.isAnswered() ? 1 : 0);
                            theShapesMap.put("correct", theShapeState.isAnsweredRight() ? 1 : 0);
                            theShapesMap.put("mistakes", theShapeState.getMistakesCount());

                            if (theCurrAction.isInTextInputMode()) {
                                theShapesMap.put("mistakes_data", theShapeState.getTextInputMistakesArray());
                                theShapesMap.put("correct_data", theShapeState.getTextInputCorrectAnswer());
                                // Text input overrides "tapped": it is 1 when either a correct
                                // answer or a mistakes array is present. For example, one wrong
                                // entry and no correct answer gives 1.
                                theShapesMap.put("tapped", ((theShapeState.getTextInputCorrectAnswer() == null)
                                        && (theShapeState.getTextInputMistakesArray() == null)) ? 0 : 1);
                            }

                            allShapesTapped = allShapesTapped && theShapeState.isAnswered();
                            // The first shape replaces the action's flag, and later shapes AND
                            // into it, so completed means every shape was answered right. For
                            // example, right then wrong gives false.
                            if (i == 0) {
                                theActionCompleted = theShapeState.isAnsweredRight();
                            } else {
                                theActionCompleted = theActionCompleted && theShapeState.isAnsweredRight();
                            }
                            theShapes.add(theShapesMap);
                        }
                    }
                } else if (theCurrAction instanceof Question) {
                    Question theQuestion = (Question) theCurrAction;
                    HashMap<String, Object> theShapesMap = new HashMap<>();
                    String theSrcPath = theQuestion.getShapeImagePath().replace(thePathPrefix, "");
                    theShapesMap.put("filePathThumb", theSrcPath);
                    theShapesMap.put("duration1", Utils.getSoundDuration(context, theQuestion.getAudioRightAnswerPath()));
                    theShapesMap.put("duration2", Utils.getSoundDuration(context, theQuestion.getAudioWrongAnswerPath()));
                    // Unlike shape results, these are counts rather than 0/1 flags.
                    theShapesMap.put("tapped", theQuestion.getTapsCounter());
                    theShapesMap.put("correct", theQuestion.getAnswersCounter());
                    theShapesMap.put("mistakes", theQuestion.getMistakesCounter());

                    // Completed needs at least one right answer as well as the question's own
                    // completion flag.
                    theActionCompleted = theQuestion.getAnswersCounter() != 0 && theQuestion.isCompleted();
                    theShapes.add(theShapesMap);
                    // Counters are reset only after being read into the map, so the next report
                    // counts from zero.
                    theQuestion.resetCounters();
                } else if (isSoundboardSlide) {
                    List<? extends Shape> shapes = theCurrAction.getReadyShapes();
                    if (shapes != null) {
                        for (int i = 0; i < shapes.size(); i++) {
                            Shape shape = shapes.get(i);
                            HashMap<String, Object> theShapesMap = new HashMap<>();
                            ShapeState theShapeState = getShapeStateForShape(theScoreCounter, shape);
                            if (theShapeState == null) {
                                theShapeState = new ShapeState(shape);
                            }

                            if (i == 0) {
                                // Soundboard actions count as completed when every shape has at
                                // least one correct tap. For example, correct taps of 2 and 0 give
                                // false.
                                theActionCompleted = theShapeState.getCorrectTapsCount() > 0;
                            } else {
                                theActionCompleted = theActionCompleted && (theShapeState.getCorrectTapsCount() > 0);
                            }
                            String theSrcPath = shape.getFilePathThumb().replace(thePathPrefix, "");
                            theShapesMap.put("filePathThumb", theSrcPath);
                            theShapesMap.put("tapped", theShapeState.getTapsCount());
                            theShapesMap.put("correct", theShapeState.getCorrectTapsCount());
                            theShapes.add(theShapesMap);
                        }
                    }
                }
                theActionMap.put("completed", theActionCompleted);
                theActionMap.put("shapes", theShapes);

                // Actions without a folder are still evaluated, and their counters and status are
                // cleared, but they do not appear in the activities map.
                if (theActionFolder != null) {
                    theActionsMap.put(theActionFolder, theActionMap);
                }
                // Cleared only after theActionCompleted has captured the status for this report.
                theCurrAction.clearCompletenessStatus();
            }
            theImageMap.put("activities", theActionsMap);

            String theImagePath = slide.getImagePath().replace(thePathPrefix, "");
            theSlidesMap.put(theImagePath, theImageMap);
        }
        
        return theSlidesMap;
    }
    
    /**
     * Formats the current moment with a fixed English locale, so the text does not vary with the
     * device language.
     */
    public static String getPlistFormatDate(){
        SimpleDateFormat theDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en"));
        
        return theDateFormat.format(new Date());
    }
    
    /**
     * Parses the store id as a double and rounds it, e.g. "12.6" gives 13. Input that cannot be
     * parsed is caught and yields null.
     */
    private static Long getAlbumId(ScoreCounter theScoreCounter) {
        Long theLongId = null;
        try {
            Double theDoubleId = Double.parseDouble(theScoreCounter.getAlbumStoreId());
            theLongId = Math.round(theDoubleId);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return theLongId;
    }
    
    /**
     * Linear search over the counter's states, comparing shape keys case-insensitively. The first
     * match wins, and null means the shape has no recorded state.
     */
    protected static ShapeState getShapeStateForShape(ScoreCounter theScoreCounter, Shape shape) {
        String theShapeKey = ScoreCounter.keyForShape(shape);
        ShapeState theShapeState = null;
        for (ShapeState stat : theScoreCounter.getShapeStates()) {
            String theStatRegionId = ScoreCounter.keyForShape(stat.getShape());
            if (theShapeKey.equalsIgnoreCase(theStatRegionId)) {
                theShapeState = stat;
                break;
            }
        }
        
        return theShapeState;
    }
}
