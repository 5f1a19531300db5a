/*
 * Unpacks zip archives into a target directory. The static decompress helpers build a
 * source-specific object, for a file path or an asset, and return that object's unzip() result.
 * The shared unzip(InputStream) does the extraction. The constructor creates the target directory
 * before any entry is read. Each entry is skipped if it is macOS metadata or if it resolves
 * outside the target; otherwise it is written out in 2048-byte chunks. The boolean result reports
 * whether the whole stream was processed without an exception.
 */
package com.alvovan.lib.utils.zip;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * decompress file
 */
public abstract class Decompress {

	/** decompress zip file to path */
	public static boolean decompress(String zipFile, String location) {
		// Returns whatever the file-backed object's unzip() returns.
		return new DecompressFromFile(zipFile, location).unzip();
	}

	/** decompress asset file to path */
	public static boolean decompress(AssetFileDescriptor file, String sdcardPath) {
		return new DecompressFromAssets(file, sdcardPath).unzip();
	}

	/**
	 * _location is assigned before _dirChecker runs, since _dirChecker builds its path from it;
	 * passing "" creates the target directory itself.
	 */
	protected Decompress(String location) {
		_location = location;
		_dirChecker("");
	}

	/**
	 * Returns false when the stream is null or when any exception occurs partway through; entries
	 * already written stay on disk.
	 */
	protected boolean unzip(InputStream inputStream) {
		boolean result = false;
		if (inputStream == null) {
			Log.v("Decompress", "inputStream is null");
		} else {
			try {
				ZipInputStream zin = new ZipInputStream(inputStream);
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null) {
					// The name match is a substring test, so any entry whose path contains either
					// marker anywhere is skipped, including whole folders.
					if (!ze.getName().contains("__MACOSX")
							&& !ze.getName().contains(".DS_Store")) {
						Log.v("Decompress", "Unzipping " + _location + ze.getName());

						File outputFile = new File(_location,ze.getName());
						// entries that would land outside the target directory are skipped
						if (!_isInsideLocation(outputFile)) {
							Log.w("Decompress", "Skipping entry outside target " + ze.getName());
							continue;
						}
						// Parent folders are created here because an archive can list a file
						// before, or without, its directory entry.
						if (!outputFile.getParentFile().exists()) {
							_dirChecker(outputFile.getParentFile());
						}
						if (ze.isDirectory()) {
							// This path is _location concatenated directly with the entry name,
							// not joined with File(parent, child) as above.
							_dirChecker(ze.getName());
						} else {
							byte[] buffer = new byte[2048];
							FileOutputStream fout = new FileOutputStream(outputFile);

							// read returns -1 at the end of the current entry, not of the whole
							// archive.
							for (int size = zin.read(buffer, 0, buffer.length); size != -1; size = zin.read(buffer, 0,
								buffer.length)){
								fout.write(buffer, 0, size);
							}
							fout.flush();
							fout.close();
							zin.closeEntry();
						}
					}
				}
				// Reached only after every entry is processed, so result becomes true only then.
				zin.close();
				result = true;
			} catch (Exception e) {
				Log.e("Decompress", "unzip", e);
			}
		}
		return result;
	}

	/**
	 * Canonical paths resolve ".." segments and symbolic links before the prefix check. Appending
	 * File.separator keeps a sibling such as "/out2" from matching base "/out". An IOException
	 * here propagates to unzip's catch.
	 */
	private boolean _isInsideLocation(File file) throws IOException {
		String base = new File(_location).getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	private void _dirChecker(String dir) {
		File f = new File(_location +dir);
		_dirChecker(f);
	}

	/**
	 * mkdirs is attempted only when the path is not already a directory; its result is logged and
	 * not acted on.
	 */
	private void _dirChecker(File file) {
		if (!file.isDirectory()) {
			boolean result = file.mkdirs();
			Log.d("Decompress", "dir created " + file.getAbsolutePath() + " "+ result);
		}
	}

	public static boolean decompress(AssetManager mAssets, String file,
			String sdcardPath) {
		return new DecompressFromAssets(mAssets, file, sdcardPath)
				.unzip();
	}

	abstract protected boolean unzip();
	
	/**
	 * Target directory path, set once by the constructor and used as the base for every entry.
	 */
	protected String _location;
}
