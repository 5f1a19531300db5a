/*
 * Base activity that shows news items and web pages as full-screen popups over parentView(). Each
 * popup is added to that view and removes itself when it disappears. While resumed, the activity
 * observes NewsCenter and asks it to load news, and each update carries one item. Urgent items
 * show whenever shouldShowNotifications allows. Non-urgent ones show only while shouldShowNews
 * allows and no item has yet been shown by this instance. Popups open only with an internet
 * connection.
 */
package com.alvovan.lib.activities;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.NewsCenter;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.NewsResponse;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.views.popups.BasePopup;
import com.alvovan.lib.views.popups.NewsPopup;
import com.alvovan.lib.views.popups.WebViewPopup;

import java.util.Observable;
import java.util.Observer;

public abstract class NewsActivity extends BaseMonetizationActivity implements Observer
{
	/**
	 * Set whenever an item is shown, urgent or not. After that it blocks later non-urgent items
	 * for the life of this instance, but not urgent ones.
	 */
	private boolean	newsShown	= false;
	
	public BasePopup visiblePopup = null;
	
	
	protected NewsPopup setupNewsPopup()
	{
		NewsPopup popup = new NewsPopup(this,null);
		popup.prepare();
		UiUtils.setTypefaceToAllObject(popup, boldTypeface);
		parentView().addView(popup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popup.setListener(new BasePopup.PopupListener()
		{
			@Override
			public void popupDidDisappear(BasePopup popup) 
			{
				parentView().removeView(popup);
				// Subclasses override onNewsPopupDidDisappearCallback to react after a news popup
				// closes.
				onNewsPopupDidDisappearCallback();
			}
			@Override
			public void popupDidAppear(BasePopup popup)
			{
			}
		});
		return popup;
	}
	
	@Override
	public void onEvent(Object aEvent){
		Log.e("AlvoVanResult", "onEvent: " + aEvent.getClass().getName());
	}
	
	protected void onNewsPopupDidDisappearCallback()
	{
		
	}

	public void onSuccefullyPurchasedPremiumGame()
	{
		
	}

	protected WebViewPopup setupWebViewPopup()
	{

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
	
	
	
	
	protected boolean showNewsWithURL(String url, Context context)
	{
		boolean retVal = false;
		// Offline it returns false without a toast, unlike showPopup.
		if ( ! ConnectionManager.isConnectedToInternet(this))
		{
			return retVal;
		}
		
		// Only this path appends the ConnectionManager parameters; showPopup loads the URL as
		// given.
		String newUrl = ConnectionManager.addNecesaryParamsToURL(url);
		NewsPopup popup = setupNewsPopup();
		popup.showWithURL(newUrl,context);
		visiblePopup = popup;
		retVal = true;		
		return retVal;
	}
	
	public boolean showPopup(String url, Context context, String heading)
	{
		boolean retVal = false;
		if ( ConnectionManager.isConnectedToInternet(this))
		{	
			NewsPopup popup = setupNewsPopup();
			visiblePopup = popup;
			popup.showWithURL(url,context);
			retVal = true;
		}
		else
		{
			Toast.makeText(this, this.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
		}
		return retVal;
	}
	
	public boolean showWebViewPopup(String url, Context context, String heading)
	{
		boolean retVal = false;
		if ( ConnectionManager.isConnectedToInternet(this))
		{	
			WebViewPopup popup = setupWebViewPopup();
			visiblePopup = popup;
			popup.showWithURL(url,context);
			retVal = true;
		}
		else
		{
			Toast.makeText(this, this.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
		}
		return retVal;
	}
	
	protected void showTheNew(final NewsResponse.New aNew)
	{
		if(showNewsWithURL(aNew.url, this))
		{
			newsShown = true;
			// The item is removed from NewsCenter only if a popup was actually shown, so an
			// offline attempt leaves it in place.
			NewsCenter.getInstance().removeNew(aNew);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if ( !NewsCenter.exists())
		{
			NewsCenter.initWithContext(this);
		}
		// Paired with the removal in onPause, so this activity receives NewsCenter updates only
		// while resumed.
		NewsCenter.staticAddObserver(this);
		NewsCenter.getInstance().loadNewsIfNeeded();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		NewsCenter.staticDeleteObserver(this);
	}
	
	protected boolean shouldShowNews()
	{
		return true;
	}

	protected boolean shouldShowNotifications()
	{
		return true;
	}
	
	@Override
	public void update(Observable observable, Object data)
	{
		Log.d("NewsActivity", "NewsActivity update " + data);
		if ((observable instanceof NewsCenter))
		{
			// data is expected to be a single news item; a null item is ignored by
			// showTheNewIfPossible.
			NewsResponse.New theNew = (NewsResponse.New) data;
			showTheNewIfPossible(theNew);
			
		}	

	}
	
	void showTheNewIfPossible(NewsResponse.New theNew) {
		if (theNew != null) {
			Log.d("NewsActivity", "NewsActivity showTheNewIfPossible " + theNew);
			// Example: urgent, then normal, then normal. The urgent one shows and sets newsShown,
			// so neither normal one is shown afterwards.
			if (theNew.urgent) {
				if (shouldShowNotifications()) {
					showTheNew(theNew);		
				}
			} else if (shouldShowNews() && !newsShown) {
				showTheNew(theNew);			
			}
		}
	}

	
}
