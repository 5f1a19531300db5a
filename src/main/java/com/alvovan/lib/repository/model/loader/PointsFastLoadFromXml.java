/*
 * Reads shape path plists with a pull parser into lists of points, either for a question's answer
 * shape or for each shape of an activity. Both public methods go through loadPoints. It scans tag
 * events and remembers the text of the last key tag. For each dict it collects a type and a
 * Base64-decoded data block, and when the dict closes with both present it builds a point with
 * toPoint. A read or parse failure gives null: the activity loop then leaves that shape's points
 * as they were, while the question method passes the null on.
 */
package com.alvovan.lib.repository.model.loader;

import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.repository.model.Shape;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Streams a shape path plist (an array of dicts {type: integer, points: data}) into points, without
 * building the whole plist in memory. The data holds little-endian float pairs: the point, then the
 * control points of a curve (as MutableShape writes them).
 */
public class PointsFastLoadFromXml {

    private static final String TAG = PointsFastLoadFromXml.class.getSimpleName();

    /**
     * Null when the shape path file can't be read or parsed; an empty list when the file holds no
     * dict with both a type and at least 8 bytes of data.
     */
    public List<Point> fastLoadInfoFromQuestion(Question question) {
        return loadPoints(question.getShapePath());
    }

    public void fastLoadInfoFromActivity(ActivityType activity) {
        for (Shape shape : activity.getShapes()) {
            List<Point> points = loadPoints(shape.getFilePath());
            // A null result (unreadable file) keeps whatever points the shape already had, rather
            // than clearing them.
            if (points != null) {
                shape.setPoints(points);
            }
        }
    }

    /** The points of the plist at path, or null when it can't be read. */
    private List<Point> loadPoints(String path) {
        Log.d(TAG, "Loading points plist " + path);
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(path));
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                List<Point> points = new ArrayList<Point>();
                // Not reset at a dict start: an integer or data tag is matched against the most
                // recent key text, which in a plist dict is the key just before the value.
                String key = null;
                Integer type = null;
                byte[] data = null;
                // Any tag outside the four names is skipped, so plist wrappers and the leading
                // true element that MutableQuestion writes fall through without effect.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        // Each dict begins a new path element, so the previous element's type and
                        // data are cleared; a dict missing either field adds no point instead of
                        // reusing old values.
                        if ("dict".equals(tag)) {
                            type = null;
                            data = null;
                        } else if ("key".equals(tag)) {
                            key = parser.nextText();
                        } else if ("integer".equals(tag) && PlistKeys.Path.TYPE_KEY.equals(key)) {
                            type = Integer.valueOf(parser.nextText().trim());
                        } else if ("data".equals(tag) && PlistKeys.Path.POINTS_KEY.equals(key)) {
                            // DEFAULT decoding accepts the line breaks and indentation a plist
                            // puts inside its data text.
                            data = Base64.decode(parser.nextText(), Base64.DEFAULT);
                        }
                    } else if (event == XmlPullParser.END_TAG && "dict".equals(parser.getName())) {
                        // at least one x, y pair
                        if (type != null && data != null && data.length >= 8) {
                            points.add(toPoint(type, data));
                        }
                    }
                }
                return points;
            } finally {
                // Closes the file even when parsing throws; the exception then reaches the catch
                // below.
                in.close();
            }
        } catch (IOException | XmlPullParserException e) {
            Log.e(TAG, "path: " + path + " Error: " + e);
            return null;
        }
    }

    /**
     * Reads whole little-endian floats in the order x, y, cp1x, cp1y, cp2x, cp2y; missing values
     * stay 0. Example: 8 bytes give x and y with control points at 0; 24 bytes fill all six; 13
     * bytes give x, y and cp1x, and the last byte is ignored.
     */
    private static Point toPoint(int type, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        float[] values = new float[6];
        for (int i = 0; i < values.length && buffer.remaining() >= 4; i++) {
            values[i] = buffer.getFloat();
        }
        return new Point(type, values[0], values[1], values[2], values[3], values[4], values[5]);
    }
}
