package com.alvovan.lib.artist.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmaps in memory (LRU, a share of the app's memory) and downloaded files on disk (in the app's cache folder,
 * oldest dropped past a size). One instance lives in a retained fragment, so it outlives configuration changes.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";
    private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

    public static class ImageCacheParams {
        final File mDiskCacheDir;
        int mMemCacheSizeKb = 5 * 1024;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            mDiskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }

        /** Sets the memory cache to percent (0..1) of the app's memory. */
        public void setMemCacheSizePercent(float percent) {
            mMemCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /** Keeps the ImageCache across the activity's re-creation. */
    public static class RetainFragment extends Fragment {
        ImageCache mImageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;

    private ImageCache(ImageCacheParams params) {
        mMemoryCache = new LruCache<String, Bitmap>(params.mMemCacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        mDiskCacheDir = params.mDiskCacheDir;
        mDiskCacheDir.mkdirs();
    }

    /** The cache kept by fragmentManager's retained fragment, made with params the first time. */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        if (fragment.mImageCache == null) {
            fragment.mImageCache = new ImageCache(params);
        }
        return fragment.mImageCache;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void addBitmapToMemCache(String key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
    }

    /** Where the download of key is (or is to be) kept. */
    public File getDiskCacheFile(String key) {
        return new File(mDiskCacheDir, hashKey(key));
    }

    /** Drops the oldest files past the disk cache size. */
    public void flush() {
        File[] files = mDiskCacheDir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long total = 0;
        for (File file : files) {
            total += file.length();
            if (total > DISK_CACHE_SIZE) {
                file.delete();
            }
        }
    }

    /** Trims the disk cache and frees the memory cache. */
    public void close() {
        flush();
        mMemoryCache.evictAll();
    }

    private static String hashKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }
}
