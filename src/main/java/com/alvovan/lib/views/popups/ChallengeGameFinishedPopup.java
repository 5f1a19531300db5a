/*
 * An end-of-game popup for challenge games that first shows a three-row result list and the total
 * score, and can then flip to a web page of high scores. showResult fills the list; when the game
 * belongs to an album, it also posts the score on a background thread and starts a 10-second timer
 * on the view's handler. The web page is loaded on the UI thread only when the posted result comes
 * back as HTML. flipScore flips the ViewFlipper only after both the timer and the page load have
 * set their flags, whichever comes last. Links tapped inside the page are passed to the deep-link
 * manager.
 */
package com.alvovan.lib.views.popups;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alvovan.lib.R;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.player.challenge.ChallengeScoreCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChallengeGameFinishedPopup extends GameFinishedPopup {

    private ListView mResultsListView;
    private WebView mHiResultsWebView;
    private ViewFlipper mViewFlipper;
    /**
     * Root of the inflated layout, set by getViewForPopup; the lazy init methods search it, so
     * they need the view built first.
     */
    private View mContentView;

    private List<ResultsEntity> mResultsEntities;
    /**
     * timerDone and webViewDone are the two conditions flipScore waits for; in this class they
     * only ever change from false to true.
     */
    private boolean timerDone = false;
    private boolean webViewDone = false;

    public ChallengeGameFinishedPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForPopup() {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContentView = inflater.inflate(R.layout.challenge_game_finished_popup, null);
        mViewFlipper = (ViewFlipper) mContentView.findViewById(R.id.flipper);

        setupExitButton(mContentView);
        setupShareButton(mContentView);
        setupNextButton(mContentView);
        setupLikeButton(mContentView);
        setupReplayButton(mContentView);


        // The view with id game_finished_popover is what the base class adds and slides; the other
        // views are reached through mContentView.
        return mContentView.findViewById(R.id.game_finished_popover);

    }

    /**
     * One row of the result list: an icon resource, a label text and a value text.
     */
    private class ResultsEntity {

        private final int mIcon;
        private final String mLabel;
        private final String mValue;

        ResultsEntity(int icon, String label, String value) {
            mIcon = icon;
            mLabel = label;
            mValue = value;
        }

        public int getIcon() {
            return mIcon;
        }

        public String getLabel() {
            return mLabel;
        }

        public String getValue() {
            return mValue;
        }
    }

    private static class ResultsAdapter extends ArrayAdapter<ResultsEntity> {

        private final Context context;
        private final List<ResultsEntity> items;

        private ResultsAdapter(Context context, List<ResultsEntity> items) {
            super(context, R.layout.results_list_item, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            ViewHolder holder;
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                rowView = inflater.inflate(R.layout.results_list_item, null, true);

                holder = new ViewHolder();

                holder.icon = (ImageView) rowView.findViewById(R.id.icon);
                holder.label = (TextView) rowView.findViewById(R.id.label);
                // Every row's value text goes into the view with id time_limit_value.
                holder.value = (TextView) rowView.findViewById(R.id.time_limit_value);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }


            holder.icon.setImageResource(items.get(position).getIcon());
            holder.label.setText(items.get(position).getLabel());
            holder.value.setText(items.get(position).getValue());

            return rowView;
        }


        private static class ViewHolder {
            ImageView icon;
            TextView label;
            TextView value;
        }
    }

    private void initResultsListIfNeeded() {
        if (mResultsListView == null) {
            // The list is created once and shared with the adapter, so showResult refills it in
            // place and notifies the adapter instead of building a new one.
            if (mResultsEntities == null) {
                mResultsEntities = new ArrayList<ResultsEntity>();
            }
            mResultsListView = (ListView) mContentView.findViewById(R.id.results_list);
            ListAdapter adapter = new ResultsAdapter(this.getContext(), mResultsEntities);
            mResultsListView.setAdapter(adapter);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initHiResultsListListIfNeeded() {
        if (mHiResultsWebView == null) {
            mHiResultsWebView = (WebView) mContentView.findViewById(R.id.hi_score_results_list);
            // Transparent background and software rendering, with JavaScript on and zoom off.
            mHiResultsWebView.setBackgroundColor(Color.TRANSPARENT);
            mHiResultsWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            mHiResultsWebView.getSettings().setJavaScriptEnabled(true);
            mHiResultsWebView.getSettings().setSupportZoom(false);
            mHiResultsWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The deep-link manager's answer decides whether the WebView loads the URL
                    // itself; the context is cast to FragmentActivity, so the popup must live in
                    // one.
                    return DeepLinksManager.getInstance().handleLink(
                            (FragmentActivity) ChallengeGameFinishedPopup.this.getContext(),
                            url,
                            DeepLinkType.INTERNAL
                    );
                }
            });
        }
    }

    /**
     * Fills three rows: correct answers, time bonus and lives bonus. For example, a result of 8,
     * 120 and 3 shows those numbers, and the total is taken from mTotalScore rather than summed
     * here.
     */
    public void showResult(ChallengeScoreCounter.ResultEntity result, final String gameScore) {
        initResultsListIfNeeded();
        initHiResultsListListIfNeeded();
        Resources res = getResources();

        // Cleared on each call, so a new result replaces the rows instead of adding to them.
        mResultsEntities.clear();

        mResultsEntities.add(new ResultsEntity(R.drawable.end_screen_star, res.getString(R.string.Correct_Answers), Integer.toString(result.mUserScore)));
        mResultsEntities.add(new ResultsEntity(R.drawable.end_screen_clock, res.getString(R.string.Time), Long.toString(result.mTimeBonus)));
        mResultsEntities.add(new ResultsEntity(R.drawable.end_screen_heart, res.getString(R.string.Lives), Integer.toString(result.mLivesBonus)));
        ((ResultsAdapter) mResultsListView.getAdapter()).notifyDataSetChanged();
        ((TextView) findViewById(R.id.total_score_value)).setText(Integer.toString(result.mTotalScore));
        ((TextView) findViewById(R.id.game_name)).setText(mGame.getName());


        // Without an album id, no score is posted and no timer starts, so the popup never flips.
        if (mGame.metaInfo.albumId != null) {

            postScoreResults(gameScore);
            // After 10 seconds the timer flag is set; the flip happens then only if the page has
            // already loaded, otherwise addUrlAndResult flips later.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    timerDone = true;
                    flipScore();
                }
            }, 10000L);

        }
    }

    private void postScoreResults(final String gameScoreString) {

        // A new single-thread executor is created for each post and runs postResults off the UI
        // thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {
            public void run() {
                final Pair<String, String> res = postResults(gameScoreString);
                if (res != null) {
                    // View.post returns to the UI thread, where the WebView must be called.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            addUrlAndResult(res.first, res.second);
                        }
                    });
                }
            }

        });
    }


    private void addUrlAndResult(String url, String data) {

        // Only a reply containing an html tag is loaded and counted; anything else leaves
        // webViewDone false, so no flip.
        if (data != null && data.contains("<html>")) {

            webViewDone = true;
            // The first value returned by postResults serves as the base URL for relative links in
            // the page.
            mHiResultsWebView.loadDataWithBaseURL(url, data, "", "", "");
            flipScore();
        }
    }

    public void flipScore() {
        // Flips only when both flags are set and the flipper has children; for example, a page
        // loaded at 4 s and the timer at 10 s flip together at 10 s.
        if (webViewDone && timerDone && mViewFlipper != null && mViewFlipper.getChildCount() != 0 ) {
            AnimationFactory.flipTransition(mViewFlipper, AnimationFactory.FlipDirection.RIGHT_LEFT);
        }
    }
}
