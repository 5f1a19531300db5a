/*
 * Base screen for the app's activities. On creation it makes sure the shared Repository exists,
 * builds the advertising managers, loads the bold font, and passes any URI in the launching intent
 * to DeepLinksManager. Each later lifecycle callback forwards to the ChartboostManager created in
 * onCreate. onStart preloads an interstitial and posts pending game results, while onDestroy
 * detaches ad listeners and strips drawables from the tree given by parentView(). Subclasses
 * supply that root view and the main activity class, and can call showRandomAdvert to show either
 * an AdMob or a Chartboost interstitial.
 */
package com.alvovan.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.alvovan.lib.R;
import com.alvovan.lib.adverts.AdvertsManager;
import com.alvovan.lib.adverts.ChartboostManager;
import com.alvovan.lib.artist.StickerImage;
import com.alvovan.lib.dialogs.WebViewDialog;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.postresults.handlers.PostGameResultHandler;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.UiUtils;

import de.greenrobot.event.EventBus;

import java.util.Random;

/**
 * Subclasses return their root view from parentView(), which drives the font pass and the drawable
 * cleanup in onDestroy. They also name the activity that launchMainActivity opens.
 */
public abstract class BaseActivity extends GoogleSignInSupportFragmentActivity  {

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Static, so one manager is shared by every activity; configureAdvertsSystems replaces it on
     * each onCreate while it is null or still allows ads.
     */
    protected static AdvertsManager mAdvertsManager;
    protected final boolean SHOW_AD = false;
    public static final String WEBVIEW_DIALOG_TAG = "webviewDialog";
    /**
     * Created in configureAdvertsSystems during onCreate; start, stop, pause, resume, destroy and
     * back presses all call into it, so they assume onCreate has run.
     */
    protected ChartboostManager chartboostManager;
    protected Typeface boldTypeface;
    public abstract ViewGroup parentView();
    protected abstract Class<? extends BaseMainActivity> getMainActivityClass();
    protected EventBus mEventBus;
    
    public void defaultOverridePerndingTransition() {
    }

