package com.alvovan.lib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.util.Pair;
import android.view.View;

import com.alvovan.lib.R;
import com.alvovan.lib.newdrawing.shapes.drawers.PuzzleItem;
import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;

import java.io.IOException;
import java.util.List;

public class ImageUtils {

    // size of a game's cover image (the 4:3 preview size UploadCenter uses)
    private static final int COVER_WIDTH = 640;
    private static final int COVER_HEIGHT = 480;
    private static final float COVER_TITLE_BAND = 0.2f;
    // largest photo size a game uses (GameBaseView's desired size)
    private static final int MAX_PHOTO_WIDTH = 2048;
    private static final int MAX_PHOTO_HEIGHT = 1536;

    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap decodeResource(Resources resources, int resourceId) {
        return BitmapFactory.decodeResource(resources, resourceId);
    }

    /**
     * @return the largest power-of-two sample size that keeps the image at least as big as the
     * required size, and the full image size (x = width, y = height) read into the options
     */
    public static Pair<Integer, Point> calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        return new Pair<Integer, Point>(inSampleSize, new Point(width, height));
    }

    /**
     * Draws the cover of a game: the photo filling a 4:3 image, with the game's name on a band in
     * the colour of the cover type.
     *
     * @return the cover, or null if there is no photo to make it from
     */
    public static Bitmap generateCoverFromPhoto(MutablePhoto photo, Context context, String name, Integer coverType) {
        if (photo == null) {
            return null;
        }
        Pair<Bitmap, Point> image = photo.getImage(COVER_WIDTH, COVER_HEIGHT);
        if (image == null || image.first == null) {
            return null;
        }
        Bitmap source = image.first;
        Bitmap cover = Bitmap.createBitmap(COVER_WIDTH, COVER_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cover);

        float scale = Math.max((float) COVER_WIDTH / source.getWidth(), (float) COVER_HEIGHT / source.getHeight());
        float width = source.getWidth() * scale;
        float height = source.getHeight() * scale;
        float left = (COVER_WIDTH - width) / 2;
        float top = (COVER_HEIGHT - height) / 2;
        canvas.drawBitmap(source, null, new RectF(left, top, left + width, top + height),
                new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));

        if (name != null && !name.isEmpty()) {
            float bandTop = COVER_HEIGHT * (1 - COVER_TITLE_BAND);
            int color = BookCoverType.colorForType(BookCoverType.typeWithInt(coverType));
            if (color != 0) {
                Paint bandPaint = new Paint();
                bandPaint.setColor(color);
                canvas.drawRect(0, bandTop, COVER_WIDTH, COVER_HEIGHT, bandPaint);
            }
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "font-medium.ttf"));
            float bandHeight = COVER_HEIGHT - bandTop;
            textPaint.setTextSize(bandHeight * 0.5f);
            float margin = bandHeight * 0.3f;
            int fits = textPaint.breakText(name, true, COVER_WIDTH - 2 * margin, null);
            String text = fits < name.length() ? name.substring(0, Math.max(0, fits - 1)) + "\u2026" : name;
            float baseline = bandTop + bandHeight / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(text, COVER_WIDTH / 2f, baseline, textPaint);
        }
        return cover;
    }

    /**
     * @return what the view draws now, in a bitmap of its size
     */
    public static Bitmap loadBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * @return a copy of the background with the puzzle spots and pieces drawn on it; in easy mode
     * the pieces start in their spots
     */
    public static Bitmap loadBitmapFrom(Bitmap background, List<PuzzleItem> items, boolean isEasyMode) {
        Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
        if (items != null) {
            Canvas canvas = new Canvas(result);
            for (PuzzleItem item : items) {
                item.drawSpotOnCanvas(canvas);
            }
            for (PuzzleItem item : items) {
                item.drawTopOnCanvas(canvas, isEasyMode);
            }
        }
        return result;
    }

    /**
     * @param isQuestionActive the question is being recorded or played: the button stops it
     * @param hasRecording     there is a recording to play
     */
    public static int imageResourceForPlayButtonEmpty(boolean isQuestionActive, boolean hasRecording) {
        if (isQuestionActive) {
            return R.drawable.stop_blue;
        }
        return hasRecording ? R.drawable.play_glyph : R.drawable.play_glyph_disabled;
    }

    /**
     * @param isPlaying the sound is playing: the button stops it
     * @param enabled   the button can be pressed
     */
    public static int imageResourceForPlayButton(boolean isPlaying, boolean enabled) {
        if (isPlaying) {
            return R.drawable.stop_blue;
        }
        return enabled ? R.drawable.play_glyph : R.drawable.play_glyph_disabled;
    }

    /**
     * Decodes the photo, no smaller than the given size, turned upright as its EXIF data says.
     */
    public static Bitmap getRotatedBitmapFromFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return decodeRotated(path, calculateInSampleSize(options, width, height).first);
    }

    /**
     * Decodes the photo, no bigger than the largest photo a game uses, turned upright as its EXIF
     * data says.
     */
    public static Bitmap getRotatedBitmapFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        while (options.outWidth / inSampleSize > MAX_PHOTO_WIDTH || options.outHeight / inSampleSize > MAX_PHOTO_HEIGHT) {
            inSampleSize *= 2;
        }
        return decodeRotated(path, inSampleSize);
    }

    private static Bitmap decodeRotated(String path, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int degrees = exifRotation(path);
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    private static int exifRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
