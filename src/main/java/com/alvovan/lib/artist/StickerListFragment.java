/*
 * Fetches the list of sticker packs from ContentManager asynchronously and shows it in a ListView.
 * Once the list loads, the pack stored as last selected is reopened by simulating a click. Each
 * click stores its position and asks the ArtistActivity to show a StickerGridFragment for that
 * pack. Every failure path hides the list and the progress bar, shows a toast and tells the
 * optional loader listener.
 */
package com.alvovan.lib.artist;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.ArtistActivity;
import com.alvovan.lib.adapters.StickerPackListAdapter;
import com.alvovan.lib.listeners.StickerLoaderListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.server.entities.StickerPack;
import com.alvovan.lib.server.listeners.RequestListener;

import java.util.ArrayList;

public class StickerListFragment extends StickerFragment implements AdapterView.OnItemClickListener  {

	private ListView								mStickerPacksListView;
	private StickerPackListAdapter 					mStickerPackListAdapter;
	private static final String 					LOG_TAG = StickerListFragment.class.getSimpleName(); 
	/**
	 * Optional; each use is null-checked, so it can stay unset.
	 */
	private StickerLoaderListener 					mStickerLoaderListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.sticker_packs_fragment_layout, container, false);
		mStickerPacksListView = (ListView) mRootView.findViewById(R.id.stickerPackList);
		mStickerPacksListView.setOnItemClickListener(this);
		mProgressBarLayout = (LinearLayout) mRootView.findViewById(R.id.stickerPackProgressBar);
		setFragmentWidth();
		// Starts the network request; the list stays hidden behind the progress bar until a
		// callback arrives.
		getStickerPack();
		return mRootView; 
	}
	
	/**
	 * get the sticker pack list from server
	 * on success show the stickers pack. 
	 */
	private void getStickerPack(){
	
		ContentManager.getInstance().getStickerPackList(new RequestListener() {

			@Override
			public void onRequestSucceed(Object object) {
				// The response can arrive after the fragment has left its activity; then the
				// result is dropped to avoid using a null context.
				if (getActivity() != null) {
					if (object != null) {
						try {
							// Unchecked cast; a response of another type throws and ends in the
							// catch below, which only logs.
							mStickerPackArrayList = (ArrayList<StickerPack>) object;
							if (mStickerPackArrayList != null && getActivity() != null) {
								mStickerPackListAdapter = new StickerPackListAdapter(getActivity(), R.layout.sticker_pack_item_layout, mStickerPackArrayList);
								mStickerPackListAdapter.notifyDataSetChanged();
								mStickerPacksListView.setAdapter(mStickerPackListAdapter);
								mStickerPacksListView.setVisibility(View.VISIBLE);
								mProgressBarLayout.setVisibility(View.GONE);
								// Must follow setAdapter, because the replay reads items through
								// the list's adapter.
								loadLastSelectedStickerPackage();
							}
						}
						catch (Exception ex) {
							final String msg = ex.getMessage() == null ? "Error in getting stickerPackList!" : ex.getMessage(); 
							Log.e(LOG_TAG, msg);
						}
					}
					else {
						Log.e(LOG_TAG, getString(R.string.something_went_wrong) + " : Object returns null");
						Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
						mStickerPacksListView.setVisibility(View.GONE);
						mProgressBarLayout.setVisibility(View.GONE);
						if (mStickerLoaderListener!=null){
							mStickerLoaderListener.onLoadingError();
						}
					}
				}
			}
			
			@Override
			public void onRequestGetsVolleyError(VolleyError error) {
				if (getActivity() != null) {
					Log.e(LOG_TAG, getString(R.string.connectionLayerError) + " : " + error.getMessage());
					Toast.makeText(getActivity(), getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					mStickerPacksListView.setVisibility(View.GONE);
					mProgressBarLayout.setVisibility(View.GONE);
					if (mStickerLoaderListener!=null){
						mStickerLoaderListener.onLoadingError();
					}
				}
			}
			
			@Override
			public void onRequestFailed(String errorMessage) {
				if (getActivity() != null) {
					Log.e(LOG_TAG, getString(R.string.something_went_wrong) + " : " + errorMessage);
					Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
					mStickerPacksListView.setVisibility(View.GONE);
					mProgressBarLayout.setVisibility(View.GONE);
					if (mStickerLoaderListener!=null){
						mStickerLoaderListener.onLoadingError();
					}
				}
			}
		});	
	}
			
	private void loadLastSelectedStickerPackage() {
		int lastSelectedStickerPackage = ContentManager.getInstance().getSelectedStickerPack();
		// Only stored positions above zero are replayed, e.g. 3 reopens the fourth pack, while 0
		// leaves the list showing with no pack opened.
		if (lastSelectedStickerPackage > 0) {
			// performItemClick goes through onItemClick, so the replay stores the position again
			// and opens the grid fragment exactly as a user tap would.
			mStickerPacksListView.performItemClick(mStickerPacksListView.getAdapter().getView(lastSelectedStickerPackage, null, null), lastSelectedStickerPackage, mStickerPacksListView.getAdapter().getItemId(lastSelectedStickerPackage));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Stored before the pack is opened so the next list load can reopen it.
		ContentManager.getInstance().setSelectedStickerPack(position);
		StickerGridFragment stickerGridFragment = new StickerGridFragment();
		StickerPack stickerPack = mStickerPackArrayList.get(position);
		// A null entry in the list shows a toast instead of opening an empty grid.
		if (stickerPack == null) {
			Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
		}
		else {
			stickerGridFragment.setStickerPack(stickerPack);
			((ArtistActivity)getActivity()).showStickerGridFragment(stickerGridFragment);
		}
	}

	public void setStickerLoaderListener(StickerLoaderListener stickerLoaderListener) {
		mStickerLoaderListener = stickerLoaderListener;
	}
}
