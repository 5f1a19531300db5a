/*
 * Shows a loading overlay with a game's title, author and cover over a background built from the
 * cover, plus a HorizontalLoadingProgress. init stacks three layers once; show and
 * showInfinityProgress fill the texts and make the overlay visible, and the infinity variant also
 * starts a Timer that calls incrementProgress every 300 ms until show or dismiss cancels it. The
 * overlay consumes every touch, and its children receive none.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingProgress extends RelativeLayout {
    private HorizontalLoadingProgress mHorizontalProgress;
    private LoadingProgressView mLoadingCircle;
    private TextView mGameTitle;
    private TextView mAuthorName;
    private TextView mNextLabel;
    private ImageView mCover;
    private View mBackGround;

    private TimerTask mTimerTask;
    private Timer mTimer;

    public LoadingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setProgress(int progress) {
        if (mHorizontalProgress != null) {
            mHorizontalProgress.setProgress(progress);
        }
    }

    private void init() {
        // Inflated without a parent, so the layout root's own params are dropped and
        // contentLayoutParams below take their place.
        RelativeLayout content = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.loading_progress_layout, null);
        mHorizontalProgress = (HorizontalLoadingProgress) content.findViewById(R.id.horizontal_progress);
        mNextLabel = (TextView) content.findViewById(R.id.next_label);
        mGameTitle = (TextView) content.findViewById(R.id.game_title);
        mAuthorName = (TextView) content.findViewById(R.id.author_fullname);
        mCover = (ImageView) content.findViewById(R.id.cover_image);

        LayoutParams contentLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        contentLayoutParams.addRule(CENTER_IN_PARENT);

        LayoutParams coverLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        coverLayoutParams.addRule(CENTER_IN_PARENT);

        View blurredView = new View(getContext());
        blurredView.setBackgroundColor(getResources().getColor(R.color.loading_screen_background));

        mBackGround = new View(getContext());

        // Children added later draw on top: mBackGround first, the colored view over it, the
        // centered content last.
        addView(mBackGround, coverLayoutParams);
        addView(blurredView, coverLayoutParams);
        addView(content, contentLayoutParams);

        content.bringToFront();
    }

    private void initProgressTimer() {
        // A cancelled Timer or TimerTask cannot be scheduled again, so both are released and
        // rebuilt on every call; the null checks below then always pass.
        releaseTimer();
        if (mTimer == null) {
            mTimer = new Timer();
        }

        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override

                public void run() {
                    // Runs on the Timer's background thread, not the UI thread.
                    mHorizontalProgress.incrementProgress();

                }
            };
        }
        mTimer.schedule(mTimerTask, 0, 300);
    }

    private void releaseTimer() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    public void showInfinityProgress(PlayForeverManager.GameEntity entity) {
        mHorizontalProgress.resetCount();
        showInternal(entity);
        initProgressTimer();
    }

    /**
     * Stops any running timer, so afterwards the bar moves only through setProgress.
     */
    public void show(PlayForeverManager.GameEntity entity) {
        releaseTimer();
        mHorizontalProgress.resetCount();
        showInternal(entity);
    }

    private void showInternal(PlayForeverManager.GameEntity entity) {
        // A null entity leaves visibility, texts and images unchanged.
        if (entity != null) {
            if (entity != null) {
                mNextLabel.setVisibility(VISIBLE);
            } else {
                mNextLabel.setVisibility(GONE);
            }
            String title = entity != null ? entity.mGameName : getResources().getString(R.string.Loading);
            String fullName = entity != null ? entity.mAuthorFullName : "";
            Bitmap mCoverImage = entity != null ? entity.mCoverImage : null;
            setVisibility(VISIBLE);
            bringToFront();

            // A null or empty value keeps whatever text the view showed before.
            if (title != null && !title.isEmpty()) {
                mGameTitle.setText(title);
            }
            if (fullName != null && !fullName.isEmpty()) {
                mAuthorName.setText(getResources().getString(R.string.by) + " " + fullName);
            }

            if (mCoverImage != null) {
                mCover.setImageBitmap(mCoverImage);
                // The background gets the result of Utils.fastblur on the cover with argument 10;
                // without a cover, both images keep their previous content.
                BitmapDrawable drawable = new BitmapDrawable(getResources(), Utils.fastblur(mCoverImage, 10));
                mBackGround.setBackgroundDrawable(drawable);
            }
        }

    }

    /**
     * Hides first, then stops the timer and zeroes the bar, so the next show starts from 0.
     */
    public void dismiss() {
        setVisibility(GONE);
        releaseTimer();
        mHorizontalProgress.resetCount();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes every gesture away from the children, which never see touch events.
        return true;
    }

}
