/*
 * Editable shape that tracks whether it was edited and saves itself into its folder. Constructors
 * and setters raise shapeChanged. save() writes the outline plist, builds the extended-info plist,
 * deletes stray aac files, writes a scaled thumbnail, fills in missing recording paths, returns a
 * key/value map and clears the flag. The transform array keeps its translation at indices 4 and 5,
 * which setTranslate writes and the extended info stores as JSON.
 */
package com.alvovan.lib.repository.model.mutable;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.immersion.content.Log;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.utils.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import xmlwise.Plist;

public class MutableShape extends Shape {
    private static final String AUDIO_EXTENSION = "aac";
    private static final String SHAPE_PATH = "shapePath.plist";

    int incrementalIndex = 0;
    private boolean shapeChanged = false;
    int recordingIndex = 0;

    /**
     * Takes each field from the given shape through its getters. shapeChanged stays false, so an
     * unedited copy reports no change.
     */
    public MutableShape(Shape shape) {
        this.mFolderPath = shape.getFolderPath();
        this.mFilePath = shape.getFilePath();
        this.mFilePathRecording1 = shape.getFilePathFirstRecording();
        this.mFilePathRecording2 = shape.getFilePathSecondRecording();
        this.mFilePathThumb = shape.getFilePathThumb();
        this.mOrder = shape.getOrder();

        this.mFlat = shape.isFlat();
        this.mPoints = shape.getPoints();
        this.mParsedTransform = shape.getParsedTransform();

        this.mLinkToPhoto = shape.getLinkedPhoto();
        this.mTooltipText = shape.getTooltipText();
        this.mExtendedInfo = shape.getExtendedInfo();
        this.mTextInputAnswers = shape.getTextInputAnswers();
    }

    /**
     * Creates the folder and any missing parents before anything is saved into it. The shape is
     * marked changed, so a new shape always needs a save.
     */
    public MutableShape(String basePath, ArrayList<Point> points) {
        mFolderPath = basePath;
        new File(basePath).mkdirs();
        setPoints(points);
        shapeChanged = true;
    }

    /**
     * Indices 0 to 3 get identity values, and 4 and 5 get a translation of 50 per axis; signX -1
     * with signY 1 gives (-50, 50).
     */
    public void initParsedTransform(int signX, int signY) {
        mParsedTransform = new Float[]{1f, 0f, 0f, 1f, signX * 50f, signY * 50f};
    }

    public void setTranslate(float translateX, float translateY) {
        if (mParsedTransform == null) {
            initParsedTransform(1, 1);
        }
        mParsedTransform[4] = translateX;
        mParsedTransform[5] = translateY;
        shapeChanged = true;
    }

    @Override
    public boolean equals(Object o) {
        final boolean areEqual;
        // Only another MutableShape can be equal, and only by folder path; all other fields are
        // ignored.
        if (!(o instanceof MutableShape)) {
            areEqual = false;
        } else {
            Shape other = (Shape) o;
            areEqual = other.getFolderPath().equals(getFolderPath());
        }
        return areEqual;
    }

    public void audioRecordedSuccessfully(String path) {
        mFilePathRecording1 = path;

        shapeChanged = true;
    }

    public String getFutureRecordingPath() {
        // The counter is post-incremented: on a fresh instance two calls give record1_0.aac and
        // then record1_1.aac inside the folder. No file is created.
        return mFolderPath + File.separator + "record1_" + recordingIndex++ + "." + AUDIO_EXTENSION;
    }

    public boolean isShapeChanged() {
        return shapeChanged;
    }

    public Map<String, Object> save() {
        //save shape path
        mFilePath = saveShapePath();

        //generateExtendedInfo
        mExtendedInfo = generateExtendedInfo();

        //delete all aac files except the current recordings
        removeUnusedFiles();

        Map<String, Object> result = new HashMap<>();
        result.put("ManagedObjectName", "Shape");
        result.put("folderPath", mFolderPath);
        result.put("extendedInfo", mExtendedInfo.getBytes(Charset.forName("UTF-8")));
        result.put("filePathThumb", getShapeThumbFile());
        result.put("filePath", mFilePath);

        saveShapeThumbImage(mShapeBitmap);

        // A missing recording path gets a freshly generated name, using one counter value each.
        mFilePathRecording1 = mFilePathRecording1 != null ? mFilePathRecording1 : getFutureRecordingPath();
        mFilePathRecording2 = mFilePathRecording2 != null ? mFilePathRecording2 : getFutureRecordingPath();

        result.put("filePathRecording1", mFilePathRecording1);
        result.put("filePathRecording2", mFilePathRecording2);

        shapeChanged = false;
        return result;
    }

    @NonNull
    private String getShapeThumbFile() {
        return mFolderPath + File.separator + "shapeImg." + Settings.getImageExtension();
    }

