/*
 * Wraps a WebView so its drawing can be clipped to a rounded rectangle, with corner radii picked
 * from the screen size in the constructor. The clip path is rebuilt from the shared rect field
 * when the size changes, when the page scrolls and when a page finishes loading, and onDraw
 * applies it only while roundCornerFix is true. The nested WebClient sends each navigation through
 * parseDeepLinks, cancels pages with SSL errors, and calls the pageScaled and pageFinished hooks.
 * A NewsPopupListener can be registered and is notified through onNewsFinishLoading.
 */
package com.alvovan.lib.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvovan.lib.R;
import com.alvovan.lib.listeners.NewsPopupListener;
import com.alvovan.lib.utils.Utils;

@SuppressLint("NewApi") public class RoundedWebView extends WebView{
    

    private float cornerRadiusX;
    private float cornerRadiusY;
    private RectF rect = new RectF();
    private NewsPopupListener mNewsPopupListener;
   
	@SuppressLint("InlinedApi") public RoundedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Forces software rendering on every SDK above Honeycomb, so the clipPath in onDraw runs
		// on a software canvas.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB){
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		Log.d("RoundedWebView","RoundedWebView init");
		cornerRadiusX = Utils.convertDpToPixel(13, getContext());
		cornerRadiusY = Utils.convertDpToPixel(10, getContext());
		// Screens not larger than normal get smaller radii: 5 x 4 dp instead of 13 x 10 dp.
		if(!Utils.isScreenLargerThanNormal(getContext())){
			cornerRadiusX = Utils.convertDpToPixel(5, getContext());
			cornerRadiusY = Utils.convertDpToPixel(4, getContext());
		}
		gestureDetector  = new GestureDetector(getContext(), sogl);
		setWebViewClient(new WebClient());
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundedWebView, 0, 0);
		 ta.recycle();
			
		// Application cache in the app's cache directory
		getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
		String appCachePath = getContext().getCacheDir().getAbsolutePath();
		getSettings().setAppCachePath(appCachePath);
		getSettings().setAllowFileAccess(true);
		getSettings().setAppCacheEnabled(true);
		getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		
	}
	
		
	@Override
	public void invalidate() {
		super.invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only the right and bottom edges are set here, from the new size.
		rect.right = w;
		rect.bottom = h;
		Log.d("RoundedWebView","RoundedWebView onSizeChanged");
		recreateRect();
	}
	
	
	
	/**
	 * Returns early while the view has zero width or height, which keeps the previous path.
	 * Otherwise it replaces clipPath with a fresh rounded rectangle built from rect.
	 */
	private void recreateRect(){
		if(getWidth()==0||getHeight()==0)
    		return;
		clipPath = new Path();
		clipPath.addRoundRect(rect, cornerRadiusX, cornerRadiusY, Path.Direction.CW);
	}
	
	
	boolean doubleTap = false;
	
	GestureDetector.SimpleOnGestureListener sogl = new GestureDetector.SimpleOnGestureListener(){
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			doubleTap = true;
		 return false;	
		}
		
	};
	GestureDetector gestureDetector;
	/**
	 * Public switch, false by default. While it is false, onDraw does no clipping and scrolling
	 * leaves rect unchanged.
	 */
	public boolean roundCornerFix = false;
	private Path clipPath = new Path();
	private boolean scaled = false;

	@Override
	protected void onDraw(Canvas canvas) {
		if (roundCornerFix) {
		    canvas.clipPath(clipPath);
		}
		super.onDraw(canvas);
	}
	
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		Log.d("WebView scroll", String.valueOf(t));
		 super.onScrollChanged(l, t, oldl, oldt);
		 if (roundCornerFix) {
			 	// Keep the clip rectangle aligned with the visible scrolled area
			 	rect.left = l;
				// The rect follows the scroll offset so the rounded corners stay on the visible
				// area. For example, with t = 300 and a height of 800, the clip spans y 300 to
				// 1100.
				rect.top = t;
				rect.right = getWidth() + l;
				rect.bottom = getHeight() + t;
				recreateRect();
			}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	
	
	public class WebClient extends WebViewClient {
    	int attemtps;
    	 public final int MAX_ATTEMPS_COUNT = 5;
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			
			Log.d("WebClient","WebClient shouldOverrideUrlLoading "+ url);
			 
			Log.d("WebClient","WebClient shouldOverrideUrlLoading2 "+ url);
			
			// The base parseDeepLinks returns true, so this returns true and WebView does not load
			// the URL itself. A subclass must override it to return false before normal loading
			// can happen.
			if(parseDeepLinks(url))
				return true;
			Log.d("WebClient","WebClient shouldOverrideUrlLoading3 "+ url);
			return false;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			Log.d("WebClient","RoundedWedView onReceivedSslError");
			// Cancelling means a page whose certificate fails is not loaded.
			handler.cancel();
		}
		
		protected boolean parseDeepLinks(String url) {
			Log.d("RoundedWebView","parseDeepLinks " + url);
			return true;
		}
		
		
		 @Override  
		    public void onScaleChanged(WebView view, float oldScale, float newScale)
		    {  
			 // Forwards each scale change to the pageScaled hook, which does nothing unless a
			 // subclass overrides it.
			 pageScaled();
		    } 
		 
		 protected void pageScaled() {
			 
		 }
		 
		protected void pageFinished() {
			
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			
			Log.d("WebClient","WebClient onPageFinished scaled:" + scaled + " " + url);
			Log.d("WebClient","WebClient  " + view.getWidth() + " x " + view.getHeight() + " : " + view.getMeasuredWidth() + " x " + view.getMeasuredHeight());
			// Rebuilds the clip for the current rect once the page has loaded, then runs the
			// pageFinished hook.
			recreateRect();
			 pageFinished();
		}

		
	}

	@Override
	public void loadUrl(String url) {
		Log.d("WebClient","WebClient loadUrl " + url);
		super.loadUrl(url);
	}
	
	/**
	 * Calls WebView's loadUrl directly, so the overridden loadUrl and any subclass version of it
	 * are skipped.
	 */
	public void loadUrlInternal(String url) {
		super.loadUrl(url);
	}
	
	 
	    public void setNewsPopupListener(NewsPopupListener newsPopupListener){
	    	mNewsPopupListener = newsPopupListener;
	    }
	    
	    public void onNewsFinishLoading(){
	    	// Does nothing when no listener has been set.
	    	if(mNewsPopupListener!= null){
	    		mNewsPopupListener.OnNewsFinishLoading();
	    	}
	    }
	    
}
