/*
 * Extracts a zip archive stored at a file path: unzip() opens the file as a stream, passes it to
 * the inherited unzip(InputStream) and closes it in the finally block, whatever the result.
 */
package com.alvovan.lib.utils.zip;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * decompress a zip file
 */
public class DecompressFromFile extends Decompress {

	private final String _zipFile;

	public DecompressFromFile(String zipFile, String location) {
		// Decompress appends entry names to the location
		super(location.endsWith(File.separator) ? location : location + File.separator);
		_zipFile = zipFile;
	}

	@Override
	protected boolean unzip() {
		try {
			InputStream in = new FileInputStream(_zipFile);
			try {
				return unzip(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// An IOException caught here is logged with the archive path and turned into a false
			// result instead of being thrown to the caller.
			Log.e("Decompress", "unzip " + _zipFile, e);
			return false;
		}
	}
}
