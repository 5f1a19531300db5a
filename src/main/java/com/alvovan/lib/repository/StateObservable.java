/*
 * Base for objects that load in the background and report a state and a progress value to their
 * observers. A subclass supplies a LoadingTask. prepareAsync starts it once on this instance's
 * thread pool. The task's callbacks set LOADING with progress and then the state its background
 * work returns. Every state change notifies observers with null data.
 */
package com.alvovan.lib.repository;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public abstract class StateObservable extends Observable {

    public enum State {
        NOT_LOADED, LOADING, LOADED, LoadingFAILED
    }

    private static final String TAG = StateObservable.class.getSimpleName();

    private State currentState = State.NOT_LOADED;
    
    /**
     * Set to 0 when a task starts and to 1 when it finishes; the one-argument setter resets it to
     * 1.
     */
    private Float progress = 1f;
    
    private Executor mExecutor;

    public State getCurrentState() {
        return currentState;
    }
    
    public Float getCurrentProgress() {
        return progress;
    }
    
    protected final void setCurrentState(State newState) {
        this.currentState = newState;
        this.progress = 1f;
        this.setChanged();
        this.notifyObservers((Object) null);
    }
    
    protected final void setCurrentState(State newState, Float newProgress) {
        this.currentState = newState;
        this.progress = newProgress;
        this.setChanged();
        this.notifyObservers((Object) null);
    }

    /**
     * False when already loaded, throws while loading, and true for NOT_LOADED and LoadingFAILED,
     * so a failed load may be retried.
     */
    protected boolean validateState() {
        boolean shouldLoad = false;
        if (isLoaded()) {
            shouldLoad = false;
        } else if (getCurrentState() == State.LOADING) {
            throw new IllegalStateException();
        } else {
            shouldLoad = true;
        }
        return shouldLoad;
    }

    protected void setLoading() {
        this.setCurrentState(State.LOADING);
    }
    
    protected void setLoadingFailed() {
        this.setCurrentState(State.LoadingFAILED);
    }
    
    protected void setLoaded() {
        this.setCurrentState(State.LOADED);
    }

    public boolean isLoaded() {
        return getCurrentState() == State.LOADED;
    }
    
    public boolean isLoadingFailed() {
        return getCurrentState() == State.LoadingFAILED;
    }
    
    public boolean isLoading() {
        return getCurrentState() == State.LOADING;
    }
    
    public boolean isNotLoaded() {
        return getCurrentState() == State.NOT_LOADED;
    }

    private LoadingTask loadingTask;

    protected abstract LoadingTask createLoadingTask();

    /**
     * AsyncTask runs these callbacks on the main thread, so observers are notified there. The
     * subclass's doInBackground returns the final State.
     */
    public abstract class LoadingTask extends AsyncTask<Void, Float, StateObservable.State> {

        protected final StateObservable target;

        public LoadingTask(StateObservable target) {
            super();
            this.target = target;
        }

        @Override
        protected void onPreExecute() {
            target.setCurrentState(State.LOADING, 0f);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(State result) {
            Log.d("LoadingTask", "onPostExecute " + result);
            target.setCurrentState(result, 1f);
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            // Only the first published value is used as the progress.
            this.target.setCurrentState(State.LOADING, values[0]);
            super.onProgressUpdate(values);
        }
    }

    protected LoadingTask getLoadingTask() {
        if (loadingTask == null) {
            synchronized (this) {
                if (loadingTask == null) {
                    loadingTask = this.createLoadingTask();
                }
            }
        }
        return loadingTask;
    }

    /**
     * An AsyncTask runs at most once, so a task is started only while PENDING, and a running or
     * finished one is returned unchanged. A new load needs removeLoadingTask or cancelLoadingTask
     * to clear the task first.
     */
    public LoadingTask prepareAsync() {
        LoadingTask lt = this.getLoadingTask();
        if (lt != null) {
            try {

                if (lt.getStatus() == AsyncTask.Status.PENDING) {
                    lt.executeOnExecutor(getExecutor());
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "prepareAsync", e);
            }
        }
        return lt;
    }
    
    /**
     * Created lazily, so each instance gets its own cached pool.
     */
    protected Executor getExecutor() {
        if (mExecutor == null) {
            mExecutor = Executors.newCachedThreadPool();
        }
        return this.mExecutor;
    }

    protected void removeLoadingTask() {
        this.loadingTask = null;
    }
    
    /**
     * Only a RUNNING task is cancelled, but the reference is always cleared, so the next
     * prepareAsync creates a fresh task. A cancelled AsyncTask calls onCancelled instead of
     * onPostExecute, so it does not set a final state.
     */
    public void cancelLoadingTask() {
        if (loadingTask != null) {
            if (loadingTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadingTask.cancel(true);
            }
        }
        loadingTask = null;
    }
    
    /**
     * adds observer by weak reference to avoid memory leaks (use for UI updates). The wrapper removes itself
     * on the next update after the observer has been collected.
     */
    public void addWeakObserver(final Observer observer) {
        // The wrapper holds the observer weakly and deletes itself on the first update after the
        // observer is gone.
        this.addObserver(new Observer() {
            
            final WeakReference<Observer> ref = new WeakReference<Observer>(observer);
            
            @Override
            public void update(Observable observable, Object data) {
                if (ref.get() != null) {
                    ref.get().update(observable, data);
                } else {
                    observable.deleteObserver(this);
                }
            }
        });
    }
}
