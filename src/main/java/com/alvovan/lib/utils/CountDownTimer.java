/*
 * Counts down using a main-looper Handler. start sets an absolute stop time on the elapsed
 * realtime clock and posts a message. Each message computes the time left and then ticks and
 * reposts, waits out the last partial interval, or finishes. mCancelled and mPaused are guarded by
 * this object's lock, which the handler also takes. pause stores the time left and drops pending
 * messages; cancel returns to the idle state, so the next start uses the full time.
 */
package com.alvovan.lib.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * A count-down like android.os.CountDownTimer that can be paused: start() after pause() goes on
 * with the time that was left, start() while running changes nothing, start() after cancel()
 * begins again from the full time. Callbacks run on the main thread.
 */
public abstract class CountDownTimer {

    private static final int MSG = 1;

    private final long mMillisInFuture;
    private final long mCountdownInterval;
    private long mStopTimeInFuture;
    private long mMillisLeft;
    /**
     * Starts true so the first start takes the full-time branch.
     */
    private boolean mCancelled = true;
    private boolean mPaused = false;

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public final synchronized void start() {
        if (mPaused) {
            mPaused = false;
            // The stop time is rebuilt from the stored time left, so time spent paused isn't
            // counted.
            mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisLeft;
        } else if (!mCancelled) {
            return;
        } else {
            // A zero or negative duration finishes at once on the calling thread and posts
            // nothing.
            if (mMillisInFuture <= 0) {
                onFinish();
                return;
            }
            mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        }
        mCancelled = false;
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
    }

    public final synchronized void pause() {
        if (mCancelled || mPaused) {
            return;
        }
        // Can be zero or negative when paused after the stop time passed; the next start then
        // finishes on its first message.
        mMillisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
        mPaused = true;
        mHandler.removeMessages(MSG);
    }

    public final synchronized boolean isPaused() {
        return mPaused;
    }

    public final synchronized void cancel() {
        mCancelled = true;
        mPaused = false;
        mHandler.removeMessages(MSG);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            synchronized (CountDownTimer.this) {
                // Guards against a message that is already running when pause or cancel removes
                // the others.
                if (mCancelled || mPaused) {
                    return;
                }
                long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
                if (millisLeft <= 0) {
                    // Set before onFinish, so a start called from inside onFinish begins a new
                    // full countdown.
                    mCancelled = true;
                    onFinish();
                } else if (millisLeft < mCountdownInterval) {
                    // With less than one interval left there is no tick: it waits until the stop
                    // time and then finishes.
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    long tickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);
                    // Example: with a 1000 ms interval, an onTick taking 150 ms gives a delay of
                    // 850; one taking 2300 ms gives -1300, raised to -300 and then 700, so missed
                    // ticks are skipped instead of queued.
                    long delay = mCountdownInterval - (SystemClock.elapsedRealtime() - tickStart);
                    while (delay < 0) {
                        delay += mCountdownInterval;
                    }
                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };
}
