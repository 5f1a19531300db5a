/*
 * Static helpers for views and windows: pressed-state dimming, a shake animation, a typeface
 * applied through a view tree, system-bar visibility, hit-testing in window coordinates, recursive
 * enabling and hiding the soft keyboard. There are two ways to dim. makeButtonSelectable builds a
 * StateListDrawable once from the current drawable. getDimmedImageView instead sets and clears a
 * color filter on each touch, so it keeps working after the image changes. The recursive helpers
 * walk children through getChildCount and getChildAt, and the system-bar helpers act on the
 * activity window's decor view.
 */
package com.alvovan.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;

public class UiUtils {

    /**
     * Multiplied into each color channel, so a pressed image keeps 0x88/0xFF, about 53 percent, of
     * its brightness; the 0xFF alpha leaves transparency unchanged.
     */
    private static final int PRESSED_DIM_COLOR = 0xFF888888;
    /**
     * Black at alpha 0x77 (119 of 255, about 47 percent); with SRC_ATOP it is laid only over the
     * image's non-transparent pixels.
     */
    private static final int PRESSED_IMAGE_DIM_COLOR = 0x77000000;

    /**
     * Gives the view's current image (or background, if it has no image) a darker pressed state.
     * Call it again after the image is changed.
     */
    public static void makeButtonSelectable(View view) {
        // An ImageView without a drawable falls through to its background; a view with neither is
        // left unchanged.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(selectableDrawable(imageView.getDrawable()));
        } else if (view.getBackground() != null) {
            view.setBackgroundDrawable(selectableDrawable(view.getBackground()));
        }
    }

    private static Drawable selectableDrawable(Drawable drawable) {
        // Without a constant state the drawable can't be cloned, so it is returned as is and gets
        // no pressed look.
        Drawable.ConstantState state = drawable.getConstantState();
        if (state == null) {
            return drawable;
        }
        // mutate gives the clone its own state, so the color filter does not darken other
        // drawables that share the same resource.
        Drawable pressed = state.newDrawable().mutate();
        pressed.setColorFilter(PRESSED_DIM_COLOR, PorterDuff.Mode.MULTIPLY);
        StateListDrawable result = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, and the empty state set
        // matches everything, so the pressed entry must be added first.
        result.addState(new int[]{android.R.attr.state_pressed}, pressed);
        result.addState(new int[]{}, drawable);
        return result;
    }

    /**
     * Dims whatever image the view shows while it is touched.
     */
    public static void getDimmedImageView(final ImageView imageView) {
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        imageView.setColorFilter(PRESSED_IMAGE_DIM_COLOR, PorterDuff.Mode.SRC_ATOP);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        imageView.clearColorFilter();
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling,
                // such as a click listener, still runs.
                return false;
            }
        });
    }

    public static void runShakeAnimation(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.shake));
    }

    /**
     * Sets the typeface on the view, if it is a TextView, or on every TextView inside it.
     */
    public static void setTypefaceToAllObject(View view, Typeface typeface) {
        // Buttons and EditTexts are TextViews too and get the typeface; a view that is neither a
        // TextView nor a group is skipped.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTypefaceToAllObject(group.getChildAt(i), typeface);
            }
        }
    }

    public static void hideNavigationBar(Activity activity) {
        // The LAYOUT flags lay content out as if the bars were hidden, so it does not jump when
        // they appear; IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * @param context the activity whose window is changed
     */
    public static void showNavigationBarAndEnableFullscreen(Context context) {
        // The context must be an Activity, or the cast throws ClassCastException.
        Activity activity = (Activity) context;
        // Without HIDE_NAVIGATION the navigation bar stays visible; the status bar is hidden by
        // both the view flag and the window flag below.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * @param x x in window coordinates
     * @param y y in window coordinates
     */
    public static boolean isViewContains(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Right and bottom edges are exclusive: a 200 px wide view at x 100 covers x 100 to 299,
        // and x 300 is outside.
        return x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight();
    }

    public static Display getDeviceMetrics(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public static void setViewGroupEnabled(ViewGroup group, boolean enabled) {
        // The group is switched before its children; nested groups recurse, so every descendant
        // ends in the same state.
        group.setEnabled(enabled);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                setViewGroupEnabled((ViewGroup) child, enabled);
            } else {
                child.setEnabled(enabled);
            }
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies the window token; any attached view of the window that holds the
        // keyboard serves.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