    /**
     * Maps the default display's rotation to a slide animation: 90 degrees gives right-to-left,
     * 270 gives left-to-right, and 0 or 180 leave -1, which callers must check before using the
     * value as a resource id.
     */
    public int getCurrentAnimation() {
    	final WindowManager windowManager =
                (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        int result = -1;
    	switch(display.getOrientation()) {
            case Surface.ROTATION_90:
            		result =  R.anim.slide_right_to_left;
                break;
            case Surface.ROTATION_270:
            		result =  R.anim.slide_left_to_right;
                break;
        }
        return result;
	}
    
    /**
     * Registers lazily: the first call subscribes this activity to the default bus, and later
     * calls return the same instance.
     */
    protected EventBus getEventBus() {
    	registerEventBus();
		return mEventBus;
	}
    
    protected void registerEventBus() {
    	// Guarded by the field rather than by the bus alone, so after releaseEventBus clears it
    	// the next call registers this activity again.
    	if(mEventBus == null){
    		mEventBus = EventBus.getDefault();
    		if(!mEventBus.isRegistered(this)){
    			mEventBus.register(this);
    		}
    	}
	}
    
    protected void releaseEventBus() {
    	if(mEventBus != null) {
    		if(mEventBus.isRegistered(this))
    			mEventBus.unregister(this);
    		mEventBus = null;
    	}
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        initRepositoryIfNeeded();

        // This creates chartboostManager, which every later lifecycle callback uses, so it must
        // stay in onCreate.
        configureAdvertsSystems();

        // Loaded on every onCreate and applied to the views only when a subclass calls
        // updateViewWithTypeface.
        boldTypeface = Typeface.createFromAsset(this.getAssets(), "font.ttf");

        // Web links
        handleDeepLink(getIntent());
    }

    /**
     * Only intents carrying a data URI are forwarded, as an EXTERNAL link; a null intent or one
     * without data is ignored.
     */
    private void handleDeepLink(Intent intent) {
        if(intent == null)
            return;

        final Uri data = intent.getData();
        if( data == null )
            return;

        Log.e("AlvoVanResult", "intent : " + intent);
        DeepLinksManager.getInstance().handleLink(this, data.toString(), DeepLinkType.EXTERNAL);
    }

    protected void initRepositoryIfNeeded() {
        // The Repository is built once from the application context, so every activity after the
        // first reuses it.
        if (!Repository.exists()) {
            Repository.initWithContext(getApplicationContext());
        }
    }

    public static AdvertsManager getAdvertsManager() {
        return mAdvertsManager;
    }

    @Override
    protected void onStart() {
        super.onStart();

        chartboostManager.onStart();

        preloadInterstitialAd();

        final ComplexPreferences prefs = ComplexPreferences.getInstance();
        // Pending game results are posted only when ComplexPreferences already has an instance;
        // otherwise this start skips them.
        if(prefs != null)
            PostGameResultHandler.newInstance(prefs).postResults();
    }

    /**
     * Modify all Views that in this Activity ,
     * to fit AlvoVan default Font.
     */
    protected void updateViewWithTypeface() {
        UiUtils.setTypefaceToAllObject(parentView(), boldTypeface);
    }

    @Override
    protected void onStop() {
        super.onStop();

        chartboostManager.onStop();
    }

    /**
     * Override this method to set the page name of
     * each inheriting class.
     * @return String , Page name
     */
    protected String pageName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void startActivity(Intent intent)
    {
        super.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();    	
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();

        releaseResources();

        // Walks the whole tree from parentView(), dropping images and backgrounds and removing
        // children, so these views are not meant to be shown again.
        unbindDrawables(parentView());

        chartboostManager.onDestroy();

    }

    /**
     * Recursively releases the drawables of the view and its children
     * and removes the children.
     *
     * @param view the view that owns images.
     *
     */
    private void unbindDrawables(View view) {

        if (view instanceof ImageView) {
            // StickerImage views keep their image and background, and the method returns before
            // any further cleanup of that view.
            if (view instanceof StickerImage) {
                return;
            }
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);

        } else if (view instanceof ImageButton) {
            Log.d(TAG, ">>> DEBUG 100: this if case expected to be false");
            ImageButton imageView = (ImageButton) view;
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
        }

        // The drawable's callback is cleared before the background is dropped, so the drawable no
        // longer points back to this view.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        view.setBackgroundDrawable(null);

        if (view instanceof ViewGroup) {


            // AdapterView children belong to its adapter, and AdapterView rejects removeAllViews,
            // so such groups are neither walked nor emptied.
            if( !(view instanceof AdapterView) ) { // do not touch custom adapters

                // Children are cleaned first, depth-first, and only then removed from their group.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }

                // Any other group that refuses removeAllViews has the exception printed and
                // skipped, so onDestroy still finishes.
                try {
                    ((ViewGroup) view).removeAllViews();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }

            }
        }
    }

    /**
     * call this method to return from any screen,
     * back to the AlvoVan app.
     */
    protected void launchMainActivity() {

        Bundle bundle = new Bundle();
        // Delegates with an empty bundle, so the main activity receives no extras.
        launchMainActivity(bundle);
    }

    /**
     * call this method when you want to go back to main activity and
     * you want to send some data with it.
     *
     * @param bundle extras passed to the main activity
     */
    protected void launchMainActivity(Bundle bundle) {
        Intent intent = new Intent(this, getMainActivityClass());
        intent.putExtras(bundle);
        this.startActivity(intent);
    }


    @Override
    protected void onPause() {
        super.onPause();

        chartboostManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        chartboostManager.onResume();

        // Counts one page view for every resume, including returns from other activities.
        FlurryAgent.onPageView();
    }

    @Override
    public void onBackPressed() {
        // Chartboost sees the back press first; normal back handling runs only when it reports the
        // press was not consumed.
        if (!chartboostManager.onBackPressed())
            super.onBackPressed();
    }

    private void releaseResources() {
        // Both listeners are detached before the reference is dropped, because the AdListener from
        // configureInterstitialAdmob is an anonymous class bound to this activity.
        if(mInterstitialAd != null) {
            mInterstitialAd.setAdListener(null);
            mInterstitialAd.setInAppPurchaseListener(null);
        }

        mInterstitialAd = null;
    }

