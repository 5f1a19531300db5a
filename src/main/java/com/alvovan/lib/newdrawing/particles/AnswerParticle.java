package com.alvovan.lib.newdrawing.particles;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Short-lived particle that drifts slightly up and to the right from near the given point while tilting
 */
public class AnswerParticle extends Particle {

    /**
     * Starts 0–9 px right of and below (x, y), then moves 10 px right and 10 px up.
     */
    public AnswerParticle(Bitmap bitmap, Context context, int x, int y) {
        super(bitmap, context);
        startX = (int)(Math.random() * 10.0) + x;
        startY = (int)(Math.random() * 10.0) + y;
        finishX = startX + 10;
        finishY = startY - 10;

        startDegree = 0f;
        // Tilts counter-clockwise by 30 degrees over the particle's 0.7 time.
        finishDegree = -30f;
    }

    @Override
    public float getTime() {
        return 0.7f;
    }
}
