/*
 * A full-screen, untitled dialog holds a WebView under a centred spinner and loads the
 * "urlAddress" argument in onCreateView. addJavascriptInterface and disableCache may be called
 * before or after the view exists: each stores its setting in a field that onCreateView applies,
 * and applies it at once if the WebView already exists. Every navigation is first offered to
 * DeepLinksManager, and links it handles close the dialog instead of loading. The detach listener
 * is told when the fragment detaches.
 */
package com.alvovan.lib.dialogs;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.managers.DeepLinksManager;

/**
 * Dialog showing the web page given as the "urlAddress" argument (register/recover pages, purchase offers).
 * Links the app understands are handed to DeepLinksManager and close the dialog.
 */
public class WebViewDialog extends DialogFragment {

    /**
     * Name under which the interface object is visible to the page's JavaScript.
     */
    private static final String JS_INTERFACE_NAME = "Android";

    /**
     * Null until onCreateView runs.
     */
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private PremiumGameInvitationWebPageInterface mJavascriptInterface;
    /**
     * Stays true once set, so a view made again later also skips the cache.
     */
    private boolean mCacheDisabled;
    private IOnDetachListener mDetachListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        mWebView = new WebView(getActivity());
        root.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mProgressBar = new ProgressBar(getActivity());
        // Added after the WebView, so it draws above it until the first page finishes.
        root.addView(mProgressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        if (mCacheDisabled) {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.clearCache(true);
        }
        if (mJavascriptInterface != null) {
            mWebView.addJavascriptInterface(mJavascriptInterface, JS_INTERFACE_NAME);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The host activity must be a FragmentActivity for this cast.
                if (DeepLinksManager.getInstance().handleLink((FragmentActivity) getActivity(), url, DeepLinkType.INTERNAL)) {
                    // Allowing state loss lets a link close the dialog even after the activity has
                    // saved its state.
                    dismissAllowingStateLoss();
                    return true;
                }
                // False lets the WebView load the address itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hidden after the first finished page and never shown again, even for later
                // loads.
                mProgressBar.setVisibility(View.GONE);
            }
        });
        // The "urlAddress" argument must be set; without arguments getArguments() returns null and
        // this call fails.
        mWebView.loadUrl(getArguments().getString("urlAddress"));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart because the dialog's window exists by then; MATCH_PARENT in both
        // directions makes it fill the screen.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mDetachListener != null) {
            // The listener is told after the fragment has detached.
            mDetachListener.onDetached();
        }
    }

    public void addJavascriptInterface(PremiumGameInvitationWebPageInterface javascriptInterface) {
        mJavascriptInterface = javascriptInterface;
        if (mWebView != null) {
            mWebView.addJavascriptInterface(javascriptInterface, JS_INTERFACE_NAME);
        }
    }

    public void disableCache() {
        mCacheDisabled = true;
        if (mWebView != null) {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.clearCache(true);
        }
    }

    public void setDetachListener(IOnDetachListener listener) {
        mDetachListener = listener;
    }
}
