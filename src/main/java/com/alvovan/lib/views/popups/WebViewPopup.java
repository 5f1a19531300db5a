/*
 * Shows a web page inside a popup over a dim backdrop that closes it on tap. showWithURL stores
 * the caller's context, shows the popup, then loads the URL half a second later. The web view
 * stays invisible behind a progress bar until the client reports the page finished or scaled.
 * Links the page opens are offered to DeepLinksManager, and when one is handled the popup closes.
 */
package com.alvovan.lib.views.popups;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;

import com.alvovan.lib.R;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.views.RoundedWebView;

import java.util.Objects;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class WebViewPopup extends BasePopup {

    private View newsProgressBar;
    private RoundedWebView webView;
    private View dimView;
    // Set by showWithURL and cast to FragmentActivity when a link is handed to DeepLinksManager,
    // so it must be an activity of that kind.
    private Context context;

    public WebViewPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForPopup() {
        LayoutInflater inflater =
                (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater
                .inflate(R.layout.webview_popup, null);
        setupDimView(view);
        setupProgressBar(view);
        setupWebView(view);

        return view;
    }

    @Override
    protected void willBeShown() {
        super.willBeShown();
        Animation fadein = AnimationUtils.loadAnimation(getContext(),
                R.anim.fadein);
        dimView.startAnimation(fadein);
    }

    @Override
    protected void willBeHidden() {
        super.willBeHidden();
        Animation fadeout = AnimationUtils.loadAnimation(getContext(),
                R.anim.fadeout);
        dimView.startAnimation(fadeout);
    }

    @Override
    protected View viewToAnimate() {
        return popupView.findViewById(R.id.animated_part);
    }

    private void setupProgressBar(View view) {
        newsProgressBar = view.findViewById(R.id.webLoadProgressBar);
    }

    @SuppressWarnings("deprecation")
    private void setupWebView(View view) {
        webView = (RoundedWebView) view.findViewById(R.id.news_web_view);
        webView.roundCornerFix = true;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Pages are fetched without the cache, so each load gets a fresh copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Kept invisible so a half-drawn page is not shown; pageFinished or pageScaled reveals it
        // and hides the progress bar.
        webView.setVisibility(View.INVISIBLE);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        RoundedWebView.WebClient webClient = Objects.requireNonNull(webView).new WebClient() {

            @Override
            protected void pageFinished() {
                webView.setVisibility(View.VISIBLE);
                newsProgressBar.setVisibility(View.GONE);
            }

            @Override
            protected void pageScaled() {
                webView.setVisibility(View.VISIBLE);
                newsProgressBar.setVisibility(View.GONE);
            }

            // Returns true when DeepLinksManager handled the URL, in which case the popup is
            // hidden as well.
            @Override
            protected boolean parseDeepLinks(String theURL) {
                boolean gotRedirectToLink = DeepLinksManager.getInstance().handleLink((FragmentActivity) context, theURL, DeepLinkType.INTERNAL);
                if (gotRedirectToLink) {
                    hide();
                }
                return gotRedirectToLink;
            }
        };

        webView.setHorizontalScrollBarEnabled(false);
        // Lock horizontal movement to the initial touch X so the page only scrolls vertically
        webView.setOnTouchListener(new OnTouchListener() {

            // X coordinate of the last ACTION_DOWN, held per listener instance.
            float m_downX = 0.0f;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        m_downX = event.getX();
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE: {
                        // Every later event in the gesture is moved back to the down X, so only
                        // vertical movement reaches the view. Returning false lets the WebView
                        // still process the adjusted event.
                        event.setLocation(m_downX, event.getY());
                    }
                    break;
                }

                return false;
            }
        });

        webView.setWebViewClient(webClient);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.requestLayout();
    }

    private void setupDimView(View view) {
        dimView = view.findViewById(R.id.dim_view);

        dimView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Unlike the save popup, a tap on the dim area here closes the popup.
                    hide();
                }
                return true;
            }
        });
    }

    @Override
    public void show() {
        // Blocked because a URL is required; callers use showWithURL.
        throw new NoSuchMethodError("Please use show with URL method");
    }

    public void showWithURL(final String url, Context context) {

        this.context = context;
        Log.d("WebviewPopup", "showWithURL " + url);
        super.show();

        // The Handler binds to the calling thread's looper, so showWithURL must run on a thread
        // that has one, normally the UI thread. The load starts 500 ms after the popup is shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        }, 500);
    }

}
