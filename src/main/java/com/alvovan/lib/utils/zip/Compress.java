package com.alvovan.lib.utils.zip;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * compress file or folder
 */
public class Compress {

	/**
	 * zip a file or a folder (with the folder itself as the archive's top entry, the layout that
	 * downloaded games have) into the archive toLocation
	 */
	public static void zipFileAtPath(String sourcePath, String toLocation) {
		File source = new File(sourcePath);
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(toLocation));
			try {
				_zip(out, source, source.getName());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("Compress", "zipFileAtPath " + sourcePath, e);
		}
	}

	private static void _zip(ZipOutputStream out, File file, String entryName) throws IOException {
		if (file.isDirectory()) {
			out.putNextEntry(new ZipEntry(entryName + "/"));
			out.closeEntry();
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					_zip(out, child, entryName + "/" + child.getName());
				}
			}
		} else {
			out.putNextEntry(new ZipEntry(entryName));
			FileInputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[2048];
				for (int size = in.read(buffer); size != -1; size = in.read(buffer)) {
					out.write(buffer, 0, size);
				}
			} finally {
				in.close();
			}
			out.closeEntry();
		}
	}
}
