package com.alvovan.lib.repository.model;

import android.util.Log;

/**
 * Point of a shape path. The type is the path element type stored in the shape plists
 * (the values of CGPathElementType); quad and cubic curves also carry control points.
 * Points with type -1 are plain coordinates (bounding box corners, touches).
 */
public class Point {

    public static final int POINT_MOVE_TO = 0;
    public static final int POINT_LINE_TO = 1;
    public static final int POINT_QUAD_TO = 2;
    public static final int POINT_CUBE_TO = 3;
    public static final int POINT_CLOSE = 4;

    private int mType;
    private float mX;
    private float mY;
    private float mCP1X;
    private float mCP1Y;
    private float mCP2X;
    private float mCP2Y;

    public Point() {
        this(-1, 0f, 0f);
    }

    public Point(float x, float y) {
        this(-1, x, y);
    }

    public Point(int type, float x, float y) {
        mType = type;
        mX = x;
        mY = y;
    }

    public Point(int type, float x, float y, float cp1X, float cp1Y, float cp2X, float cp2Y) {
        this(type, x, y);
        mCP1X = cp1X;
        mCP1Y = cp1Y;
        mCP2X = cp2X;
        mCP2Y = cp2Y;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public float getX() {
        return mX;
    }

    public void setX(float x) {
        mX = x;
    }

    public float getY() {
        return mY;
    }

    public void setY(float y) {
        mY = y;
    }

    public int getIntX() {
        return Math.round(mX);
    }

    public int getIntY() {
        return Math.round(mY);
    }

    public float getCP1X() {
        return mCP1X;
    }

    public float getCP1Y() {
        return mCP1Y;
    }

    public float getCP2X() {
        return mCP2X;
    }

    public float getCP2Y() {
        return mCP2Y;
    }

    /** Takes the smaller coordinates; a point of type -1 is not set yet and takes them as they are. */
    public void recalculateAsTopLeftPoint(int x, int y) {
        if (mType == -1) {
            set(x, y);
        } else {
            mX = Math.min(mX, x);
            mY = Math.min(mY, y);
        }
    }

    /** Takes the bigger coordinates; a point of type -1 is not set yet and takes them as they are. */
    public void recalculateAsBottomRightPoint(int x, int y) {
        if (mType == -1) {
            set(x, y);
        } else {
            mX = Math.max(mX, x);
            mY = Math.max(mY, y);
        }
    }

    private void set(int x, int y) {
        mX = x;
        mY = y;
        mType = POINT_MOVE_TO;
    }

    public void printToLog() {
        Log.d("Point", toString());
    }

    @Override
    public String toString() {
        return "Point{type=" + mType + ", x=" + mX + ", y=" + mY + ", cp1=(" + mCP1X + ", " + mCP1Y
                + "), cp2=(" + mCP2X + ", " + mCP2Y + ")}";
    }
}
