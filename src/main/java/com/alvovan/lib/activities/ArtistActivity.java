/*
 * Hosts a picture editor in which the user builds a 4:3 picture from stickers, text, camera
 * photos, gallery images and web images, then saves it, shares it or returns it. onCreate inflates
 * the layout, sizes the drawing area and wires the buttons. It then either acts on a deep link,
 * which opens one sticker pack or starts a web search, or it opens the sticker pack list. Images
 * come back through onActivityResult or through sticker callbacks and go into the sticker layout
 * or to the artist view. The shared flag mIsActionClicked decides whether Done and Back ask before
 * leaving. Finishing captures the picture frame, saves it to a file, and either starts the
 * subclass's game creator or returns the file URI as the result.
 */
package com.alvovan.lib.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.alvovan.lib.R;
import com.alvovan.lib.artist.ArtistView;
import com.alvovan.lib.artist.OnStartAnimationListener;
import com.alvovan.lib.artist.OnStickerAddedListener;
import com.alvovan.lib.artist.OnStickerImageLoading;
import com.alvovan.lib.artist.StickerGridFragment;
import com.alvovan.lib.artist.StickerImage;
import com.alvovan.lib.artist.StickerLayout;
import com.alvovan.lib.artist.StickerListFragment;
import com.alvovan.lib.artist.utils.ArtistUtils;
import com.alvovan.lib.dialogs.QuestionDialog;
import com.alvovan.lib.dialogs.QuestionDialog.OnDialogSelectionListener;
import com.alvovan.lib.enums.AnalyticsEvent;
import com.alvovan.lib.enums.GuideType;
import com.alvovan.lib.listeners.StickerLoaderListener;
import com.alvovan.lib.managers.AnalyticsManager;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.entities.StickerPack;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.utils.DeepLink;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Abstract: subclasses only choose which activity receives the saved picture for a new game. The
 * activity itself implements the touch, click and sticker callbacks, so the buttons, the drawing
 * area and the sticker layout all report back here.
 */
