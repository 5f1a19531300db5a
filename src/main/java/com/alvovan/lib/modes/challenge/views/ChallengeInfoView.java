/*
 * Builds a challenge status panel: a background image, a lives counter with a heart icon, and a
 * countdown timer with a circular progress ring and a text label. The nested TimerView and
 * LifesCounterView build their children in their own init methods, and the outer init must load
 * the font first because both read it. Callers push state through the public methods.
 * setTimerProgress sends the current and total milliseconds to the ring, then formats the
 * remaining time as text. handleHeartBreak plays a one-shot animation and calls the listener back
 * once the frames have finished. show sizes the background only after layout has given the panel a
 * width.
 */
package com.alvovan.lib.modes.challenge.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ChallengeInfoView extends RelativeLayout {

    private TimerView mTimerView;
    private LifesCounterView mLifesCounterView;
    private ImageView mBackGroundImage;
    /**
     * Set to -1 until setupBackground has read the panel width, so the background is sized only
     * once.
     */
    private int mBackgroundWidth = -1;
    private Typeface mRotoboBoldFont;
    private final int mTextSize = 16;
    /**
     * Timer length in whole seconds, set by TimerProgress.setProgress through integer division, so
     * 29999 ms becomes 29. formatTime uses it to choose the text format.
     */
    private long mTimerLimit;

    /**
     * Called once the heart break animation has played all its frames.
     */
    public interface IOnLifeBreaksListener {
        void onBreakLife();
    }

    public ChallengeInfoView(Context context) {
        super(context);
        init();
    }

    public ChallengeInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChallengeInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Groups the timer icon, the remaining-time label and the progress ring drawn over the icon.
     */
    private class TimerView extends RelativeLayout {

        /**
         * Draws a ring whose sweep grows from the top clockwise as elapsed time approaches the
         * limit.
         */
        class TimerProgress extends View {

            private Paint mPaint;
            private Paint mBGPaint;
            private float mArcAngle;
            private RectF mOval;

            public TimerProgress(Context context) {
                super(context);

                createPaint();

                setWillNotDraw(false);
            }

            /**
             * Precondition: max must not be zero, or the division would fail. Worked example:
             * current 15000 with max 60000 gives a 90 degree arc and sets mTimerLimit to 60.
             */
            private void setProgress(long current, long max) {
                if (max == 0) return;
                mTimerLimit = (max / 1000);
                mArcAngle = ((float) current / (float) max * 360f);
                assignPaintColor();
                this.invalidate();
            }

            /**
             * The arc stays white up to 270 degrees, which is the first three quarters of the
             * time. After that it uses the panel red, so 300 degrees would draw red.
             */
            private void assignPaintColor() {
                if (mPaint != null) {

                    if (mArcAngle < 270f) {
                        mPaint.setColor(Color.WHITE);
                    } else {
                        mPaint.setColor(TimerView.this.getContext().getResources().getColor(R.color.challenge_panel_red));
                    }
                }
            }

            public void createPaint() {
                mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Both paints use the same stroke width, so the foreground arc exactly covers the
                // grey background ring.
                mPaint.setStrokeWidth(Utils.convertDpToPixel(3.5f, TimerView.this.getContext()));
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(Color.RED);


                mBGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mBGPaint.setStrokeWidth(Utils.convertDpToPixel(3.5f, TimerView.this.getContext()));
                mBGPaint.setStyle(Paint.Style.STROKE);
                mBGPaint.setColor(Color.rgb(190, 190, 190));
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);

                // Uses the enclosing TimerView's icon and progress view. The oval is given as
                // fractions of the icon's width and height, so it scales with the icon image, and
                // the ring's left and top are pinned to the icon's.
                if (changed) {
                    assignPaintColor();

                    mOval = new RectF(mTimerIcon.getWidth() / 9.7f, mTimerIcon.getHeight() / 3.7f, mTimerIcon.getWidth() / 1.29f, mTimerIcon.getHeight() / 1.14f);

                    mTimerProgress.setLeft(mTimerIcon.getLeft());
                    mTimerProgress.setTop(mTimerIcon.getTop());
                }
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                if (mOval != null && mPaint != null) {
                    // Draws the full grey ring first, so the colored arc is painted on top of it.
                    canvas.drawArc(mOval, 270f, 360f, false, mBGPaint);

                    // Skips near-zero arcs. The sweep is scaled by 1.05, so 90 degrees of progress
                    // draws 94.5 degrees.
                    if (mArcAngle > 0.1) {
                        canvas.drawArc(mOval, 270f, mArcAngle * 1.05f, false, mPaint);
                    }
                }
            }
        }

        private TimerProgress mTimerProgress;

        private TextView mTimeLabel;

        private ImageView mTimerIcon;

        private TimerView(Context context) {
            super(context);
            init();
        }

        /**
         * Reassigns the background before taking the AnimationDrawable and stops a running
         * animation, so start replays the one-shot sequence from its first frame.
         */
        private void playStartTimerAnimation() {
            mTimerIcon.setBackgroundResource(R.drawable.start_timer_animation);
            AnimationDrawable frameAnimation = (AnimationDrawable) mTimerIcon.getBackground();

            frameAnimation.setOneShot(true);

            if (frameAnimation.isRunning()) {
                frameAnimation.stop();
            }

            frameAnimation.start();
        }

        private void init() {
            mTimerIcon = new ImageView(getContext());
            mTimerIcon.setBackgroundResource(R.drawable.start_timer_animation);
            // The hash code serves as the view id so the label's RIGHT_OF rule can refer to the
            // icon.
            mTimerIcon.setId(mTimerIcon.hashCode());

            RelativeLayout.LayoutParams timerIconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            timerIconParams.addRule(RelativeLayout.CENTER_VERTICAL);


            mTimeLabel = new TextView(getContext());
            // mRotoboBoldFont must already be loaded by the outer init before this TimerView is
            // constructed.
            mTimeLabel.setTypeface(mRotoboBoldFont);
            mTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
            mTimeLabel.setTextColor(Color.WHITE);

            RelativeLayout.LayoutParams timeLabelParams = new LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            timeLabelParams.leftMargin = (int) Utils.convertDpToPixel(10f, getContext());

            timeLabelParams.topMargin = (int) Utils.convertDpToPixel(4f, getContext());
            timeLabelParams.addRule(RelativeLayout.RIGHT_OF, mTimerIcon.getId());
            timeLabelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            addView(mTimerIcon, timerIconParams);
            addView(mTimeLabel, timeLabelParams);

            // Added last, so it draws above the icon.
            mTimerProgress = new TimerProgress(getContext());

            LayoutParams timeProgressParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Sized to match the timer icon in onLayout
            timeProgressParams.width = 0;
            timeProgressParams.height = 0;

            addView(mTimerProgress, timeProgressParams);
        }

        private void setTimerText(String time) {
            mTimeLabel.setText(time);
        }

        private void setProgress(long current, long full) {
            // Returns early on zero so TimerProgress never divides by zero and mTimerLimit keeps
            // its previous value.
            if (full == 0) return;
            if (mTimerProgress != null)
                mTimerProgress.setProgress(current, full);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // Copies the icon's measured size onto the ring's layout params, replacing the zero
            // size set in init.
            if (changed) {
                mTimerProgress.getLayoutParams().width = mTimerIcon.getWidth();
                mTimerProgress.getLayoutParams().height = mTimerIcon.getHeight();
            }
        }
    };

    /**
     * Shows a heart icon with the number of lives to its right.
     */
    private class LifesCounterView extends RelativeLayout {

        private TextView mLifesCounterLabel;

        private ImageView mLifesIcon;

        private LifesCounterView(Context context) {
            super(context);
            init();
        }

        private void setLivesCount(int count) {
            mLifesCounterLabel.setText(Integer.toString(count));
        }

        /**
         * Starts the animation before updating the number, so the label shows the new count while
         * the heart is breaking.
         */
        private void handleHeartBreak(int livesCount, final IOnLifeBreaksListener breakListener) {
            playHeartBreakAnimation(breakListener);
            setLivesCount(livesCount);
        }

        /**
         * Plays the heart break animation once and notifies the listener when it has finished.
         */
        private void playHeartBreakAnimation(final IOnLifeBreaksListener breakListener) {
            mLifesIcon.setBackgroundResource(R.drawable.heart_break_animation);
            AnimationDrawable frameAnimation = (AnimationDrawable) mLifesIcon.getBackground();

            frameAnimation.setOneShot(true);

            if (frameAnimation.isRunning()) {
                frameAnimation.stop();
            }

            // Adds up the frame durations to get the delay before the listener runs. For example,
            // five frames of 40 ms each give a 200 ms delay.
            int totalDuration = 0;
            for (int i = 0; i < frameAnimation.getNumberOfFrames(); i++) {
                totalDuration += frameAnimation.getDuration(i);
            }

            frameAnimation.start();

            mLifesIcon.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // A null listener is allowed and just skips the callback.
                    if (breakListener != null) {
                        breakListener.onBreakLife();
                    }
                }
            }, totalDuration);
        }

        private void init() {
            mLifesIcon = new ImageView(getContext());
            mLifesIcon.setBackgroundResource(R.drawable.heart_break_animation);
            mLifesIcon.setId(mLifesIcon.hashCode());

            RelativeLayout.LayoutParams counterIconParams = new LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            counterIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            counterIconParams.topMargin = (int) Utils.convertDpToPixel(9f, getContext());


            mLifesCounterLabel = new TextView(getContext());

            mLifesCounterLabel.setTypeface(mRotoboBoldFont);
            mLifesCounterLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
            mLifesCounterLabel.setTextColor(Color.WHITE);

            RelativeLayout.LayoutParams counterParams = new LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            counterParams.addRule(RelativeLayout.RIGHT_OF, mLifesIcon.getId());
            // The negative margin pulls the label back over the right edge of the heart icon.
            counterParams.leftMargin = (int) Utils.convertDpToPixel(-10f, getContext());

            counterParams.topMargin = (int) Utils.convertDpToPixel(4f, getContext());

            addView(mLifesIcon, counterIconParams);
            addView(mLifesCounterLabel, counterParams);

            int colorCode = getContext().getResources().getColor(R.color.challenge_panel_red);
            mLifesIcon.getBackground().setColorFilter(colorCode, PorterDuff.Mode.DST);
        }
    }

    private void init() {
        // Must run before the child views are created, because their init methods read this
        // typeface.
        mRotoboBoldFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Bold.ttf");

        setPadding((int) Utils.convertDpToPixel(5f, getContext()), 0, (int) Utils.convertDpToPixel(10f, getContext()), 0);

        mBackGroundImage = new ImageView(getContext());
        mBackGroundImage.setId(mBackGroundImage.hashCode());
        mBackGroundImage.setImageDrawable(getResources().getDrawable(R.drawable.challenge_panel_background));

        RelativeLayout.LayoutParams backGroundParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        backGroundParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        mLifesCounterView = new LifesCounterView(getContext());
        RelativeLayout.LayoutParams lifesCounterViewIconParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // The first heart frame is decoded only to measure its height. The lives counter is pushed
        // down by an eighth of that height.
        Bitmap baseHeartIcon = BitmapFactory.decodeResource(getResources(), R.drawable.heart_break_anim0);
        lifesCounterViewIconParams.topMargin = baseHeartIcon.getHeight() / 8;
        mLifesCounterView.setId(mLifesCounterView.hashCode());


        mTimerView = new TimerView(getContext());
        RelativeLayout.LayoutParams timerViewParams = new LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        timerViewParams.leftMargin = (int) Utils.convertDpToPixel(15f, getContext());
        // The timer sits to the right of the lives counter with a top edge aligned to it. This
        // depends on the counter's id being set above.
        timerViewParams.addRule(RelativeLayout.RIGHT_OF, mLifesCounterView.getId());
        timerViewParams.addRule(RelativeLayout.ALIGN_TOP, mLifesCounterView.getId());
        timerViewParams.addRule(RelativeLayout.CENTER_VERTICAL);

        mTimerView.setId(mTimerView.hashCode());

        // Added first so the background is drawn behind both counters.
        addView(mBackGroundImage, backGroundParams);
        addView(mLifesCounterView, lifesCounterViewIconParams);
        addView(mTimerView, timerViewParams);
    }

    public void playStartTimerAnimation() {
        mTimerView.playStartTimerAnimation();
    }

    /**
     * Order matters: setProgress updates mTimerLimit before formatTime reads it. Worked example:
     * max 60000 and current 15000 leave 45000 ms, shown as "00:45".
     */
    public void setTimerProgress(long current, long max) {
        mTimerView.setProgress(current, max);
        float remainingTime = (float) max - current;
        setTimerText(formatTime(remainingTime));
    }

    public void setTimerText(String text) {
        mTimerView.setTimerText(text);
    }

    public void handleHeartBreak(int livesCount, final IOnLifeBreaksListener breakListener) {
        mLifesCounterView.handleHeartBreak(livesCount, breakListener);
    }

    public void hide() {
        this.setVisibility(View.GONE);
    }

    public void show() {
        // Acts only when the panel goes from hidden to visible, so repeated calls do nothing.
        if (!isVisible()) {
            this.setVisibility(View.VISIBLE);
            setupBackground();
        }
    }

    private void setupBackground() {
        // Posted so it runs after layout has given the panel a real width. The background then
        // spans the full width and half the height, and the parent is asked to lay out again.
        post(new Runnable() {

            @Override
            public void run() {
                if (mBackgroundWidth == -1) {
                    mBackgroundWidth = ChallengeInfoView.this.getWidth();
                    mBackGroundImage.getLayoutParams().width = mBackgroundWidth;
                    mBackGroundImage.getLayoutParams().height = getHeight() / 2;
                    mBackGroundImage.getParent().requestLayout();
                }
            }
        });
    }

    /**
     * Only the lives count is applied here; the timer length argument is not read.
     */
    public void setupView(final int timerLengthInSeconds, final int livesCount) {
        mLifesCounterView.setLivesCount(livesCount);
    }

    private String formatTime(double time) {
        double mSecondsLeft = time / 1000;
        String timeString;

        final int minutesFormatterThreshold = 30;
        // Time limits shorter than 30 seconds are shown as seconds with one decimal
        if (mTimerLimit < minutesFormatterThreshold) {
            timeString = String.format("%.1f", mSecondsLeft).replace(",", ".");
        } else {
            // At 30 seconds and above, the milliseconds are treated as an instant and formatted in
            // UTC so no zone offset shifts them. For example, 95000 ms shows as "01:35".
            Date formattedTime = new Date((long) time);
            SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeString = formatter.format(formattedTime);
        }
        return timeString;
    }
}
