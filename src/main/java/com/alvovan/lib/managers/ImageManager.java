/*
 * Loads remote images into ImageViews through Universal Image Loader, saves and reloads a named
 * bitmap on external storage, and crops bitmaps to a circle. The loaders differ only in whether
 * images are also kept in memory and whether a progress bar is shown. Every loader caches to disk
 * and clears the view before loading. Saved images use a fixed folder plus a name from ImageType,
 * so saving and reading the same ImageType use the same path. init must run once before
 * getInstance returns anything but null.
 */
package com.alvovan.lib.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.alvovan.lib.R;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.enums.ImageExtensionsEnum;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageManager {
    private static ImageManager msInstance;
    public static final String LOG_TAG = ImageManager.class.getSimpleName();
    private Context mContext;

    /**
     * Each constant pairs a base name with an extension. PROFILE_IMAGE gives "profileImage" plus a
     * dot plus the value of the JPG constant.
     */
    public static enum ImageType {
        PROFILE_IMAGE("profileImage", ImageExtensionsEnum.JPG);

        private String mImageName;
        private ImageExtensionsEnum mImageExtension;

        private ImageType(String imageName, ImageExtensionsEnum imageExtension) {
            mImageName = imageName;
            mImageExtension = imageExtension;
        }

        public String getImageFullName() {
            return mImageName + "." + mImageExtension.getValue();
        }
    }

    private ImageManager(Context context) {
        mContext = context;
    }

    /**
     * Only the first call creates the instance; later calls ignore their context.
     */
    public static ImageManager init(Context context) {
        if (msInstance == null) {
            msInstance = new ImageManager(context);
        }

        return msInstance;
    }

    public static ImageManager getInstance() {
        return msInstance;
    }

    /**
     * Passes the caller's options through unchanged; the ImageLoader must already be configured.
     */
    public void loadImage(String url, ImageView imageView, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    public void loadImage(String url, ImageView imageView) {
        // Memory caching is off here, so an image shown again comes from the disk cache or the
        // network.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false)
                .cacheOnDisc(true)
                .resetViewBeforeLoading(true)
                .build();

        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    public void loadImageWithMemoryCache(String url, ImageView imageView) {
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisc(true)
                .resetViewBeforeLoading(true)
                .build();

        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    /**
     * Shows the contact placeholder drawable when the URL is empty, and otherwise caches in memory
     * and on disk.
     */
    public void loadImageWithMemoryCacheAndImageForEmptyUri(String url, ImageView imageView, int defaultImageResource) {
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisc(true)
                .resetViewBeforeLoading(true)
                .showImageForEmptyUri(R.drawable.ic_contact_picture_holo_light)
                .build();

        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    public void loadImageWithProgressbar(String url, ImageView imageView, final ProgressBar progressBar) {
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false)
                .cacheOnDisc(true)
                .resetViewBeforeLoading(true)
                .build();

        // The bar appears when loading starts and is hidden on failure, completion or cancel, so
        // it never stays visible after a load ends.
        ImageLoader.getInstance().displayImage(url, imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }
    
    /**
     * Same as loadImageWithProgressbar, except that images are also cached in memory.
     */
    public void loadImageWithMemoryCacheAndProgressbar(String url, ImageView imageView, final ProgressBar progressBar) {
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisc(true)
                .resetViewBeforeLoading(true)
                .build();

        ImageLoader.getInstance().displayImage(url, imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Writes the bitmap as JPEG at quality 80 to the app's folder on external storage, creating
     * the folder if needed. Any exception is logged and the method returns null instead of the
     * file.
     */
    public static File saveBitmapToFile(Bitmap bitmap, ImageType imageType) {
        File f = null;
        try {
            File dir = new File(Environment.getExternalStorageDirectory() + File.separator + Params.ALVOVAN_FOLDER_NAME);
            dir.mkdirs();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole image is compressed into memory first, then written in a single call.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);

            f = new File(dir.getPath() + File.separator + imageType.getImageFullName());

            // An existing file with this name is kept, and the FileOutputStream then overwrites
            // its contents.
            f.createNewFile();

            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            fo.close();

        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while saving bitmap to file: " + e.toString());
            f = null;
        }

        return f;
    }

    /**
     * Reads the file written by saveBitmapToFile for the same ImageType. BitmapFactory returns
     * null when the file is missing or cannot be decoded.
     */
    public Bitmap getBitmapFromAlvoVanLibrary(ImageType imageType) {
        String fnameConcat = Environment.getExternalStorageDirectory() + File.separator
                + Params.ALVOVAN_FOLDER_NAME + File.separator + imageType.getImageFullName();

        Bitmap bitmap = BitmapFactory.decodeFile(fnameConcat);

        return bitmap;
    }

    public Bitmap getBitmapFromPath(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The circle is centred on the bitmap with a radius of half its width; a 100x100 bitmap gives
     * a circle at (50, 50) with radius 50, and the corners become transparent.
     */
    public Bitmap getCircleBitmap(Bitmap bitmap) {
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        paint.setAntiAlias(true);
        // Clears the output to fully transparent, so only the circle area gets any alpha.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        // With SRC_IN the source pixels are kept only where the circle already has alpha, so the
        // grey fill colour never shows in the result.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        
        return output;
    }
}
