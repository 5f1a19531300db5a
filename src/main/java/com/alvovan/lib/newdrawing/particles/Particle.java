package com.alvovan.lib.newdrawing.particles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.ImageView;

import com.alvovan.lib.utils.ImageUtils;

import java.security.InvalidParameterException;

/**
 * Base class for particles; each particle has its own ImageView
 */
public abstract class Particle {
    /**
     * Subclasses fill the start and finish values in their constructor or in prepare(). The boxed
     * types keep "not set" distinct from 0.
     */
    protected Runnable disappearListener;
    protected Rect field;
    protected boolean rotating = false;
    protected Float startDegree = null;
    protected Float finishDegree = null;
    protected boolean moving = false;
    protected Integer startX = null;
    protected Integer startY = null;
    protected Integer finishX = null;
    protected Integer finishY = null;
    protected ImageView imageView;
    protected boolean scaling = false;
    protected Float startScale = null;
    protected Float finishScale = null;

    /**
     * Constructor for creating Particle from resource
     */
    public Particle(int imageResource, Context context) {
        Bitmap bitmap = ImageUtils.decodeResource(context.getResources(), imageResource);
        imageView = createImageView(bitmap, context);
    }

    /**
     * Constructor for creating Particle from prepared Bitmaps like scaled, tinted Bitmaps
     */
    public Particle(Bitmap bitmap, Context context) {
        imageView = createImageView(bitmap, context);
        imageView.setTag(this);
    }

    private ImageView createImageView(Bitmap bitmap, Context context) {
        ImageView imageView = new ImageView(context);
        // MATRIX draws the bitmap at its own size, changed only by the view's image matrix.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageBitmap(bitmap);
        // The tag lets code holding only the ImageView find its particle.
        imageView.setTag(this);
        return imageView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Sets whether the particle has a moving animation
     */
    public Particle setMoving(boolean moving) {
        this.moving = moving;
        return this;
    }

    /**
     * Check if particle has moving animation
     */
    public boolean isMoving() {
        return moving;
    }

    /**
     * Get start X of the moving interval
     */
    public float getStartX() {
        // Unboxing throws NullPointerException while startX is unset. The same holds for the other
        // coordinate, scale and degree getters below.
        return startX;
    }

    /**
     * Get start Y of the moving interval
     */
    public float getStartY() {
        return startY;
    }

    /**
     * Get finish X of the moving interval
     */
    public float getFinishX() {
        return finishX;
    }

    /**
     * Get finish Y of the moving interval
     */
    public float getFinishY() {
        return finishY;
    }

    /**
     * Sets whether the particle has a scaling animation
     */
    public Particle setScaling(boolean scaling) {
        this.scaling = scaling;
        return this;
    }

    /**
     * Check if particle has scaling animation
     */
    public boolean isScaling() {
        return scaling;
    }

    /**
     * Get start scale of the scaling interval
     */
    public float getStartScale() {
        return startScale;
    }

    /**
     * Get finish scale of the scaling interval
     */
    public float getFinishScale() {
        return finishScale;
    }

    /**
     * This method sets drawField for particle. That field will be boundaries for particles drawing.
     *
     * @param field - Rect with absolute coordinates
     */
    public Particle setDrawField(Rect field) {
        // Only zero width or zero height is rejected. The Rect is kept by reference, not copied.
        if (field.top == field.bottom || field.left == field.right) {
            throw new InvalidParameterException("Field is empty");
        }
        this.field = field;
        return this;
    }

    /**
     * call prepare() method after setting DrawField
     */
    public void prepare() {
        // Subclasses call this first, so a missing field fails before any coordinate is derived
        // from it.
        if (field == null) {
            throw new IllegalStateException("Draw Field is null");
        }
    }

    /**
     * Set rotating animation for Particle
     * @param rotating - if TRUE, rotate animation works
     */
    public Particle setRotating(boolean rotating) {
        // Turning rotation on here without rotate() leaves the degrees null, and their getters
        // then throw.
        this.rotating = rotating;
        return this;
    }

    /**
     * Setting rotate animation for particle and directions (degree from - degree to)
     * @param finishDegree - can be less and more than startDegree
     */
    public Particle rotate(float startDegree, float finishDegree) {
        this.rotating = true;
        this.startDegree = startDegree;
        this.finishDegree = finishDegree;
        return this;
    }

    /**
     * Check if rotating animation for Particle is declared
     */
    public boolean isRotating() {
        return rotating;
    }

    /**
     * Method returns start degree param of rotate interval
     */
    public float getStartDegree() {
        return startDegree;
    }

    /**
     * Method returns finish degree param of rotate interval
     */
    public float getFinishDegree() {
        return finishDegree;
    }

    /**
     * Runs the disappear listener, if one is set
     */
    public void callComplete() {
        // Does nothing when no listener is set.
        if (disappearListener != null) {
            disappearListener.run();
        }
    }

    /**
     *  Duration of the particle's animation
     */
    public abstract float getTime();

    /**
     *  Listener run by callComplete()
     */
    public Runnable getDisappearListener() {
        return disappearListener;
    }

    /**
     *  Listener run by callComplete()
     */
    public void setDisappearListener(Runnable disappearListener) {
        this.disappearListener = disappearListener;
    }

    public interface ParticleDelegate {
        void particleHasDisappeared();
    }
}
