/*
 * Runs one game inside a full-screen activity: it builds a GamePlayer for the game whose
 * repository path arrives in the intent, rejects games with no ready photos, and wires the overlay
 * controls, the page drawer and the end-of-game popup around the PlayGameView. Play starts in
 * onPostResume after the first layout, and from then on GamePlayer callbacks decide when the next
 * button shows, when an embedded YouTube fragment is added or removed, and when the finish popup
 * appears. Touches reach a GestureDetector from dispatchTouchEvent, which tells overlay buttons
 * apart by hit-testing coordinates. In play-forever mode PlayForeverManager supplies related
 * games, and the activity watches their download, gates premium ones behind login or a purchase,
 * then finishes with the next game's path as its result. Subclasses supply the game-creator
 * activity class and may override the ad and next-game hooks.
 */
package com.alvovan.lib.activities;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.gamecreator.GameCreatorActivity;
import com.alvovan.lib.adapters.PagesAdapter;
import com.alvovan.lib.adverts.ChartboostManager;
import com.alvovan.lib.dialogs.AlertMessage;
import com.alvovan.lib.dialogs.PremiumGameInvitationWebPageInterface;
import com.alvovan.lib.dialogs.SaveGameDialog;
import com.alvovan.lib.dialogs.TwoButtonsAlertMessage;
import com.alvovan.lib.enums.AnalyticsEvent;
import com.alvovan.lib.fragments.YouTubeFragmentImp;
import com.alvovan.lib.game.events.AskRefreshToken;
import com.alvovan.lib.game.events.DisableIntroEvent;
import com.alvovan.lib.game.events.DisablePlayGameTouches;
import com.alvovan.lib.game.events.OpenMenuEvent;
import com.alvovan.lib.listeners.InAppPurchaseListener;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.listeners.ShareListener;
import com.alvovan.lib.managers.AnalyticsManager;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.ImageManager;
import com.alvovan.lib.managers.InAppPurchaseManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.modes.challenge.views.ChallengeInfoView;
import com.alvovan.lib.newdrawing.player.PlayGameView;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.player.GamePlayerFactory;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.player.challenge.ChallengeGamePlayer;
import com.alvovan.lib.player.challenge.ChallengeScoreCounter;
import com.alvovan.lib.purchase.events.AlreadyPurchasedItemEvent;
import com.alvovan.lib.purchase.events.DoSubscriptionEvent;
import com.alvovan.lib.purchase.events.FetchPermissionsErrorEvent;
import com.alvovan.lib.purchase.events.PremiumGameSubscriptionPurchasedEvent;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.DescriptionResponse;
import com.alvovan.lib.server.entities.Profile;
import com.alvovan.lib.server.entities.User;
import com.alvovan.lib.server.entities.UserGameData;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.AutoResizeEditText;
import com.alvovan.lib.views.HorizontalScrollView;
import com.alvovan.lib.views.LoadingProgress;
import com.alvovan.lib.views.PlayHorizontalScrollView;
import com.alvovan.lib.views.SkipGameView;
import com.alvovan.lib.views.popups.ChallengeGameFinishedPopup;
import com.alvovan.lib.views.popups.GameFinishedPopup;
import com.alvovan.lib.views.roundcornersimageview.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.Subscriber;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Activity that plays a game: sets up the game player, the drawer with the
 * game pages, the next/skip/close controls and the popup shown when the game
 * is finished.
 */

