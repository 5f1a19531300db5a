package com.alvovan.lib.utils.zip;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * decompress a zip file of the assets, given by its descriptor or by its name
 */
public class DecompressFromAssets extends Decompress {

	private AssetFileDescriptor _file;
	private AssetManager _assets;
	private String _fileName;

	public DecompressFromAssets(AssetFileDescriptor file, String location) {
		// Decompress appends entry names to the location
		super(location.endsWith(File.separator) ? location : location + File.separator);
		_file = file;
	}

	public DecompressFromAssets(AssetManager assets, String fileName, String location) {
		super(location.endsWith(File.separator) ? location : location + File.separator);
		_assets = assets;
		_fileName = fileName;
	}

	@Override
	protected boolean unzip() {
		try {
			InputStream in = _file != null ? _file.createInputStream() : _assets.open(_fileName);
			try {
				return unzip(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e("Decompress", "unzip from assets", e);
			return false;
		}
	}
}
