/*
 * Drives a WebView. A loading dialog shows while each page loads. When a page finishes, the store
 * ids of installed games are passed into the page's JavaScript. Link clicks are routed: mailto
 * links become an email-send intent, and other URLs go to DeepLinksManager, with the WebView
 * loading them only if the manager declines. Every non-mail link also locks the activity's
 * orientation by screen size. A load error replaces the page with a message and a toast, and SSL
 * errors cancel the load. The context must be a FragmentActivity, because it is cast to one.
 */
package com.alvovan.lib.other;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.utils.Utils;

public class AlvoVanWebClient extends WebViewClient {
	final Context mContext;
	final ProgressDialog mProgressDialog;
	private WebView mWebView;
	private Boolean mLargeDevice;
	
	/**
	 * Starts true. When false, showProgress does nothing, but cancelProgress still runs.
	 */
	private boolean mShowProgress;
	
	public void setShowProgress(boolean mShowProgress) {
		this.mShowProgress = mShowProgress;
	}
	
	public AlvoVanWebClient(final Context context, WebView webView) {
		super();
		mContext = context;
		mWebView = webView;
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(mContext.getResources().getText(R.string.Loading));
		mShowProgress = true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		try {
			cancelProgress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("MarketActivity", "onPageFinished");
		if (Repository.getInstance() != null) {
			// The page must define setInstalledGamesIds, because the ids are passed as a quoted
			// string in a javascript: URL.
			String ids = Repository.getInstance().getInstalledGamesStoreIds();
			if (mWebView != null)
				mWebView.loadUrl("javascript:setInstalledGamesIds('"+ids+"')");
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		try {
			showProgress();
			// Created on the thread that calls onPageStarted, which must have a Looper. Each page
			// start posts its own 7-second cancel.
			Handler handler = new Handler();
			// hide the progress dialog after 7 seconds even if the page is still loading
			handler.postDelayed(new Runnable() {
				public void run() {
					try {
						cancelProgress();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 7000);
		} catch (Exception e) {
			cancelProgress();
			e.toString();
		}
	}
	
	public void cancelProgress() {
		mProgressDialog.cancel();
	}
	
	public void showProgress() {
		if(mShowProgress){
			mProgressDialog.show();
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the WebView from loading the URL itself.
		boolean blnDone = true;	

		if (url.startsWith("mailto:")) {
			MailTo mailTo = MailTo.parse(url);
			Intent intent = newEmailIntent(mailTo);
			mContext.startActivity(intent);
			view.reload();

		} else {
			
			DeepLinksManager deepLinksManager = DeepLinksManager.getInstance();
			// Orientation is fixed before every non-mailto link is handed off.
			setupScreenOrientation();
			// False lets the WebView load the URL unless the deep link manager reports it handled
			// it.
			blnDone = false;
			if (deepLinksManager.handleLink((FragmentActivity) mContext, url, DeepLinkType.INTERNAL))
				blnDone = true;

		}
		return blnDone;
	}

	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl ) {
	   	final String summary = "<html><body>Could not connect to the server.</body></html>";
	   	mWebView.loadData(summary, "text/html", null);
	   	Toast.makeText(mContext, mContext.getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();
	   	mWebView.reload();
	}
	
	@Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		Log.d("BannerWebClient", "BannerWebClient onReceivedSslError");
		// Cancelling stops the load instead of proceeding past the certificate error.
		handler.cancel();

	}
	
	protected void setupScreenOrientation() {
		// Large and extra-large screens get landscape, and all others get portrait.
		if (Utils.isLargeScreen(mContext) || Utils.isExtraLargeScreen(mContext)) {
			mLargeDevice = true;
			setupScreenOrientation(true);
		} else {
			mLargeDevice = false;
			setupScreenOrientation(false);
		}
	}

	protected void setupScreenOrientation(boolean largeDevice) {
		if (largeDevice) {
			// SENSOR_LANDSCAPE, which allows either landscape direction, exists from API 9. Older
			// devices fall back to fixed landscape.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				((FragmentActivity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				((FragmentActivity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else {
			((FragmentActivity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	private Intent newEmailIntent(MailTo mailTo) {
		String subject = null;
		// Uses the mailto subject when present, otherwise a default subject from resources.
		if (!TextUtils.isEmpty(mailTo.getSubject())) {
			subject = mailTo.getSubject();
		} else {
			subject = mContext.getString(R.string.support_mail_subject); 
		}
		
		final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
        intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, mailTo.getCc());
        // The message/rfc822 type limits matching receivers to apps that handle email messages.
        intent.setType("message/rfc822");
		
		return intent;
	}

}
