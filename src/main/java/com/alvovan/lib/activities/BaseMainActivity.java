/*
 * Base activity for a game's main screen: it inflates the subclass layout as its root view and
 * wires the artist, market, play, share and cover buttons. It starts the play activity once the
 * game, and its album, have loaded as far as the subclass requires. When they have not, it starts
 * loading and registers Game and Album observers that call goPlay again later. Every observer
 * added through observe() is recorded, so onDestroy can detach it. The activity also handles
 * double-press back-to-exit, a save-game popup, an optional looping particle animation and the
 * in-app billing helper's lifecycle.
 */
package com.alvovan.lib.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.alvovan.lib.R;
import com.alvovan.lib.dialogs.PlayerFeedbackDialog;
import com.alvovan.lib.enums.AnalyticsEvent;
import com.alvovan.lib.listeners.InAppPurchaseListener;
import com.alvovan.lib.managers.AnalyticsManager;
import com.alvovan.lib.managers.InAppPurchaseManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.PushManager;
import com.alvovan.lib.newdrawing.ParticleSystemView;
import com.alvovan.lib.newdrawing.particles.DirectMotionParticle;
import com.alvovan.lib.newdrawing.particles.DirectMotionParticle.ParticleMovingDirection;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.popups.BasePopup;
import com.alvovan.lib.views.popups.SaveGamePopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public abstract class BaseMainActivity extends NewsActivity implements
		InAppPurchaseListener {

    protected ViewGroup loadingPanel;

	public static final String LOG_TAG = BaseMainActivity.class.getSimpleName();

	private boolean doubleBackToExitPressedOnce = false;

	
	 /**
	  * Extra keys read by handleIntentArgs from the bundle passed to it.
	  */
	 public static final String POPULATE_GAME_KEY = "POPULATE_GAME_KEY",	 NEXT_GAME_ACTION = "NEXT_GAME_ACTION";

	
	/**
	 * Popup currently attached to the root view: set in showSaveGamePopup, cleared when it
	 * disappears, and offered each back press first.
	 */
	private BasePopup currentPopup;

	/** The particle system view. */
	private ParticleSystemView particleView;

	/** The particle image. */
	private Bitmap particleImage;
	/**
	 * Bitmap used for particles moving LEFT; the other directions use particleImage.
	 */
	private Bitmap particleImageFlip;

	/** Time window in milliseconds for the second back press that exits. */
	private final static int BACK_DELAY = 3000;
	
	/**
	 * Exists only between onResume and onPause, so every show or dismiss checks it for null first.
	 */
	protected ProgressDialog progressDialog;

	

	/** The particle add runnable. */
	private Runnable particleAddRunnable = new Runnable() {
		// Adds one particle only when the view is neither paused nor already showing a live one.
		// The particle's disappear listener runs this runnable again, so one particle at a time
		// keeps entering from a random side until the view is paused.
		public void run() {
			
			if ((particleView.isParticlesPaused() || particleView
					.isParticlesAlive()) == false) {
				ParticleMovingDirection direction = DirectMotionParticle
						.getRandomSideDirection();
				Bitmap particleBitmap = direction == ParticleMovingDirection.LEFT ? particleImageFlip
						: particleImage;

				DirectMotionParticle particle = new DirectMotionParticle(
						particleBitmap, BaseMainActivity.this);
				particle.appearFromSide(direction).setRotating(false);
				particle.setDisappearListener(new Runnable() {
					public void run() {
						particleAddRunnable.run();
					}
				});
				particleView.addMotionParticle(particle);
			}
		}
	};

	/**
	 * The subclass supplies the layout inflated as the root in onCreate.
	 */
	protected abstract int layoutForActivity();

	protected abstract void openArtist();

	protected abstract Class<? extends MarketActivity> marketActivityClass();

	protected abstract void gameLoadingFailed(Game choseGame);

	protected abstract Class<? extends PlayGameActivity> playActivityClass();

	protected abstract String getGamePath();

	/**
	 * If this and waitUntilFirstQuestionLoaded both return false, gameNotLoaded returns false at
	 * once and goPlay starts without waiting for any loading.
	 */
	protected abstract boolean waitUntilFullGameLoaded();

	protected abstract boolean waitUntilFirstQuestionLoaded();
	
	protected abstract boolean inAppPurchaseEnabled();
	
	private ViewGroup parentView;
	private Activity mActivity;

	/**
	 * Parallel lists: entry i of observedSources pairs with entry i of addedObservers, and
	 * onDestroy relies on that pairing.
	 */
	private final List<Observable> observedSources = new ArrayList<Observable>();
	private final List<Observer> addedObservers = new ArrayList<Observer>();

	/**
	 * Entries stay in the lists even after an observer deletes itself; calling deleteObserver
	 * again in onDestroy then has no effect on a java.util.Observable.
	 */
	private void observe(Observable source, Observer observer) {
		source.addObserver(observer);
		observedSources.add(source);
		addedObservers.add(observer);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LayoutInflater inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and kept as the root, so popups can later be added to it
		// full-size.
		parentView = (ViewGroup) inflator.inflate(layoutForActivity(), null, false);
		setContentView(parentView);

		mActivity = this;
		
		if (inAppPurchaseEnabled()) {
			InAppPurchaseManager.getInstance().setBillingHelperForAdvRemoving();
		}

	}
	
	@Override
	public ViewGroup parentView() {
		return parentView;
	}

	/**
	 * Starts the first particle only after the next global layout pass, and removes the listener
	 * so it fires once. Does nothing while particleView is null.
	 */
	public void setupParticles() {
		if (particleView != null) {
			particleView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						public void onGlobalLayout() {
							particleAddRunnable.run();
							particleView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}

					});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new dialog is created on each resume, pairing with the null assignment in onPause.
		progressDialog = new ProgressDialog(this);
		resumeParticles();
	}

	protected void resumeParticles() {
		if (particleView != null) {
			Log.d("MainActivity", "resumeParticles");
			particleView.resumeParticles();
		}

	}

	protected void pauseParticles() {
		if (particleView != null) {
			Log.d("MainActivity", "pauseParticles");
			particleView.pauseParticles();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		progressDialog = null;
		pauseParticles();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		parentView().forceLayout();
	}
	

	protected void setupArtistButton(int btnId) {
		View btn = findViewById(btnId);
		UiUtils.makeButtonSelectable(btn);
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				openArtist();
			}
		});

	}

	protected void setupMarketButton(int btnId) {
		View btn = findViewById(btnId);
		UiUtils.makeButtonSelectable(btn);
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				visitMarket();
			}
		});
	}
	
	
	public abstract void openMarket(String url);

	protected void setupPlayButton(int btnId) {
		View btn = findViewById(btnId);
		UiUtils.makeButtonSelectable(btn);
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				goPlay(getGamePath());
			}
		});
	}
	
	/**
	 * Same play action as setupPlayButton, shown on an image view that displays the given cover
	 * bitmap.
	 */
	protected void setupPlayWithCoverButton(int btnId,Bitmap coverImage) {
		ImageView btn = (ImageView) findViewById(btnId);
		UiUtils.getDimmedImageView(btn);
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				goPlay(getGamePath());
			}
		});
		
		btn.setImageBitmap(coverImage);
		
		
		
	}
	
	
	

	protected void setupShareButton(int btnId){
		
		View btn = findViewById(btnId);
		
		btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				
				
				
				// The share button opens the feedback dialog, passing the current game path in its
				// arguments.
				PlayerFeedbackDialog d = new PlayerFeedbackDialog();
				Bundle b = new Bundle();
				b.putString("", getGamePath());
				d.setArguments(b);
				d.show(getSupportFragmentManager(), "FeedbackDialog");
				
			}
		});
	}
	

	/**
	 * Plays only when gameNotLoaded reports the game ready. It then starts the play activity with
	 * the path in the GAME_PATH extra and CLEAR_TOP, and finishes this activity. Otherwise the
	 * observers registered by gameNotLoaded call goPlay again once loading completes.
	 */
	public void goPlay(String gamePath) {
		if (gameNotLoaded(gamePath) == false) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Intent i = new Intent(BaseMainActivity.this, playActivityClass());
			i.putExtra("GAME_PATH", gamePath);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			
			finish();
		}
	}

	/**
	 * Starts loading the game if needed and waits for it to finish.
	 *
	 * @return true while the game cannot be played yet
	 */
	protected boolean gameNotLoaded(final String gamePath) {
		// Result false means play may start now; true means the caller must wait, either for the
		// observers or after a reported failure.
		boolean gmLoading = false;
		if (waitUntilFullGameLoaded() || waitUntilFirstQuestionLoaded()) {
			final Game game = Repository.getInstance().getItem(gamePath);
			boolean albumPresented = (game.getAlbum() != null);
			boolean albumLoaded = (albumPresented && game.getAlbum()
					.isLoaded());
			boolean albumLoadingFailed = (albumPresented && game.getAlbum()
					.isLoadingFailed());
			// A missing album counts as not loaded, and also makes albumLoaded false, so such a
			// game always enters the loading branch below.
			boolean albumNotLoaded = (!albumPresented || game.getAlbum()
					.isNotLoaded());
			boolean albumLoading = (albumPresented && game.getAlbum()
					.isLoading());

			// A game is ready only when it and its album are both loaded; a failure of either goes
			// to the subclass's gameLoadingFailed.
			if (game.isLoaded() == false || albumLoaded == false) {
				if (game.isLoadingFailed() || albumLoadingFailed) {
					gameLoadingFailed(game);
					gmLoading = true;
				} else {
					if (game.isNotLoaded() || albumNotLoaded) {
						// Album flags are read again because prepareAsync can attach or start
						// loading an album.
						game.prepareAsync(true);
						albumPresented = (game.getAlbum() != null);
						albumLoading = (albumPresented && game.getAlbum()
								.isLoading());
					}
					if (game.isLoading()) {
						// In first-question mode, one ready photo is enough: it returns false so
						// play starts now. Any exception here, such as a missing album, is logged
						// and treated as not ready, without registering observers.
						if (waitUntilFirstQuestionLoaded()) {
							try {
								if (game.getAlbum().getReadyPhotos().size() > 0){
									return gmLoading;
								}
							} catch (Exception e) {

								Crashlytics.logException(e);

								return true;
							}
						}
						// On each change to the game, it plays if the game and album are loaded or
						// reports a failure. If the album is still loading, it hands over to an
						// album observer.
						observe(game, new Observer() {

							public void update(Observable observable, Object data) {
								Game gm = (Game) observable;
								boolean albumPresented = (gm.getAlbum() != null);
								boolean albumLoaded = (albumPresented && gm
										.getAlbum().isLoaded());
								boolean albumLoading = (albumPresented && gm
										.getAlbum().isLoading());

								boolean albumLoadingFailed = (albumPresented && gm
										.getAlbum().isLoadingFailed());

								if (gm.isLoaded() && albumLoaded) {

									goPlay(gm.getPath());

									observable.deleteObserver(this);

								} else if (gm.isLoadingFailed()
										|| albumLoadingFailed) {

									gameLoadingFailed(gm);
									observable.deleteObserver(this);

								} else {
									if (albumLoading) {
										// The album observer plays on the first ready photo in
										// first-question mode, reports a failure, or plays once
										// the album is fully loaded, removing itself in each of
										// these cases.
										observe(gm.getAlbum(),
												new Observer() {

													public void update(
															Observable observable,
															Object data) {
														Album album = (Album) observable;
														if (waitUntilFirstQuestionLoaded()
																&& album.getReadyPhotos()
																		.size() > 0) {

															goPlay(gm.getPath());
															observable.deleteObserver(this);
														}

														if (album
																.isLoadingFailed()) {

															gameLoadingFailed(gm);

															observable
																	.deleteObserver(this);

														} else if (album
																.isLoaded()) {

															goPlay(gm.getPath());

															observable
																	.deleteObserver(this);
														}
													}
												});
										// Once the album observer has taken over, the game
										// observer removes itself so later game updates do not
										// trigger it again.
										observable.deleteObserver(this);
									}
								}
							}
						});
						if (progressDialog != null) { // null while paused: a link followed from the market
							progressDialog.show();
						}
					}

					// Also reached when the game itself is already loaded but its album is still
					// loading. The same first-photo shortcut applies; otherwise it waits on the
					// album alone.
					if (albumLoading) {
						if (waitUntilFirstQuestionLoaded()
								&& game.getAlbum().getReadyPhotos().size() > 0) {
							return gmLoading;
						} else {

							observe(game.getAlbum(), new Observer() {

								public void update(Observable observable,
										Object data) {
									Album album = (Album) observable;
									if (album.isLoadingFailed()) {

										gameLoadingFailed(game);
										observable.deleteObserver(this);

									} else if (album.isLoaded()) {

										goPlay(gamePath);
										observable.deleteObserver(this);
									}
								}
							});
							if (progressDialog != null) { // null while paused: a link followed from the market
								progressDialog.show();
							}
						}
					}

					// Loading is in progress or has just started, so the caller must not play yet;
					// an observer will call goPlay.
					gmLoading = true;
				}
			}

		}
		return gmLoading;

	}

	protected void activityClosingByBackPressed() {

	}

	@Override
	public void onBackPressed() {

		// A visible popup gets the back press first; a false return means it did not handle the
		// press, so it is hidden.
		if (currentPopup != null && currentPopup.isPopupShown()) {

			if (currentPopup.onBackPressed() == false) {
				currentPopup.hide();
			}

		} else {

			// Second press within BACK_DELAY: the hint toast is cancelled, the subclass hook runs,
			// and the default back handling closes the activity.
			if (doubleBackToExitPressedOnce) {
				if (exitToast != null) {
					exitToast.cancel();
				}
				activityClosingByBackPressed();
				super.onBackPressed();
				return;
			}

               // A visible loading panel is hidden by the press instead of arming the exit.
               if (loadingPanel != null
                       && loadingPanel.getVisibility() == View.VISIBLE) {
                   loadingPanel.setVisibility(View.GONE);
               } else {
                   this.doubleBackToExitPressedOnce = true;
                   exitToast = Toast.makeText(this,
                           getString(R.string.tap_again_to_exit),
                           Toast.LENGTH_LONG);
                   exitToast.show();
                   // Resets the flag after BACK_DELAY. Example: presses at 0 ms and 2500 ms exit,
                   // while presses at 0 ms and 3500 ms only show the toast again.
                   new Handler().postDelayed(new Runnable() {

                       public void run() {
                           exitToast = null;
                           doubleBackToExitPressedOnce = false;
                       }
                   }, BACK_DELAY);
               }
		}

	}

	/**
	 * Kept so a second back press can cancel the hint toast still on screen.
	 */
	Toast exitToast;

	/**
	 * Flips the stored graphics-quality preference between its two states.
	 */
	protected void switchQuality() {
		// Switching the quality
		Utils.setGoodGraphicsQualitySelected(this,
				!Utils.isGoodGraphicsQualitySelected(this));
	}

	/**
	 * Stretches to the exact display width and height with filtering, so the aspect ratio is not
	 * preserved.
	 */
	protected Bitmap getScaledImage(Bitmap bmp) {
		Log.d("Bitmap", "Bitmap gets scaled background");
		return Bitmap.createScaledBitmap(bmp, getWindowManager()
				.getDefaultDisplay().getWidth(), getWindowManager()
				.getDefaultDisplay().getHeight(), true);
	}

	protected Bitmap getBackgroundImage() {

		// Displays wider than 960 px use the large background resource.
		int resourceId = getWindowManager().getDefaultDisplay().getWidth() > 960 ? R.drawable.bg_main_large
				: R.drawable.bg_main;
		Bitmap bmp;
		bmp = ImageUtils.decodeResource(getResources(),resourceId);
		Bitmap scaledBMP = getScaledImage(bmp);
		// The decoded source is recycled once scaled; only the scaled copy is returned.
		bmp.recycle();
		return scaledBMP;
	}

	
	/**
	 * Both keys may be present: a game under POPULATE_GAME_KEY with no storePk opens the save
	 * popup, and NEXT_GAME_ACTION plays the repository's next item after the given key.
	 */
	protected void handleIntentArgs(Bundle b){
		
		if (b != null) {
			String populateKey = b.getString(POPULATE_GAME_KEY);
			if (populateKey != null){
				
				Game g = Repository.getInstance().getItem(populateKey);
				if (g.metaInfo.storePk == null){
				
					showSaveGamePopup(g);
				}
			}
			
			String nextGameKey = b.getString(NEXT_GAME_ACTION);
			if (nextGameKey != null){
				Game g = Repository.getInstance().getNextItem(nextGameKey);
				goPlay(g.getPath());				
			}
		}
	}
	

	public void showSaveGamePopup(Game game) {
		// Checks run in order: connectivity, then loaded publish options, then login. Missing
		// publish options trigger a reload, so a later attempt can succeed; when not logged in,
		// nothing is shown.
		if (ConnectionManager.isConnectedToInternet(this) == false) {
			Toast.makeText(this, getString(R.string.no_internet_connection),
					Toast.LENGTH_SHORT).show();

			return;
		} else if (UploadCenter.getInstance().isPublishOptionsLoaded() == false) {
			Toast.makeText(this, getString(R.string.something_went_wrong),
					Toast.LENGTH_SHORT).show();
			UploadCenter.getInstance().loadPublishOptions(this);

		} else if (LoginManager.getInstance().isLoggedIn()) {

			final SaveGamePopup sgPopup = new SaveGamePopup(
					this, null);
			sgPopup.prepare();
			UiUtils.setTypefaceToAllObject(sgPopup, boldTypeface);
			// The popup covers the whole root view and removes itself from it through
			// popupDidDisappear.
			parentView().addView(sgPopup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			sgPopup.setListener(new BasePopup.PopupListener() {

				public void popupDidDisappear(BasePopup popup) {
					parentView().removeView(popup);
					currentPopup = null;
				}

				public void popupDidAppear(BasePopup popup) {

				}
			});
			currentPopup = sgPopup;
			sgPopup.showWithGame(game);

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches every observer registered through observe, so Game and Album updates stop
		// calling back into this destroyed activity.
		for (int i = 0; i < observedSources.size(); i++) {
			observedSources.get(i).deleteObserver(addedObservers.get(i));
		}
		observedSources.clear();
		addedObservers.clear();
		if (particleView != null) {
			particleView.finilize();
		}
		
		// Mirrors onCreate: the billing helper is disposed and cleared only when in-app purchase
		// is enabled.
		if (inAppPurchaseEnabled()) {

			if (InAppPurchaseManager.getInstance().getInAppBillingHelper() != null) {
				InAppPurchaseManager.getInstance().getInAppBillingHelper().dispose();
			}
			InAppPurchaseManager.getInstance().setInAppBillingHelper(null);
		}
	}

	/**
	 * Opens the market screen, then records the button press in analytics.
	 */
	protected void visitMarket() {
		ShareUtils.visitMarket(this, marketActivityClass());

		AnalyticsManager.getInstance().sendButtonPressedEvent(
				AnalyticsEvent.FLURRY_SA_MORE_GAMES);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		
	}
	
	/**
	 * Registers for push messages only when the Play Services check passes; otherwise it only logs
	 * the error string.
	 */
	protected void registerGoogleCloudMessages() {
        if (PushManager.getInstance().checkPlayServices(mActivity)) {
            PushManager.getInstance().gcmRegistration();
        } else {
            Log.i(LOG_TAG, getResources().getString(R.string.googlePlayServicesError));
        }
    }

	@Override
	public void onSuccefullyRemovedAvd() {
		Toast.makeText(this, getString(R.string.remove_ads_purchased_), Toast.LENGTH_LONG).show();
	}

}
