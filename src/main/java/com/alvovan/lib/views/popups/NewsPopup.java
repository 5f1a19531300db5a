/*
 * Shows a web page of news in a popup and reveals the popup only once the page has loaded.
 * showWithURL stores the activity context and, after a 500 ms delay, registers this popup as the
 * web view's listener and loads the URL; OnNewsFinishLoading then calls the base show, while the
 * plain show throws. The web view client shows the page, hides the spinner and passes links to the
 * deep link manager, hiding the popup when a link is handled. Touches on the dimmed background
 * don't close the popup but make the done button flash, which is the only way to close it apart
 * from a handled deep link.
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
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.listeners.NewsPopupListener;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.views.RoundedWebView;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class NewsPopup extends BasePopup implements NewsPopupListener {

    private View doneButton;
    private RoundedWebView webView;
    private View dimView;
    private View view;
    private View newsProgressBar;
    private boolean animationStarted = false;
    private Animation animation;
    // Set only by showWithURL and cast to FragmentActivity when a deep link is handled, so it must
    // be a FragmentActivity.
    private Context context;

    public NewsPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForPopup() {

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


         view = inflater.inflate(R.layout.news_popup, null);

        setupDoneButton(view);
        setupDimView(view);
        setupProgressBar(view);
        setupWebView(view);


        return view;
    }

    // Looks up the heading from the popup's own views, so it works only after the view has been
    // built.
    public void setHeading(String newsText){
        TextView heading = (TextView) findViewById(R.id.newsTextView);
        heading.setText(newsText);

    }
    // Hides the cloud image, heading and done button; after this the popup can be closed only by a
    // handled deep link.
    public void hideHeader(){
        ImageView header = (ImageView) findViewById(R.id.clouds);
        TextView heading = (TextView) findViewById(R.id.newsTextView);
        Button done = (Button) findViewById(R.id.doneButton);
        heading.setVisibility(View.GONE);
        header.setVisibility(View.GONE);
        done.setVisibility(View.GONE);
    }

    @Override
    protected void willBeShown() {
        super.willBeShown();

        Animation fadein = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        dimView.startAnimation(fadein);
    }

    @Override
    protected void willBeHidden() {
        super.willBeHidden();
        Animation fadeout = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);

        dimView.startAnimation(fadeout);
    }

    @Override
    protected View viewToAnimate() {
        return popupView.findViewById(R.id.animated_part);
    }

    private void setupProgressBar(View popup_view) {
        newsProgressBar = popup_view.findViewById(R.id.webLoadProgressBar);
    }

    private void setupWebView(View popup_view) {
        webView = (RoundedWebView) popup_view.findViewById(R.id.news_web_view);
        webView.roundCornerFix = true;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // load online by default

        // Kept invisible with the progress bar showing until pageFinished runs, so a half-loaded
        // page is never displayed.
        webView.setVisibility(View.INVISIBLE);
        RoundedWebView.WebClient client = webView.new WebClient(){
            @Override
            protected void pageFinished() {
                webView.setVisibility(View.VISIBLE);
                newsProgressBar.setVisibility(View.GONE);
                webView.onNewsFinishLoading();
            }

            @Override
            protected boolean parseDeepLinks(String url){
                DeepLinksManager dpm = DeepLinksManager.getInstance();
                boolean success = dpm.handleLink((FragmentActivity) context,url, DeepLinkType.INTERNAL);
                if(success) {
                    hide();
                }
                return success;
            }
        };
        // keeps the horizontal position fixed so the page only scrolls vertically
        webView.setOnTouchListener(new View.OnTouchListener() {
            // X position recorded at the last ACTION_DOWN, reused for later events of the same
            // gesture.
            float m_downX = 0;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.
                            ACTION_DOWN :
                        m_downX = event.getX();
                        break;
                    case MotionEvent.
                            ACTION_MOVE :
                    case MotionEvent.
                            ACTION_CANCEL :
                    case MotionEvent.
                            ACTION_UP :
                        event.setLocation (m_downX, event.getY());
                        break;
                }

                // Returning false lets the web view still process the changed event, so vertical
                // scrolling works.
                return false;
            }
        });

        webView.setWebViewClient(client);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.requestLayout();

    }

    private void setupDoneButton(View popup_view) {
        View button = popup_view.findViewById(R.id.doneButton);


        UiUtils.makeButtonSelectable(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        doneButton = button;
    }

    private void setupDimView(View popup_view) {
        dimView = popup_view.findViewById(R.id.dim_view);
        // Returning true consumes every touch on the dimmed area, so touches never reach views
        // behind it.
        dimView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    flickrDoneButton();
                }
                return true;
            }
        });
    }

    private void flickrDoneButton() {
        // The flag stops a new flash while one is running; it is reset in onAnimationEnd, and the
        // animation is loaded once and reused.
        if (!animationStarted) {
            animationStarted = true;
            if (animation == null) {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.news_done_fadeout);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animationStarted = false;
                    }
                });
            }
            doneButton.startAnimation(animation);

        }
    }


    @Override
    public void show() {
        // Plain show is blocked because the popup must load a URL first; showWithURL must be used
        // instead.
        throw new NoSuchMethodError("Please use show with URL method");
    }

    public void showWithURL(final String url,Context context ) {
        this.context=context;
        Log.d("NewsPopup", "showWithURL " +url);

        final NewsPopup popup = this;
        // The Handler is bound to the calling thread's looper, so showWithURL must run on a thread
        // with a looper, normally the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
            webView.setNewsPopupListener(popup);
            webView.loadUrl(url);
            }
        }, 500);

    }

    // Called when the web view reports the news page has loaded; only here does the popup become
    // visible.
    @Override
    public void OnNewsFinishLoading() {
        super.show();
    }
}
