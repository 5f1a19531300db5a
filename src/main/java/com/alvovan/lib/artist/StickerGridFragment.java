/*
 * Shows the stickers of one pack in a grid and lets the user place a sticker on the artist canvas
 * when the pack is free or already owned. A locked pack covers the grid with an overlay and a buy
 * button that lead to login or purchase; login results arrive through the LoginStatusListener
 * callbacks, purchase results as EventBus events. Each result calls patchGrid again, which
 * rechecks permission and switches between the locked and unlocked state. setStickerPack must be
 * called before the view is created, because onCreateView reads the pack at once.
 */
package com.alvovan.lib.artist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.ArtistActivity;
import com.alvovan.lib.activities.IPurchasesUtilsInterface;
import com.alvovan.lib.adapters.StickerPackGridAdapter;
import com.alvovan.lib.artist.utils.ImageCache;
import com.alvovan.lib.artist.utils.ImageFetcher;
import com.alvovan.lib.enums.AnalyticsEvent;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.managers.AnalyticsManager;
import com.alvovan.lib.managers.ImageManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.purchase.events.AlreadyPurchasedItemEvent;
import com.alvovan.lib.purchase.events.DoInAppPurchaseEvent;
import com.alvovan.lib.purchase.events.DoSubscriptionEvent;
import com.alvovan.lib.purchase.events.PremiumGameSubscriptionPurchasedEvent;
import com.alvovan.lib.purchase.events.PremiumStickerPurchasedEvent;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.entities.Sticker;
import com.alvovan.lib.server.entities.StickerPack;
import com.alvovan.lib.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class StickerGridFragment extends StickerFragment implements AdapterView.OnItemClickListener, LoginStatusListener {

	private static final String IMAGE_CACHE_DIR = "stickerThumbs";
	private StickerPack mStickerPack;
	private StickerPackGridAdapter mPackGridAdapter;
	private int mImageThumbSize;
	private GridView mStickersGridView;
	private ImageView mPackImageView;
	private ImageFetcher mImageFetcher;
	private OnStickerAddedListener mOnStickerAddedListener;
	private OnStickerImageLoading mOnStickerImageLoadingListener;
	private LoginType mLoginType;
	/**
	 * The hosting activity cast to its purchase interface; set in onAttach.
	 */
	private IPurchasesUtilsInterface mActivity;
	private EventBus mEventBus;
	/**
	 * SKU taken from the latest subscription or in-app purchase event and passed on to the
	 * activity.
	 */
	private String mStickerSKU = null;
	private View mPatchView;
	private View.OnTouchListener mPatchViewTouchListener;
	private Button mBuyButton;
	private ProgressDialog mProgressDialog;
	/**
	 * Cached result of the last permission check in getStickerpackFreeStatus.
	 */
	private boolean mIsUserCanDownLoadStickerPack;

	private void showProgress(){
		// One dialog is created lazily and reused on later calls.
		if (mProgressDialog == null){
			mProgressDialog = new ProgressDialog(getActivity());
		}
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	
	private void hideProgress(){
		if (mProgressDialog != null){
			mProgressDialog.hide();
		}
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// Both casts throw ClassCastException if the hosting activity lacks either interface.
		mOnStickerAddedListener = (OnStickerAddedListener)activity;
		mActivity = (IPurchasesUtilsInterface) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.sticker_pack_grid_fragment_layout, container, false);
		mStickersGridView = (GridView) mRootView.findViewById(R.id.stickerPackGridView);

		// Runs before configureBuyButton, so mBuyButton is still null here and only later
		// patchGrid calls can hide it.
		patchGrid();
		
		mPackImageView = (ImageView) mRootView.findViewById(R.id.stickerPackGridImageView);
		mPackImageView.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v){
				goBuy();
			}
		});

		mProgressBarLayout = (LinearLayout) mRootView.findViewById(R.id.stickerPackProgressBar);
		setFragmentWidth();
		configureBuyButton();
		// setContent needs the grid, pack image and progress bar found above; the scroll listener
		// it installs reads mImageFetcher only when scrolling, after setImageFetcher has run.
		setContent();
		setImageFetcher();
		initEventBus();
		return mRootView;
	}

	private boolean getStickerpackFreeStatus(){
		
		// A pack is usable when it is free or the logged-in user holds the premium permission for
		// its product id.
		mIsUserCanDownLoadStickerPack = mStickerPack.isFree() || LoginManager.getInstance().isUserHasPermissionsForPremiumSticker(mStickerPack.getAppleProductId());
		return mIsUserCanDownLoadStickerPack;
		
	}
	
	private void patchGrid(){
		if (mStickerPack != null){
			if (mPatchView == null){
				mPatchView = mRootView.findViewById(R.id.patch_view);
			}
			if (getStickerpackFreeStatus()){
				mPatchView.setVisibility(View.GONE);
				if (mBuyButton != null){
					mBuyButton.setVisibility(View.GONE);
				}
				mStickersGridView.setOnItemClickListener(this);
			}
			else{
				// Removing the click listener means grid taps do nothing while the pack is locked;
				// the overlay is the only interactive surface.
				mStickersGridView.setOnItemClickListener(null);
				mPatchView.setVisibility(View.VISIBLE);
				if (mPatchViewTouchListener == null){
					mPatchViewTouchListener = new View.OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Acting only on ACTION_UP opens the purchase flow once per tap;
							// returning true consumes every event so none reach the grid below.
							if (event.getActionMasked() == MotionEvent.ACTION_UP){
								goBuy();
							}
							return true;
						}		
					};	
				}
				mPatchView.setOnTouchListener(mPatchViewTouchListener);
			}
		}
	}
	
	private void configureBuyButton(){
		if (!getStickerpackFreeStatus()){
			mBuyButton = (Button) mRootView.findViewById(R.id.buy_button);
			mBuyButton.setVisibility(View.VISIBLE);
			mBuyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					goBuy();
				}
			});
		}
	}

	/**
	 * Logged out leads to login, which resumes through onLogin; logged in without permission
	 * starts the purchase; logged in with permission just unlocks the grid.
	 */
	private void goBuy(){
		AnalyticsManager.getInstance().sendButtonPressedEvent(AnalyticsEvent.FLURRY_ARTIST_BUY_STICKER_PRESSED);
		if (LoginManager.getInstance().isLoggedIn()){
			if (!LoginManager.getInstance().isUserHasPermissionsForPremiumSticker(mStickerPack.getAppleProductId())){
				mActivity.initiatePremiumStickerPurchase(mStickerPack.getAppleProductId());
			} 
			else{
				patchGrid();
			}
		}
		else{
			login();
		}
	}	
	
	public void login() {
		LoginManager.getInstance().showLoginDialog(getActivity());
		// Marks that login was started for a purchase so onLogin knows to continue into the
		// purchase flow.
		mLoginType = LoginType.FOR_PURCHASE;
	}

	
	@Override
	public void onResume(){
		super.onResume();
		mImageFetcher.setExitTasksEarly(false);
		mPackGridAdapter.notifyDataSetChanged();
		// Registration is paired with the unregister in onPause.
		LoginManager.getInstance().registerListener(this);
	}

	private void initEventBus() {
		mEventBus = EventBus.getDefault();
		// Guards against double registration when the view is created again for the same fragment
		// instance.
		if (!mEventBus.isRegistered(this)){
			mEventBus.register(this);
		}
	}

	private void releaseEventBus() {
		if (mEventBus != null){
			if (mEventBus.isRegistered(this)){
				mEventBus.unregister(this);
			}
			mEventBus = null;
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// Unpauses before exiting early so queued loads are not left blocked; pending cache writes
		// are flushed to disk.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		LoginManager.getInstance().unregisterListener(this);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// A failure while closing the cache is reported instead of being thrown from onDestroy.
		try{
			if (mImageFetcher!=null)
				mImageFetcher.closeCache();
		}
		catch(Exception ex){
			Crashlytics.logException(ex);
		}
		releaseEventBus();
	}

	private void setImageFetcher() {
		if (getActivity() != null) {
			// Thumbnail pixel size comes from a dimension resource and sets the fetcher's default
			// decode size.
			mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
			ImageCache.ImageCacheParams cacheParams =
					new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
			cacheParams.setMemCacheSizePercent(0.35f); // Set memory cache to 35% of app memory
			mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
			mImageFetcher.addImageCache(getActivity().getFragmentManager(), cacheParams);
		}
	}

	private void setContent(){
		try{
			// A failed pack thumbnail load is only logged, so the grid is still built.
			ImageManager.getInstance().loadImage(mStickerPack.getThumbnail(), mPackImageView);
		}
		catch(Exception ex){
			Crashlytics.log(ex.getMessage());
		}
		// A missing pack gives an empty grid rather than a null list.
		mPackGridAdapter = new StickerPackGridAdapter(getActivity(), R.layout.sticker_pack_grid_item_layout, mStickerPack != null ? mStickerPack.getStickerList() : new ArrayList<Sticker>());
		mStickersGridView.setAdapter(mPackGridAdapter);
		mPackGridAdapter.notifyDataSetChanged();
		mProgressBarLayout.setVisibility(View.GONE);
		setGridOnScroll();
	}

	private void setGridOnScroll() {
		mStickersGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					// Loading pauses during a fling only before Honeycomb; any other scroll state
					// lets it continue.
					if (!Utils.hasHoneycomb()) {
						mImageFetcher.setPauseWork(true);
					}
				} else {
					mImageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		StickerImage stickerImage = null;
		mOnStickerImageLoadingListener = (OnStickerImageLoading) getActivity();

		mOnStickerImageLoadingListener.onStartLoading();
		Sticker sticker = mStickerPack.getStickerList().get(position);
		// A type matching none of the three constants leaves stickerImage null.
		switch(sticker.getType()) 
		{
		case StickerImage.TYPE_STICKER: 
			stickerImage = new StickerImage(getActivity(),StickerImage.TYPE_STICKER); 
			break;

		case StickerImage.TYPE_BACKGROUND: 
			stickerImage = new StickerImage(getActivity(),StickerImage.TYPE_BACKGROUND); 
			break;

		case StickerImage.TYPE_FOREGROUND: 
			stickerImage = new StickerImage(getActivity(),StickerImage.TYPE_FOREGROUND); 
			break;
		}
		
		// Permission is checked again at click time, so a locked pack adds nothing even if a click
		// gets through.
		if (getStickerpackFreeStatus()){
			String imageSpriteUrl = sticker.getSprite();
			// Sprites load at the activity's target canvas size, not the thumbnail size set in
			// setImageFetcher.
			mImageFetcher.setImageSize(ArtistActivity.desiredWidth , ArtistActivity.desiredHeight);
			mImageFetcher.loadImage(imageSpriteUrl, stickerImage, mOnStickerImageLoadingListener);
			// The view is handed to the activity right away; its bitmap arrives later from the
			// fetcher, which reports to the loading listener.
			mOnStickerAddedListener.onStickerImageAdded(stickerImage);
			ConnectionManager.runReportStickerInfo(sticker.getId());}
	}

	/**
	 * Because the parameter is Object, EventBus delivers every posted event type here on the main
	 * thread; the instanceof chain picks the ones that matter.
	 */
	public void onEventMainThread(Object event) {
		Log.e("AlvoVanResult", "onEventMainThread: " + event.getClass().getName());
		if(event instanceof DoSubscriptionEvent){
			DoSubscriptionEvent doSubscriptionEvent = (DoSubscriptionEvent) event;
			mStickerSKU = doSubscriptionEvent.getGameSKU();
			mActivity.purchaseSticker(mStickerSKU);
		}
		else if(event instanceof AlreadyPurchasedItemEvent){
			patchGrid();
		}
		else if(event instanceof DoInAppPurchaseEvent){
			DoInAppPurchaseEvent doSubscriptionEvent = (DoInAppPurchaseEvent) event;
			mStickerSKU = doSubscriptionEvent.getGameSKU();
			mActivity.purchaseSticker(mStickerSKU);
		}
		else if(event instanceof  PremiumStickerPurchasedEvent || event instanceof PremiumGameSubscriptionPurchasedEvent){
			patchGrid();
		}
	}

	public StickerPack getStickerPack() {
		return mStickerPack;
	}

	public void setStickerPack(StickerPack stickerPack) {
		mStickerPack = stickerPack;
	}
	
	private enum LoginType { FOR_PURCHASE	};

	@Override
	public void onLogin() {
		if (mLoginType == LoginType.FOR_PURCHASE){
			// Cleared first so a later unrelated login does not start a purchase.
			mLoginType = null; 
			if (!LoginManager.getInstance().isUserHasPermissionsForPremiumSticker(mStickerPack.getAppleProductId())){
				mActivity.initiatePremiumStickerPurchase(mStickerPack.getAppleProductId());
			}
			else{
				patchGrid();
			}
		}
		
	}

	@Override
	public void onLogout() {
	}
	
}
