/*
 * Shows a splash screen and opens the main activity only when two conditions both hold: a fixed
 * delay has passed and the repository has loaded its games. handlePushEvent runs first and chooses
 * the path. Without a deep link it plays the intro and starts a timer. With one, it forwards the
 * link and closes. The activity observes the Repository, and update marks preparation done when
 * the first game is ready. The timer thread and the UI thread both call the synchronized
 * openMainActivityIfNeeded, and whichever arrives second launches. Loading errors show a dialog to
 * retry or exit, and back cancels everything.
 */
package com.alvovan.lib.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alvovan.lib.R;
import com.alvovan.lib.audio.MediaLibrary;
import com.alvovan.lib.purchase.events.HandlePushLinkEvent;
import com.alvovan.lib.repository.NewsCenter;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public abstract class NewBaseSplashActivity extends BaseActivity implements Observer
{
	public static final String			LOG_TAG						= NewBaseSplashActivity.class.getSimpleName();

	public static final String			PUSH_DATA = "data"; 

	/**
	 * Minimum time the splash stays up; the intro timer fires after it.
	 */
	private static final long			SPLASH_DURATION				= TimeUnit.SECONDS.toMillis(2);

	private Timer						mMusicPlayTimer;
	
	private ViewGroup mRootView;
	
	private LinearLayout				mProgressBarLayout;
	
	/**
	 * Set on back; after that, update ignores repository changes and openMainActivityIfNeeded no
	 * longer launches.
	 */
	private boolean					mBackPressed				= false;
	/**
	 * The two gates for openMainActivityIfNeeded: one is set when the first game is ready, the
	 * other when the splash delay ends.
	 */
	private boolean					mIsPreparingDone			= false;
	
	private boolean					mIsMainLaunched				= false;
	private boolean					mIsDelayFinished			= false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Runs before any layout is built so a deep link can finish the activity and forward the
		// link straight away.
		handlePushEvent();
		
		// Must precede setContentView because it creates mRootView.
		setupScreenOrientation();
		
		setContentView(mRootView);
		
		mProgressBarLayout = (LinearLayout) findViewById(R.id.installingProgressBarLayout);
		
		// Runs after mProgressBarLayout is found because the immediate update call inside can
		// reach showErrorAlert, which hides that layout.
		initRepositoryInNeeded();
		initNewsCenterIfNeeded();
		
	}
	
    /**
     * Locks the orientation and inflates the matching splash layout depending on the screen size.
     * 
     */
	protected void setupScreenOrientation()
	{
	
		if( !Utils.isLargeScreen(this) && !Utils.isExtraLargeScreen(this))
		{
			setupScreenOrientation(false);			
			// This inflation replaces the one made inside setupScreenOrientation(false), so the
			// portrait splash uses new_splash_screen_activity_port.
			mRootView = (ViewGroup)getLayoutInflater().inflate(R.layout.new_splash_screen_activity_port, null);
		}
		else
		{
			setupScreenOrientation(true);
			mRootView = (ViewGroup)getLayoutInflater().inflate(R.layout.new_splash_screen_activity, null);
		}
	}
	
	@SuppressLint("InlinedApi")
	protected void setupScreenOrientation(boolean landscape)
	{
		if(landscape)
		{	
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			else
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		else
		{
			
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mRootView = (ViewGroup)getLayoutInflater().inflate(R.layout.splash_screen_activity, null);
		}
		
	}
	
	public void initRepositoryInNeeded()
	{
		if( !Repository.exists())
		{
			Repository.initWithContext(getApplicationContext());
		}
		
		if(shouldLoadGamesBeforeStart())
		{
			Repository.getInstance().addObserver(this);
			// Calls update once directly so a repository that has already finished loading is
			// handled without waiting for a change notification.
			update(Repository.getInstance(), null);
		}
	}
	
	
	public void initNewsCenterIfNeeded()
	{
		if( !NewsCenter.exists())
		{
			NewsCenter.initWithContext(getApplicationContext());
		}
	}

	// whether the splash waits for the repository to load the games before opening the main activity
	protected boolean shouldLoadGamesBeforeStart()
	{
		return true;
	}


	@Override
	public void update(Observable observable, Object data)
	{
		if (!mBackPressed && Repository.class.isInstance(observable))
		{
			final Repository aRepository = (Repository) observable;
			Log.d(LOG_TAG, "update " + aRepository.getCurrentState());
			if (aRepository.isLoadingFailed())
			{
				Log.d(LOG_TAG, "Repository loading failed, error = " + aRepository.getCurrentErrorType());
				showErrorAlert(getString(R.string.something_went_wrong));				
			}
			else if (aRepository.isLoading())
			{
				Log.d("SplashScreenActivity", "Repository is loading, progress = " + aRepository.getCurrentProgress().toString());
				
			}
			else
			{
				
				List<Game> games= aRepository.getItems();
				int gamesCount = games.size();
				// A finished but empty list shows an error only for ASSETS_EMPTY or UNKNOWN; any
				// other error type leaves the splash waiting.
				if (gamesCount == 0)
				{
					switch (Repository.getInstance().getCurrentErrorType())
					{
						case ASSETS_EMPTY:
							showErrorAlert(getString(R.string.something_went_wrong));
							break;
						case UNKNOWN:
							showErrorAlert(getString(R.string.something_went_wrong));
							break;
						default:
							break;
					}
				}
				else if(aRepository.isLoaded())
				{	
						for(Game game : games)
						{
							// Since the list holds Game, isInstance is false only for null, so
							// null entries are skipped.
							if(Game.class.isInstance(game))
							{
								Log.d("SplashScreenActivity" + "  loop games", game.path);
								gameIsLoaded(game);
							}
						}
						if(Game.class.isInstance(games.get(0)))
						{
								final Game game = games.get(0);
								firstGameIsLoaded(game);
								// The first game also went through the loop above, so gameIsLoaded
								// receives it twice.
								gameIsLoaded(game);
								Log.d("SplashScreenActivity", game.path + " is loaded");	
								
								mIsPreparingDone = true;
								// The launch check is posted to the UI thread; the timer calls the
								// same check from its own thread, which is why that method is
								// synchronized.
								runOnUiThread(new Runnable() 
								{
									@Override
									public void run() 
									{
										openMainActivityIfNeeded();
									}
								});
						}
						else
						{
							Log.d("SplashScreenActivity", games.get(0).path + " is not a ready Game yet");
						}

					}
				}
			}	
	}
	
	protected abstract boolean gameIsLoaded(Game game);
	
	protected abstract boolean firstGameIsLoaded(Game firstGame);
	
	protected abstract boolean haveDeepLinks();
	
	@Override
	public ViewGroup parentView()
	{
		return mRootView;
	}



	private void showErrorAlert(String error)
	{
		Repository.deleteObserverStatic(this);
		mProgressBarLayout.setVisibility(View.INVISIBLE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.error))
				.setMessage(error)
				.setPositiveButton(getString(R.string.try_again),new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Try again restarts the splash with the same intent.
						Intent intent = getIntent();
						finish();
						startActivity(intent);
					}
				}).setNegativeButton(getString(R.string.Exit), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						finish();
					}
				});
		builder.show();
	}

	private synchronized void openMainActivityIfNeeded() 
	{
		// Example: games ready at 0.5 s set mIsPreparingDone while the delay is still pending, so
		// nothing happens. At 2 s the timer sets mIsDelayFinished, calls again and launches.
		// mIsMainLaunched stops a second launch.
		if(mIsPreparingDone && mIsDelayFinished)
		{
			if ( ! mIsMainLaunched)
			{
				finish();
				
				// After back the splash still finishes, but without opening the main activity.
				if ( ! mBackPressed)
				{
					launchMainActivity();
					mIsMainLaunched = true;
					if(shouldLoadGamesBeforeStart()) Repository.deleteObserverStatic(this);
				}
			}
		}
	}

	private void playIntro()
	{
		MediaLibrary.playIntro(this);
		
		mMusicPlayTimer = new Timer();
		// TimerTask runs on the timer's background thread, so view changes go through
		// runOnUiThread.
		mMusicPlayTimer.schedule(new TimerTask(){
	
			@Override
			public void run() 
			{
				mIsDelayFinished = true;
				// When games are not awaited, the delay alone decides: open the main activity, or
				// just close if a deep link is being handled.
				if(shouldLoadGamesBeforeStart() == false)				
				{
					if(!haveDeepLinks())
					{
						openMainActivity();
					}
					else
					{
						finish();
					}
				}
				else
				{
					openMainActivityIfNeeded();
					
					if(mIsMainLaunched == false)
					{
						// If the main activity did not open and the repository is still
						// installing, the progress bar is revealed.
						if(Repository.exists() && Repository.getInstance().isInstalling()) 
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									mProgressBarLayout.setVisibility(View.VISIBLE);
								}
							});
						}
					}
					
				}					
			}}, SPLASH_DURATION);
	}

	public void handlePushEvent()
	{
		if(!haveDeepLinks())
		{
			playIntro();
		}
		else
		{
			finish();
			// A live main activity gets the link as a HandlePushLinkEvent on the default EventBus.
			// Otherwise the main activity is started with the link in its bundle under PUSH_DATA.
			// An intent without data only closes the splash.
			boolean isActivityLive = Utils.isActivityLive(this, getMainActivityClass());
			Intent intent = getIntent();
			if(intent != null)
			{
				Uri data = intent.getData();
				
				if(data != null)
				{
					if(isActivityLive == false)
					{
						Bundle bundle = new Bundle();
						bundle.putString(PUSH_DATA, data.toString());
						launchMainActivity(bundle);
					}
					else
					{
						EventBus.getDefault().post(new HandlePushLinkEvent(data.toString()));
					}
				}
			}
		}
	}
	
	private synchronized void openMainActivity() 
	{		
		launchMainActivity();
		finish();
	}


	@Override
	public void onBackPressed()
	{
		// Setting the flag first stops update and openMainActivityIfNeeded from acting on a
		// repository or timer event that arrives during teardown. mMusicPlayTimer is created only
		// by playIntro, which runs only when there are no deep links.
		mBackPressed = true;
		mMusicPlayTimer.cancel();
		if(shouldLoadGamesBeforeStart()==true) 
		{
			Repository.deleteObserverStatic(this);
		}
		Repository.finilize();
		super.onBackPressed();
	}

	@Override
	protected abstract Class<? extends BaseMainActivity> getMainActivityClass();
	
}