    public void saveShapeThumbImage(Bitmap shapeBitmap) {
        if (shapeBitmap != null) {
            try {
                FileOutputStream out = new FileOutputStream(getShapeThumbFile());
                // k is the integer divisor that brings the width close to 150 pixels. Width 600
                // gives k 4, so the thumbnail is 150 wide and a quarter as high. Widths below 150
                // give k 0 and widths 150 to 299 give k 1, and both keep the original size.
                int k = shapeBitmap.getWidth() / 150;
                Bitmap scaled = Bitmap.createScaledBitmap(shapeBitmap, 0 < k ? shapeBitmap.getWidth() / k : shapeBitmap.getWidth(), 0 < k ? shapeBitmap.getHeight() / k : shapeBitmap.getHeight(), true);
                scaled.compress(Settings.getOpacityCompressFormat(), 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String generateExtendedInfo() {
        // create the root Map
        Map<String, Object> extendedInfoDict = new HashMap<>();
        Gson gson = new Gson();
        extendedInfoDict.put("originTransform", gson.toJson(mParsedTransform));
        // A negative link index means no linked page, so the key is left out.
        if (mLinkToPhoto >= 0) {
            extendedInfoDict.put("linkToPage", mLinkToPhoto);
        }
        if (mTooltipText != null && mTooltipText.length() > 0) {
            extendedInfoDict.put("toolTipText", mTooltipText);
        }
        if (mTooltipText != null && mTooltipText.length() > 0) {
            extendedInfoDict.put("toolTipText", mTooltipText);
        }
        if (mTextInputAnswers != null && !mTextInputAnswers.isEmpty()) {
            extendedInfoDict.put("textAnswerArray", mTextInputAnswers);
        }

        String extendedInfo = Plist.toPlist(extendedInfoDict);
        Log.e("AlvoVanResult", "toPlist: " + extendedInfo);
        return extendedInfo;
    }

    /**
     * Writes the outline as a plist array: a leading true, one map per move, line or curve point,
     * then a close entry. Returns the path, or null when there are no points or writing fails;
     * save() then stores null as mFilePath.
     */
    private String saveShapePath() {
        String filePath = null;
        float k = 1;    // path scale
        if (mPoints != null) {
            try {
                String shapePath = mFolderPath + File.separator + SHAPE_PATH;
                ArrayList<Object> shapePathPritable = new ArrayList<>();
                shapePathPritable.add(true);
                for (Point p : getPoints()) {
                    Map<String, Object> newPoint;
                    // Move and line points keep only x and y in 8 bytes. One move and two lines
                    // give true, three maps and the close entry, five elements in all.
                    if (p.getType() == Point.POINT_MOVE_TO || p.getType() == Point.POINT_LINE_TO) {
                        newPoint = new HashMap<>();
                        newPoint.put("type", p.getType());
                        byte[] points = new byte[4 * 2];
                        int j = 0;
                        j += enc_ufloat32be(p.getX() * k, points, j);
                        j += enc_ufloat32be(p.getY() * k, points, j);

                        newPoint.put("points", points);
                    } else if (p.getType() == Point.POINT_QUAD_TO || p.getType() == Point.POINT_CUBE_TO) {
                        newPoint = new HashMap<>();
                        newPoint.put("type", p.getType());

                        byte[] points = new byte[4 * 2 * 3];
                        int j = 0;
                        j += enc_ufloat32be(p.getX() * k, points, j);
                        j += enc_ufloat32be(p.getY() * k, points, j);
                        j += enc_ufloat32be(p.getCP1X() * k, points, j);
                        j += enc_ufloat32be(p.getCP1Y() * k, points, j);
                        j += enc_ufloat32be(p.getCP2X() * k, points, j);
                        j += enc_ufloat32be(p.getCP2Y() * k, points, j);

                        newPoint.put("points", points);
                    } else {
                        continue;
                    }
                    shapePathPritable.add(newPoint);
                }

                // Every outline ends with a close entry whose 8 point bytes are zero.
                Map<String, Object> newPoint = new HashMap<>();
                newPoint.put("type", Point.POINT_CLOSE);
                newPoint.put("points", new byte[4 * 2]);
                shapePathPritable.add(newPoint);

                Plist.storeObject(shapePathPritable, shapePath);
                filePath = shapePath;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return filePath;
    }

    /**
     * Stores the float's raw IEEE 754 bits in four bytes from offs, least significant byte first.
     * It returns 4 so callers can advance their offset, and dest needs four free bytes there.
     */
    public static int enc_ufloat32be(float value, byte[] dest, int offs) {
        int i = Float.floatToIntBits(value);
        dest[offs++] = (byte) (0xFF & i);
        dest[offs++] = (byte) (0xFF & (i >> 8));
        dest[offs++] = (byte) (0xFF & (i >> 16));
        dest[offs] = (byte) (0xFF & (i >> 24));
        return 4;
    }

    /**
     * Deletes each folder file whose path ends in aac, unless its absolute path equals one of the
     * two recording paths, ignoring case. If the folder cannot be listed, listFiles returns null
     * and nothing is deleted.
     */
    private void removeUnusedFiles() {
        File dir = new File(mFolderPath);
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String path = file.getAbsolutePath();
            if (path.endsWith(AUDIO_EXTENSION)) {
                boolean deleteFirst = mFilePathRecording1 != null && path.equalsIgnoreCase(mFilePathRecording1) ? false : true;
                boolean deleteSecond = mFilePathRecording2 != null && path.equalsIgnoreCase(mFilePathRecording2) ? false : true;

                if (deleteFirst && deleteSecond) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Flags a change only when the index actually differs.
     */
    public void setLinkedPhoto(int selectedPhotoIndex) {
        if (mLinkToPhoto != selectedPhotoIndex) {
            shapeChanged = true;
        }
        mLinkToPhoto = selectedPhotoIndex;
    }

    @Override
    public void setTooltipText(String text) {
        // From null, only a non-empty text counts as a change; otherwise equals decides, so
        // replacing a text with null also counts. Passing null while the value is already null
        // flags nothing.
        if (mTooltipText != text && (mTooltipText == null ? text.length() > 0 : !mTooltipText.equals(text))) {
            shapeChanged = true;
        }
        mTooltipText = text;
    }
}
