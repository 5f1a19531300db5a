/*
 * Unzips a game bundle shipped in the app's assets into the destination folder. It is built either
 * from an open AssetFileDescriptor or from an AssetManager plus an asset path. The loading task
 * uses the descriptor when one was given and otherwise the manager and path. It returns LOADED on
 * a successful unzip and LoadingFAILED otherwise; it does not change the inherited path or album.
 */
package com.alvovan.lib.repository.model;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.utils.zip.Decompress;

public class AssetsGameArchive extends Game {

	public final String destination;
	private AssetFileDescriptor assetsFileDescriptor;
	private String filePath;
	private AssetManager assets;

	public AssetsGameArchive(AssetFileDescriptor assetFileDescriptor,
			String destination) {
		this.assetsFileDescriptor = assetFileDescriptor;
		this.destination = destination;
	}
	
	public AssetsGameArchive(AssetManager assetManager,
			String filePath, String destination) {
		this.destination = destination;
		this.filePath = filePath;
		this.assets = assetManager;
	}

	@Override
	protected LoadingTask createLoadingTask() {
		return new LoadingTask(this) {
			@Override
			protected State doInBackground(Void... params) {
				boolean UnzipSuccessful = assetsFileDescriptor != null ?
						Decompress.decompress(assetsFileDescriptor, destination) :
							Decompress.decompress(assets, filePath, destination);

				if ( !UnzipSuccessful ) {
					Log.d("GameArchive", "can't unzip froma assets "
							+ destination);
					return State.LoadingFAILED;
				}

				Log.d("GameArchive", "assets unzipped into " + destination);
				return State.LOADED;
			}
		};
	}

}
