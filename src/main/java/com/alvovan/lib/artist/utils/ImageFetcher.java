/*
 * Loads sticker images for StickerImage views, fetching in the background and finishing on the
 * main thread. loadImage checks the memory cache first; on a miss it queues a task on a shared
 * pool. The task waits while work is paused, reads the file from the disk cache or downloads it
 * there, and decodes it scaled down. It then puts the bitmap in the memory cache and posts it to
 * the view. setPauseWork and setExitTasksEarly steer pending tasks through mPauseLock and
 * mExitTasksEarly, which they share with those tasks.
 */
package com.alvovan.lib.artist.utils;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvovan.lib.artist.OnStickerImageLoading;
import com.alvovan.lib.artist.StickerImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads sticker images off the main thread: from the memory cache, else the disk cache, else the network (kept on
 * disk), decoded no bigger than needed for the image size, then set on the StickerImage on the main thread.
 */
public class ImageFetcher {

    private static final String TAG = ImageFetcher.class.getSimpleName();
    /**
     * Static, so every fetcher shares these two threads and at most two loads run at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Object mPauseLock = new Object();
    private ImageCache mImageCache;
    private int mImageWidth;
    private int mImageHeight;
    private boolean mPauseWork;
    /**
     * Volatile because pool threads and the main thread read it outside the lock.
     */
    private volatile boolean mExitTasksEarly;

    public ImageFetcher(Context context, int imageSize) {
        setImageSize(imageSize, imageSize);
    }

    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        // loadImage, flushCache and closeCache all use mImageCache, so this must be called before
        // any of them.
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    /** While true, loads wait before decoding (e.g. while the grid flings). */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseLock) {
            mPauseWork = pauseWork;
            if (!pauseWork) {
                mPauseLock.notifyAll();
            }
        }
    }

    /** While true, pending loads give up and set nothing. */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Wakes tasks blocked in the pause loop so that they can see the exit flag and return.
        setPauseWork(false);
    }

    public void flushCache() {
        mImageCache.flush();
    }

    public void closeCache() {
        mImageCache.close();
    }

    public void loadImage(final String url, final StickerImage imageView, OnStickerImageLoading loadingListener) {
        Bitmap bitmap = mImageCache.getBitmapFromMemCache(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // The listener hears only about loads that miss the memory cache; a hit sets the bitmap at
        // once.
        loadingListener.onStartLoading();
        // Copied now, so a later setImageSize does not change the size for loads already queued.
        final int width = mImageWidth;
        final int height = mImageHeight;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mPauseLock) {
                    // The exit flag also ends the wait, so a paused task still returns once
                    // exiting is asked for.
                    while (mPauseWork && !mExitTasksEarly) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                if (mExitTasksEarly) {
                    return;
                }
                final Bitmap loaded = fetchBitmap(url, width, height);
                if (loaded == null) {
                    return;
                }
                // The bitmap is cached before posting, so it stays cached even if the view is no
                // longer set.
                mImageCache.addBitmapToMemCache(url, loaded);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, because exiting may have been asked
                        // for while the task was decoding.
                        if (!mExitTasksEarly) {
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    private Bitmap fetchBitmap(String url, int width, int height) {
        File file = mImageCache.getDiskCacheFile(url);
        try {
            if (!file.exists()) {
                download(url, file);
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not load " + url, e);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only reads the bounds into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        // Halves the size while both halves still cover the target. For a 1000x800 file and a
        // 200x200 target the sample size goes 1→2→4; 8 would give a width of 125, so the image
        // decodes at 250x200.
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private static void download(String url, File file) throws IOException {
        // The download is written to a ".part" file and renamed only after the whole body is
        // copied, so fetchBitmap's exists check finds only whole files.
        File partial = new File(file.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
        } finally {
            connection.disconnect();
        }
        if (!partial.renameTo(file)) {
            throw new IOException("Could not keep " + url);
        }
    }
}
