package com.alvovan.lib.artist.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files of the Artist screen: the camera's output file and the saved pictures.
 */
public class ArtistUtils {

    private static final String PICTURES_FOLDER = "AlvoVan";
    private static final int JPEG_QUALITY = 90;

    /** SHARING: a picture handed to another app, kept in the app's external cache; OTHER: kept in the pictures folder. */
    public enum SaveImageType {
        SHARING, OTHER
    }

    /** A new file in the pictures folder for the camera to write its photo to. */
    public static File getCameraOutputFile() {
        return new File(getPicturesFolder(), "camera_" + System.currentTimeMillis() + ".jpg");
    }

    /** Writes bitmap as a JPEG; returns the file, or null when the bitmap could not be written. */
    public static File saveBitmapToFile(Context context, Bitmap bitmap, SaveImageType saveImageType) throws IOException {
        File file = saveImageType == SaveImageType.SHARING
                ? new File(context.getExternalCacheDir(), "artist_share.jpg")
                : new File(getPicturesFolder(), "artist_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out) ? file : null;
        } finally {
            out.close();
        }
    }

    private static File getPicturesFolder() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PICTURES_FOLDER);
        folder.mkdirs();
        return folder;
    }
}