public abstract class ArtistActivity extends BaseMonetizationActivity
        implements OnStickerAddedListener, OnTouchListener, OnStartAnimationListener, OnClickListener,
        OnStickerImageLoading {
    private static final String TAG = ArtistActivity.class.getSimpleName();
    public static final String EXTRA_NEW_GAME = "newGame";
    public static final String EXTRA_DEEP_LINK = "deeplink";
    /**
     * Output size of the picture saved by addActivity. 2048x1536 has the same 4:3 shape as
     * WIDTH_RATIO:HEIGHT_RATIO, so the scaled screenshot keeps the drawing area's proportions.
     */
    public static final int desiredWidth = 2048;
    public static final int desiredHeight = 1536;
    /**
     * Aspect ratio used by setLayoutParams to derive the drawing area's width from the screen
     * height.
     */
    public static final int WIDTH_RATIO = 4;
    public static final int HEIGHT_RATIO = 3;
    /**
     * Request codes that onActivityResult matches to tell camera, gallery and web image results
     * apart.
     */
    protected static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    protected static final int GALLERY_CAPTURE_IMAGE_REQUEST_CODE = 200;
    protected static final int WEB_CAPTURE_IMAGE_REQUEST_CODE = 300;
    /**
     * Read from EXTRA_NEW_GAME in onCreate. When true, the saved picture starts the game creator
     * instead of being returned to the caller.
     */
    protected boolean mIsNewGame = false;
    private LinearLayout mDrawingAreaLayout;
    /**
     * Index into the default text strings in addText; it is only ever incremented.
     */
    private int counter = 0;
    private ImageView mCameraBtn;
    private ImageView mStickersBtn;
    private ImageView mWebSearch;
    private ImageView mTextBtn;
    private ImageView mGalleryBtn;
    private ImageView mShareArtistPictureBtn;
    private ImageView mHelpBtn;
    protected ImageButton mDoneButton;
    public RelativeLayout mPicFrame;
    public StickerLayout mStickerView;
    public ArtistView mArtistView;
    protected LinearLayout mProgressCoverLayout;
    /**
     * Set once the user opens a tool or the sticker list opens. When set, Done asks before adding
     * the activity and Back asks whether to save; otherwise both simply leave.
     */
    protected boolean mIsActionClicked;
    private LayoutParams mDrawingAreaLayoutParams;
    private StickerGridFragment mStickerGridFragment;
    private StickerListFragment mStickerListFragment;
    private Context mContext;
    /**
     * Camera output location. It is chosen before the camera launches and read back in
     * onActivityResult, because the camera is told via EXTRA_OUTPUT to write the photo to this
     * file.
     */
    private Uri mOutputFileUri;
    /**
     * True between onSaveInstanceState and the next onResume. While it is set,
     * showStickerGridFragment skips its fragment transactions.
     */
    private boolean isOnSaveInstanceState = false;
    private DeepLink mDeepLink;
    /**
     * Root of the inflated layout, returned by parentView().
     */
    private ViewGroup parentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root is inflated by hand so it can be kept in parentView for the parentView()
        // override.
        parentView = (ViewGroup) inflater.inflate(R.layout.artist_activity_layout, null, false);
        setContentView(parentView);
        // Must be read here, before anything that uses mIsNewGame, such as the add and discard
        // paths.
        mIsNewGame = getIntent().getBooleanExtra(EXTRA_NEW_GAME, false);
        initViews();
        setBtns();
        // The deep link is handled first. The default sticker list opens only when no link action
        // was handled, so it does not cover a linked sticker pack or a web search.
        boolean deeplinkHandled = handleDeepLinks();
        showStickersIfNeeded(deeplinkHandled);
        AnalyticsManager.getInstance().sendScreenEvent(AnalyticsEvent.FLURRY_ARTIST_ACTIVITY);
    }

    /**
     * If the sticker list fails to load, the listener closes whichever sticker panel is open.
     */
    private void showStickersIfNeeded(final boolean deeplinkHandled) {
        if (!deeplinkHandled) {
            showStickers(new StickerLoaderListener() {
                @Override
                public void onLoadingError() {
                    closeOpenFragments();
                }
            });
        }
    }

    private boolean handleDeepLinks() {
        // Link actions other than the two cases below fall through and return false, so the caller
        // shows the default sticker list.
        mDeepLink = getIntent().getParcelableExtra(EXTRA_DEEP_LINK);
        if (mDeepLink != null) {
            mProgressCoverLayout.setVisibility(View.VISIBLE);
            switch (mDeepLink.getAction()) {
                case CREATION_PACK:
                    mProgressCoverLayout.setVisibility(View.VISIBLE);
                    // The link's last path segment must be a decimal integer pack id, or parseInt
                    // throws NumberFormatException. The progress cover stays up until
                    // showStickerPack's request finishes.
                    final int stickerPackPk = Integer.parseInt(mDeepLink.getUri().getLastPathSegment());
                    showStickerPack(stickerPackPk);
                    return true;
                case WEB_SEARCH:
                    mProgressCoverLayout.setVisibility(View.GONE);
                    // The search term is the link's last path segment. The cover is hidden because
                    // the picked image comes back later through onActivityResult.
                    String searchKey = mDeepLink.getUri().getLastPathSegment();
                    webSearch(searchKey);
                    return true;
            }
        }
        return false;
    }

    @Override
    public ViewGroup parentView() {
        return parentView;
    }

    private void setLayoutParams() {
        // Width is derived from height using integer division before the multiply. A height of
        // 1080 gives 1080 / 3 * 4 = 1440, and 1081 also gives 1440, so the area is never wider
        // than 4:3.
        int height = UiUtils.getDeviceMetrics(this).getHeight();
        int width = height / HEIGHT_RATIO * WIDTH_RATIO;
        mDrawingAreaLayoutParams = new LayoutParams(width, height);
        mDrawingAreaLayout = (LinearLayout) findViewById(R.id.artistDrawingArea);
        mDrawingAreaLayout.setLayoutParams(mDrawingAreaLayoutParams);
    }

    private void initViews() {
        // Must run first, because it assigns mDrawingAreaLayout, which gets a touch listener
        // below.
        setLayoutParams();
        mArtistView = (ArtistView) findViewById(R.id.artistView);
        mStickerView = (StickerLayout) findViewById(R.id.stickerView);
        mDoneButton = (ImageButton) findViewById(R.id.artist_done);
        mPicFrame = (RelativeLayout) findViewById(R.id.artist_pic_frame);
        mProgressCoverLayout = (LinearLayout) findViewById(R.id.artistProgressCoverLayout);
        mStickerView.setOnStartAnimationListener(this);
        // Touches on the drawing area are forwarded to the sticker layout by onTouch.
        mDrawingAreaLayout.setOnTouchListener(this);
        // Passes false here, while the help button passes true for the same guide type.
        UiManager.getInstance().showGuide(this, GuideType.TYPE_ARTIST, false);
    }

    /**
     * Detaches the background drawable's callback and removes every child. If the view is not a
     * ViewGroup, the cast throws ClassCastException, which is caught and printed.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        try {
            ((ViewGroup) view).removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addActivity() {
        // The cover is shown on the calling UI thread before the work moves to a background
        // thread.
        mProgressCoverLayout.setVisibility(View.VISIBLE);
        // Capture, scaling and saving run on this thread. Errors are reported through showToast,
        // which posts the toast to the UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bigScreenShot;
                Bitmap screenShot;
                try {
                    System.gc();
                    mPicFrame.setDrawingCacheEnabled(true);
                    // The drawing cache holds the frame at its on-screen size. The frame is
                    // emptied right after capture; on this path, a successful save always ends in
                    // finish().
                    bigScreenShot = mPicFrame.getDrawingCache();
                    System.gc();
                    unbindDrawables(mPicFrame);
                    // The capture is scaled to the fixed 2048x1536 output without filtering. For
                    // example, a 1440x1080 frame is enlarged by about 1.42 on each axis.
                    screenShot = Bitmap.createScaledBitmap(bigScreenShot, desiredWidth, desiredHeight, false);
                } catch (Exception ex) {
                    showToast(getResources().getString(R.string.addActivityError));
                    Crashlytics.logException(ex);
                    return;
                }
                bigScreenShot.recycle();
                mPicFrame.setDrawingCacheEnabled(false);

                File savedFile;
                try {
                    savedFile = ArtistUtils.saveBitmapToFile(ArtistActivity.this, screenShot,
                            ArtistUtils.SaveImageType.OTHER);
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(getString(R.string.can_not_save_image_error_message));
                    return;
                }
                // saveBitmapToFile can return null as well as throw; both cases show the same
                // message.
                if (savedFile == null) {
                    showToast(getString(R.string.can_not_save_image_error_message));
                } else {
                    // New game: the saved file's URI goes to the subclass's game creator activity.
                    // Otherwise the original intent is reused as the result, with the file URI as
                    // its data and RESULT_OK.
                    if (mIsNewGame) {
                        Intent startGame = new Intent(ArtistActivity.this, getGameCreatorActivityClass());
                        startGame.setData(Uri.fromFile(savedFile));
                        startActivity(startGame);
                        finish();
                    } else {
                        Intent resultIntent = getIntent();
                        resultIntent.setData(Uri.fromFile(savedFile));
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Posts the toast to the UI thread so the background thread in addActivity can report errors.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(ArtistActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setBtns() {
        mStickersBtn = (ImageView) findViewById(R.id.artist_stickers);
        mCameraBtn = (ImageView) findViewById(R.id.artist_camera);
        mGalleryBtn = (ImageView) findViewById(R.id.artist_gallery);
        mWebSearch = (ImageView) findViewById(R.id.artist_search);
        mTextBtn = (ImageView) findViewById(R.id.artist_text);
        mShareArtistPictureBtn = (ImageView) findViewById(R.id.artist_share_picture);
        mHelpBtn = (ImageView) findViewById(R.id.artist_help);
        UiUtils.makeButtonSelectable(mShareArtistPictureBtn);

        mStickersBtn.setOnClickListener(this);
        mCameraBtn.setOnClickListener(this);
        mTextBtn.setOnClickListener(this);
        mGalleryBtn.setOnClickListener(this);
        mWebSearch.setOnClickListener(this);
        mShareArtistPictureBtn.setOnClickListener(this);
        mHelpBtn.setOnClickListener(this);
        mDoneButton.setOnClickListener(this);
    }

    /**
     * Subclasses return the activity that receives the saved picture when EXTRA_NEW_GAME was true.
     */
    protected abstract Class< ? extends BaseActivity> getGameCreatorActivityClass();

    /**
     * Shown by Back after the user has acted. Save runs the same addActivity path as Done. Delete
     * leaves without a picture, setting RESULT_CANCELED unless this is a new game.
     */
    protected void showDiscardDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.Return));
        bundle.putString("question", getString(R.string.save_photo));
        bundle.putString("positiveBtnText", getString(R.string.save));
        bundle.putString("negativeBtnText", getString(R.string.delete));
        bundle.putInt("negativeBtnColor", R.drawable.bg_btn_red);

        QuestionDialog playAgainQuestionDialog = new QuestionDialog();
        playAgainQuestionDialog.setArguments(bundle);
        playAgainQuestionDialog.setSelectionListener(new OnDialogSelectionListener() {

            @Override
            public void onPositiveSelection() {
                addActivity();
            }

            @Override
            public void onNegativeSelection() {
                if (mIsNewGame) {
                    finish();
                } else {
                    Intent resultIntent = getIntent();
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    finish();
                }
            }
        });
        playAgainQuestionDialog.show(getSupportFragmentManager(), "QuestionDialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled picker, are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
                // The photo is read from mOutputFileUri, not from data. If that field is null,
                // getBitmapFromUri returns null and the load error toast appears.
                addStickerFromUri(mOutputFileUri);
            } else if (requestCode == GALLERY_CAPTURE_IMAGE_REQUEST_CODE) {
                Uri chosenImageUri = data.getData();
                // The file-path route is tried first. If it yields no bitmap, the content resolver
                // is asked to decode the URI directly.
                Bitmap bitmap = getBitmapFromUri(chosenImageUri);

                if (bitmap == null) { // try second way
                    bitmap = getBitmapFromMediaUri(chosenImageUri);
                }

                addStickerFromBitmap(bitmap);
            } else if (requestCode == WEB_CAPTURE_IMAGE_REQUEST_CODE) {
                // The web picker returns the image location as a String extra under "data", which
                // is parsed back into a Uri.
                Uri selectedImage = Uri.parse((String)data.getExtras().get("data"));
                addStickerFromUri(selectedImage);
            }
        }
    }

    private void addStickerFromUri(Uri uri) {
        // showAdverts runs in this method even when loading fails. On success,
        // addStickerFromBitmap also calls it, so one camera or web image decrements the adverts
        // counter twice.
        Bitmap bitmap = getBitmapFromUri(uri);
        addStickerFromBitmap(bitmap);
        showAdverts();
    }

    /**
     * Resolves a file path in one of three ways: the URI's path if that file exists,
     * Utils.getRealPathFromURI for file URIs, and Utils.getFilePathFromMediaURI for everything
     * else. The decoded bitmap is sized against the frame's current width and height. A null URI
     * or null path gives null.
     */
    private Bitmap getBitmapFromUri(Uri uri) {
        Bitmap bitmap = null;
        if(uri != null && uri.getPath() != null){
            Log.e("AtristActivity", "getting file path from uri "+ uri.toString());
            String path = null;
            File file = new File(uri.getPath());

            if(file.exists()){
                path = file.getAbsolutePath();
            } else if (uri.toString().startsWith("file")) {
                path = Utils.getRealPathFromURI(uri, this);
            } else {
                path = Utils.getFilePathFromMediaURI(uri, this);
            }
            Log.e("AtristActivity", "real path "+ path);
            bitmap = ImageUtils.getRotatedBitmapFromFile(path, mPicFrame.getWidth(), mPicFrame.getHeight());
        }
        return bitmap;
    }

    /**
     * Fallback decoder. Every listed failure, including OutOfMemoryError, is swallowed and yields
     * null, which addStickerFromBitmap turns into the load error toast.
     */
    private Bitmap getBitmapFromMediaUri(Uri uri) {
        Bitmap bitmap = null;

        try {
            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception ex) {
            Crashlytics.log(ex.getMessage());
        }

        return bitmap;
    }

    /**
     * Camera, gallery and web images always become TYPE_STICKER images in the sticker layout,
     * never a background or foreground.
     */
    private void addStickerFromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            showBitmapLoadErrorToast();
        } else {
            StickerImage image = new StickerImage(this, StickerImage.TYPE_STICKER);
            image.setImageBitmap(bitmap);
            mStickerView.addView(image);
            showAdverts();
        }
    }

    private void showBitmapLoadErrorToast() {
        Toast.makeText(this, getString(R.string.image_Loadingfailed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Stickers picked from the panels are routed by type: plain stickers go into the sticker
     * layout, background stickers to the artist view's background, and every other type to its
     * foreground. A null sticker is ignored, with no advert check.
     */
    @Override
    public void onStickerImageAdded(StickerImage sticker) {
        if (sticker != null) {
            if (sticker.getStickerType() == StickerImage.TYPE_STICKER) {
                mStickerView.addView(sticker);
            } else if (sticker.getStickerType() == StickerImage.TYPE_BACKGROUND) {
                mArtistView.setAsyncBackgroundSticker(sticker);
            } else {
                mArtistView.setAsyncForegroundSticker(sticker);
            }
            showAdverts();
        }
    }

    /**
     * Each added image counts down the adverts manager's counter. When the decrement call returns
     * true, a random advert is shown.
     */
    protected void showAdverts() {
        if (getAdvertsManager().decrementAddStickerCounter()) {
            showRandomAdvert(null);
        }
    }

    /**
     * When user interacts with screen, close opened fragments
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN acts: a touch that no child view consumed closes the top sticker panel.
        // The superclass still receives every event.
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                closeOpenFragments();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The sticker layout's return value decides whether the rest of this gesture keeps
        // arriving here.
        return mStickerView.onTouch(v, event);
    }

    @Override
    public void onBackPressed() {
        // When the list fragment exists, a visible grid clears the selected pack (-1) and pops
        // back to the list, and a visible list is popped. Otherwise Back asks to save if the user
        // has acted, and leaves if not. Without a list fragment, only that last check applies.
        if (mStickerListFragment != null) {
            if (mStickerGridFragment != null && mStickerGridFragment.isVisible()) {
                ContentManager.getInstance().setSelectedStickerPack(-1);
                super.onBackPressed();
            } else if (mStickerListFragment.isVisible()) {
                super.onBackPressed();
            } else if (mIsActionClicked) {
                showDiscardDialog();
            } else {
                super.onBackPressed();
            }
        } else {
            if (mIsActionClicked) {
                showDiscardDialog();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onUserTouchEvent(int action) {
        // ACTION_DOWN closes both sticker panels at once; move and up do nothing.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                closeStickersFragments();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                break;
        }
    }

    /**
     * Closes the open sticker fragments
     */
    private void closeStickersFragments() {
        /** IF StickerGridFragment IS OPENED **/
        if (mStickerGridFragment != null && mStickerGridFragment.isAdded() && mStickerGridFragment.isVisible()) {
            // The grid's child back stack is popped first, then onBackPressed applies its usual
            // rules before the grid is removed. commitAllowingStateLoss lets the removal go
            // through even after state has been saved.
            mStickerGridFragment.getChildFragmentManager().popBackStackImmediate();
            onBackPressed();
            getSupportFragmentManager().beginTransaction().remove(mStickerGridFragment).commitAllowingStateLoss();
        }

        /** IF StickerListFragment WAS OPENED **/
        if (mStickerListFragment != null && mStickerListFragment.isAdded() && mStickerListFragment.isVisible()) {
            // Unlike closeOpenFragments, this check runs even if the grid block ran, so both
            // panels can close in one call.
            mStickerListFragment.getChildFragmentManager().popBackStackImmediate();
            getSupportFragmentManager().beginTransaction().remove(mStickerListFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Close real opened fragment
     */
    private void closeOpenFragments() {
        // Closes only the top panel: the grid if it is showing, otherwise the list.
        if (mStickerGridFragment != null && mStickerGridFragment.isAdded() && mStickerGridFragment.isVisible()) {
            mStickerGridFragment.getChildFragmentManager().popBackStackImmediate();
            onBackPressed();
            getSupportFragmentManager().beginTransaction().remove(mStickerGridFragment).commitAllowingStateLoss();
        } else if (mStickerListFragment != null && mStickerListFragment.isAdded() && mStickerListFragment.isVisible()) {
            mStickerListFragment.getChildFragmentManager().popBackStackImmediate();
            getSupportFragmentManager().beginTransaction().remove(mStickerListFragment).commitAllowingStateLoss();
        }
    }

    /**
     * This function returns the Point in the middle of the drawing area
     */
    public Point getScreenMidPoint() {
        // Half of the drawing area's laid-out size. A 1440x1080 area gives (720, 540); before
        // layout, both values are 0.
        int x = mDrawingAreaLayout.getWidth() / 2;
        int y = mDrawingAreaLayout.getHeight() / 2;
        Point point = new Point(x, y);
        return point;
    }

    @Override
    public void onClick(final View v) {
        // Every tool button except share and help sets mIsActionClicked, which later makes Done
        // and Back ask before leaving.
        final int i = v.getId();
        if (i == R.id.artist_stickers) {
            mIsActionClicked = true;
            // The stickers button toggles: it opens the list when no panel is visible and
            // otherwise closes the top one.
            if (stickerPanelsClosed()) {
                showStickers(new StickerLoaderListener() {
                    @Override
                    public void onLoadingError() {
                        closeOpenFragments();
                    }
                });
            } else {
                closeOpenFragments();
            }
            AnalyticsManager.getInstance().sendButtonPressedEvent(AnalyticsEvent.FLURRY_ARTIST_STICKERS_PRESSED);
        } else if (i == R.id.artist_camera) {
            mIsActionClicked = true;
            takePhotoFromCamera();
            AnalyticsManager.getInstance().sendButtonPressedEvent(AnalyticsEvent.FLURRY_ARTIST_CAMERA_PRESSED);
        } else if (i == R.id.artist_text) {
            mIsActionClicked = true;
            addText();
            AnalyticsManager.getInstance().sendButtonPressedEvent(AnalyticsEvent.FLURRY_ARTIST_TEXT_PRESSED);
        } else if (i == R.id.artist_gallery) {
            mIsActionClicked = true;
            takePhotoFromGallery();
            AnalyticsManager.getInstance().sendButtonPressedEvent(AnalyticsEvent.FLURRY_ARTIST_GALLERY_PRESSED);
        } else if (i == R.id.artist_search) {
            mIsActionClicked = true;
            // An empty key opens the web picker without a preset search term.
            webSearch("");
            AnalyticsManager.getInstance().sendButtonPressedEvent(AnalyticsEvent.FLURRY_ARTIST_WEB_SEARCH_PRESSED);
        } else if (i == R.id.artist_share_picture) {
            shareArtistPicture();
            AnalyticsManager.getInstance().sendButtonPressedEvent(AnalyticsEvent.FLURRY_ARTIST_SHARE_IMAGE_PRESSED);
        } else if (i == R.id.artist_help) {
            UiManager.getInstance().showGuide(this, GuideType.TYPE_ARTIST, true);
            AnalyticsManager.getInstance().sendButtonPressedEvent(AnalyticsEvent.FLURRY_ARTIST_GUIDE_PRESSED);
        } else if (i == R.id.artist_done) {
            // If the user has not acted, Done just finishes without setting a result.
            if (mIsActionClicked) {
                startAddActivityProcess();
                AnalyticsManager.getInstance().sendButtonPressedEvent(AnalyticsEvent.FLURRY_ARTIST_DONE_PRESSED);
            } else {
                finish();
            }
        }
        // Runs after every button, including the branches above that already closed a panel.
        closeOpenFragments();
    }

    /**
     * Confirmation before saving. Only the positive choice runs addActivity; the negative choice
     * leaves the editor as it is.
     */
    private void startAddActivityProcess() {
        QuestionDialog questionDialog = new QuestionDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.add_activity));
        bundle.putString("question", getString(R.string.ready_to_add__an_activity));
        questionDialog.setArguments(bundle);
        questionDialog.setSelectionListener(new OnDialogSelectionListener() {

            @Override
            public void onPositiveSelection() {
                addActivity();
            }

            @Override
            public void onNegativeSelection() {
            }
        });
        questionDialog.show(getSupportFragmentManager(), "QuestionDialog");
    }

    /**
     * This function returns true: if all be closed
     */
    private boolean stickerPanelsClosed() {
        // A fragment that was never created counts as closed; any visible panel makes the result
        // false.
        boolean result = true;

        if (mStickerGridFragment != null && mStickerGridFragment.isVisible()) {
            result = false;
        }
        if (mStickerListFragment != null && mStickerListFragment.isVisible()) {
            result = false;
        }

        return result;
    }

    /**
     * Show stickers packs list
     */
    private void showStickers(StickerLoaderListener stickerLoaderListener) {
        if (ConnectionManager.isConnectedToInternet(this)) {
            // Opening the list counts as an action. So the list that onCreate opens automatically
            // also makes Back and Done ask.
            mIsActionClicked = true;

            // A new fragment is built on every call and is not visible right after construction.
            // So the add branch runs, with a back stack entry and slide animations.
            mStickerListFragment = new StickerListFragment();
            mStickerListFragment.setStickerLoaderListener( stickerLoaderListener );
            if (mStickerListFragment.isVisible()) {
                getSupportFragmentManager().beginTransaction().remove(mStickerListFragment).commit();
            } else {
                getSupportFragmentManager().beginTransaction().addToBackStack(null)
                        .setCustomAnimations(R.anim.card_slide_in, R.anim.card_slide_out)
                        .add(R.id.frame_stickerList, mStickerListFragment).commit();
            }
        } else {
            // Without a connection, neither the list nor the loader listener is used.
            Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Show stickers from selected pack
     */
    public void showStickerGridFragment(StickerGridFragment stickerGridFragment) {
        // The field is updated even if the grid is not shown, so later visibility checks look at
        // this instance.
        mStickerGridFragment = stickerGridFragment;

        if (mStickerGridFragment != null && mStickerGridFragment.getStickerPack() != null) {
            // After onSaveInstanceState, the transaction is skipped instead of committed, until
            // onResume clears the flag.
            if (isOnSaveInstanceState) {
                return;
            }
            if (mStickerGridFragment.isVisible()) {
                getSupportFragmentManager().beginTransaction().remove(mStickerGridFragment).commit();
            } else {
                // replace swaps the sticker list out of frame_stickerList, and the back stack
                // entry lets Back bring the list back.
                getSupportFragmentManager().beginTransaction().addToBackStack(null)
                        .setCustomAnimations(R.anim.fadein, R.anim.fadeout)
                        .replace(R.id.frame_stickerList, mStickerGridFragment).commit();
            }
        } else {
            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens the web image search
     */
    private void webSearch(String searchKey) {
        // Needs a connection. The picked image returns through onActivityResult with
        // WEB_CAPTURE_IMAGE_REQUEST_CODE.
        if (ConnectionManager.isConnectedToInternet(this)) {
            Intent webPickerIntent = new Intent(this, ImageFromWebActivity.class);
            webPickerIntent.putExtra("ARTIST_SEARCH_KEY", searchKey);
            startActivityForResult(webPickerIntent, WEB_CAPTURE_IMAGE_REQUEST_CODE);
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plays the camera click and shows the cover. One second later, on the handler's looper, it
     * captures the frame, saves it as a SHARING image and opens the system share sheet for the
     * file's URI.
     */
    protected void shareArtistPicture() {
        MediaPlayer player = MediaPlayer.create(this, R.raw.camera_click);
        player.start();
        mProgressCoverLayout.setVisibility(View.VISIBLE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPicFrame.setDrawingCacheEnabled(true);
                Bitmap screenShot = Bitmap.createBitmap(mPicFrame.getDrawingCache());
                mPicFrame.setDrawingCacheEnabled(false);

                File savedFile;
                try {
                    savedFile = ArtistUtils.saveBitmapToFile(mContext, screenShot, ArtistUtils.SaveImageType.SHARING);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                if (savedFile != null) {
                    ShareUtils.showSystemShareDialogForImageUri(mContext, Uri.fromFile(savedFile));
                    mProgressCoverLayout.setVisibility(View.INVISIBLE);
                } else {
                    mProgressCoverLayout.setVisibility(View.INVISIBLE);
                    Toast.makeText(ArtistActivity.this, getResources().getString(R.string.something_went_wrong),
                            Toast.LENGTH_LONG).show();
                }
            }
        }, 1000);
    }

    /**
     * Same capture as sharing, but saved as OTHER. On success the file is passed to the media
     * scanner and onSaved runs after the toast. onSaved is not called when saving throws or
     * returns null.
     */
    protected void saveArtistPicture(final ImageSavedToGalleryListener imageSavedToGalleryListener) {
        MediaPlayer player = MediaPlayer.create(this, R.raw.camera_click);
        player.start();
        mProgressCoverLayout.setVisibility(View.VISIBLE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPicFrame.setDrawingCacheEnabled(true);
                Bitmap screenShot = Bitmap.createBitmap(mPicFrame.getDrawingCache());
                mPicFrame.setDrawingCacheEnabled(false);

                File savedFile;
                try {
                    savedFile = ArtistUtils.saveBitmapToFile(mContext, screenShot, ArtistUtils.SaveImageType.OTHER);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                if (savedFile != null) {
                    mProgressCoverLayout.setVisibility(View.INVISIBLE);
                    Toast.makeText(ArtistActivity.this,
                            getResources().getString(R.string.drawing_saved_to_camera_roll), Toast.LENGTH_LONG).show();
                    MediaScannerConnection.scanFile(mContext, new String[] {savedFile.getPath()}, new String[] {
                            "image/jpeg", "image/png"}, null);
                    imageSavedToGalleryListener.onSaved();
                } else {
                    mProgressCoverLayout.setVisibility(View.INVISIBLE);
                    Toast.makeText(ArtistActivity.this, getResources().getString(R.string.something_went_wrong),
                            Toast.LENGTH_LONG).show();
                }
            }
        }, 1000);
    }

    /**
     * Adding text, cycling through the default strings
     */
    private void addText() {
        // With one default string, counter++ % 1 is always 0, so every text sticker starts as
        // R.string.tap_to_type. Adding strings to the array makes successive presses cycle through
        // them.
        String[] defaultStrings = {
            getResources().getString(R.string.tap_to_type)
        };
        StickerImage image = new StickerImage(this, defaultStrings[counter++ % defaultStrings.length]);
        mStickerView.addView(image);
    }

    /**
     * Starting gallery activity to find pictures and to add to the project
     */
    private void takePhotoFromGallery() {
        // If no app can handle the chooser, the exception is caught and the app-not-available
        // toast is shown.
        try {
            Intent intent = new Intent();
            // Show only images, no videos or anything else
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Always show the chooser (if there are multiple options available)
            startActivityForResult(Intent.createChooser(intent, getString(R.string.selecting_picture)),
                    GALLERY_CAPTURE_IMAGE_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.necessary_app_is_not_available), Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Grid fragment transactions are allowed again once the activity is resumed.
        isOnSaveInstanceState = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass is given a fresh Bundle instead of outState. The flag then blocks
        // showStickerGridFragment until onResume.
        super.onSaveInstanceState(new Bundle());
        isOnSaveInstanceState = true;
    }

    private void takePhotoFromCamera() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The URI is stored before launch so that onActivityResult knows which file the camera
            // wrote.
            mOutputFileUri = Uri.fromFile(ArtistUtils.getCameraOutputFile());
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
            startActivityForResult(cameraIntent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.necessary_app_is_not_available), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Open request list and select exactly pack for that id
     */
    private void showStickerPack(final int stickerPackPk) {
        // Loads the full pack list and opens a grid for every pack whose pk equals the link's id.
        // If none match, nothing opens; if several match, each is shown in turn. All three
        // outcomes hide the progress cover.
        ContentManager.getInstance().getStickerPackList(new RequestListener() {
            @Override
            public void onRequestSucceed(Object object) {
                // The success object must be an ArrayList of StickerPack; any other type throws
                // ClassCastException here.
                ArrayList<StickerPack> stickerPackArrayList = (ArrayList<StickerPack>)object;
                for (StickerPack stickerPack : stickerPackArrayList) {
                    if (stickerPack.getPk() == stickerPackPk) {
                        StickerGridFragment stickerGridFragment = new StickerGridFragment();
                        stickerGridFragment.setStickerPack(stickerPack);
                        showStickerGridFragment(stickerGridFragment);
                    }
                }
                mProgressCoverLayout.setVisibility(View.GONE);
            }

            @Override
            public void onRequestFailed(String errorMessage) {
                Log.e(TAG, getString(R.string.something_went_wrong) + " : " + errorMessage);
                Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG)
                        .show();
                mProgressCoverLayout.setVisibility(View.GONE);
            }

            @Override
            public void onRequestGetsVolleyError(VolleyError errorMessage) {
                Log.e(TAG, getString(R.string.connectionLayerError) + " : " + errorMessage.getMessage());
                Toast.makeText(getApplicationContext(), getString(R.string.connectionError), Toast.LENGTH_LONG).show();
                mProgressCoverLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Callback for saveArtistPicture, called only after the image file was written and handed to
     * the media scanner.
     */
    public interface ImageSavedToGalleryListener {
        void onSaved();
    }
}
