package com.alvovan.lib.common;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks colours that go with a picture, the way iTunes shows an album: the background colour is
 * the most common colour of the picture's left edge, the primary colour is the most common colour
 * of the picture that stands out against that background.
 */
public class ColorArt {

    private static final int ANALYZED_SIZE = 120;
    // colours with fewer pixels than this part of the picture are ignored
    private static final float MIN_COLOR_SHARE = 0.01f;
    // luminance contrast ratio the primary colour needs against the background
    private static final double MIN_CONTRAST = 1.6;

    private int mBackgroundColor;
    private int mPrimaryColor;

    public ColorArt(Bitmap bitmap) {
        float scale = Math.min(1f, (float) ANALYZED_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        if (scaled != bitmap) {
            scaled.recycle();
        }

        int[] edge = new int[height];
        for (int y = 0; y < height; y++) {
            edge[y] = pixels[y * width];
        }
        mBackgroundColor = sortedByCount(edge).get(0);
        mPrimaryColor = findPrimaryColor(pixels);
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    private int findPrimaryColor(int[] pixels) {
        int minCount = Math.round(pixels.length * MIN_COLOR_SHARE);
        final Map<Integer, Integer> counts = count(pixels);
        for (int color : sortedByCount(counts)) {
            if (counts.get(color) < minCount) {
                break;
            }
            if (contrast(color, mBackgroundColor) >= MIN_CONTRAST) {
                return color;
            }
        }
        return luminance(mBackgroundColor) < 0.5 ? Color.WHITE : Color.BLACK;
    }

    private static List<Integer> sortedByCount(int[] pixels) {
        return sortedByCount(count(pixels));
    }

    private static List<Integer> sortedByCount(final Map<Integer, Integer> counts) {
        List<Integer> colors = new ArrayList<Integer>(counts.keySet());
        Collections.sort(colors, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return counts.get(b) - counts.get(a);
            }
        });
        return colors;
    }

    /**
     * Counts the pixels per colour, with similar colours (same upper 4 bits per channel) merged.
     */
    private static Map<Integer, Integer> count(int[] pixels) {
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        for (int pixel : pixels) {
            int color = (pixel & 0xF0F0F0) | 0xFF080808;
            Integer old = counts.get(color);
            counts.put(color, old == null ? 1 : old + 1);
        }
        return counts;
    }

    private static double luminance(int color) {
        return (0.2126 * Color.red(color) + 0.7152 * Color.green(color) + 0.0722 * Color.blue(color)) / 255;
    }

    private static double contrast(int a, int b) {
        double la = luminance(a);
        double lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }
}
