package com.alvovan.lib.newdrawing.particles;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.Random;

/**
 * Particle which moves from border to border of the field and has its own random time of moving
 */
public class DirectMotionParticle extends Particle {
    /**
     * Pixels outside the field where off-screen start and finish points lie.
     */
    private static final int OFFSCREEN_OFFSET = 150;
    private static final int INSCREEN_MARGIN=50;
    private ParticleMovingDirection direction;
    private float time;

    /**
     * Constructor for creating Particle from resource
     */
    public DirectMotionParticle(int imageResource, Context context) {
        super(imageResource, context);
        // nextInt(10) + 5 gives a whole-number time from 5 to 14.
        time = ((new Random()).nextInt(10) + 5);
        direction = ParticleMovingDirection.UP;
    }

    /**
     * Constructor for creating Particle from prepared Bitmaps like scaled, tinted Bitmaps
     */
    public DirectMotionParticle(Bitmap bitmap, Context context) {
        super(bitmap, context);
        time = ((new Random()).nextInt(10) + 5);
        direction = ParticleMovingDirection.UP;
    }

    /**
     * Use this method to force specify start X coordinate of particle when prepare() is called
     *                 (When particle is appearing in drawField)
     * @param x start position X on screen bound in pixels
     */
    public Particle appearFromBottom(Integer x) {
        direction = ParticleMovingDirection.UP;
        startX = x;
        return this;
    }

    /**
     * Use this method to random start X coordinate of particle (When particle is appearing in
     * drawField)
     */
    public Particle appearFromBottom() {
        return appearFromBottom(null);
    }

    /**
     * Inscreen move particle
     * @param direction meant to be LEFT or RIGHT
     */
    public Particle appearFromSide(ParticleMovingDirection direction) {
        this.direction = direction;
        // Clearing both coordinates makes prepare() choose the side's off-screen X and a random Y
        // inside the margins.
        startY = startX = null;
        return this;
    }


    /**
     * Use this method to get a random horizontal side direction (LEFT or RIGHT)
     */
    public static ParticleMovingDirection getRandomSideDirection() {
        // nextInt(2) returns 0 or 1, so each side is picked with equal chance.
        return (new Random()).nextInt(2) > 0 ? ParticleMovingDirection.LEFT : ParticleMovingDirection.RIGHT;
    }

    @Override
    public void prepare() {
        super.prepare();
        setMoving(true);
        switch (direction) {
            case UP:
                // check if start position specified
                finishX = getStarUpDownX();
                finishY = getStartDownY();
                // When startY is unset or startX is given, finishX equals startX, so the particle
                // moves straight up.
                if (startY == null && startX == null) {
                    startX = getStarUpDownX();
                    finishX = startX;
                }

                if (startX == null)
                    startX = getStarUpDownX();
                else
                    finishX = startX;

                if (startY == null)
                    startY = getStartUpY();

                break;
            case DOWN:
                if (startX == null)
                    startX = getStarUpDownX();
                if (startY == null)
                    startY = getStartDownY();

                finishX = getStarUpDownX();
                finishY = getStartUpY();
                break;
            // RIGHT starts 150 px left of the field and ends 150 px right of it, keeping its Y.
            case RIGHT:
                if (startX == null)
                    startX = getStartRightX();
                if (startY == null)
                    startY = getStartLeftRightY();

                finishX = getStartLeftX();
                finishY = startY;
                break;
            // LEFT is the mirror of RIGHT: it starts right of the field and ends left of it.
            case LEFT:
                if (startX == null)
                    startX = getStartLeftX();
                if (startY == null)
                    startY = getStartLeftRightY();

                finishX = getStartRightX();
                finishY = startY;
                break;
        }
    }

    private int getStartLeftX() {
        return field.right + OFFSCREEN_OFFSET;
    }

    private int getStartRightX() {
        return field.left - OFFSCREEN_OFFSET;
    }

    private int getStarUpDownX() {
        Random rand = new Random();
        // With a field 400 px wide, the result is 50 to 349. A width of 100 px or less makes
        // nextInt throw IllegalArgumentException.
        return rand.nextInt(field.right - field.left - 2 * INSCREEN_MARGIN) + INSCREEN_MARGIN;
    }

    private int getStartLeftRightY() {
        Random rand = new Random();
        return rand.nextInt(field.bottom - field.top - 2 * INSCREEN_MARGIN) + INSCREEN_MARGIN;
    }

    private int getStartDownY() {
        return field.top - OFFSCREEN_OFFSET;
    }

    private int getStartUpY() {
        return field.bottom + OFFSCREEN_OFFSET;
    }

    @Override
    public float getTime() {
        return time;
    }

    public void setTime(float time) {
        Log.d("Particle", "SetTime " + time);
        this.time = time;
    }

    public enum ParticleMovingDirection {
        UP, DOWN, LEFT, RIGHT,
    }
}
