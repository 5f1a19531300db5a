/*
 * Builds and drives an end-of-game popup: it inflates one of two layouts depending on preview
 * mode, wires its buttons to a GameFinishedPopupListener, shows the score as a percentage, and
 * fades stars for weaker results; it can also post a JSON game report to a server. setGame,
 * setListener and setPreviewMode have to be called before the view is built, since getViewForPopup
 * reads the preview flag, the like button reads mGame, and every click handler calls the listener.
 * setup stores a star count in resultInStars, which onShown later reads. An optional auto-download
 * mode runs a Timer that fills a progress wheel every 10 ms and then fires a click callback.
 */
package com.alvovan.lib.views.popups;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.android.volley.VolleyError;
import com.alvovan.lib.R;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.postresults.handlers.PostGameResultHandler;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.entities.Profile;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.NextGameButtonWithProgress;

import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class GameFinishedPopup extends BasePopup {

    private static final String TAG = GameFinishedPopup.class.getSimpleName();

    private View mShareButton;
    private ImageButton mLikeButton;
    private View mNextButton;
    private GameFinishedPopupListener listener;
    private TextView resultTextView;
    /**
     * Defaults to 3, so no star fades in onShown if setup is never called or is called with a
     * current result of 0.
     */
    private int resultInStars = 3;
    private View star2View;
    private View star3View;
    Typeface normaltypeface;

    private boolean isPreviewMode = false;
    /**
     * Created by enableAutoDownLoadMode and cancelled by disableAutoDownLoadMode or when the view
     * is detached.
     */
    private Timer mAutoDownloadTimer;


    public GameFinishedPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "start "+TAG);

    }


    //TODO remove the mGame from here!!!
	protected Game mGame;

    /**
     * Returns null unless the game has an album id and version, a user is logged in, result is
     * non-null and a ComplexPreferences instance exists. Otherwise it returns the tokenized URL
     * paired with the raw server response. result must parse as a JSON object; any exception, such
     * as malformed JSON, is logged and also yields null.
     */
    public Pair<String, String> postResults(String result)
    {
    	Pair<String, String> ret = null;
    	
    	if( (mGame.metaInfo.albumId != null) && (mGame.metaInfo.getVersion() != null) && LoginManager.getInstance().isLoggedIn() ) 
    	{
    		if (result != null) 
            {
	    		String album_id = mGame.metaInfo.albumId;
	    		String version = mGame.metaInfo.getVersion();
	    		
	    		String urlStr = "https://www.reports-host.example/reports/api/album/"+album_id+"/"+version+"/report/";
	    		String tokenizedUrl = ConnectionManager.tokenizeURL(urlStr);
	    	    HashMap<String, String> data = new HashMap<String, String>();
	    	    String strResp = null;
	    	    
	    	    try
	    	    {
		    	    JSONObject reportObject = new JSONObject(result);
		    	    Integer userId = LoginManager.getInstance().getCurrentAccount().getUser_pk();
		    	    // Built from the user id, the game's storePk and a fresh random int, so
		    	    // posting the same game twice gives different ids.
		    	    String uniqueId = userId+mGame.metaInfo.storePk+new Random().nextInt();
		    	    reportObject.put("user_id", userId);
		    	    reportObject.put("unique_id", uniqueId);
		    	    // The whole augmented report goes to the server as one form field named
		    	    // "report".
		    	    data.put("report", "" + reportObject.toString());
		    	    
		    	    strResp = ConnectionManager.performPostTo(tokenizedUrl, data);
                    ComplexPreferences complexPreferences = null;
                    complexPreferences = ComplexPreferences.getInstance();
                    if(complexPreferences != null){
                        PostGameResultHandler postMachine = PostGameResultHandler.newInstance(complexPreferences);

                        boolean succ = postMachine.isSuccessResponse(strResp);
                        Log.d(TAG, "successResponse: " + succ);
                        // A response that is not judged a success is kept through putResult as a
                        // ReportEntity holding the same URL and form data.
                        if(!succ){
                            postMachine.putResult(postMachine.new ReportEntity(tokenizedUrl, data));
                        }

                        // The pair is returned whether or not the post succeeded, so callers must
                        // inspect the response string themselves.
                        ret = new Pair<String, String>(tokenizedUrl, strResp);
                    }

	    	}
	    	catch (Exception e)
	    	{
	    		Log.e(TAG, "postResults exception: " + e.getMessage());
	    	}
        }
    	}
        
    	return ret;
    }
    
    @Override
    protected View getViewForPopup() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Preview mode inflates the edit layout and skips the like, replay and next buttons. Those
        // fields then stay null, which is why showBottomControls null-checks them.
        View popup_view = inflater.inflate(

                isPreviewMode ? R.layout.game_finished_edit_popup : R.layout.game_finished_popup

                , null);

        if(!isPreviewMode){
            setupLikeButton(popup_view);
            setupReplayButton(popup_view);
            setupNextButton(popup_view);
        }
        setupResultTextView(popup_view);
        setupExitButton(popup_view);
        setupShareButton(popup_view);

        // Cached here because onShown animates these two stars after the popup appears.
        star2View = popup_view.findViewById(R.id.star2ImageView);
        star3View = popup_view.findViewById(R.id.star3ImageView);
        normaltypeface = Typeface.createFromAsset(getContext().getAssets(), "font-medium.ttf");

        // Returns the inner popover view, not the inflated root.
        return popup_view.findViewById(R.id.game_finished_popover);
    }

    /**
     * With true, it starts the countdown wheel. With false, it undoes an earlier enable and does
     * nothing if the wheel is not showing.
     */
    public void configureAutoDownLoadMode(boolean autoDownLoadingMode, final View.OnClickListener listener) {
        if (autoDownLoadingMode) {
            enableAutoDownLoadMode(listener);

        } else {
            disableAutoDownLoadMode();
        }
    }

    /**
     * Each timer tick advances the wheel by one step. Once it reports finished, the task cancels
     * its timer and calls listener with popupView. These ticks run on the Timer's own thread, not
     * the UI thread. Tapping the wheel calls listener right away, with the wheel as the view.
     */
    private void enableAutoDownLoadMode(final View.OnClickListener listener) {
        showBottomControls(false);

        final NextGameButtonWithProgress circularProgressBar = (NextGameButtonWithProgress) findViewById(R.id.progress_wheel);

        final Timer t = mAutoDownloadTimer = new Timer();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (!circularProgressBar.isProgressFinished()) {
                    circularProgressBar.incrementProgress();

                } else {
                    t.cancel();
                    this.cancel();
                    if (listener != null) {
                        listener.onClick(popupView);
                    }

                }


            }
        };
        circularProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onClick(v);
                }
            }
        });
        // Zero delay and a 10 ms period, so the wheel fills after as many ticks as it needs, at 10
        // ms each.
        t.schedule(task, 0L, 10);
        circularProgressBar.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams larams = ((ViewGroup) circularProgressBar.getParent()).getLayoutParams();
        int height = larams.height;
        // Only a fixed positive height is grown; MATCH_PARENT and WRAP_CONTENT are negative and
        // left alone. Example: a 200 px parent at density 2 becomes 400 px.
        if (height > 0) {

            larams.height = (int) (larams.height + Utils.convertDpToPixel(100, getContext()));
        }

    }

    private void disableAutoDownLoadMode() {
        final NextGameButtonWithProgress circularProgressBar = (NextGameButtonWithProgress) findViewById(R.id.progress_wheel);
        // Visibility marks whether enable ran, so the 100 dp is only taken back after it was
        // added.
        if(circularProgressBar.getVisibility()==View.VISIBLE) {
            mAutoDownloadTimer.cancel();
            showBottomControls(true);
            circularProgressBar.setVisibility(View.GONE);

            ViewGroup.LayoutParams larams = ((ViewGroup) circularProgressBar.getParent()).getLayoutParams();
            if (larams.height > 0) {
                larams.height = (int) (larams.height - Utils.convertDpToPixel(100, getContext()));
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAutoDownloadTimer != null) {
            // Stops the background ticks once the view leaves the window.
            mAutoDownloadTimer.cancel();
        }
    }

    /**
     * The null checks cover preview mode, where these buttons are never looked up, and a layout
     * without a next button.
     */
    private void showBottomControls(boolean visible) {
        if (mShareButton != null) {
            mShareButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (mLikeButton != null) {
            mLikeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (mNextButton != null) {
            mNextButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


    protected void setupReplayButton(View popup_view) {

        View button = popup_view.findViewById(R.id.replayBtn);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick Replay button");
                // The popup is hidden before the listener is notified; the listener must already
                // be set.
                hide();
                listener.onReplayGame();
            }
        });
    }

    @Override
    protected void onViewInitialized() {
        super.onViewInitialized();
    }

    protected void setupShareButton(View popup_view) {
        mShareButton = popup_view.findViewById(R.id.shareButton);

        UiUtils.makeButtonSelectable(mShareButton);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onGameShare(v);
            }
        });


    }

    protected void setupLikeButton(View popup_view) {
        mLikeButton = (ImageButton) popup_view.findViewById(R.id.likeButton);

        // The like button is shown only when the app's package name contains a fixed marker;
        // otherwise it is hidden and gets no click handler.
        if (!getContext().getApplicationContext().getPackageName().contains("it.alvovan.market")) {
            mLikeButton.setVisibility(View.GONE);
        } else {
            setImageButton(mLikeButton);
            UiUtils.getDimmedImageView(mLikeButton);
            mLikeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Passes the popup itself as the parent so the listener can act on it.
                    listener.onGameLike(v,GameFinishedPopup.this);

                }
            });
        }

    }

    /**
     * Does nothing for logged-out users. It uses the cached profile if one exists and otherwise
     * fetches the profile from the server and checks inside the success callback. It only ever
     * switches to the marked heart, and a failed request leaves the default icon.
     */
    private void setImageButton(final ImageView likeButton) {
        if (!LoginManager.getInstance().isLoggedIn()) {
            return;
        }

        Profile profile = ContentManager.getInstance().getProfile();
        if (profile != null) {
            if (profile.isAlbumLiked(mGame.metaInfo.storePk)) {
                likeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_heart_white_marked));
            }
        } else {
            ContentManager.getInstance().getProfileFromServer(new RequestListener() {
                @Override
                public void onRequestSucceed(Object object) {
                    Profile profile = ContentManager.getInstance().getProfile();
                    if (profile.isAlbumLiked(mGame.metaInfo.storePk)) {
                        likeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_heart_white_marked));
                    }

                }

                @Override
                public void onRequestFailed(String reason) {

                }

                @Override
                public void onRequestGetsVolleyError(VolleyError er) {

                }
            });
        }
    }

    protected void setupNextButton(View popup_view) {
        mNextButton = popup_view.findViewById(R.id.nextButton);
        // The next button may be absent from the layout, so it is looked up and null-checked
        // before the same package-name check.
        if (mNextButton != null) {
            if (!getContext().getApplicationContext().getPackageName().contains("it.alvovan.market")) {
                mNextButton.setVisibility(View.GONE);
            } else {
                UiUtils.makeButtonSelectable(mNextButton);
                mNextButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.onGameNext();

                    }
                });

            }
        }
    }

    protected void setupExitButton(View popup_view) {
        View button = popup_view.findViewById(R.id.exitButton);

        UiUtils.makeButtonSelectable(button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGameExit();
            }
        });

    }

    private void setupResultTextView(View popup_view) {
        resultTextView = (TextView) popup_view.findViewById(R.id.resultTextView);

    }

    /**
     * A current result of 0 hides the result block, which also avoids dividing by zero.
     * numericResult.first is the score, and numericResult.second flags a best score ever.
     */
    public void setup(float userBestResultInPercent, int userCurrentResult, Pair<Float, Boolean> numericResult) {

        if (userCurrentResult == 0) {
            findViewById(R.id.result_layout).setVisibility(View.INVISIBLE);
            resultTextView.setText("");
        } else {

            String resultText = "";

            if (Utils.isScreenLargerThanNormal(getContext())) {
                String perfectScoreInText = getContext().getString(R.string.perfect_score);
                resultText += perfectScoreInText + userCurrentResult;
            }
            // Float division truncated by the int cast. Example: a score of 2 out of 3 shows 66%.
            String userCurrentResultInPercentageText = Integer.toString(
                    (int) (100f * (numericResult.first / userCurrentResult)));
            resultText = userCurrentResultInPercentageText;

            resultTextView.setText(resultText + "%");
            //case: wow result!
            if (numericResult.first == userCurrentResult) {
                resultInStars = 3;
            }
            //case: ok result!
            else if (2f * numericResult.first >= userCurrentResult) {
                resultInStars = 2;
            } else {
                resultInStars = 1;
            }
            if (numericResult.second.booleanValue()) {

                Animation best_score_ever_fadeout = AnimationUtils.loadAnimation(getContext(), R.anim.best_score_ever_fadeout);
                TextView textView = ((TextView) findViewById(R.id.wellDoneTextView));
                textView.setText(R.string.best_score_ever);
                // getTextSize returns pixels. The value is scaled by screen class and then
                // converted to sp, because setTextSize(float) takes sp. Example: 30 px on a normal
                // screen becomes 20 px before conversion.
                float textSize = textView.getTextSize();
                if (!Utils.isScreenLargerThanNormal(getContext())) {
                    textSize = textSize / 1.5f;
                } else if (Utils.isLargeScreen(getContext())) {
                    textSize = textSize / 1.5f;


                } else if (Utils.isExtraLargeScreen(getContext())) {
                    textSize = textSize * 0.8f;
                }
                textSize = Utils.pixelsToSp(getContext(), textSize);
                Log.d("setup", "setup textView.getTextSize()" + textView.getTextSize() + " textSizeInSp" + textSize);
                textView.setTextSize(textSize);
                textView.startAnimation(best_score_ever_fadeout);
            }

        }
    }

    @Override
    public void show() {

        super.show();

    }

    public void setListener(GameFinishedPopupListener listener) {
        this.listener = listener;
    }

    @Override
    protected void willBeShown() {
        super.willBeShown();

        // Fades in the dim backdrop each time the popup is about to appear.
        Animation fadein = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        View dimView = popupView.findViewById(R.id.dim_view);
        dimView.startAnimation(fadein);
    }

    @Override
    protected void onShown() {
        super.onShown();

        // With 2 stars only star3 fades; with 1 star both star3 and star2 fade; with 3 stars
        // neither does.
        if (resultInStars < 3) {
            star3View.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.paetial_fadeout));

        }
        if (resultInStars < 2) {
            star2View.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.paetial_fadeout));

        }
    }

    @Override
    protected View viewToAnimate() {
        // The part the base class animates, which is narrower than the whole popup view.
        return popupView.findViewById(R.id.animated_part);
    }

    public boolean isPreviewMode() {
        return isPreviewMode;
    }

    public void setPreviewMode(boolean previewMode) {
        isPreviewMode = previewMode;
    }

    public void setGame(Game game) {
        this.mGame=game;
    }

    /**
     * Callbacks for the popup's buttons. Each handler calls its method on the listener without a
     * null check.
     */
    public interface GameFinishedPopupListener {
        void onGameExit();

        void onGameNext();

        void onGameShare(View v);

        void onGameLike(View v, ViewGroup parent);

        void onReplayGame();
    }

}