public abstract class PlayGameActivity extends NewsActivity
        implements GameFinishedPopup.GameFinishedPopupListener,
        LoginStatusListener, View.OnClickListener, InAppPurchaseListener,
        YouTubeFragmentImp.IOnPlayerStateListener {

    /**
     * Intent extra holding the repository path of the game to play. onCreate reads it, and
     * startGame writes the next game's path under the same key into the result intent.
     */
    public static final String GAME_PATH = "GAME_PATH";
    /**
     * Intent extra flag, false by default; its value is handed to the finish popup through
     * setPreviewMode and also decides whether close() calls finish before finilize.
     */
    public static final String PREVIEW_MODE = "PREVIEW_MODE";
    /**
     * Intent extra that counts only when present and true. It hides the replay, skip and drawer
     * buttons, shows the two-tap close button and skips the whole play-forever setup.
     */
    public static final String FIRST_LAUNCH = "FIRST_LAUNCH";
    public static final String VIDEO_ID_PARAMETER_KEY = "video_id";
    /**
     * Page index meaning that no saved page exists; setupGamePlayer calls goToPhoto only for any
     * other value.
     */
    public static final int DEFAULT_INDEX_VALUE = -1;
    private static final String TAG = PlayGameActivity.class.getSimpleName();
    /**
     * Bundle key for the current photo index, written in onSaveInstanceState and read back in
     * onCreate after recreation.
     */
    public static final String CURRENT_PAGE_KEY = "currentPage";
    /**
     * Fling limits used by onFling, in pixels and pixels per second: a drag from x=400 to x=300 at
     * 500 px/s with 80 px of vertical drift passes as a left swipe, since 100 > 50, 500 > 300 and
     * 80 <= 250.
     */
    private static final int SWIPE_MIN_DISTANCE = 50;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    /**
     * Static, so it is shared by every instance of this activity in the process;
     * onConfigurationChanged fills it with the first configuration it receives.
     */
    static Configuration oldConfig;
    /**
     * Registered in onCreate through initializeReceiver and unregistered in onDestroy; screen-off
     * pauses the game and screen-on offers the pause dialog.
     */
    BroadcastReceiver mReceiver = new ScreenReceiver();
    /**
     * Holds the back and mute buttons, added by setupExitButton and setupSwitchMusicButton;
     * onGameEnds fades each one out and sets it GONE before the popup appears.
     */
    private final List<View> fadeOutOnFinish = new ArrayList<>();
    protected String mGamePath;
    protected Game mGame;
    protected LinearLayout mDrawerAuthorLayout;
    protected ImageButton mEditBtn;
    protected ImageButton mShareBtn;
    protected ImageButton mMusicBtn;
    protected ImageButton mLikeImageBtn;
    protected Button mFollowBtn;
    protected ProgressBar mFollowBtnProgressBar;
    protected FrameLayout mLikeBtnContainer;
    protected ProgressBar mLikeBtnProgressBar;
    protected DescriptionResponse.Data.Author mAuthor;
    protected TextView mcreated_by;
    /**
     * While true, the next onResume skips resume() and clears the flag. onCreate sets it for the
     * first resume; onGameLike and onGameShare set it again so that coming back from a login or
     * share screen does not resume the player.
     */
    protected boolean firstTimeResume = true;
    /**
     * Cancelled, with interruption, by disableNextGameWaitingTask when it is set.
     */
    AsyncTask<Game, Void, Game> mCheckGameReadyStatusTask;
    /**
     * Only a starting value: setupWidth replaces it with the menu width in pixels minus the game
     * area's left offset, then uses it as the popup's left padding and as the extra width of the
     * scrolling layout.
     */
    float THRESHOLD = 200;
    private FragmentActivity mContext;
    private GestureDetector gestureDetector;
    private ImageView playGameImageView;
    private RelativeLayout playGameFrameLayout;
    private View playGameDimView;
    private PlayHorizontalScrollView scrollView;
    private PlayGameView background;
    private GameFinishedPopup popup;
    private Animation fadeout;
    private Animation fadein;
    private boolean isPaused = false;
    /**
     * When true, dispatchTouchEvent swallows every touch. Set through disableTouches and by
     * DisablePlayGameTouches events.
     */
    private boolean mDisableTouches;
    private ViewGroup areaLinearLayout;
    private RoundedImageView mAuthorPhoto;
    protected boolean previewMode = false;
    // drawer
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private LinearLayout mDrawerView;
    /**
     * Kept up to date by the drawer open and close callbacks; while true, resume() leaves the
     * player paused and shows the navigation bar instead.
     */
    private Boolean isMenuOpened = false;
    private PagesAdapter mPagesAdapter;
    /**
     * Drawer row that animationFinished selects before incrementing it by one. Choosing a page in
     * the drawer sets it to that page minus one, so the next increment lands on the chosen page.
     */
    private int mCurrentPagePositionMinusOne = 0;
    /**
     * Page picked in the drawer, passed to GamePlayer.resume when the drawer closes; -1 means stay
     * on the current page. Both drawer callbacks reset it to -1.
     */
    private int mMoveIndex = -1;
    private View mCloseButton;
    protected boolean isGameRestart = false;

    /**
     * Non-null only while the pause dialog is on screen; showPauseDialog refuses to stack a second
     * one, and resume() dismisses and clears it.
     */
    AlertDialog pauseDialog = null;
    private ImageButton mMuteButton;
    private ImageButton mReplayButton;
    private SkipGameView mSkipGameView;
    private FrameLayout mBannerAdContainer;
    /**
     * Taps on the close button; the second tap closes the activity, and the tooltip timer in
     * showCloseButtonToolTip resets it to 0 after 2 seconds.
     */
    private int mCloseClicksCounter;
    private Handler mUIHandler;
    private Point mTouchPoint;
    private ViewGroup mRootView;
    private View mToolTipContainer;
    /**
     * Stays -1 until adjustPan first computes a shift for the keyboard. After that, each layout
     * pass with no keyboard animates the game view back to 0.
     */
    private float mPlayGameViewTranslateY = -1;
    /**
     * Y of the last ACTION_DOWN, from handleGameControlsTouchEvents; adjustPan compares it with
     * the visible bottom and zeroes it once it has shifted the view.
     */
    private float mTouchEventY;
    private LoadingProgress mLoadingProgress;
    /**
     * Built in setupGamePlayer and set to null by finilize and by the broken-game path in
     * onCreate, so most users check it for null first.
     */
    private GamePlayer mGamePlayer;
    /**
     * Play-forever entry for the game queued next; it is passed to the loading screens so they can
     * show what is being loaded.
     */
    private PlayForeverManager.GameEntity mGameEntity;
    /**
     * Repository game matching mGameEntity. It is observed while it downloads, and it is the
     * subject of the premium purchase flow and of skipGame.
     */
    private Game mNextGame;
    /**
     * Registered on mNextGame while it downloads and removed by deleteNextGameObserver.
     */
    private GameProgressObserver mGameProgressObserver;
    private PremiumGameInvitationWebPageInterface mPremiumGameInvitationWebPageInterface;
    private PlayForeverManager.IResponseHandler mResponseHandler;
    /**
     * View whose like should be replayed by onLogin after a login started from a like.
     */
    private View mSelectedView;
    /**
     * What onLogin should resume after the user logs in. A like or share leaves it set;
     * purchaseGame clears it.
     */
    private LoginFlowType mLoginType;
    private ChallengeInfoView mChallengeInfoView;
    private AdView mSmallAdView;
    private View mOpenDrawerButton;
    private View mNextSlideButton;
    /**
     * True while the background's translate animation runs. In challenge mode adjustPan does
     * nothing during that time, so a running shift is not restarted.
     */
    private boolean mTranslateStarted;
    /**
     * Created on the first call to getNextOnTouchListener and reused afterwards, so the ImageView
     * it tints is the one passed on that first call.
     */
    private View.OnTouchListener mNextTouchListener;
    private View.OnClickListener mOnSkipGameClickListener;
    /**
     * Single listener shared by every translate animation, created lazily in
     * getTranslateAnimationListener.
     */
    private Animator.AnimatorListener mAnimatorListener;

    public int getMoveIndex() {
        return mMoveIndex;
    }

    /**
     * In play-forever mode, for a game that has a store pk, closing the news popup also closes the
     * activity.
     */
    @Override
    protected void onNewsPopupDidDisappearCallback() {
        if (PlayForeverManager.isPlayForeverModeEnabled()
                && (mGame.metaInfo.storePk != null)) {
            finish();
        }
    }

    /**
     * Supplies the inflated root layout as the parent view, which stays null until onCreate
     * inflates it.
     */
    @Override
    public ViewGroup parentView() {
        return mRootView;
    }

    /**
     * Runs on every focus gain, so the first-launch button hiding is reapplied each time; on other
     * launches the navigation bar is hidden again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !handleWelcomeGameFirstLaunch()) {
            UiUtils.hideNavigationBar(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The keep-screen-on flag and the no-title request come before super.onCreate and
        // setContentView, because requestWindowFeature must be called before any content is set.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.v(TAG, "onCreate");
        mUIHandler = new Handler();
        UiUtils.hideNavigationBar(this);
        // Registered early, so even the broken-game exit below still has a receiver for onDestroy
        // to unregister.
        initializeReceiver();

        super.onCreate(savedInstanceState);
        mContext = this;
        // Take gamePath and preview mode from intent.
        mGamePath = getIntent().getStringExtra(GAME_PATH);
        previewMode = getIntent().getBooleanExtra(
                PREVIEW_MODE, false);

        // Inflated with no parent and kept in mRootView, because adjustPan, parentView and the
        // next-button post all need the root view itself.
        mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.new_play_game_layout, null);
        setContentView(mRootView);
        // Runs before setupGamePlayer; the configureNextButton call it posts runs only after
        // onCreate returns, by which time mGamePlayer is set.
        setupViews();

        int goToPhotoIndex;
        if (savedInstanceState != null
                && savedInstanceState.containsKey(CURRENT_PAGE_KEY)) {
            goToPhotoIndex = savedInstanceState.getInt(CURRENT_PAGE_KEY);
        } else {
            goToPhotoIndex = DEFAULT_INDEX_VALUE;
        }
        setupGamePlayer(goToPhotoIndex);

        // A game counts as broken when no player was built (setupGamePlayer may have finished
        // early) or it has no ready photos; the player is then set to null so later lifecycle
        // callbacks skip it.
        if (mGamePlayer == null || mGamePlayer.getGame() == null
                || mGamePlayer.getGame().getAlbum() == null
                || mGamePlayer.getGame().getAlbum().getReadyPhotos() == null
                || mGamePlayer.getGame().getAlbum().getReadyPhotos()
                .isEmpty()) {
            Crashlytics.log("Trying to open broken game");
            Log.e(TAG,
                    "Closing game activity, trying to open broken game");
            Toast.makeText(mContext, getString(R.string.this_game_is_broken),
                    Toast.LENGTH_LONG).show();
            closeActivity();
            mGamePlayer = null;
            return;
        }

        // The background gets the player before the buttons and popup are wired, since those read
        // the player's mode and music state.
        background.preinit(mGamePlayer);
        setupExitButton();
        setupPageButton();
        setupSwitchMusicButton();
        setupPopover();

        // Real sizes are known only at measure time, so setupWidth runs once, on the first
        // measure, to size the game area, dim view and popup.
        scrollView
                .setMeasureListener(new HorizontalScrollView.OnMeasureListener() {
                    @Override
                    public void measureInvoked(boolean firstTime,
                                               int widthMeasureSpec, int heightMeasureSpec) {
                        if (firstTime) {
                            setupWidth(View.MeasureSpec.getSize(widthMeasureSpec),
                                    View.MeasureSpec.getSize(heightMeasureSpec));
                        }
                    }
                });

        // Makes sure the onResume that follows onCreate does not call resume() on a game that has
        // not started yet.
        firstTimeResume = true;
        initScrollButtons();
        setupDrawer();
        setViews();
        mAdvertsManager.cancelPullRequest();

        // Fires on every layout pass; a soft keyboard shrinks the visible frame, so this is how
        // adjustPan notices the keyboard opening and closing.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustPan();
            }
        });
    }

    /**
     * True only in challenge mode while a translate animation is running.
     */
    private boolean isAdjustPanCanNotBeRun(){
        return mGamePlayer != null && mGamePlayer.isPlayerInChallengeMode() && mTranslateStarted;
    }

    /**
     * Moves the game view up when the keyboard would cover the focused AutoResizeEditText, and
     * back down when it closes. Example: root height 1000 and visible height 600 give a keyboard
     * of 400; a 100 px field at y=700 ends at 800, leaving 200 to the root bottom, so the shift is
     * 400 - 200 + 5dp (10 px at density 2) = 210 px upward.
     */
    public void adjustPan() {
        if (isAdjustPanCanNotBeRun() || background == null || mRootView == null){
            return;
        }
        Rect visibleRect = getWindowVisibleDisplayFrameRect();
        int windowHeight = visibleRect.height();

        // Root height minus visible frame height; any positive value is read as a keyboard
        // covering the bottom.
        int keyboardHeight = mRootView.getHeight() - windowHeight;

        boolean isKeyBoardVisible = keyboardHeight > 0;

        if (isKeyBoardVisible) {
            View currentFocusedView = getCurrentFocus();
            if (currentFocusedView instanceof AutoResizeEditText) {
                int[] positionView = new int[2];
                currentFocusedView.getLocationOnScreen(positionView);
                int[] positionRootLayout = new int[2];
                mRootView.getLocationOnScreen(positionRootLayout);

                float focusBottomPoint = currentFocusedView.getHeight() + positionView[1];

                float rootLayoutBottomPoint = mRootView.getHeight() + positionRootLayout[1];
                float result =  rootLayoutBottomPoint - focusBottomPoint;
                float keyboardHeightHack = keyboardHeight - result + Utils.convertDpToPixel(5, this);
                mPlayGameViewTranslateY = Math.abs(keyboardHeightHack);

                // Shifts only when the last touch point plus the field height falls below the
                // visible bottom (e.g. 550 + 100 > 600). Zeroing the touch keeps later layout
                // passes from shifting again for the same tap.
                boolean isKeyboardHidesView = mTouchEventY + currentFocusedView.getHeight() > visibleRect.bottom;

                if (isKeyboardHidesView) {
                    startTranslateAnimation(-mPlayGameViewTranslateY);
                    mTouchEventY = 0;
                }
            }
        } else if (mPlayGameViewTranslateY != -1){
            // Keyboard gone after an earlier shift: the view animates back to its normal position.
            startTranslateAnimation(0);
        }
    }

    /**
     * Animates only the PlayGameView's translationY; the shared listener records whether the
     * animation is still running.
     */
    public void startTranslateAnimation(float translation) {
        Animator.AnimatorListener animatorListener = getTranslateAnimationListener();
        if (animatorListener != null) {
            background.animate().translationY(translation).setListener(getTranslateAnimationListener()).start();
        } else {
            background.animate().translationY(translation).start();
        }
    }

    @NonNull
    public Animator.AnimatorListener getTranslateAnimationListener() {
        if (mAnimatorListener == null) {
            mAnimatorListener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mTranslateStarted = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mTranslateStarted = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mTranslateStarted = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };
        }
        return mAnimatorListener;
    }

    /**
     * The decor view's visible frame leaves out the parts covered by system bars and the soft
     * keyboard, which is what adjustPan measures against.
     */
    public Rect getWindowVisibleDisplayFrameRect() {
        final Rect r = new Rect();
        final View view = getWindow().getDecorView();
        view.getWindowVisibleDisplayFrame(r);
        return r;
    }

    public ChallengeInfoView getChallengeInfoView() {
        return mChallengeInfoView;
    }

    @Override
    public void finish() {
        super.finish();
        Repository.getInstance().getSettingsWrapper().firstTimeLaunchOccured();
    }

    /**
     * Looks up the drawer's share, edit, music, replay and author views, and sends their clicks to
     * onClick. It must run after setupGamePlayer, since it reads mGame and the player's mode;
     * challenge mode locks the drawer.
     */
    private void setViews () {
        mShareBtn = (ImageButton) findViewById (R.id.shareBtn);
        mEditBtn = (ImageButton) findViewById (R.id.editBtn);
        mMusicBtn = (ImageButton) findViewById(R.id.switch_music_button);
        mDrawerAuthorLayout = (LinearLayout)findViewById(R.id.drawerAuthorLayout);
        mReplayButton = (ImageButton)findViewById(R.id.replayBtn);
        mReplayButton.setOnClickListener(this);
        mEditBtn.setOnClickListener (this);
        mShareBtn.setOnClickListener (this);
        setLikeBtn ();
        setFollowBtn ();
        setAuthorView ();
        if (mGamePlayer.isPlayerInChallengeMode()){
            disableLeftMenu();
        }
        showCloseButton(false);
    }

    /**
     * On the first launch hides the replay, skip and drawer buttons and shows
     * the close button. Returns whether this is the first launch.
     */
    private boolean handleWelcomeGameFirstLaunch() {
        // Called from onWindowFocusChanged and returns the same answer as isFirstTimeLaunch.
        final boolean isFirstTimeLaunch = isFirstTimeLaunch();
        if (isFirstTimeLaunch) {
            mReplayButton.setVisibility(View.GONE);
            getSkipGameButton().setVisibility(View.GONE);
            findViewById(R.id.openDrawerBtn).setVisibility(View.GONE);
            UiUtils.showNavigationBarAndEnableFullscreen(this);
            showCloseButton(true);
        }
        return isFirstTimeLaunch;
    }

    private boolean isFirstTimeLaunch() {
        // False when the extra is missing or false, and also when there is no intent.
        Intent intent = getIntent();
        return intent != null && intent.hasExtra(FIRST_LAUNCH) && intent.getBooleanExtra(FIRST_LAUNCH, false);
    }

    /**
     * Fills the drawer's author row from the author stored in the game's metadata. When there is
     * none, and the game has a store pk, it fetches the author from the server, shows it,
     * re-enables the like button and saves the author into the stored game. With no store pk the
     * like button is hidden, and a failed request leaves the author row hidden.
     */
    private void setAuthorView() {
        mAuthorPhoto = (RoundedImageView) findViewById(R.id.authorPhoto);
        mcreated_by = (TextView) findViewById (R.id.created_by);
        mAuthorPhoto.setOnClickListener(this);
        setDrawerAuthorLayoutToVisible ();
        // Get author information
        mAuthor = mGame.metaInfo.getAuthor ();
        // An author counts as known only when it carries a user pk.
        if (mAuthor != null && mAuthor.getUserPk() != null) {
            mcreated_by.setText (mAuthor.getFirstName() + " " +
                    mAuthor.getLastName ());
            ImageManager.getInstance().loadImageWithMemoryCache (
                    mAuthor.getPicture(), mAuthorPhoto);
            setDrawerAuthorLayoutToVisible();
            setAuthorPhotoTouchListener();
        } else {
            // Hidden while the author is fetched, or for good when the game has no store pk.
            mDrawerAuthorLayout.setVisibility(View.GONE);
            // get the author from server
            if (TextUtils.isEmpty(mGame.metaInfo.storePk)) {
                mLikeBtnContainer.setVisibility(View.GONE);
            } else {
                ContentManager.getInstance().getAuthorOfAGameFromServer(
                        new RequestListener() {
                            @Override
                            public void onRequestSucceed(Object object) {
                                // Break this data to DescriptionResponse.Data.Author
                                // for now, updateSharedPreferences with Author object
                                User author = (User) object;
                                mAuthor = new DescriptionResponse.Data.Author();
                                mAuthor.setFirstName(author.getFirstName());
                                mAuthor.setLastName(author.getLastName());
                                mAuthor.setPicture(author.getPicture());
                                mAuthor.setUserPk(author.getUserPk());

                                mcreated_by.setText(mAuthor.getFirstName() + " " +
                                        mAuthor.getLastName());
                                ImageManager.getInstance().loadImageWithMemoryCache
                                        (mAuthor.getPicture(), mAuthorPhoto);
                                setDrawerAuthorLayoutToVisible ();
                                mLikeBtnContainer.setVisibility(View.VISIBLE);
                                // update the author in the stored game
                                updateSharedPrefWithAuthor(mAuthor);
                                setAuthorPhotoTouchListener();
                            }

                            @Override
                            public void onRequestFailed(String errorMessage) {

                            }

                            @Override
                            public void onRequestGetsVolleyError(VolleyError error) {

                            }
                        }, mGame.metaInfo.storePk);
            }
        }
    }

    /**
     * On touch down the photo gets a gray tint and the author's profile page opens in a web-view
     * dialog, its URL built from the user pk and tokenized by ConnectionManager. Up or cancel
     * clears the tint. Returning true consumes the whole gesture, so the click listener set in
     * setAuthorView never fires.
     */
    private void setAuthorPhotoTouchListener() {
        mAuthorPhoto.setOnTouchListener(new View.OnTouchListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ImageView view = (ImageView) v;
                        view.getDrawable().setColorFilter(getResources().getColor(R.color.transparentGray), PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        String url = ConnectionManager.tokenizeURL(
                                "http://www.app.example/games/profile/" +
                                        mAuthor.getUserPk());
                        UiManager.getInstance().openWebviewDialog
                                (mContext, url);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        view = (ImageView) v;
                        // clear the overlay
                        view.getDrawable().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Despite the name, the author row is visible only on large and extra-large screens and GONE
     * on smaller ones.
     */
    private void setDrawerAuthorLayoutToVisible() {
        if (!(Utils.isLargeScreen (this) || Utils.isExtraLargeScreen(this))) {
            mDrawerAuthorLayout.setVisibility(View.GONE);
        } else {
            mDrawerAuthorLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * function will get the data from server and store the follow status in the game
     */
    private void getFollowDataFromServer() {

        // The result is dropped while mAuthor is still null, for example while the author request
        // is pending. Failures change nothing, so the label keeps its cached value.
        ContentManager.getInstance ().getUserGameDataFromServer(
                new RequestListener() {
                    @Override
                    public void onRequestSucceed(Object object) {
                        UserGameData userGameData = (UserGameData) object;
                        if (null!=mAuthor) {
                            if (userGameData.isAuthorFollowed()) {
                                mFollowBtn.setText(R.string.Unfollow
                                );
                            } else {
                                mFollowBtn.setText(R.string.Follow
                                );
                            }
                            // update mAuthor with the result
                            mAuthor.setIsFollowed(userGameData.isAuthorFollowed ());
                            // update the stored game with the following
                            // info.
                            updateSharedPrefWithFollowStatus
                                    (userGameData.isAuthorFollowed ());
                        }
                    }

                    @Override
                    public void onRequestFailed(String errorMessage) {

                    }

                    @Override
                    public void onRequestGetsVolleyError(VolleyError error) {

                    }
                }, mGame.metaInfo.storePk);
    }

    /**
     * sets up the follow button and its label
     */
    private void setFollowBtn() {
        // The label first comes from the cached follow state, then getFollowDataFromServer may
        // correct it. With no cached author the button keeps its layout text.
        mFollowBtn = (Button)findViewById(R.id.followBtn);
        mFollowBtnProgressBar = (ProgressBar)findViewById(R.id.followBtnProgressBar);
        mFollowBtn.setOnClickListener(this);
        if (mAuthor != null) {
            if (mAuthor.isFollowed()) {
                mFollowBtn.setText(R.string.Unfollow);
            } else {
                mFollowBtn.setText(R.string.Follow);
            }
        }
        getFollowDataFromServer();
    }

    /**
     * will get the info from the server and update the data locally
     */
    private void setLikeBtn () {
        // Only logged-in users get a like state. Offline, the cached profile decides whether the
        // heart is marked; online, the button is hidden behind a progress bar until a fresh
        // profile arrives, and it is shown again on success or failure.
        mLikeImageBtn = (ImageButton)findViewById(R.id.likeBtn);
        mLikeBtnProgressBar = (ProgressBar)findViewById(R.id.likeBtnProgressBar);
        mLikeBtnContainer = (FrameLayout)findViewById(R.id.likeBtnContainer);
        mLikeImageBtn.setOnClickListener (this);
        if(LoginManager.getInstance ().isLoggedIn ()){
            if (!ConnectionManager.isConnectedToInternet (this)) {
                if (ContentManager.getInstance().getProfile() != null
                        && ContentManager.getInstance().getProfile ()
                        .isAlbumLiked (mGame.metaInfo.storePk)) {
                    mLikeImageBtn.setImageDrawable(getResources()
                            .getDrawable(R.drawable.bg_btn_heart_marked));
                }
            } else {
                mLikeImageBtn.setVisibility(View.INVISIBLE);
                // show the progress bar
                mLikeBtnProgressBar.setVisibility(View.VISIBLE);
                ContentManager.getInstance().getProfileFromServer(
                        new RequestListener() {
                            @Override
                            public void onRequestSucceed(Object object) {
                                if(ContentManager.getInstance().getProfile ()
                                        .isAlbumLiked (mGame.metaInfo.storePk)) {
                                    mLikeImageBtn.setImageDrawable(
                                            getResources().getDrawable(R.drawable
                                                    .bg_btn_heart_marked));
                                }
                                mLikeImageBtn.setVisibility(View.VISIBLE);
                                // dismiss the progress bar
                                mLikeBtnProgressBar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onRequestFailed(String errorMessage) {
                                mLikeImageBtn.setVisibility(View.VISIBLE);
                                // dismiss the progress bar
                                mLikeBtnProgressBar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onRequestGetsVolleyError(VolleyError error) {
                                mLikeImageBtn.setVisibility(View.VISIBLE);
                                // dismiss the progress bar
                                mLikeBtnProgressBar.setVisibility(View.INVISIBLE);
                            }
                        });
            }
        }
    }

    /**
     * Same switch as the DisablePlayGameTouches event.
     */
    public void disableTouches(boolean b) {
        this.mDisableTouches = b;
    }

    /*
     * This function handles touch events that happened on the game control
     * views (next btn and drawer)
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true without calling super stops every child view and the gesture detector
        // from seeing the touch.
        if (mDisableTouches) {
            return true;
        } else {
            // Children see the event first; the value returned is the gesture detector's, whose
            // onDown always reports true.
            super.dispatchTouchEvent(ev);
            return gestureDetector.onTouchEvent(ev);
        }
    }

    /**
     * Pressed state multiplies the drawable by opaque black, which darkens it; release clears the
     * filter.
     */
    private void changeNextBackground(ImageView imageView, boolean down) {
        if (down) {
            imageView.getDrawable().setColorFilter(0xFF000000, PorterDuff.Mode.MULTIPLY);
        } else {
            imageView.getDrawable().clearColorFilter();
        }
    }

    /**
     * While video plays, moves the next button left from its place by its own width plus 10dp and
     * the navigation bar height, and 5dp down, hiding the navigation bar. When both current and
     * target X are 0 there is no animation, and only a first launch re-shows the navigation bar.
     */
    private void translateNextButton(boolean videoPlaying) {
        if (mNextSlideButton != null) {
            float transX = 0;
            float transY = 0;
            if (videoPlaying) {
                UiUtils.hideNavigationBar(this);
                transX = mRootView.getRight() - mNextSlideButton.getRight() - mNextSlideButton.getWidth() - Utils.convertDpToPixel(10, this) - Utils.getNavBarHeight(this);
                transY = Utils.convertDpToPixel(5, this);
            }
            if (mNextSlideButton.getTranslationX() == 0 && transX == 0) {
                if (isFirstTimeLaunch()) {
                    UiUtils.showNavigationBarAndEnableFullscreen(this);
                }
            } else {
                mNextSlideButton.animate().translationX(transX).translationY(transY).setDuration(1);
            }
        }
    }

    /**
     * Picks the next button to match the upcoming photo: the video overlay frame for a video
     * photo, the plain slide button for anything else. getNextPhoto() must return a photo here.
     */
    private void configureNextButton(GamePlayer gamePlayer) {
        if (gamePlayer != null) {
            boolean question = false;

            if (gamePlayer.getNextPhoto().getEngineType() == Photo.EngineType.VIDEO_ENGINE) {
                question = true;
            }

            if (question) {
                UiUtils.hideNavigationBar(this);
                mNextSlideButton = (FrameLayout) findViewById(R.id.next_for_video);
                ImageView nextImage = (ImageView) mNextSlideButton.findViewById(R.id.next_slide_image);
                mNextSlideButton.setOnTouchListener(getNextOnTouchListener(nextImage));
            } else {
                mNextSlideButton = findViewById(R.id.next_slide_button);
                if (isFirstTimeLaunch()) {
                    UiUtils.showNavigationBarAndEnableFullscreen(this);
                }
            }

            // The parent's touch target is widened by 100 px on each side: an 80x80 button at
            // (1000,600) accepts taps from x 900 to 1180 and y 500 to 780.
            Rect delegateArea = new Rect();
            int addition = 100;
            final ImageView next = (ImageView)findViewById(R.id.next_slide_image);
            if (mNextSlideButton != null) {
                mNextSlideButton.getHitRect(delegateArea);
                delegateArea.top -= addition;
                delegateArea.bottom += addition;
                delegateArea.left -= addition;
                delegateArea.right += addition;

                TouchDelegate touchDelegate = new TouchDelegate (delegateArea, mNextSlideButton);

                // A parent can be a non-View ViewParent, which has no setTouchDelegate.
                if (View.class.isInstance(mNextSlideButton.getParent())) {
                    ((View)mNextSlideButton.getParent()).setTouchDelegate(touchDelegate);
                }

                // Because the touch listener is cached, this is the same object installed above
                // for the video button.
                mNextSlideButton.setOnTouchListener(getNextOnTouchListener(next));
            }
        }
    }

    /**
     * The image and dim views are detached from the frame layout at once, and resume() removes the
     * dim view again. The posted configureNextButton runs after onCreate has built mGamePlayer.
     */
    private void setupViews () {
        mChallengeInfoView = (ChallengeInfoView) findViewById (R.id.challenge_info_panel);
        scrollView = (PlayHorizontalScrollView)findViewById(R.id.swipeLeftScrollView);
        areaLinearLayout = (ViewGroup)findViewById(R.id.areaLinearLayout);
        background = (PlayGameView)findViewById(R.id.background_player_layout);
        playGameFrameLayout = (RelativeLayout)findViewById(R.id.play_frame_layout);
        playGameImageView = (ImageView)findViewById(R.id.play_game_image_view);
        playGameFrameLayout.removeView(playGameImageView);
        playGameDimView = findViewById(R.id.play_game_dim_view);
        playGameFrameLayout.removeView(playGameDimView);

        // Tapping the dim overlay closes the side navigation and consumes the touch.
        playGameDimView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollView.closeNavigation();
                return true;
            }
        });

        mRootView.post (new Runnable() {
            @Override
            public void run() {
                configureNextButton(mGamePlayer);
            }
        });
        fadein = AnimationUtils.loadAnimation(this, R.anim.fadein);
        fadeout = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        fadeout.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                background.bringToFront();
                bringNextButtonToFront();
            }
        });
    }

    @NonNull
    public View.OnTouchListener getNextOnTouchListener(final ImageView imageView) {
        if (mNextTouchListener == null) {
            mNextTouchListener = new View.OnTouchListener() {
                private float x1, x2;
                static final int MIN_DISTANCE = 30;

                @Override
                public boolean onTouch( View v, MotionEvent event)
                {
                    changeNextBackground(imageView, event.getAction() != MotionEvent.ACTION_UP);
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            x1 = event.getX();
                            break;
                        case MotionEvent.ACTION_UP:
                            goNext();
                            break;
                    }
                    return true;
                }
            };
        }
        return mNextTouchListener;
    }

    private void goNext() {
        // The button is disabled before advancing, so quick repeat taps are ignored until
        // updateNextButtonVisibility or enableNextSlideButton enables it again.
        if (mNextSlideButton.isEnabled()) {
            mNextSlideButton.setEnabled(false);
            if (mGamePlayer != null) {
                mGamePlayer.nextSlideClickled();
            }
            removeYouTubeFragment();
        }
    }

    @Override
    public void onPlayingStateChanged(boolean playing) {
    }

    /**
     * Each try helper does nothing when no YouTube fragment is attached.
     */
    private void tryToPauseYouTubeFragment() {
        final YouTubeFragmentImp youTubePlayerSupportFragment =
                findYouTubePlayerSupportFragment();
        if (youTubePlayerSupportFragment != null) {
            youTubePlayerSupportFragment.pause();
        }
    }

    private void tryToPlayYouTubeFragment() {
        final YouTubeFragmentImp youTubePlayerSupportFragment =
                findYouTubePlayerSupportFragment();
        if (youTubePlayerSupportFragment != null) {
            youTubePlayerSupportFragment.play();
        }
    }

    private void tryToReplayYouTubeFragment() {
        final YouTubeFragmentImp youTubePlayerSupportFragment =
                findYouTubePlayerSupportFragment();
        if (youTubePlayerSupportFragment != null) {
            youTubePlayerSupportFragment.replay();
        }
    }

    /**
     * The static state listener is cleared first so the removed fragment sends no callbacks.
     * commitAllowingStateLoss lets removal happen even after the activity state has been saved.
     */
    private void removeYouTubeFragment() {
        final YouTubeFragmentImp youTubePlayerSupportFragment =
                findYouTubePlayerSupportFragment();
        if (youTubePlayerSupportFragment != null) {
            YouTubeFragmentImp.setOnChangeStateListener(null);
            getSupportFragmentManager().beginTransaction().remove(
                    youTubePlayerSupportFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * getFragments can return null before any fragment exists, and it can hold null entries, which
     * instanceof skips.
     */
    private YouTubeFragmentImp findYouTubePlayerSupportFragment() {
        YouTubeFragmentImp result = null;
        List<Fragment> fragments =
                getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof YouTubeFragmentImp) {
                    result = (YouTubeFragmentImp) fragment;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The gesture detector built here is fed by dispatchTouchEvent: flings open or close the side
     * navigation, and every down event goes to handleGameControlsTouchEvents.
     */
    private void initScrollButtons() {
        class ScrollGestureDetector extends GestureDetector.SimpleOnGestureListener {
            @SuppressLint("NewApi")
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                // View.getX needs API 11, and a scroll view that cannot scroll has no navigation
                // to move.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                        || !scrollView.isScrollable()) {
                    return false;
                }

                try {
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                        return false;

                    Log.d("Left Swipe",
                            String.format(
                                    "value = %f",
                                    findViewById(R.id.additionalTouchDetectingView)
                                            .getX()));

                    // right to left swipe
                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
                            ) {
                        Log.d("Left Swipe", "Left Swipe");

                        scrollView.closeNavigation();
                    } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
                            && e1.getX() < findViewById(R.id.additionalTouchDetectingView)
                            .getX()) {
                        Log.d("Right Swipe", "Right Swipe");

                        scrollView.openNavigation();
                    } else {
                        Log.d("Not Swipe",
                                " SWIPE_MIN_DISTANCE or SWIPE_THRESHOLD_VELOCITY");
                    }
                } catch (Exception e) {
                }
                // Any exception ends the fling handling, and the method returns false in every
                // case, so a fling is never reported as consumed.
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown keeps the detector tracking the gesture so that
                // onFling can fire.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    PlayGameActivity.this.handleGameControlsTouchEvents(e);
                }
                return true;
            }

        }

        gestureDetector = new GestureDetector(this, new ScrollGestureDetector());
    }

    /**
     * Looked up and raised to the front only once, on first use.
     */
    public SkipGameView getSkipGameButton() {
        if (mSkipGameView == null) {
            mSkipGameView = (SkipGameView)findViewById(R.id.skip_game_button);
            mSkipGameView.bringToFront();
        }
        return mSkipGameView;
    }

    /**
     * Does nothing on a first launch. The mode is switched off when there is no network;
     * otherwise, for a store game, the skip button shows disabled until the download handler
     * enables it. On non-mobile networks related games download at once. On mobile a stored
     * refusal is cleared first, so the user is asked again, and the dialog's answer either starts
     * the download or hides the skip button and turns the mode off.
     */
    private void configureAutoDownLoadMode() {
        if (!isFirstTimeLaunch()) {
            if (PlayForeverManager.isPlayForeverModeEnabled() && !
                    Utils.isNetworkAvailable(this.getApplication())) {
                PlayForeverManager.disableDueNoNetwork();
            }
            if (PlayForeverManager.isPlayForeverModeEnabled() && (mGame.metaInfo.storePk !=
                    null)) {
                getSkipGameButton().setVisibility(View.VISIBLE);
                getSkipGameButton().disable();
                if (!Utils.isDeviceOnMobile(this)) {
                    PlayForeverManager.downloadRelatedGames(mGame.metaInfo.albumId,
                            getmResponseHandler());
                } else {
                    final SettingsWrapper settingsWrapper = Repository.getInstance().getSettingsWrapper();
                    if (settingsWrapper.isPlayForeverOnMobileNotApproved()) {
                        settingsWrapper.clearPlayForeverOnMobileFlag();
                    }
                    if (!settingsWrapper.isPlayForeverOnMobileChoosed()) {
                        TwoButtonsAlertMessage alertDialog =
                                TwoButtonsAlertMessage.newInstanse(getString(R.string.wi_fi_not_connected_confirmation_message));
                        alertDialog.setClickListener(new TwoButtonsAlertMessage.IOnclickListener() {
                            @Override
                            public void onPositiveClick() {
                                PlayForeverManager.downloadRelatedGames
                                        (mGame.metaInfo.albumId, getmResponseHandler());
                                Repository.getInstance().getSettingsWrapper().playForeverOnMobileApproved();
                            }

                            @Override
                            public void onNegativeClick() {
                                Repository.getInstance().getSettingsWrapper()
                                        .playForeverOnMobileNotApproved();
                                getSkipGameButton().setVisibility(View.GONE);
                                PlayForeverManager.disableForeverMode();
                            }
                        });
                        alertDialog.show(getFragmentManager(), "");
                    } else if (settingsWrapper.isPlayForeverOnMobileApproved()) {
                        PlayForeverManager.downloadRelatedGames(mGame.metaInfo.albumId,
                                getmResponseHandler());
                    } else if (settingsWrapper.isPlayForeverOnMobileNotApproved()) {
                        getSkipGameButton().setVisibility(View.GONE);
                    }
                }
            } else {
                getSkipGameButton().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Created once and reused. Both callbacks hop to the UI thread before touching views.
     */
    private PlayForeverManager.IResponseHandler getmResponseHandler() {
        if (mResponseHandler == null) {
            mResponseHandler = new PlayForeverManager.IResponseHandler() {
                @Override
                public void handleNewsUrl(final String msg) {
                    PlayGameActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPopup(msg, PlayGameActivity.this, null);
                        }
                    });
                }

                @Override
                public void nextGameStartLoading() {
                    PlayGameActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSkipGameButton().enable();
                        }
                    });
                }
            };
        }
        return mResponseHandler;
    }

    /**
     * Skipping is allowed only when no ad view from chartboostManager is visible and the next game
     * that PlayForeverManager gives for this store pk already exists in the repository.
     */
    private boolean isSkipButtonShouldBeEnabled() {
        boolean result = false;
        if (!chartboostManager.isAnyViewVisible()) {
            PlayForeverManager.GameEntity gameEntity = null;
            GameMetaInfo gameMetaInfo = mGame.metaInfo;
            if (gameMetaInfo != null) {
                gameEntity = PlayForeverManager.getNextGame(gameMetaInfo.storePk);
            }
            if (gameEntity != null) {
                Game game = Repository.getInstance().getItemByStorePK(
                        gameEntity.mGameId);
                if (game != null) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Tapping anywhere except the next button toggles the video between play and pause.
     */
    private void switchYouTubeState() {
        final YouTubeFragmentImp youTubePlayerSupportFragment =
                findYouTubePlayerSupportFragment();
        if (youTubePlayerSupportFragment != null) {
            if (youTubePlayerSupportFragment.isPlaying()) {
                youTubePlayerSupportFragment.pause();
            } else {
                youTubePlayerSupportFragment.play();
            }
        }
    }

    /**
     * Keeps the close and drawer buttons mutually exclusive and raises the close button above the
     * other views.
     */
    private void showCloseButton(boolean show) {
        final View closeButton = findViewById(R.id.closeBtn);
        closeButton.bringToFront();
        final View openDrawerButton = findViewById(R.id.openDrawerBtn);
        if (show) {
            closeButton.setVisibility(View.VISIBLE);
            openDrawerButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.GONE);
            openDrawerButton.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Hit-tests the raw down event against the overlay buttons in window coordinates. A button
     * counts only if it is VISIBLE, and the first match in the order close, drawer, replay, skip
     * wins. No button reacts while the play-forever loading screen is showing.
     */
    private void handleGameControlsTouchEvents(MotionEvent e) {
        final boolean isNextClicked = UiUtils.isViewContains(mNextSlideButton, (int) e.getX(), (int) e.getY());
        if (!isNextClicked) {
            switchYouTubeState();
        }
        mTouchEventY = e.getY();
        // Only the Y is read later, by adjustPan; the point itself is only stored.
        mTouchPoint = new Point((int) e.getX(), (int) e.getY());

        if (!isPlayForeverLoadingProgressShown()) {
            if (mCloseButton == null) {
                mCloseButton = findViewById(R.id.closeBtn);
            }
            if (mOpenDrawerButton == null) {
                mOpenDrawerButton = findViewById(R.id.openDrawerBtn);
            }
            if (mReplayButton == null) {
                mReplayButton = (ImageButton)findViewById(R.id.replayBtn);
            }
            if (mMuteButton == null) {
                mMuteButton = (ImageButton)findViewById(R.id.switch_music_button);
            }
            final SkipGameView arrowView = getSkipGameButton();
            final boolean isCloseClicked = UiUtils.isViewContains(
                    mCloseButton, (int) e.getX(), (int) e.getY()) && mCloseButton.getVisibility() == View.VISIBLE;
            final boolean isOpenDrawerClicked = UiUtils.isViewContains(mOpenDrawerButton, (int) e.getX(), (int) e.getY()) && mOpenDrawerButton.getVisibility() == View.VISIBLE;
            final  boolean isReplayButtonClicked = UiUtils.isViewContains(mReplayButton, (int) e.getX(), (int) e.getY()) && mReplayButton.getVisibility() == View.VISIBLE;
            final boolean isSkipGameButtonClicked = UiUtils.isViewContains(arrowView, (int)e.getX(), (int) e.getY()) && arrowView.getVisibility() == View.VISIBLE;

            // Close takes two taps: the first shows a tooltip, and a second tap within its
            // 2-second life logs the exit and closes.
            if (isCloseClicked) {
                mCloseClicksCounter++;

                if (mCloseClicksCounter == 2) {
                    Map<String, String> eventParams = new HashMap<>();
                    eventParams.put(AnalyticsEvent.PARAM_USER_ID.getName(), AnalyticsManager.getInstance().getUserPk());
                    AnalyticsManager.getInstance().sendEvent(AnalyticsEvent.FLURRY_PLAYER_BUTTON_EXIT_WELCOME_GAME);
                    mCloseClicksCounter = 0;
                    closeActivity();
                } else {
                    showCloseButtonToolTip(mCloseButton);
                }
            } else if(isOpenDrawerClicked) {
                onDrawerButtonClicked();
            } else if (isReplayButtonClicked) {
                 mGamePlayer.replayQuestion();
                 tryToReplayYouTubeFragment();
            } else if (isSkipGameButtonClicked) {
                // Even a visible skip button acts only when isSkipButtonShouldBeEnabled agrees;
                // the SkipGameView then decides whether to call the listener.
                if (isSkipButtonShouldBeEnabled()) {
                    arrowView.handleOnSkipClick(getSkipGameButtonClickListener());
                }
            }
        }
    }

    /**
     * After 2000 ms both the tap counter and every tooltip view are cleared, so a late second tap
     * starts over.
     */
    private void showCloseButtonToolTip(View closeButton) {
        final ToolTipRelativeLayout toolTipRelativeLayout =
                (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
        ToolTip toolTip = new ToolTip()
                .withText(getString(R.string.click_again_to_exit))
                .withColor(getResources().getColor(android.R.color.holo_blue_light))
                .withTextColor(Color.WHITE)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        toolTipRelativeLayout.showToolTipForView(toolTip, closeButton);
        toolTipRelativeLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCloseClicksCounter = 0;
                toolTipRelativeLayout.removeAllViews();
            }
        }, 2000);
    }

    @NonNull
    private View.OnClickListener getSkipGameButtonClickListener() {
        if (mOnSkipGameClickListener == null) {
            mOnSkipGameClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayGameActivity.this.skipGame();
                }
            };
        }
        return mOnSkipGameClickListener;
    }

    /**
     * Marks both the current and the queued game through
     * PlayForeverManager.addAndRemoveSkippedGame before moving on, then logs the skip with the
     * album id when there is a game.
     */
    public void skipGame() {
        PlayForeverManager.addAndRemoveSkippedGame(mGame);
        PlayForeverManager.addAndRemoveSkippedGame(mNextGame);
        startNextAutoDownloadedGame();
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put(AnalyticsEvent.PARAM_USER_ID.getName(), AnalyticsManager.getInstance().getUserPk());
        if (mGame != null) {
            eventParams.put(AnalyticsEvent.PARAM_ALBUM_ID.getName(), mGame.metaInfo.albumId);
        }
        AnalyticsManager.getInstance().sendEventWithParams(AnalyticsEvent.FLURRY_PLAYER_SKIP_AUTOGAME, eventParams);
    }

    private void initializeReceiver() {
        // register receiver here for detecting screen on off
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
    }

    /**
     * Example: on a phone where Utils.getNavBarHeight returns 48, menuDp = 24 + 250 = 274, which
     * is 548 px at density 2. If the aspect-fit game rect starts at left 100 in a 1280-wide
     * window, THRESHOLD = 448 and the scrolling layout and popup become 1728 wide, with the popup
     * padded 448 on the left.
     */
    private void setupWidth(int width, int height) {
        int menuDp;
        if (Utils.isTablet (this)) {
            menuDp = 0;
        } else {
            menuDp = Utils.getNavBarHeight (this) / 2;
        }
        menuDp += 250;
        int widthMenu = (int) Utils.convertDpToPixel (menuDp, this);

        // Calc containing rect and actual game area
        Rect windowRect = new Rect (0, 0, width, height);
        Rect gameRect = mGamePlayer.getGame ().gameAspectFit (windowRect);

        int widthGameArea = gameRect.width ();

        // Set THRESHOLD not related to screen resolution
        THRESHOLD = widthMenu - gameRect.left;

        int widthFull = (width + (int) THRESHOLD);

        // Set menu margin
        popup.setPadding ((int) THRESHOLD, 0, 0, 0);

        // Positioning full layout and changing width
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams ((widthFull), RelativeLayout.LayoutParams.MATCH_PARENT);

        areaLinearLayout.setLayoutParams (params);

        // backgrounds
        ViewGroup.LayoutParams backgroundParams = background.getLayoutParams ();
        backgroundParams.width = widthGameArea;
        backgroundParams.height = gameRect.height ();
        background.setLayoutParams (backgroundParams);
        playGameDimView.setLayoutParams (backgroundParams);

        measureGameBackground ();

        RelativeLayout.LayoutParams popupLayout =
                new RelativeLayout.LayoutParams (widthFull, RelativeLayout.LayoutParams.MATCH_PARENT);
        popup.setLayoutParams (popupLayout);
        popup.prepare ();
    }

    /**
     * Shows the first ready photo as a placeholder on the game view, sized from the layout params
     * setupWidth just set. A puzzle photo gets a white foreground and a loading spinner instead.
     * With no ready photos it only logs.
     */
    private void measureGameBackground() {

        if (mGamePlayer.getGame ().getAlbum ().getReadyPhotos ().size () == 0) {
            Crashlytics.log ("Game has no ready questions. Question List:" + mGamePlayer.getGame ()
                    .getAlbum ().getPhotos());
            return;
        }
        ViewGroup.LayoutParams fgParams = background.getLayoutParams ();
        Photo firstPhoto = (Photo) mGamePlayer.getGame ().getAlbum ().getReadyPhotos ().get (0);
        if (firstPhoto.getEngineType() == Photo.EngineType.PUZZLE_ENGINE) {
            background.setForeground (new ColorDrawable(Color.WHITE));
            background.showLoadingProgressDialog ();
        } else {
            Bitmap firstPhotoBitmap =
                    firstPhoto.getImage (fgParams.width, fgParams.height).first;
            background.setForeground (new BitmapDrawable(getResources (), firstPhotoBitmap));
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        isPaused = true;
        pause();
        unregisterListeners();
    }

    private void unregisterListeners() {
        InAppPurchaseManager.getInstance().unregisterInAppPurchaseListener(this);
        LoginManager.getInstance().unregisterListener(this);
    }

    private void registerListeners() {
        InAppPurchaseManager.getInstance().registerInAppPurchaseListener(this);
        LoginManager.getInstance().registerListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        Log.v(TAG, "PlayGameActivity onResume");

        super.onResume();
        registerListeners();
        if (scrollView != null) {
            scrollView.closeNavigation();
        }
        // A finish popup that was showing before the pause is shown again and raised, and the game
        // view resumes beneath it.
        if (popupShown()) {
            Log.d(TAG, "PlayGameActivity popupShown");
            popup.setVisibility(View.VISIBLE);
            popup.bringToFront();
            if (background != null)
                background.resume();
        }
        // Only resumes after the first one are real resumes that restart the player.
        if (firstTimeResume) {
            firstTimeResume = false;
        } else {
            resume();
        }
    }

    @Override
    protected void onPostResume() {
        Log.d(TAG, "onPostResume");
        super.onPostResume();

        if (mGamePlayer != null && !mGamePlayer.isGameStarted()) {
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // scroll to Right
                            scrollView.fullScroll(View.FOCUS_RIGHT);

                            mUIHandler.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // start game
                                            if (mGamePlayer != null) {
                                                mGamePlayer
                                                        .startGame();
                                                Map<String, String> eventParams = new HashMap<>();
                                                eventParams.put(AnalyticsEvent.PARAM_USER_ID.getName(), AnalyticsManager.getInstance().getUserPk());
                                                eventParams.put(AnalyticsEvent.PARAM_ALBUM_ID.getName(), mGamePlayer.getGameAlbumId());
                                                AnalyticsManager.getInstance().sendEventWithParams(AnalyticsEvent.FLURRY_PLAYER_PLAY_STARTED, eventParams);
                                                AnalyticsManager.getInstance().sendEventWithStartDuration(AnalyticsEvent.FLURRY_PLAYER_PLAY_GAME_DURATION, eventParams);
                                            }
                                        }
                                    }, 100);

                            //THIS METHOD IS DEPRECATED
                            scrollView.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                    });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");
        // Stops waiting for the next game on stop: cancels the status task, drops the download
        // observer and pauses the video.
        disableNextGameWaitingTask();
    }

    private void disableNextGameWaitingTask() {
        if (mCheckGameReadyStatusTask != null) {
            mCheckGameReadyStatusTask.cancel(true);
        }
        deleteNextGameObserver();
        tryToPauseYouTubeFragment();
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy and the receiver unregistration; the adverts manager's
        // per-game counters are reset afterwards.
        finilize();
        super.onDestroy();
        unregisterReceiver(mReceiver);
        mAdvertsManager.resetPlayGameSpecificAdsCounters();
        Log.d(TAG, "onDestroy");
    }

    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        // Returns null; this activity names no main activity class.
        return null;
    }

    /**
     * May run twice, from close() and again from onDestroy. Null checks skip parts already
     * released, and clearing the handler also drops a pending delayed game start or popup show.
     */
    protected void finilize() {
        Log.v(TAG, "PlayGameActivity finilize");
        if (mDrawerList != null) {
            mDrawerList.setAdapter(null);
        }

        if (scrollView != null) {
            scrollView.finilize();
        }

        if (background != null) {
            background.finilize();
        }
        background = null;

        if (mGamePlayer != null) {
            mGamePlayer.finalizePlayer();
        }
        mGamePlayer = null;
        popup = null;

        mUIHandler.removeCallbacksAndMessages(null);

        System.gc();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.wtf(TAG,"PlayGameActivity onSaveInstanceState");

        // Reads from mGamePlayer, which must still be set at this point.
        int currentIndex = mGamePlayer.getCurrentPhotoIndex();
        outState.putInt(CURRENT_PAGE_KEY, currentIndex);
    }

    /**
     * With no repository or no path it finishes and returns with the player still null, which
     * onCreate then treats as a broken game. A path that does not resolve to a Game throws
     * instead. Otherwise the player comes from GamePlayerFactory, its event listener is installed,
     * play-forever is configured and a saved page is restored.
     */
    private void setupGamePlayer(int goToPageIndex) {

        if (Repository.getInstance() == null) {
            Log.e(TAG,
                    "PlayGameActivity for some reason Repository is null");
            finish();
            return;
        }
        if (mGamePath == null) {
            Log.e(TAG,
                    "PlayGameActivity for some reason gamePath is null");
            finish();
            return;
        }
        mGame = Repository.getInstance().getItem(mGamePath);
        if (mGame == null || !Game.class.isInstance(mGame)) {
            throw new IllegalArgumentException(
                    "You must provide valid game GAME_PATH to Intent: "
                            + mGamePath);
        } else {
            if (mGame.getAlbum() == null) {
                Crashlytics.log("getAlbum()==null");
            } else {
                Crashlytics.setString("game origin id",
                        mGame.getAlbum().getOriginID());
            }

            mGamePlayer = GamePlayerFactory.buildGamePlayer(
                    mGame, this);

            mGamePlayer.setListener(new GamePlayer.GameEventsListener() {
                @Override
                public void animationStarted() {
                    Log.d("GameEventsListener", "GameEventsListener animationStarted");
                    // A running animation hides the next button.
                    updateNextButtonVisibility(true);
                }

                @Override
                public void animationFinished() {
                    Log.d("GameEventsListener", "GameEventsListener animationFinished");
                    // After a slide animation: the ad hook runs, the next button is rebuilt for
                    // the upcoming photo type and shown if the player wants it, the drawer row is
                    // selected and the counter moves on, and challenge info is shown.
                    showAd();
                    configureNextButton(mGamePlayer);
                    updateNextButtonVisibility(false);
                    int nextIndex = mCurrentPagePositionMinusOne + 1;
                    mDrawerList.setSelection(mCurrentPagePositionMinusOne);
                    mCurrentPagePositionMinusOne++;
                    showChallengeInfoView(true);
                }

                @Override
                public void gameStarted() {

                }

                @Override
                public void transitionStarted() {
                    // A transition removes any video, hides the next button and lets challenge
                    // mode drop its timer.
                    hideVideo();
                    updateNextButtonVisibility(true);
                    showChallengeInfoView(false);
                }

                @Override
                public void gameFinshedWithResult(final float bestResult, final int pefectResult,
                                                  final Pair<Float, Boolean> result, final String postResults) {
                    handleGameFinshedEventWithAdChecking(bestResult, pefectResult, result, postResults);
                }

                @Override
                public void playVideo(
                        String videoId, Pair<Float, Float> timeframe, Float[] affineTransform) {
                    // Each affine entry is scaled by the game view's path scale: [1,0,0,1,10,20]
                    // with scale 2 becomes [2,0,0,2,20,40]. A null transform yields six null
                    // entries.
                    float scale = background.getPathScale();
                    Float[] newTransform = new Float[6];
                    if (affineTransform != null) {
                        for (int j = 0; j < affineTransform.length; j++) {
                            Float transformValue = affineTransform[j];
                            newTransform[j] = transformValue * scale;
                        }
                    }
                    initializeVideo(videoId, timeframe, newTransform);
                }

                @Override
                public void challengeFinshedWithResult(final ChallengeScoreCounter.ResultEntity result,
                                                       final String gameScoreString) {
                    handleChallengeFinshedEventWithAdChecking(result, gameScoreString);
                }
            });
            // Set up only after the listener is installed, so the player exists when the
            // play-forever UI is configured.
            configureAutoDownLoadMode();

            if (goToPageIndex != DEFAULT_INDEX_VALUE) {
                mGamePlayer.goToPhoto(goToPageIndex);
            }
        }
    }

    /**
     * When the end-screen counter says an ad is due, the advert is shown and the finish screen
     * waits for it to close; if no advert could be shown, the finish screen appears at once.
     */
    private void handleGameFinshedEventWithAdChecking(final float bestResult, final int pefectResult,
                                                      final Pair<Float, Boolean> result, final String postResults) {
        if (mAdvertsManager.decrementBeforeEndScreenCounter()) {
            if (!showRandomAdvert(new ChartboostManager.IOnCharboostInterstitialAdClosedListener() {
                @Override
                public void handleCloseEvent() {
                    handleGameFinishedEvent(bestResult, pefectResult, result, postResults);
                }
            })) {
                handleGameFinishedEvent(bestResult, pefectResult, result, postResults);
            }
        } else {
            handleGameFinishedEvent(bestResult, pefectResult, result, postResults);
        }
    }

    /**
     * Results are posted on a new single-thread executor so the upload stays off the UI thread
     * while the popup appears.
     */
    private void handleGameFinishedEvent(float bestResult, int pefectResult,
                                         Pair<Float, Boolean> result, final String postResults) {
        hideVideo();
        updateNextButtonVisibility(true);
        popup.setup(bestResult, pefectResult, result);
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                popup.postResults(postResults);
            }
        });
        onGameEnds();
    }

    private void handleChallengeFinshedEventWithAdChecking(final ChallengeScoreCounter.ResultEntity result,
                                                           final String gameScoreString) {
        if (mAdvertsManager.decrementBeforeEndScreenCounter()) {
            if (!showRandomAdvert(new ChartboostManager.IOnCharboostInterstitialAdClosedListener() {
                @Override
                public void handleCloseEvent() {
                    handleChallengeFinshedEvent(result, gameScoreString);
                }
            })) {
                handleChallengeFinshedEvent(result, gameScoreString);
            }
        } else {
            handleChallengeFinshedEvent(result, gameScoreString);
        }
    }

    /**
     * The cast needs a ChallengeGameFinishedPopup, which setupPopover picks whenever the player is
     * in challenge mode.
     */
    private void handleChallengeFinshedEvent(ChallengeScoreCounter.ResultEntity result,
                                             final String gameScoreString) {
        hideVideo();
        updateNextButtonVisibility(true);
        ((ChallengeGameFinishedPopup) popup).showResult(result, gameScoreString);
        Log.e("AlvoVanResult", "challenge gameScoreString: "
                + gameScoreString);
        onGameEnds();
    }

    /**
     * Does nothing in regular mode. Hiding does not touch the view; it only destroys the challenge
     * timer when the time-global challenge is not active, which needs a ChallengeGamePlayer.
     */
    private void showChallengeInfoView(boolean show) {
        if ((mGamePlayer != null) && (!mGamePlayer.isPlayerInRegularMode())) {
            if (show) {
                mChallengeInfoView.show();
            } else {
                if (!mGamePlayer.isTimeGlobalChallengeModeActivated()) {
                    ((ChallengeGamePlayer) mGamePlayer).destroyTimerAfterGlobalChallengeActivationStatusChecking ();
                }
            }
        }
    }

    /**
     * Empty hook called after each slide animation and when the finish popup shows.
     */
    protected void showAd() {

    }

    /**
     * The remove-ads button may be missing from the layout, so it is null-checked.
     */
    private void setRemoveAdsBtn() {
        ImageButton removeAdsBtn = (ImageButton)findViewById(R.id.removeAdsBtn);
        if (removeAdsBtn != null) {
            removeAdsBtn.setVisibility(View.VISIBLE);
            removeAdsBtn.setOnClickListener(this);
        }
    }

    /**
     * Loads the banner only when shouldShowInGameAd allows it, and otherwise hides it. Once a
     * banner loads, the remove-ads button appears 300 ms later. The return value says whether a
     * request was made.
     */
    private boolean showInGameAd() {
        mBannerAdContainer = (FrameLayout) findViewById(R.id.admobSmallAdViewContainer);
        mSmallAdView = (AdView) findViewById(R.id.admobSmallAdView);
        mSmallAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mUIHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRemoveAdsBtn();
                    }
                }, 300);
            }
        });

        Log.d("", "showInGameAd" + mSmallAdView.getAdSize().toString());

        boolean adRequested = false;
        if (shouldShowInGameAd()) {
            AdRequest adRequest = new AdRequest.Builder().build();

            mSmallAdView.loadAd(adRequest);
            adRequested = true;
        } else {
            mSmallAdView.setVisibility(View.GONE);
        }
        return adRequested;
    }

    /**
     * The back button logs a home tap with the album id, then closes through the ad-gated
     * closeActivity.
     */
    private void setupExitButton () {
        View button = findViewById(R.id.back_button);
        UiUtils.makeButtonSelectable(button);
        fadeOutOnFinish.add(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put(AnalyticsEvent.PARAM_USER_ID.getName(), AnalyticsManager.getInstance().getUserPk());
                eventParams.put(AnalyticsEvent.PARAM_ALBUM_ID.getName(), mGamePlayer.getGameAlbumId());
                AnalyticsManager.getInstance().sendEventWithParams(AnalyticsEvent.FLURRY_PLAYER_BUTTON_HOME, eventParams);
                closeActivity();
            }
        });
    }

    /**
     * Installs a page-changed listener that does nothing.
     */
    private void setupPageButton() {
        if (mGamePlayer != null) {

            mGamePlayer.setPageChangedListener(new GamePlayer.OnPageChangedListener() {

                @Override
                public void pageChanged(int page, int overallPages) {
                }
            });

            Game game = Repository.getInstance().getItem(mGamePath);
            game.getAlbum().getReadyPhotos();
        }
    }

    /**
     * The player must be in challenge or regular mode, since popup stays null otherwise and the
     * next line needs it.
     */
    private void setupPopover() {
        if (mGamePlayer.isPlayerInChallengeMode()) {
            popup = (ChallengeGameFinishedPopup)findViewById (R.id.challenge_finished_popup);
        } else if (mGamePlayer.isPlayerInRegularMode()) {
            popup = (GameFinishedPopup)findViewById (R.id.popup);
        }
        popup.setPreviewMode(previewMode);
        popup.setListener (this);
        popup.setGame(mGamePlayer.getGame());
    }

    /**
     * The mute button appears only when background music is playing at setup. switchMusic
     * returning true shows the music-off icon.
     */
    private void setupSwitchMusicButton() {
        mMuteButton = (ImageButton) findViewById(R.id.switch_music_button);
        if (mGamePlayer.isBgMusicPlaying()) {
            mMuteButton.setVisibility(View.VISIBLE);
        } else {
            mMuteButton.setVisibility(View.GONE);
        }

        UiUtils.makeButtonSelectable(mMuteButton);
        fadeOutOnFinish.add(mMuteButton);
        mMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put(AnalyticsEvent.PARAM_USER_ID.getName(), AnalyticsManager.getInstance().getUserPk());
                eventParams.put(AnalyticsEvent.PARAM_ALBUM_ID.getName(), mGamePlayer.getGameAlbumId());
                AnalyticsManager.getInstance().sendEventWithParams(AnalyticsEvent.FLURRY_PLAYER_BUTTON_MUTE,eventParams);

                final boolean result = mGamePlayer.switchMusic();
                mMuteButton.setImageResource(result ? R.drawable.bg_btn_music_off
                        : R.drawable.bg_btn_music_on);

                UiUtils.makeButtonSelectable(mMuteButton);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (oldConfig == null) {
            oldConfig = newConfig;
        }
        super.onConfigurationChanged(oldConfig);
    }

    /**
     * Each step is null-checked, so pause works after finilize and before setup has finished.
     */
    public void pause() {
        if (mGamePlayer != null) {
            mGamePlayer.pause();
        }
        if (background != null) {
            background.pause();
        }
        tryToPauseYouTubeFragment();
    }

    /**
     * When a play-forever loading screen is up, checkPlayForeverState pauses again and moves on to
     * the next game first. The player resumes on the current page (-1) unless the drawer is open.
     * The pause dialog, side navigation and dim overlay are then cleared and the video plays.
     */
    public void resume() {
        checkPlayForeverState();
        if (mGamePlayer != null) {
            if (!isMenuOpened)
                mGamePlayer.resume(-1);
            else
                UiUtils.showNavigationBarAndEnableFullscreen(PlayGameActivity.this);
        }
        if (background != null) {
            background.resume();
        }
        if (pauseDialog != null) {
            pauseDialog.dismiss();
        }
        pauseDialog = null;
        if (scrollView != null) {
            scrollView.closeNavigation();
        }
        if (playGameDimView != null && playGameFrameLayout != null) {
            playGameFrameLayout.removeView(playGameDimView);
        }
        tryToPlayYouTubeFragment();
    }

    /**
     * A visible loading screen means a next game is pending, so play stays paused and the next
     * game is tried.
     */
    public void checkPlayForeverState() {
        if (isPlayForeverLoadingProgressShown()) {
            pause();
            startNextAutoDownloadedGame();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId () == R.id.removeAdsBtn) {
            handleRemoveAdsButtonClickEvent();
        } else if(v.getId () == R.id.shareBtn) {
            PlayForeverManager.allowShowGamePublicly(mGame.metaInfo.storePk);
            if (ConnectionManager.isConnectedToInternet(this)) {
                shareGame(true);
            } else {
                Toast.makeText(
                        this,
                        getString(R.string.no_internet_connection),
                        Toast.LENGTH_LONG).show();
            }
        } else if(v.getId () == R.id.editBtn) {
            PlayForeverManager.allowShowGamePublicly(mGame.metaInfo.storePk);
            // Editing is refused unless the logged-in account's user pk equals the game's authorId
            // or the game is marked editable, and it also needs API 14 or later. When allowed, the
            // game opens in the subclass's game creator and this activity finishes.
            String errorMessage = null;
            boolean isCurrentUserAuthorOfTheGame = false;
            Account account = LoginManager.getInstance().getCurrentAccount();
            Log.e(TAG,"DEBUG: compare between (interger) getUser_p="
                    +(account != null ? account.getUser_pk() : null)+" and (string)mGame.metaInfo.authorId="+mGame.metaInfo.authorId);
            if ((account != null) && account.getUser_pk().equals (mGame.metaInfo.authorId)) {
                isCurrentUserAuthorOfTheGame = true;
            }
            if (!isCurrentUserAuthorOfTheGame && !mGame.metaInfo.editable) {
                errorMessage = getString(R.string.this_app_is_locked_for_editing);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                errorMessage = getString(R.string.editingNotAllowed);
            }
            if (errorMessage != null) {
                Utils.showInfoAlert(errorMessage, this);
            } else {
                getGameCreatorActivity();
                ContentManager.getInstance().editGame(this, getGameCreatorActivity(), mGame);
                finish();
            }
        } else if(v.getId () == R.id.followBtn) {
            // Follow needs a connection and a login; the button is swapped for a progress bar
            // until the callback. mAuthor must be set, since its follow flag picks the action.
            if (ConnectionManager.isConnectedToInternet(this)) {
                if (LoginManager.getInstance().isLoggedIn()) {
                    // hide the button while the operation takes place
                    mFollowBtn.setVisibility(View.INVISIBLE);
                    mFollowBtnProgressBar.setVisibility(View.VISIBLE);
                    if (mAuthor.isFollowed()) {
                        unfollowAuthor();
                    } else {
                        followAuthor();
                    }
                } else {
                    LoginManager.getInstance().showLoginDialog(this);
                }
            } else {
                Toast.makeText(this,
                        getString(R.string.no_internet_connection), Toast
                        .LENGTH_LONG).show();
            }
        } else if(v.getId () == R.id.likeBtn) {
            PlayForeverManager.allowShowGamePublicly(mGame.metaInfo.storePk);
            // With no cached profile the action is skipped; a logged-out user is sent to login,
            // and onLogin replays the like afterwards.
            if(ConnectionManager.isConnectedToInternet(this)) {
                if (LoginManager.getInstance().isLoggedIn()) {
                    // hide the button
                    mLikeImageBtn.setVisibility(View.INVISIBLE);
                    // show the progress bar
                    mLikeBtnProgressBar.setVisibility(View.VISIBLE);
                    if (ContentManager.getInstance().getProfile()!=null){
                        if (ContentManager.getInstance().getProfile()
                                .isAlbumLiked (mGame.metaInfo.storePk)) {
                            unlikeAlbum(mLikeImageBtn);
                        } else {
                            likeGame(mLikeImageBtn);
                        }
                    }
                } else {
                    // when login is finished, onLogin likes the game (onGameLike fetches the profile first)
                    mLoginType = LoginFlowType.LOGIN_FOR_LIKE;
                    mSelectedView = mLikeImageBtn;
                    LoginManager.getInstance().showLoginDialog(this);
                }
            } else {
                Toast.makeText(this,
                        getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * On success the label, the author and the stored game all switch to followed. Every outcome
     * brings the button back and hides the progress bar.
     */
    private void followAuthor() {
        ContentManager.getInstance().followAuthor(new RequestListener() {
                                                      @Override
                                                      public void onRequestSucceed(Object object) {
                                                          mFollowBtn.setText(getString(R.string
                                                                  .Unfollow));
                                                          mAuthor.setIsFollowed(true);
                                                          // update the stored game with
                                                          // following info
                                                          updateSharedPrefWithFollowStatus(true);

                                                          // show the button, hide the progress bar
                                                          mFollowBtn.setVisibility(View.VISIBLE);
                                                          mFollowBtnProgressBar.setVisibility(View
                                                                  .INVISIBLE);
                                                      }

                                                      @Override
                                                      public void onRequestFailed(String
                                                                                          errorMessage) {
                                                          // show the button again and hide the
                                                          // progress bar
                                                          mFollowBtn.setVisibility(View.VISIBLE);
                                                          mFollowBtnProgressBar.setVisibility(View
                                                                  .INVISIBLE);
                                                      }

                                                      @Override
                                                      public void onRequestGetsVolleyError
                                                              (VolleyError error) {
                                                          // show the button again and hide the
                                                          // progress bar
                                                          mFollowBtn.setVisibility(View.VISIBLE);
                                                          mFollowBtnProgressBar.setVisibility(View
                                                                  .INVISIBLE);
                                                      }
                                                  }, String.valueOf(mAuthor.getUserPk())
        );
    }

    /**
     * Mirror of followAuthor: success records not-followed, and every outcome restores the button.
     */
    private void unfollowAuthor() {
        // try here to unfollow user.
        ContentManager.getInstance().unfollowAuthor(new RequestListener() {
                                                        @Override
                                                        public void onRequestSucceed(Object
                                                                                             object) {
                                                            mFollowBtn.setText(getString(R.string
                                                                    .Follow));
                                                            mAuthor.setIsFollowed(false);
                                                            // update the stored game with
                                                            // following info
                                                            updateSharedPrefWithFollowStatus
                                                                    (false);
                                                            // show the button, hide the progress bar
                                                            mFollowBtn.setVisibility(View.VISIBLE);
                                                            mFollowBtnProgressBar.setVisibility
                                                                    (View.INVISIBLE);
                                                        }

                                                        @Override
                                                        public void onRequestFailed(String
                                                                                            errorMessage) {
                                                            // show the button again and hide the
                                                            // progress bar
                                                            mFollowBtn.setVisibility(View.VISIBLE);
                                                            mFollowBtnProgressBar.setVisibility
                                                                    (View.INVISIBLE);
                                                        }

                                                        @Override
                                                        public void onRequestGetsVolleyError
                                                                (VolleyError error) {
                                                            // show the button again and hide the
                                                            // progress bar
                                                            mFollowBtn.setVisibility(View.VISIBLE);
                                                            mFollowBtnProgressBar.setVisibility
                                                                    (View.INVISIBLE);
                                                        }
                                                    }, String.valueOf(mAuthor.getUserPk())
        );
    }

    /**
     * stores the game with the given author in the repository
     */
    private void updateSharedPrefWithAuthor(DescriptionResponse.Data.Author author) {
        // Writes the whole game back through Repository.updateGame, not only its author.
        mGame.metaInfo.setAuthor(author);
        Repository
                .getInstance()
                .updateGame(mGame);
    }

    /**
     * stores the game with the author's follow status in the repository
     */
    private void updateSharedPrefWithFollowStatus(boolean isFollowed) {
        // Needs the game metadata to hold an author already, which setAuthorView stores after a
        // server fetch.
        DescriptionResponse.Data.Author author = mGame.metaInfo.getAuthor();
        author.setIsFollowed(isFollowed);
        mGame.metaInfo.setAuthor(author);
        Repository.getInstance().updateGame(mGame);
    }

    private void showPauseDialog() {
        // Not shown over the finish popup or on top of an existing one; both Continue and cancel
        // resume play.
        if (!popupShown() && pauseDialog == null) {
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.game_paused))
                    .setPositiveButton(getString(R.string.Continue),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    resume();
                                }
                            }).setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            resume();
                        }
                    });
            pauseDialog = b.show();
        }

    }

    @Override
    public void onGameExit() {
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put(AnalyticsEvent.PARAM_USER_ID.getName(), AnalyticsManager.getInstance().getUserPk());
        eventParams.put(AnalyticsEvent.PARAM_ALBUM_ID.getName(), mGamePlayer.getGameAlbumId());
        AnalyticsManager.getInstance().sendEventWithParams(AnalyticsEvent.FLURRY_PLAYER_BUTTON_HOME, eventParams);

        if (getAdvertsManager().decrementDismissEndScreenCounter()) {
            if (!showRandomAdvert(new ChartboostManager.IOnCharboostInterstitialAdClosedListener() {
                @Override
                public void handleCloseEvent() {
                    closeActivity();
                }
            })) {
                closeActivity();
            }
        } else {
            closeActivity();
        }
    }

    protected void close() {
        // Marks the player as closing, then finishes, releases resources and clears the
        // PlayForeverManager skip state.
        if (mGamePlayer != null) {
            // notify GamePlayer about player closing
            mGamePlayer.setPlayGameActivityClosing(true);
        }
        if (shouldShowFullScreenAds()) {
            configureInterstitialAdmob();
        }
        if (!previewMode) {
            finish();
        }
        finilize();
        // reset the skip status
        PlayForeverManager.clear();

        finish();
    }

    /**
     * Closes the activity, showing an interstitial ad first when one is due.
     */
    protected void closeActivity() {
        // Each call counts down the home-screen counter; when an ad is due, close() waits for the
        // advert to close, and it runs at once when none could be shown.
        if (getAdvertsManager().decrementHomeScreenCounter()) {
            if (!showRandomAdvert(new ChartboostManager.IOnCharboostInterstitialAdClosedListener() {
                @Override
                public void handleCloseEvent() {
                    close();
                }
            })) {
                close();
            }
        } else {
            close();
        }
    }

    @Override
    public void onBackPressed() {
        // A visible purchase offer means the premium game is skipped first; the loading-screen
        // check below still runs afterwards.
        if (isPurchaseOfferPopupVisible()) {
            removeGameAndStartNext();
        }
        // Back on the loading screen only cancels the wait and returns to the current game;
        // otherwise it closes.
        if (isPlayForeverLoadingProgressShown()) {
            hideLoadingScreen();
            disableNextGameWaitingTask();
        } else {
            closeActivity();
        }
    }

    @Override
    public void onGameLike(final View view, ViewGroup parentView) {
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put(AnalyticsEvent.PARAM_USER_ID.getName(), AnalyticsManager.getInstance().getUserPk());
        eventParams.put(AnalyticsEvent.PARAM_ALBUM_ID.getName(), mGamePlayer.getGameAlbumId());
        AnalyticsManager.getInstance().sendEventWithParams(AnalyticsEvent.FLURRY_PLAYER_END_SCREEN_BUTTON_LIKE, eventParams);

        // check if user is logged in or not.
        // Check if the game can be liked (means the game has a storePk).

        if (LoginManager.getInstance ().isLoggedIn()) {
            if (mGamePlayer.getGame().metaInfo.storePk != null) {
                ContentManager.getInstance().getProfileFromServer(
                        new RequestListener() {

                            @Override
                            public void onRequestSucceed(Object object) {
                                try {
                                    if (ContentManager
                                            .getInstance().getProfile()
                                            .isAlbumLiked(
                                                    mGamePlayer.getGame().metaInfo.storePk)) {
                                        unlikeAlbum(view);
                                    } else {
                                        likeGame(view);
                                    }
                                } catch (Exception  e) {
                                    Log.e(TAG, e.getMessage());
                                }
                            }

                            @Override
                            public void onRequestFailed(String errorMessage) {

                            }

                            @Override
                            public void onRequestGetsVolleyError(VolleyError error) {

                            }
                        }
                );
            } else {
                UiManager.getInstance().showSaveGamePopup (mContext, parentView, mGamePlayer.getGame());
            }
        } else {
            mLoginType = LoginFlowType.LOGIN_FOR_LIKE;
            mSelectedView = view;
            LoginManager.getInstance ().showLoginDialog(this, new boolean[]{false});
        }
        firstTimeResume = true;
    }

    /**
     * On success the heart is cleared and the profile is fetched again, so later isAlbumLiked
     * checks see the change. Every outcome brings the like button back and hides its progress bar.
     */
    private void unlikeAlbum(final View view) {
        ContentManager.getInstance().unlikeAlbum(
                new RequestListener() {

                    @Override
                    public void onRequestSucceed(Object object) {
                        ((ImageView) view)
                                .setImageDrawable(getResources()
                                        .getDrawable(
                                                R.drawable.bg_btn_heart));
                        updateProfileDataFromServer();

                        // show the like btn again and hide the progress bar
                        mLikeImageBtn.setVisibility(View.VISIBLE);
                        mLikeBtnProgressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onRequestFailed(String errorMessage) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(
                                        R.string.something_went_wrong),
                                Toast.LENGTH_LONG).show();
                        // show the like btn again and hide the progress bar
                        mLikeImageBtn.setVisibility(View.VISIBLE);
                        mLikeBtnProgressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onRequestGetsVolleyError(VolleyError error) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(
                                        R.string.something_went_wrong),
                                Toast.LENGTH_LONG).show();
                        // show the like btn again and hide the progress bar
                        mLikeImageBtn.setVisibility(View.VISIBLE);
                        mLikeBtnProgressBar.setVisibility(View.INVISIBLE);
                    }
                }, mGamePlayer.getGame().metaInfo.storePk);
    }

    /**
     * Mirror of unlikeAlbum, marking the heart on success.
     */
    private void likeGame(final View view) {
        ContentManager.getInstance().likeAlbum(
                new RequestListener() {

                    @Override
                    public void onRequestSucceed(Object object) {
                        ((ImageView) view)
                                .setImageDrawable(getResources().getDrawable(
                                        R.drawable.bg_btn_heart_marked));
                        updateProfileDataFromServer();
                        // show the like btn again and hide the progress bar
                        mLikeImageBtn.setVisibility(View.VISIBLE);
                        mLikeBtnProgressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onRequestFailed(String errorMessage) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(
                                        R.string.something_went_wrong),
                                Toast.LENGTH_LONG).show();
                        // show the like btn again and hide the progress bar
                        mLikeImageBtn.setVisibility(View.VISIBLE);
                        mLikeBtnProgressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onRequestGetsVolleyError(VolleyError error) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(
                                        R.string.something_went_wrong),
                                Toast.LENGTH_LONG).show();
                        // show the like btn again and hide the progress bar
                        mLikeImageBtn.setVisibility(View.VISIBLE);
                        mLikeBtnProgressBar.setVisibility(View.INVISIBLE);
                    }
                }, mGamePlayer.getGame().metaInfo.storePk);

    }

    /**
     * Only a successful fetch replaces the cached profile; failures are logged.
     */
    private void updateProfileDataFromServer() {
        ContentManager.getInstance().getProfileFromServer(
                new RequestListener() {
                    @Override
                    public void onRequestSucceed(Object object) {
                        ContentManager.getInstance().setProfile((Profile)object);
                        Log.d(TAG, "Update profile data");
                    }

                    @Override
                    public void onRequestFailed(String errorMessage) {
                        Log.e(TAG, "failed to update profile data");
                    }

                    @Override
                    public void onRequestGetsVolleyError(VolleyError error) {
                        Log.e(TAG, "failed to update profile data");
                    }
                });
    }

    @Override
    public void onGameNext() {
        // Takes the repository item after the current path; startGame ignores a null game.
        final Game nextGame = Repository.getInstance().getNextItem(mGamePath);

        startGame(nextGame);
    }

    private void hideNextGameErrorAlert() {
        // Looks up the alert fragment by the "Alert" tag; dismissAllowingStateLoss works even
        // after state was saved.
        AlertMessage alertDialog =
                (AlertMessage) getFragmentManager().findFragmentByTag("Alert");
        if (alertDialog != null) {
            alertDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * An open loading screen is dismissed first, which also resumes play, before the endless one
     * pauses it again.
     */
    public void showInfinityLoadingScreen() {
        LoadingProgress loadingProgress = getLoadingProgress();
        if (loadingProgress != null) {
            if (isPlayForeverLoadingProgressShown()) {
                hideLoadingScreen();
            }
            loadingProgress.showInfinityProgress(mGameEntity);
            updateUIWhenProgressShown();
            hideNextGameErrorAlert();
        }
    }

    public void showLoadingScreen() {
        final LoadingProgress loadingProgress = getLoadingProgress();
        if (loadingProgress != null) {
            loadingProgress.show(mGameEntity);
            updateUIWhenProgressShown();
            hideNextGameErrorAlert();
        }
    }

    /**
     * No ads while the play-forever loading screen covers the game.
     */
    @Override
    protected boolean isAdsCanBeShown() {
        return !isPlayForeverLoadingProgressShown();
    }

    /**
     * Locks the drawer, shows the system bars and pauses play while a loading screen covers the
     * game.
     */
    private void updateUIWhenProgressShown() {
        blockLeftMenu(true);
        UiUtils.showNavigationBarAndEnableFullscreen(this);
        pause();
    }

    /**
     * Passing true locks the drawer with setDrawerLockMode(3); false unlocks it.
     */
    private void blockLeftMenu(boolean b) {
        if (mDrawerLayout != null) {
            if (b) {
                mDrawerLayout.setDrawerLockMode(3);
            } else {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    /**
     * Locks the drawer and shows the close button in place of the drawer button.
     */
    public void disableLeftMenu() {
        blockLeftMenu(true);
        showCloseButton(true);
    }

    /**
     * Any visible LoadingProgress counts as the play-forever loading screen.
     */
    public boolean isPlayForeverLoadingProgressShown() {
        return ((getLoadingProgress() != null)
                && (getLoadingProgress().getVisibility() == View.VISIBLE));
    }

    private LoadingProgress getLoadingProgress() {
        if (mLoadingProgress == null) {
            mLoadingProgress = (LoadingProgress)findViewById(R.id.loading_progress);
        }
        return mLoadingProgress;
    }

    /**
     * Does nothing unless the screen is showing. Otherwise it unlocks the drawer, hides the
     * navigation bar, stops watching the download and resumes play.
     */
    public void hideLoadingScreen() {
        if (isPlayForeverLoadingProgressShown()) {
            getLoadingProgress().dismiss();
            blockLeftMenu(false);
            UiUtils.hideNavigationBar(this);
            deleteNextGameObserver();
            resume();
        }
    }

    private void deleteNextGameObserver() {
        if (mNextGame != null && mGameProgressObserver != null) {
            mNextGame.deleteObserver(mGameProgressObserver);
        }
    }

    /**
     * Only a game that is ready to play is started and logged; anything else closes the activity
     * through handleAutodownloadNotExists.
     */
    private void startNexGame(final Game game) {
        if ((game != null)  && (game.isReadyToPlay())) {
            startRelatedGame(game);
            Map<String, String> eventParams = new HashMap<>();
            eventParams.put(AnalyticsEvent.PARAM_USER_ID.getName(), AnalyticsManager.getInstance().getUserPk());
            eventParams.put(AnalyticsEvent.PARAM_ALBUM_ID.getName(), game.metaInfo.storePk);
            AnalyticsManager.getInstance().sendEventWithParams(AnalyticsEvent.FLURRY_PLAYER_NEXT_AUTOGAME, eventParams);
        } else {
            handleAutodownloadNotExists();
        }
    }

    /**
     * Skipping needs a queued game.
     */
    public void removeGameAndStartNext() {
        if (mNextGame != null) {
            skipGame();
        }
    }

    /**
     * Created once, from the billing service in mService and this package name.
     */
    private PremiumGameInvitationWebPageInterface getPremiumGameInvitationWebPageInterface() {
        if (mPremiumGameInvitationWebPageInterface == null) {
            mPremiumGameInvitationWebPageInterface =
                    new PremiumGameInvitationWebPageInterface(this,
                            mService, getPackageName());
        }
        return mPremiumGameInvitationWebPageInterface;
    }

    /**
     * A missing or failed next game closes the activity. A paid game first needs a login, with the
     * purchase resumed through onLogin, or else a subscription when the user lacks permission. A
     * loaded game starts at once; a loading one shows progress until GameProgressObserver sees
     * 100. With nothing queued, related games for the current album are requested again.
     */
    private void startNextAutoDownloadedGame() {
        tryToPauseYouTubeFragment();
        mGameEntity = PlayForeverManager.getNextGame();
        if (mGameEntity != null) {
            mNextGame = Repository.getInstance().
                    getItemByStorePK(mGameEntity.mGameId);
            if (mNextGame != null) {
                if (mNextGame.isLoadingFailed()) {
                    handleAutodownloadNotExists();
                } else {
                    final boolean isGameFree = mNextGame.metaInfo.is_free;
                    if (!isGameFree) {
                        if (!LoginManager.getInstance().isLoggedIn()) {
                            initiatePremiumSmartPlayStickerPurchase(
                                    mNextGame.metaInfo.productId, getPremiumGameInvitationWebPageInterface());
                            mLoginType = LoginFlowType.LOGIN_FOR_PURCHASE;
                            return;
                        } else {
                            if (!LoginManager.getInstance().isUserHasPermissionsForPremiumGame(mNextGame.metaInfo.apple_product_id)) {
                                initiateSmartPlayPremiumGameSubscription(mNextGame.metaInfo.productId, getPremiumGameInvitationWebPageInterface());
                                return;
                            }
                        }
                    }
                    if (mNextGame.isLoaded()) {
                        startRelatedGame(mNextGame);
                    } else if (mNextGame.isLoading()) {
                        if(isPlayForeverLoadingProgressShown()){
                            hideLoadingScreen();
                        }
                        showLoadingScreen();
                        mGameProgressObserver = new GameProgressObserver();
                        mNextGame.addObserver(mGameProgressObserver);
                    }
                }
            } else {
                handleAutodownloadNotExists();
            }
        } else if ((mGamePlayer != null) && (mGamePlayer.getGame() != null)) {
            PlayForeverManager.downloadRelatedGames(
                    mGamePlayer.getGame().metaInfo.albumId, getmResponseHandler());
        }
    }

    /**
     * Each event type leads to one action: subscribing, refreshing after a purchase, logging in
     * again, toggling touch blocking or stopping the player's audio.
     */
    public void onEventMainThread(Object event) {
        if (event instanceof DoSubscriptionEvent) {
            if (mNextGame != null && mNextGame.metaInfo != null) {
                DoSubscriptionEvent doSubscriptionEvent = (DoSubscriptionEvent)event;
                purchaseGame(doSubscriptionEvent.getGameSKU(), mNextGame.metaInfo);
            }
        } else if (event instanceof AlreadyPurchasedItemEvent) {
            handleGameSubsSuccessPurchase();
        } else if (event instanceof PremiumGameSubscriptionPurchasedEvent) {
            handleGameSubsSuccessPurchase();
        } else if (event instanceof AskRefreshToken) {
            LoginManager.getInstance().showLoginDialog(this);
        } else if (event instanceof DisablePlayGameTouches) {
            DisablePlayGameTouches disablePlayGameTouches = (DisablePlayGameTouches)event;
            mDisableTouches = disablePlayGameTouches.isDisabled();
        } else if(event instanceof DisableIntroEvent) {
            mGamePlayer.stopAudio();
        }
    }

    /**
     * Refetches user info on a new thread so that newly bought permissions count, then retries the
     * next game on the main thread. A failure is re-posted as a FetchPermissionsErrorEvent.
     * bindActivity ties delivery to this activity's lifecycle.
     */
    public void handleGameSubsSuccessPurchase() {
        showLoadingProgress();
        AndroidObservable.bindActivity(this, Observable.create(new Observable.OnSubscribe<Void>() {

            @Override
            public void call(Subscriber<? super Void> subscriber) {
                subscriber.onNext(RequestsManager.getInstance().fetchUserInfo(null));
                subscriber.onCompleted();
            }
        }))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        PlayGameActivity.this.cancelProgress();
                        PlayGameActivity.this.startNextAutoDownloadedGame();
                    }

                    @Override
                    public void onError(Throwable e) {
                        PlayGameActivity.this.cancelProgress();
                        EventBus.getDefault().post(new FetchPermissionsErrorEvent(e.getMessage()));
                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
    }

    /**
     * With no playable next game the loading screen goes away and the activity closes.
     */
    private void handleAutodownloadNotExists() {
        hideLoadingScreen();
        closeActivity();
    }

    /**
     * Hook that subclasses can override to change how a play-forever game starts.
     */
    protected void startRelatedGame(Game game) {
        startGame(game);
    }

    /**
     * Rather than playing the game here, this releases the current player and finishes with
     * RESULT_OK, handing the next game's path back as the activity result.
     */
    private void startGame(Game game) {
        if (game != null) {
            deleteNextGameObserver();
            finilize();
            Intent resultIntent = new Intent();

            resultIntent.putExtra(GAME_PATH, game.getPath());

            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Both ad switches return false here; subclasses may override them.
     */
    protected boolean shouldShowInGameAd() {
        return false;
    }

    @Override
    protected boolean shouldShowFullScreenAds() {
        return false;
    }

    @Override
    public void onGameShare(View view) {
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put(AnalyticsEvent.PARAM_USER_ID.getName(), AnalyticsManager.getInstance().getUserPk());
        eventParams.put(AnalyticsEvent.PARAM_ALBUM_ID.getName(), mGamePlayer.getGameAlbumId());
        AnalyticsManager.getInstance().sendEventWithParams(AnalyticsEvent.FLURRY_PLAYER_END_SCREEN_BUTTON_SHARE, eventParams);

        if(previewMode){
            shareGame(true);
        }
        else{
            shareGame(true);
            firstTimeResume = true;
        }
    }

    /**
     * Builds the share from the stored game. If login is needed, onLogin repeats the share. A game
     * not on the server opens SaveGameDialog with a mutable copy, and a progress dialog covers the
     * description fetch.
     */
    protected void shareGame(boolean showInviteBySmsButton) {
        ShareUtils.shareGame(this,
                Repository.getInstance().getItem(mGamePath),
                new ShareListener() {
                    @Override
                    public void onLoginNeeded() {
                        // when login is finished, onLogin shares again
                        mLoginType = LoginFlowType.LOGIN_FOR_SHARE;
                        LoginManager.getInstance().showLoginDialog(mContext, new boolean[]{false});
                    }

                    @Override
                    public void onUploadToServerNeeded() {
                        SaveGameDialog saveGameDialog = SaveGameDialog
                                .newInstance(MutableGame
                                        .gameWithGame(mGamePlayer.getGame()));
                        saveGameDialog.show(getSupportFragmentManager(),
                                "SaveGameDialog");
                    }

                    @Override
                    public void onGetDescriptionStart() {
                        // run progress dialog while getting the
                        // description.
                        showLoadingProgress();
                    }

                    @Override
                    public void onGetDescriptionFinished() {
                        cancelProgress();
                    }
                }, showInviteBySmsButton);
    }

    /**
     * Logs completion and ends the duration timer, then fades out and hides the back and mute
     * buttons. The popup appears after the fade duration plus 100 ms (400 ms for a 300 ms fade),
     * with a next-game button in play-forever mode. The game is recorded as played.
     */
    public void onGameEnds() {
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put(AnalyticsEvent.PARAM_USER_ID.getName(), AnalyticsManager.getInstance().getUserPk());
        eventParams.put(AnalyticsEvent.PARAM_ALBUM_ID.getName(), mGamePlayer.getGameAlbumId());
        AnalyticsManager.getInstance().sendEventWithParams(AnalyticsEvent.FLURRY_PLAYER_PLAY_COMPLETED, eventParams);
        AnalyticsManager.getInstance().sendEventToEndDuration(AnalyticsEvent.FLURRY_PLAYER_PLAY_GAME_DURATION);

        final Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);

        for (View view : fadeOutOnFinish) {
            view.startAnimation(fadeOut);
            view.setVisibility(View.GONE);
        }

        mUIHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (popup != null) {
                    UiUtils.setTypefaceToAllObject(popup, boldTypeface);
                    popup.show();
                    boolean isPlayForever = PlayForeverManager.isPlayForeverModeEnabled() && !(mGame
                            .metaInfo.storePk == null);
                    popup.configureAutoDownLoadMode(isPlayForever, new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startNextAutoDownloadedGame();
                                }
                            });
                        }
                    });
                    showAd();
                }
            }
        }, fadeOut.getDuration() + 100);
        PlayForeverManager.addPlayedGame(mGame);
    }

    /**
     * False before setupPopover has run and after finilize.
     */
    public boolean popupShown() {
        return popup != null && popup.isPopupShown();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("onLowMemory", "onLowMemory");
    }

    @Override
    protected boolean shouldShowNews() {
        return false;
    }

    /**
     * Ignored until a next button is configured and a player exists.
     */
    public void enableNextSlideButton(boolean enabled) {
        if (mNextSlideButton != null && mGamePlayer != null) {
            mNextSlideButton.setEnabled(enabled);
        }
    }

    /**
     * Switches only between VISIBLE and INVISIBLE, leaving a GONE button alone. Hiding disables it
     * at once. Showing fades it in and enables it after 300 ms, so a tap during the fade is
     * ignored.
     */
    private void updateNextButtonVisibility(boolean hideForAnimation) {
        if (mNextSlideButton != null && mGamePlayer != null) {
            boolean visible = hideForAnimation ? false : mGamePlayer.shouldShowNextSlideButton();
            mNextSlideButton.clearAnimation();
            if (!visible && mNextSlideButton.getVisibility() == View.VISIBLE) {
                mNextSlideButton.setVisibility(View.INVISIBLE);
                mNextSlideButton.setEnabled(false);
            } else if (visible && mNextSlideButton.getVisibility() == View.INVISIBLE) {
                mNextSlideButton.setVisibility(View.VISIBLE);
                mNextSlideButton.startAnimation(fadein);
                mUIHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNextSlideButton.setEnabled(true);
                    }
                }, 300);
            }
            bringNextButtonToFront();
        }
    }

    private void bringNextButtonToFront() {
        if (mNextSlideButton != null) {
            mNextSlideButton.bringToFront();
            mNextSlideButton.getParent().requestLayout();
        }
    }

    /**
     * Needs a video id and a fragment_container in the layout. The tooltip container is hidden
     * while the video plays and shown when it pauses, stops or fails. When the video ends the
     * fragment is removed and the player is told, so the game can continue.
     */
    private void initializeVideo(String videoID,
                                 Pair<Float, Float> timeframe,
                                 Float[] affineTransform) {
        if ((videoID != null) && findViewById(R.id.fragment_container) != null) {
            YouTubePlayerSupportFragment youTubePlayerFragment = YouTubeFragmentImp.build(videoID, timeframe, new YouTubeFragmentImp.IOnChangeStateListener() {
                @Override
                public void onPlaying() {
                    showToolTipContainer(false);
                }

                @Override
                public void onPaused() {
                    showToolTipContainer(true);
                }

                @Override
                public void onStopped() {
                    showToolTipContainer(true);
                }

                @Override
                public void onVideoStarted() {
                    showToolTipContainer(false);
                }

                @Override
                public void onVideoEnded() {
                    showToolTipContainer(true);
                    hideVideo();
                    if (mGamePlayer != null) {
                        mGamePlayer.videoDidFinishPlaying();
                    }
                }

                @Override
                public void onError() {
                    showToolTipContainer(true);
                    Toast.makeText(PlayGameActivity.this,
                            getResources().getString(R.string.problem_playing_video),
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onInitializationFailure() {
                    showToolTipContainer(true);
                    Toast.makeText(PlayGameActivity.this,
                            getResources().getString(R.string.problem_playing_video),
                            Toast.LENGTH_SHORT).show();
                }
            });
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, youTubePlayerFragment).commit();
        }
    }

    /**
     * Looks the container up lazily, the same tooltip layout used for the close-button hint.
     */
    public void showToolTipContainer(boolean show) {
        if (mToolTipContainer == null) {
            mToolTipContainer = findViewById(R.id.activity_main_tooltipRelativeLayout);
        }
        if (show) {
            mToolTipContainer.setVisibility(View.VISIBLE);
        } else {
            mToolTipContainer.setVisibility(View.GONE);
        }
    }

    private void hideVideo() {
        removeYouTubeFragment();
    }

    /**
     * Replays whatever action asked for the login. Like and share leave mLoginType set, so a later
     * login repeats them; the purchase path clears it in purchaseGame.
     */
    @Override
    public void onLogin() {
        if(mLoginType != null){
            switch (mLoginType) {
                case LOGIN_FOR_LIKE:
                    onGameLike(mSelectedView, mRootView);
                    break;
                case LOGIN_FOR_SHARE:
                    shareGame(true);
                    break;
                case LOGIN_FOR_PURCHASE:
                    purchaseGame();
                    break;
            }
        }

    }

    /**
     * A user who already has the permission goes straight to the next game; otherwise the
     * subscription offer opens. mNextGame must be set.
     */
    public void purchaseGame() {
        if (LoginManager.getInstance().isUserHasPermissionsForPremiumGame(mNextGame.metaInfo.apple_product_id)) {
            startNextAutoDownloadedGame();
        } else {
            initiateSmartPlayPremiumGameSubscription(mNextGame.metaInfo.apple_product_id, getPremiumGameInvitationWebPageInterface());
        }
        mLoginType = null;
    }

    @Override
    public void onLogout() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        super.onActivityResult(requestCode, resultCode, data);

        // The billing helper gets the result first; results it does not claim are passed to the
        // superclass again.
        try {
            // Pass on the activity result to the helper for handling
            if (InAppPurchaseManager.getInstance().getInAppBillingHelper() != null
                    && InAppPurchaseManager.getInstance().getInAppBillingHelper()
                    .handleActivityResult(requestCode, resultCode, data)) {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            } else {
                Log.d(TAG,
                        "InAppPurchaseManager onActivityResult not handled by the Manager");
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }

    }

    /**
     * Only games with a non-empty store pk are reported, sending the content string and the score
     * string.
     */
    protected void reportGamePlayed() {
        // report the game content and score to the server, only for games
        // that have a store pk.
        if (mGamePlayer != null && mGamePlayer.getGame() != null) {
            Game game = mGamePlayer.getGame();
            String PK = game.metaInfo.storePk;
            if (PK != null && PK.length() != 0) {
                ConnectionManager.gamePlayedWithPK(PK, game.getContentString(),
                        mGamePlayer.getScoreString(), this);
            }
        }
    }

    @Override
    public void onSuccefullyRemovedAvd() {
        Log.d(TAG, "Set ADs visibility to GONE!");
        mBannerAdContainer.setVisibility(View.GONE);

        mInterstitialAd = null;

    }

    /**
     * The drawer stays shut while the game view is in a transition.
     */
    private void onDrawerButtonClicked() {
        if (!background.isTransitionInProgress()) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * The list of ready pages is hidden when the player blocks the drawer, and the drawer takes
     * the color of the game's cover type. Opening the drawer pauses the player and video and posts
     * OpenMenuEvent. Closing it resumes at the chosen page, or in place when mMoveIndex is -1.
     */
    private void setupDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawerList);
        mDrawerView = (LinearLayout) findViewById(R.id.left_drawer);

        mDrawerView.setOnClickListener(this);

        if (mGamePlayer.shouldBlockDrawer()) {
            mDrawerList.setVisibility(View.GONE);
        } else {
            mDrawerList.setVisibility(View.VISIBLE);
        }

        final Game game = Repository.getInstance().getItem(mGamePath);
        List<Photo> pagePhotos = (List<Photo>) game.getAlbum().getReadyPhotos();
        mPagesAdapter = new PagesAdapter(this, pagePhotos, new PagesAdapter.PagesAdapterListener() {
            @Override
            public void setPageSelectedIndex(int pageIndex) {
                // Picking page 3 sets the move index to 3 and the counter to 2; the drawer close
                // resumes at page 3, and the next animationFinished selects row 2 before
                // incrementing the counter to 3.
                mMoveIndex = pageIndex;
                mCurrentPagePositionMinusOne = pageIndex - 1;

                // close the drawer.
                mDrawerLayout.closeDrawer(mDrawerView);
            }

            @Override
            public int getSelectedPageIndex() {
                return mGamePlayer.getSelectedPhotoIndex();
            }

            @Override
            public String getPageDescription(int pageIndex) {
                return mGamePlayer.getPageActionDescription(pageIndex);
            }
        });

        mDrawerList.setAdapter(mPagesAdapter);
        mDrawerList.setDividerHeight(40);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        BookCoverType.Type coverType = BookCoverType.typeWithInt(mGamePlayer
                .getGame().getCoverType());
        mDrawerView.setBackgroundColor(BookCoverType.colorForType(coverType));
        mRootView.setBackgroundColor(Color.BLACK);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_home_actionbar,  /* nav drawer icon to replace 'Up' caret */
                R.string.menu,  /* "open drawer" description */
                R.string.menu  /* "close drawer" description */
        ) {
            @Override
            public void onDrawerClosed(View drawer) {
                if (mGamePlayer != null) {
                    mGamePlayer.resume(mMoveIndex);
                }

                isMenuOpened = false;
                mMoveIndex = -1;
                supportInvalidateOptionsMenu();

                UiUtils.hideNavigationBar(PlayGameActivity.this);
                tryToPlayYouTubeFragment();
            }

            @Override
            public void onDrawerOpened(View drawer) {
                if (mGamePlayer != null) {
                    mGamePlayer.pause();
                }

                mMoveIndex = -1;
                isMenuOpened = true;
                supportInvalidateOptionsMenu();

                UiUtils.showNavigationBarAndEnableFullscreen(PlayGameActivity.this);
                tryToPauseYouTubeFragment();
                EventBus.getDefault().post(new OpenMenuEvent());
            }
        };

        mDrawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Subclasses supply the game creator activity that the edit button opens.
     */
    protected abstract Class<? extends GameCreatorActivity> getGameCreatorActivity();

    /**
     * Pending action that onLogin performs once the user has logged in.
     */
    private enum LoginFlowType {
        LOGIN_FOR_LIKE,
        LOGIN_FOR_SHARE,
        LOGIN_FOR_PURCHASE
    }

    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }

        /**
         * A tapped row is checked, the drawer closes and any video is removed.
         */
        private void selectItem(int position) {
            mDrawerList.setItemChecked(position, true);
            mDrawerLayout.closeDrawer(mDrawerView);
            removeYouTubeFragment();
        }

    }

    private class GameProgressObserver implements Observer {
        @Override
        public void update(java.util.Observable observable, Object data) {
            // Called as the next game downloads. A NOT_LOADED state hides the loading screen with
            // an error toast. Progress 0.42 becomes 42 and updates the bar, re-opening the loading
            // screen when needed; at 100 or more the next game starts and observing stops.
            Game game = (Game) observable;
            StateObservable.State state = game.getCurrentState();
            if (state == StateObservable.State.NOT_LOADED) {
                hideLoadingScreen();
                Toast.makeText(
                        PlayGameActivity.this,
                        getString(R.string.auto_download_alert_error_message),
                        android.widget.Toast.LENGTH_SHORT).show();
            }
            int progress = (int) (game.getCurrentProgress() * 100);
            if (getLoadingProgress() != null) {
                if (!isPlayForeverLoadingProgressShown()) {
                    showLoadingScreen();
                }
                if (progress != 0) {
                    getLoadingProgress().setProgress(progress);
                }
                if (progress >= 100) {
                    startNexGame(mNextGame);
                    deleteNextGameObserver();
                }
            }

        }
    }

    class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off pauses at once; screen on asks the user to continue instead of resuming
            // silently.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.v(TAG, "ACTION_SCREEN_OFF");
                pause();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.v(TAG, "ACTION_SCREEN_ON");
                showPauseDialog();
            }
        }

    }

}
