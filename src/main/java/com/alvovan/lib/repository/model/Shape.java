/*
 * Holds one shape: its outline points, its image, recording and thumbnail file paths, and an XML
 * plist string of extra settings. setExtendedInfo parses that plist into a tooltip, a link target
 * photo and a transform array. Text-input answers are read from the same plist lazily on first use
 * and cached afterwards. Completeness rules differ by engine: puzzle, soundboard and text input
 * each have their own check.
 */
package com.alvovan.lib.repository.model;

import android.graphics.Bitmap;
import android.util.Pair;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * Base class that holds all data related to a shape
 */
public class Shape implements Comparable<Shape>{

    private final static String TAG = Shape.class.getSimpleName();
    protected static final String TOOLTIP_KEY = "toolTipText";
    protected static final String LINK_KEY = "linkToPage";
    protected static final String TRANSFORM_KEY = "originTransform";

    protected List<Point> mPoints;
    protected ArrayList<String> mTextInputAnswers;
    protected String mFilePath;
    protected String mFilePathRecording1;
    protected String mFilePathRecording2;
    protected String mFilePathThumb;
    protected String mExtendedInfo;
    /**
     * The plist from the last non-empty extended info, as a map from keys to values.
     */
    protected Map<String, Object> mParsedInfo;
    protected Float[] mParsedTransform;
    protected Integer mOrder;
    protected String mFolderPath;
    protected Bitmap mShapeBitmap;
    /**
     * -1 means the shape links to no photo; isCompletedForSoundboard treats any value of 0 or more
     * as a link.
     */
    protected int mLinkToPhoto = -1;
    protected boolean mFlat;
    protected String mTooltipText;

    public List<Point> getPoints() {
        return mPoints;
    }

    public void setPoints(List<Point> poits) {
        mPoints = poits;
    }

    public String getExtendedInfo() {
        return mExtendedInfo;
    }

    public Bitmap getShapeBitmap() {
        return mShapeBitmap;
    }

    public void setShapeBitmap(Bitmap shapeBitmap) {
        mShapeBitmap = shapeBitmap;
    }

    /**
     * Parse errors from Plist and Gson propagate to the caller. A null or empty string stores only
     * the raw value and keeps the tooltip, link and transform parsed earlier. The transform is a
     * JSON number array stored as a string inside the plist.
     */
    public void setExtendedInfo(String extendedInfo) throws Exception {
        mExtendedInfo = extendedInfo;
        if (extendedInfo != null && !extendedInfo.isEmpty()) {
            mParsedInfo = Plist.fromXml(mExtendedInfo);
            mTooltipText = (String)mParsedInfo.get(TOOLTIP_KEY);
            if (mParsedInfo != null && mParsedInfo.containsKey(LINK_KEY)) {
                mLinkToPhoto = ((Integer) mParsedInfo.get(LINK_KEY));
            }
            String transform = ((String) mParsedInfo.get(TRANSFORM_KEY));
            if (transform != null) {
                Gson gson = new Gson();
                mParsedTransform = gson.fromJson(transform, Float[].class);
            }


        }
    }

    public String getFilePath() {
        return mFilePath;
    }

    public int getLinkedPhoto() {
        return mLinkToPhoto;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }


    public String getFilePathFirstRecording() {
        return mFilePathRecording1;
    }

    public void setFilePathFirstRecording(String filePathRecording) {
        mFilePathRecording1 = filePathRecording;
    }

    public String getFilePathSecondRecording() {
        return mFilePathRecording2;
    }

    public void setFilePathSecondRecording(String filePathRecording) {
        mFilePathRecording2 = filePathRecording;
    }

    public String getFilePathThumb() {
        return mFilePathThumb;
    }

    public void setFilePathThumb(String filePathThumb) {
        mFilePathThumb = filePathThumb;
    }

    public String getFolderPath() {

        return mFolderPath;
    }

    public void setFolderPath(String folderPath) {
        mFolderPath = folderPath;
    }

    public Integer getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }
    /**
     * Gives 0 when this shape has no order or when both calls return the same Integer object.
     * Otherwise it compares the values, so order 2 against order 5 gives a negative result.
     */
    @Override
    public int compareTo(Shape another) {
        return getOrder() != another.getOrder() && getOrder() != null ? getOrder().compareTo(another.getOrder()) : 0;
    }
    public boolean isFlat() {
        return mFlat;
    }

    public void setFlat(boolean flat) {
        mFlat = flat;
    }

    /**
     * Uses the last two entries when the array has at least 3 elements. For example, [1, 0, 0, 1,
     * 12, 30] gives (12, 30); a missing or shorter array gives (0, 0).
     */
    public Pair<Float, Float> getTranslate() {
        return (mParsedTransform != null && mParsedTransform.length >= 3) ? new Pair<Float, Float>(mParsedTransform[mParsedTransform.length - 2],
                        mParsedTransform[mParsedTransform.length - 1]) : new Pair<Float, Float>(0F, 0F);
    }

    public Float[] getParsedTransform() {
        return mParsedTransform;
    }

    public boolean isCompletedforPuzzle() {
        return hasPoints();
    }

    /**
     * Needs points plus either an existing first recording or a link to a photo.
     */
    public boolean isCompletedForSoundboard() {
        return hasPoints() && (hasAudio() || mLinkToPhoto >= 0);
    }

    /**
     * Loads any answers already stored in the plist before adding one, so the earlier answers are
     * kept rather than replaced.
     */
    public void addTextInputAnswer(String answer) {
        if (mTextInputAnswers == null) {//not initialized yet
            mTextInputAnswers = getTextInputAnswers();
            if (mTextInputAnswers == null) {//no answers yet
                mTextInputAnswers = new ArrayList<String>();
            }
        }
        mTextInputAnswers.add(answer);
    }

    /**
     * Leaves an empty list in place, so later reads return it instead of parsing the plist again.
     */
    public void clearAnswers() {
        if (mTextInputAnswers != null) {
            mTextInputAnswers.clear();
        }
    }

    /**
     * Parses "textAnswerArray" only while the cache is null. A parse error is logged and leaves
     * the result null.
     */
    public ArrayList<String> getTextInputAnswers() {
        if (mTextInputAnswers != null) {
            return mTextInputAnswers;
        }
        String xmlinfo = getExtendedInfo();
        try {
            Map<String, Object> result = Plist.fromXml(xmlinfo);
            mTextInputAnswers = (ArrayList<String>) result.get("textAnswerArray");
        } catch (XmlParseException e) {
            e.printStackTrace();
        }

        return mTextInputAnswers;
    }

    /**
     * Needs points and at least one answer, loading the answers from the plist first if needed.
     */
    public boolean isCompletedForTextInput() {
        if (mTextInputAnswers == null) {
            getTextInputAnswers();
        }
        return hasPoints() && mTextInputAnswers != null && !mTextInputAnswers.isEmpty();
    }

    public boolean hasPoints() {
        return getPoints() != null && !getPoints().isEmpty();
    }

    /**
     * Looks at the first recording only, and only counts it if the file exists on disk.
     */
    public boolean hasAudio() {
        return mFilePathRecording1 != null && new File(mFilePathRecording1).exists();
    }


    public void setTooltipText(String tooltipText) {
        mTooltipText = tooltipText;
    }

    public String getTooltipText() {
        return mTooltipText;
    }
}
