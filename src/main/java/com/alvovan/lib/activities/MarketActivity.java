/*
 * Hosts a full-screen WebView that shows the page whose address arrives in the launching intent's
 * extras under URL_KEY. onCreate inflates the layout, adds the WebView, configures and loads it
 * through loadPage, then locks the orientation by screen size. The inner MarketWebClient shows a
 * progress dialog while pages load. It also pushes the installed games' store ids into each
 * finished page through its setInstalledGamesIds script function, and passes links to the
 * deep-link manager. Back steps through the WebView history before leaving, and web popups are
 * laid over the same parent view.
 */
package com.alvovan.lib.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.DeepLink;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.popups.BasePopup;
import com.alvovan.lib.views.popups.WebViewPopup;

@SuppressWarnings("deprecation")
public abstract class MarketActivity extends NewsActivity
{
	/**
	 * Created in onCreate and set to null in onDestroy; onPageFinished checks it for null before
	 * use.
	 */
	protected WebView						webView;
	private ViewGroup						parentView;
	/**
	 * Set by setupScreenOrientation: true on large or extra-large screens. MarketWebClient uses it
	 * as the default answer for link interception.
	 */
	private Boolean							largeDevice;
	/**
	 * Shadows the field of the same name in NewsActivity: showWebViewPopup here sets this one,
	 * while the NewsActivity show methods set theirs.
	 */
	public BasePopup visiblePopup	= null;


	public static final String				LOG_TAG = MarketActivity.class.getSimpleName();
	public static final String				URL_KEY = "URL";					

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		// set xml layout
		parentView = (ViewGroup)getLayoutInflater().inflate(R.layout.market_layout, null);
		setContentView(parentView);


		webView = new WebView(getApplicationContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		parentView.addView(webView, params);
		// loadPage configures webView, so it must run after the view is created and added.
		loadPage();
		setupScreenOrientation();
	}



	/**
	 * Locks the orientation to landscape on large screens and to portrait otherwise.
	 * 
	 */

	protected void setupScreenOrientation()
	{

		if( !Utils.isLargeScreen(this) && !Utils.isExtraLargeScreen(this))
		{
			largeDevice = false;
			setupScreenOrientation(false);			
		}
		else
		{
			largeDevice = true;
			setupScreenOrientation(true);
		}
	}
	
