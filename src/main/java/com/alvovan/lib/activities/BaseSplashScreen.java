/*
 * Shows a splash screen that plays an intro sound and waits for two conditions before opening the
 * main activity: a fixed delay and, unless a subclass opts out, the repository finishing its load.
 * The timer thread sets delayIsFinished and the repository observer sets prepearingIsFinished.
 * Whichever of the two arrives second passes the check in moveNextIfNeeded, which launches the
 * main activity once. Subclasses choose what a loaded game means through the abstract hooks, and
 * can skip loading by overriding shouldLoadGamesBeforeStart; then only the delay matters, and deep
 * links decide between launching and just finishing. A load failure, or an empty game list with a
 * known error type, shows a retry-or-exit dialog.
 */
package com.alvovan.lib.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alvovan.lib.R;
import com.alvovan.lib.audio.MediaLibrary;
import com.alvovan.lib.repository.NewsCenter;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.utils.Utils;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseSplashScreen extends BaseActivity implements Observer {

	/**
	 * Delay in milliseconds before the timer task runs, so the splash stays up for at least three
	 * seconds.
	 */
	protected static final int SPLASH_DURATION = 3000;
	/**
	 * Set in onBackPressed; once true, update ignores repository events and moveNextIfNeeded
	 * finishes without launching.
	 */
	protected boolean backButtonPressed = false;
	/**
	 * Stops a second launch, since both the timer thread and the UI thread call moveNextIfNeeded.
	 */
	protected boolean mainActivityLaunched = false;
	protected boolean prepearingIsFinished = false;
	protected boolean delayIsFinished = false;
	/**
	 * Kept so onBackPressed can cancel the pending delay task.
	 */
	private Timer musicPlayTimer;
	private LinearLayout mProgressBarLayout;
	private ViewGroup mRootView;

	@Override
	public ViewGroup parentView() {
		return mRootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because it is what inflates mRootView; otherwise
		// mRootView is still null here.
		setupScreenOrientation();
		setContentView(mRootView);
		mProgressBarLayout = (LinearLayout)findViewById(R.id.installingProgressBarLayout);
		
		// This may already call update, and update can reach goErrorState, which hides
		// mProgressBarLayout, so that view must be looked up first.
		initRepositoryIfNeeded();
		initNewsCenterIfNeeded();
		
		Log.d("SplashScreenActivity", "onCreate " + this);
		updateViewWithTypeface();

		playIntroAndDelaySplash();
	}
	
	protected void setupScreenOrientation() {
		// Large and extra-large screens get a landscape layout and the rest get portrait; the
		// layout inflated here replaces any the overload inflated.
		if (Utils.isLargeScreen(this) || Utils.isExtraLargeScreen(this)){
        	setupScreenOrientation(true);
        	mRootView = (ViewGroup)getLayoutInflater().inflate(R.layout.new_splash_screen_activity, null);
		}else {
			setupScreenOrientation(false);
			mRootView = (ViewGroup)getLayoutInflater().inflate(R.layout.new_splash_screen_activity_port, null);
		}
    }
	
	protected void setupScreenOrientation(boolean isLandscape) {
        if (isLandscape) { 
        	// Sensor landscape lets the device turn between both landscape directions; it needs
        	// Gingerbread, so older versions get fixed landscape.
        	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        	else
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mRootView = (ViewGroup)getLayoutInflater().inflate(R.layout.splash_screen_activity, null);
        }
    }
	
	/**
	 * Subclasses return false to skip waiting for the repository; then no observer is registered
	 * and only the delay drives navigation.
	 */
	protected boolean shouldLoadGamesBeforeStart() {
		return true;
	}
	
	/**
	 * Called with the first game after the repository has loaded; update ignores the return values
	 * of both hooks.
	 */
	protected abstract boolean firstGameIsLoaded(Game game);
	protected abstract boolean gameIsLoaded(Game game);
	protected abstract boolean haveDeepLinks();

	private void playIntroAndDelaySplash() {
		
		MediaLibrary.playIntro(this); 
		musicPlayTimer = new Timer();
		// The task runs on the Timer's background thread, which is why the view change below goes
		// through runOnUiThread.
		musicPlayTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				delayIsFinished = true;
				// Without preloading, once the delay ends the splash launches the main activity if
				// there are no deep links, and otherwise only closes.
				if (!shouldLoadGamesBeforeStart() ) {
					if (!haveDeepLinks()) {
						moveNext();
					} else {
						finish();
					}
				} else {
					// With preloading, this launches only if update already reported the first
					// game; if the repository is still installing, the progress bar is shown while
					// waiting.
					moveNextIfNeeded();
					if (!mainActivityLaunched)
					{
						if (Repository.exists() && Repository.getInstance().isInstalling()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mProgressBarLayout.setVisibility(View.VISIBLE);
								}
							});
						}
					}
				}
			}
		}, SPLASH_DURATION);
	}

	public void initNewsCenterIfNeeded() {
		if (!NewsCenter.exists()) {
			NewsCenter.initWithContext(getApplicationContext());
		}		
	}
	
	@Override
	protected void initRepositoryIfNeeded() {
		super.initRepositoryIfNeeded();
		if (shouldLoadGamesBeforeStart()) {
			Repository.getInstance().addObserver(this);
			// The manual call handles a repository whose state was already set before this
			// observer was added.
			update(Repository.getInstance(), null);
		}
	}

	private void goErrorState(String errorString) {
	// Try again restarts the activity with its original intent; Exit and cancelling the dialog
	// both close the splash.
	final AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.error))
			.setMessage(errorString)
			.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = getIntent();
				    finish();
				    startActivity(intent);
				}
			})
			.setNegativeButton(getString(R.string.Exit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                    finish();
				}
			});
		builder.show();
		mProgressBarLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// After back is pressed, late repository notifications must not show dialogs or launch
		// anything.
		if (!this.backButtonPressed) {
			if (Repository.class.isInstance(observable)) {
				Repository repository = (Repository)observable;
				Log.d("SplashScreenActivity", "update " + repository.getCurrentState());
				if (repository.isLoadingFailed()) {
					Log.d("SplashScreenActivity", "Repository loading failed, error = " + repository.getCurrentErrorType());
					goErrorState("Can't start app: unknown error. Please contact the vendor.");
				} else if (repository.isLoading()) {
					Log.d("SplashScreenActivity", "Repository is loading, progress = " + repository.getCurrentProgress().toString());
				} else {
					List<Game> items = repository.getItems();
					// An empty list after loading counts as an error, but only the ASSETS_EMPTY
					// and UNKNOWN types show a dialog.
					if (items.size() == 0) {
						switch (Repository.getInstance().getCurrentErrorType()) {
						case ASSETS_EMPTY:
							goErrorState("Can't start app: assets missing. Please contact the vendor.");
							break;

						case UNKNOWN:
							goErrorState("Can't start app: unknown error. Please contact the vendor.");
							break;
						}
					} else if (repository.isLoaded()) {
						// Each game goes to gameIsLoaded, and then the first one goes through
						// firstGameIsLoaded and gameIsLoaded again, so it is reported twice.
						for (Game game : items) {
							if (Game.class.isInstance(game)) {
								Log.d("SplashScreenActivity  loop games", game.path);
								gameIsLoaded(game);
							}
						}
						if (Game.class.isInstance(items.get(0))) {
							Game firstGame = items.get(0);
							firstGameIsLoaded(firstGame);
							gameIsLoaded(firstGame);

							Log.d("SplashScreenActivity", firstGame.path + " is loaded");
							// The launch also needs the delay to be finished; if it isn't, the
							// timer task calls moveNextIfNeeded later.
							prepearingIsFinished = true;
							// must be on UI thread
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									moveNextIfNeeded();
								}
							});
				        }
				        else {
							Log.d("SplashScreenActivity", items.get(0).path + " is not a ready Game yet");
						}
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		backButtonPressed = true;
		
		// Cancelling the timer keeps the delay task from running after leaving;
		// Repository.finilize runs whether or not preloading was used.
		musicPlayTimer.cancel();
		if (shouldLoadGamesBeforeStart()) {
			Repository.deleteObserverStatic(this);
		}
		Repository.finilize();
		super.onBackPressed();
	}
	
	/**
	 * Synchronized together with moveNextIfNeeded so the timer thread and the UI thread don't
	 * interleave navigation.
	 */
	private synchronized void moveNext() {
		launchMainActivity();
		finish();
	}

	private synchronized void moveNextIfNeeded() {
		// Example: loading completes at 1 s, so prepearingIsFinished is true but the delay flag is
		// false and nothing happens; at 3 s the timer sets the delay flag, this check passes, and
		// the launch happens once.
		if ( (prepearingIsFinished && delayIsFinished) && !this.mainActivityLaunched) {
			// The splash finishes even after back was pressed; only the main activity launch is
			// skipped.
			finish();
			if (!this.backButtonPressed) {
				this.mainActivityLaunched = true;
				// We observe the repository only to learn when the first
		    	// game is loaded, so after it is loaded we remove the observation
				if (shouldLoadGamesBeforeStart()) {
					Repository.deleteObserverStatic(this);
				}
		    	Log.d("SplashScreenActivity", "launchMainActivity");
		    	launchMainActivity();
			}
		}
	}	
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void finish() {
		super.finish();
		int enterAnim = R.anim.mainfadein;
		int exitAnim = R.anim.splashfadeout;
		overridePendingTransition(enterAnim, exitAnim);
	}
	
}