    protected void configureInterstitialAdmob() {
        // With the default shouldShowFullScreenAds this always requests an ad; an override
        // returning false leaves mInterstitialAd null.
        if (shouldShowFullScreenAds()) {
            // Built on the application context and loaded at once, so isLoaded can be true by the
            // time showRandomAdvert checks it.
            this.mInterstitialAd = new InterstitialAd(getApplication());
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            final AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
            mInterstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClosed() {
                    chartboostManager.handleCloseEvent();
                }

            });
        }
    }

    protected void preloadInterstitialAd() {
        chartboostManager.preloadInterstitialAd();
    }

    /**
     * Null until configureInterstitialAdmob runs with full-screen ads enabled, and null again
     * after onDestroy.
     */
    protected InterstitialAd mInterstitialAd;

    /**
     * When * App's - Buy - * button is clicked, call this method.
     */
    protected void handleRemoveAdsButtonClickEvent() {

        WebViewDialog webViewDialog = new WebViewDialog();
        Bundle bundle = new Bundle();
        // WebViewDialog reads the purchase URL from the urlAddress key, and the dialog is shown
        // under WEBVIEW_DIALOG_TAG.
        bundle.putString("urlAddress", ConnectionManager.getInAppPurchaseURL());
        webViewDialog.setArguments(bundle);
        webViewDialog.show(getFragmentManager(), WEBVIEW_DIALOG_TAG);

    }

    public boolean showRandomAdvert(ChartboostManager.IOnCharboostInterstitialAdClosedListener adClosedListener) {
        // Returns false, without touching the close listener, when full-screen ads are off, no
        // manager exists, ads are disallowed, or neither the AdMob ad is loaded nor
        // hasLocationLeaderBoard is true.
        if (!shouldShowFullScreenAds() || mAdvertsManager == null)
            return false;
        int position;
        boolean result = false;
        if (!mAdvertsManager.isIsAdsAllowed())
            return false;

        if (!mInterstitialAd.isLoaded() && !chartboostManager.hasLocationLeaderBoard())
            return false;

        // Only the last of the ten draws is kept, so position ends as 0 or 1.
        Random r = new Random();
        position = 1;
        for (int i = 0; i < 10; i++)
            position = r.nextInt(2);

        chartboostManager.setAdClosedListener(adClosedListener);

        result = true;
        // Position 0 prefers Chartboost and falls back to AdMob, and position 1 does the reverse.
        // The earlier check ensures one source is ready, so true is returned even if
        // displayInterstitial declines because isAdsCanBeShown returns false.
        switch (position) {
            case 0:
                if (chartboostManager.hasLocationLeaderBoard()) {
                    chartboostManager.showChartboostInterstitial();
                } else if (mInterstitialAd.isLoaded()) {
                    displayInterstitial();
                }

                break;

            case 1:
                if (mInterstitialAd.isLoaded()) {
                    displayInterstitial();
                } else if (chartboostManager.hasLocationLeaderBoard()) {
                    chartboostManager.showChartboostInterstitial();
                }

                break;
        }

        return result;
    }

    protected void configureAdvertsSystems() {
        chartboostManager = new ChartboostManager(this);

        // When the existing manager disallows ads, the interstitial is not configured and
        // mInterstitialAd stays null.
        if (mAdvertsManager == null || mAdvertsManager.isIsAdsAllowed()) {
            mAdvertsManager = AdvertsManager.build(this, getPackageName());

            configureInterstitialAdmob();
        }
    }

    /**
     * Default hook returning true; an override returning false stops displayInterstitial from
     * showing a loaded AdMob ad.
     */
    protected boolean isAdsCanBeShown() {
        return true;
    }

    private void displayInterstitial() {
        if (isAdsCanBeShown() && mInterstitialAd.isLoaded())
            mInterstitialAd.show();
    }

    /**
     * Default hook returning true; an override returning false skips both loading the AdMob ad and
     * showRandomAdvert.
     */
    protected boolean shouldShowFullScreenAds() {
        return true;
    }
}