	@SuppressLint("InlinedApi")
	protected void setupScreenOrientation(boolean lanscape)
	{
		// On Gingerbread and later the sensor variant lets the device turn between both landscape
		// directions; older releases only have the fixed one.
		if(lanscape)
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
		}
		
	}

	@Override
	public ViewGroup parentView() {
		return parentView;
	}

	@Override
	protected void onPostResume() 
	{
		super.onPostResume();
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void loadPage()
	{
		super.onPostResume();
		// The activity must be started with extras that contain URL_KEY, or this lookup has
		// nothing to read.
		String url = (String) getIntent().getExtras().get(URL_KEY);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
			
		webView.setWebViewClient(new MarketWebClient(this));
		// Serves cached copies whenever present, even stale ones, and goes to the network only on
		// a cache miss.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// Exposes the object from getWebInterface to page scripts as the global named Android;
		// subclasses override getWebInterface to supply it.
		webView.addJavascriptInterface(getWebInterface(this), "Android");
		webView.loadUrl(url);
		webView.setWebChromeClient(new WebChromeClient() 
		{
			public boolean onConsoleMessage (ConsoleMessage cm)
			{
				Log.d("Market WebView ", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
				return true;
			}
			
			public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
					WebStorage.QuotaUpdater quotaUpdater) 
				{
					// Grants twice the requested space, e.g. 3 MB needed gives a 6 MB quota.
					quotaUpdater.updateQuota(spaceNeeded * 2);
				}
		});



		webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 8MB

		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		webView.getSettings().setAppCachePath(appCachePath);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);

	}

	protected Object getWebInterface(Context c)
	{
		return null;
	};

	@Override
	public void onBackPressed()
	{
		Log.d("MarketActivity","onBackPressed" + webView.getUrl());
		// Back walks the WebView history first; only when there is no earlier page does the
		// activity finish and return to the main activity.
		if(webView.canGoBack()) 
		{
			webView.goBack();
			Log.d("MarketActivity","canGoBack" + webView.getUrl());
		}
		else
		{
			super.onBackPressed();
			launchMainActivity();
		}
	};

	protected void onDestroy() 
	{

		super.onDestroy();
		// Detaches the WebView before stopping and destroying it, then drops the reference.
		parentView.removeAllViews();
		webView.stopLoading();
		webView.freeMemory();
		webView.destroy();
		webView = null;
	};

	/**********************************************************************************************************
	 *********************************** Inner classes ********************************************************
	 **********************************************************************************************************/

	private class MarketWebClient extends WebViewClient 
	{
		final Context mContext;
		/**
		 * One dialog per client, shown on each page start and cancelled on each page finish.
		 */
		final ProgressDialog progress;


		public MarketWebClient(Context context) 
		{
			mContext = context;
			progress = new ProgressDialog(mContext);
			progress.setMessage(mContext.getResources().getText(R.string.Loading));
		}

		public void onPageFinished(WebView view, String url) 
		{
			try
			{
				progress.cancel(); // can throw exception 'View=com.android.internal.policy.impl.PhoneWindow$DecorView not attached to window manager'
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}

			Log.d("MarketActivity", "onPageFinished");
			
			if(Repository.getInstance() != null)
			{
				// The ids string is wrapped in single quotes inside a javascript: URL, which runs
				// setInstalledGamesIds in the loaded page.
				String installedGames = Repository.getInstance().getInstalledGamesStoreIds(); 
				if(webView != null)
				{
					webView.loadUrl("javascript:setInstalledGamesIds('" + installedGames + "')");
				}
			}
			
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			try
			{
				progress.show();
			} 
			catch (Exception e) 
			{
				e.toString();
			}
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			DeepLinksManager deepLinksManager = DeepLinksManager.getInstance();
			// Returning true stops the WebView from loading the URL itself. Starting from
			// largeDevice means large screens never navigate inside the WebView. On smaller
			// screens, only links the deep-link manager accepts as INTERNAL are held back.
			boolean retVal = largeDevice;		
			
			if (deepLinksManager.handleLink((FragmentActivity)mContext, url, DeepLinkType.INTERNAL))
			{
				retVal = true;
			}
			return retVal;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
			// Replaces the failed page with a short inline message and shows a connection toast.
			String summary = "<html><body>Could not connect to the server.</body></html>";
			webView.loadData(summary, "text/html", null);
			Toast.makeText(MarketActivity.this,getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			Log.d("BannerWebClient", "BannerWebClient onReceivedSslError");
			// Cancelling aborts the load on any certificate error instead of proceeding.
			handler.cancel();
		}
	}

	protected abstract void downloadOrPlay(DeepLink aDeepLink);
	

	@Override
	public boolean showWebViewPopup(String url, Context context, String heading)
	{
		boolean retVal = false;
		// Without a connection nothing is shown and false is returned, with no toast, unlike the
		// NewsActivity version.
		if (ConnectionManager.isConnectedToInternet(this))
		{
			WebViewPopup popup = setupWebViewPopup();
			visiblePopup = popup;
			popup.showWithURL(url, context);
			retVal = true;
		}
		return retVal;
	}
	
	
	protected WebViewPopup setupWebViewPopup()
	{

		// The popup fills the parent view and removes itself from it when it disappears.
		WebViewPopup popup = new WebViewPopup(this,null);
		popup.prepare();
		UiUtils.setTypefaceToAllObject(popup , boldTypeface);
		parentView().addView(popup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		popup.setListener(new BasePopup.PopupListener()
		{

			@Override
			public void popupDidDisappear(BasePopup popup)
			{
				parentView().removeView(popup);
			}

			@Override
			public void popupDidAppear(BasePopup popup)
			{
				
			}
		});
		return popup;
	}

}
