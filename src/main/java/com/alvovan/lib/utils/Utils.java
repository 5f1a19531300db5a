/*
 * Static helpers used across the app: file deletion and copying, asset reading, sound length,
 * network type, free-space checks before adding games, screen-size classes, per-game best scores,
 * a two-pass box blur, resolving media URIs to file paths and sampling a Path into Points. The
 * methods stand apart except for small chains. deleteRecursive goes through deleteFile,
 * showToastIfNoSpace through calculateGamesCountAccordingToFreeSpace, fastblur through boxBlur and
 * clamp, and both URI methods through queryDataColumn. Their state lives outside the class, in
 * files, in the storage holding the games folder and in the package-named preferences file.
 */
package com.alvovan.lib.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.server.ConnectionManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Utils {

    /**
     * Kept through SharedPrefManager, not through getPreferences below.
     */
    private static final String GOOD_GRAPHICS_QUALITY_KEY = "good_graphics_quality";
    /**
     * Joined with a game's path, so each game has its own score key; a game reached by another
     * path starts again at 0.
     */
    private static final String BEST_RESULT_KEY_PREFIX = "best_result_";
    // the share copy of a game cover that ShareUtils writes to external storage
    private static final String SHARED_COVER_IMAGE_NAME = "temporary_file.png";
    /**
     * 20 MiB, 20,971,520 bytes, the size assumed per game when free space is turned into a game
     * count; MAX_GAMES_COUNT caps that count.
     */
    private static final long AVERAGE_GAME_SIZE = 20 * 1024 * 1024;
    private static final long MAX_GAMES_COUNT = 10;
    // distance in px between two points taken from a path (as TraceView.converPathToPoints)
    private static final float PATH_POINTS_STEP = 20f;

    /**
     * @param folderPath folder the archive goes to, ending with a separator
     * @return path of a new, not yet existing .ttb file in that folder
     */
    public static String getUniqueTtbFileName(String folderPath) {
        String path;
        do {
            // A random UUID makes a clash unlikely, and the loop draws again while a file of that
            // name exists; nothing is created here, so the name is only free at the moment of the
            // check.
            path = folderPath + UUID.randomUUID().toString() + ".ttb";
        } while (new File(path).exists());
        return path;
    }

    public static void deleteRecursive(File fileOrDirectory) {
        deleteFile(fileOrDirectory);
    }

    /**
     * Deletes a file or a folder with all its content.
     *
     * @return true if everything was deleted
     */
    public static boolean deleteFile(File file) {
        boolean result = true;
        // Children go first, since File.delete fails on a non-empty directory; listFiles gives
        // null on an I/O error, and then only the directory's own delete is tried.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // &= keeps deleting the remaining children after one fails, while remembering
                    // the failure.
                    result &= deleteFile(child);
                }
            }
        }
        // delete is evaluated before the && check, so it is tried even when a child failed.
        return file.delete() && result;
    }

    /**
     * @return duration of the sound file in milliseconds, or null if it can't be read
     */
    public static Integer getSoundDuration(Context context, String filePath) {
        if (filePath == null) {
            return null;
        }
        // MediaPlayer.create returns null when the file can't be opened or prepared, which becomes
        // the null result.
        MediaPlayer player = MediaPlayer.create(context, Uri.fromFile(new File(filePath)));
        if (player == null) {
            return null;
        }
        int duration = player.getDuration();
        // The player holds native resources, so it is released as soon as the duration is read.
        player.release();
        return duration;
    }

    public static boolean isNetworkAvailable(Context context) {
        return ConnectionManager.isConnectedToInternet(context);
    }

    public static boolean isDeviceOnMobile(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, hence false; only a connected cellular network counts.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static void deleteCoverImage(Context context) {
        new File(Environment.getExternalStorageDirectory(), SHARED_COVER_IMAGE_NAME).delete();
    }

    public static void deleteGameDataFolder(Context context) {
        deleteRecursive(new File(Environment.getExternalStorageDirectory(), Params.ALVOVAN_TEMP_FOLDER_NAME));
    }

    public static String loadFileFromAssets(Context context, String fileName) throws IOException {
        // Unlike copyFile, errors here reach the caller; the stream is closed in finally either
        // way.
        InputStream in = context.getAssets().open(fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Bytes are collected whole and decoded once, so a multi-byte UTF-8 character split
            // across two buffer reads is decoded intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static void copyFile(File source, File destination) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            // FileOutputStream creates the destination or truncates an existing one.
            out = new FileOutputStream(destination);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // The IOException is printed and not rethrown; the finally block still closes both
            // streams.
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own call, so a failure closing the input does not skip
            // closing the output.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return how many more games (of an average size) fit into the free space of the storage the
     * repository keeps its games on
     */
    public static long calculateGamesCountAccordingToFreeSpace() {
        // Usable space is read for the parent of the destination folder; getUsableSpace returns 0
        // for a path that does not exist.
        long freeBytes = new File(SettingsWrapper.DESTINATION_FOLDER).getParentFile().getUsableSpace();
        // Integer division floors: 75 MiB free gives 3, 19 MiB gives 0, and 500 MiB gives 25,
        // capped to 10.
        return Math.min(freeBytes / AVERAGE_GAME_SIZE, MAX_GAMES_COUNT);
    }

    /**
     * @return true (and a toast is shown) if there is no space for one more game
     */
    public static boolean showToastIfNoSpace(Context context) {
        // A count above 0 means at least one average-sized game fits, that is at least 20 MiB
        // usable.
        if (calculateGamesCountAccordingToFreeSpace() > 0) {
            return false;
        }
        Toast.makeText(context, R.string.not_enough_free_space, Toast.LENGTH_LONG).show();
        return true;
    }

    public static Bitmap resizedBitmapToScale(Bitmap bitmap, float scale) {
        // Each side is rounded and kept at least 1, since createScaledBitmap rejects a zero size:
        // a 3 px side at scale 0.1 rounds to 0 and becomes 1.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static float convertDpToPixel(float dp, Context context) {
        // At density 2.0, 10 dp gives 20 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float pixelsToSp(Context context, float px) {
        // scaledDensity includes the user's font-size setting, so the same px gives fewer sp when
        // fonts are enlarged.
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    private static int screenSize(Context context) {
        // The mask keeps only the size-class bits of screenLayout; the size constants rise from
        // SMALL to XLARGE, which is why they can be compared with > and >=.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isScreenLargerThanNormal(Context context) {
        return screenSize(context) > Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static boolean isLargeScreen(Context context) {
        return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isExtraLargeScreen(Context context) {
        return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isTablet(Context context) {
        return screenSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static SharedPreferences getPreferences(Context context) {
        // the same preferences file as SharedPrefManager and UiManager
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * @param gamePath path of the game, the key its best score is kept under
     */
    public static float bestResultForGame(Context context, String gamePath) {
        // 0 is returned for a game with no stored score.
        return getPreferences(context).getFloat(BEST_RESULT_KEY_PREFIX + gamePath, 0f);
    }

    public static void setBestResultForGame(Context context, String gamePath, float bestResult) {
        // commit writes to disk before returning, so the score is stored when the call ends.
        getPreferences(context).edit().putFloat(BEST_RESULT_KEY_PREFIX + gamePath, bestResult).commit();
    }

    public static boolean isGoodGraphicsQualitySelected(Context context) {
        return SharedPrefManager.init(context).getBoolean(GOOD_GRAPHICS_QUALITY_KEY);
    }

    public static void setGoodGraphicsQualitySelected(Context context, boolean selected) {
        SharedPrefManager.init(context).putBoolean(GOOD_GRAPHICS_QUALITY_KEY, selected);
    }

    public static boolean isGooglePlayServiceAvailable(Context context) {
        // Any status but SUCCESS, such as missing or outdated services, counts as unavailable.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * @return height of the system navigation bar in pixels, 0 if the device has none
     */
    public static int getNavBarHeight(Context context) {
        // Looks up the framework's own dimension by name; getIdentifier returns 0 when no such
        // resource exists, giving a height of 0.
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void showInfoAlert(String message, Context context) {
        // A null listener on the positive button just dismisses the dialog; the context must be
        // able to show a window, such as an Activity.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    /**
     * Blurs a copy of the bitmap: a horizontal and a vertical box blur of the given radius.
     */
    public static Bitmap fastblur(Bitmap source, int radius) {
        // The copy is ARGB_8888 and mutable, so setPixels works on it and the source stays
        // untouched; a radius below 1 returns this copy unblurred.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Two buffers let the passes alternate: the horizontal pass reads pixels into temp, and
        // the vertical pass writes the result back into pixels.
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        boxBlur(pixels, temp, w, h, radius, true);
        boxBlur(temp, pixels, w, h, radius, false);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        // One routine serves both directions: a line is a row (start line*w, step 1) or a column
        // (start line, step w), and length counts the pixels along it.
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            int a = 0, r = 0, g = 0, b = 0;
            // Seeds the running sums with the window around position 0; clamp repeats the edge
            // pixel, so with radius 1 the first window is p0, p0, p1.
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                // >>> keeps the alpha byte unsigned, where a signed shift would turn alpha above
                // 127 negative.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Integer division floors each channel's average; a sum never exceeds window*255,
                // so the bytes don't spill into each other.
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // Slides the window one step: with radius 1, moving on from i=0 adds p2 and
                // removes the clamped p0, giving p0, p1, p2 for i=1.
                int add = in[start + clamp(i + radius + 1, length) * step];
                int remove = in[start + clamp(i - radius, length) * step];
                a += (add >>> 24) - (remove >>> 24);
                r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                b += (add & 0xff) - (remove & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        // Indices below 0 map to 0, and indices past the end map to length-1.
        return Math.max(0, Math.min(length - 1, i));
    }

    /**
     * @return file path behind a media uri, or the uri's own path if the media store doesn't know it
     */
    public static String getRealPathFromURI(Uri uri, Context context) {
        String path = queryDataColumn(context, uri, null, null);
        // When the query yields no path, for example because the resolver returns no cursor,
        // uri.getPath() is used, which for a file URI is the file path itself.
        return path != null ? path : uri.getPath();
    }

    /**
     * @return file path behind a content uri, including document uris of the system picker
     */
    public static String getFilePathFromMediaURI(Uri uri, Context context) {
        // DocumentsContract exists from KitKat on, hence the version check before isDocumentUri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            // Takes the part after the last colon: an id image:42 gives 42; with no colon,
            // lastIndexOf is -1 and the whole id is kept.
            String id = documentId.substring(documentId.lastIndexOf(':') + 1);
            // The id is looked up in the external images table, so a picker document that is not
            // an image row there gives null.
            return queryDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media._ID + "=?", new String[]{id});
        }
        return queryDataColumn(context, uri, null, null);
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // Only the DATA column is asked for; the provider may return null instead of a cursor.
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                // Only the first row is read; getColumnIndexOrThrow throws
                // IllegalArgumentException if the column is missing, and the cursor is still
                // closed in finally.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public static double calculateaDistanceFromPointToPoint(Point from, Point to) {
        // hypot gives the Euclidean distance without overflow in the intermediate squares: (0,0)
        // to (3,4) is 5.
        return Math.hypot(to.getX() - from.getX(), to.getY() - from.getY());
    }

    /**
     * Samples the path every few pixels: a move-to point starts each contour, line-to points follow
     * and a close point ends the list.
     */
    public static List<Point> getPathPoints(Path path) {
        List<Point> points = new ArrayList<Point>();
        // forceClosed true makes each contour's length include the segment back to its start.
        PathMeasure measure = new PathMeasure(path, true);
        float[] coordinates = new float[2];
        // The measure starts on the first contour, so the body runs once before nextContour moves
        // on.
        do {
            float length = measure.getLength();
            // Samples at 0, 20, 40 and so on below the length: a 50 px contour gives 3 points, and
            // a zero-length contour gives none.
            for (float distance = 0; distance < length; distance += PATH_POINTS_STEP) {
                measure.getPosTan(distance, coordinates, null);
                int type = distance == 0 ? Point.POINT_MOVE_TO : Point.POINT_LINE_TO;
                points.add(new Point(type, coordinates[0], coordinates[1]));
            }
        } while (measure.nextContour());
        // One close marker ends the whole list, not each contour; an empty path yields only this
        // marker.
        points.add(new Point(Point.POINT_CLOSE, 0f, 0f));
        return points;
    }

    /**
     * Divides the coordinates of the points (in place) by the scale, from view to image coordinates.
     *
     * @return the same list
     */
    public static List<Point> normalizePointsWithScale(List<Point> points, float scale) {
        for (Point point : points) {
            // Points are changed in place: scale 2 turns (100, 40) into (50, 20), and scale 0
            // gives infinite or NaN coordinates.
            point.setX(point.getX() / scale);
            point.setY(point.getY() / scale);
        }
        return points;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * @return true if an activity of that class is in one of the app's running tasks
     */
    public static boolean isActivityLive(Context context, Class<? extends BaseMainActivity> activityClass) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String name = activityClass.getName();
        // Integer.MAX_VALUE asks for every task; only each task's base and top activities are
        // compared by full class name, so an activity in the middle of a stack is not found.
        for (ActivityManager.RunningTaskInfo task : am.getRunningTasks(Integer.MAX_VALUE)) {
            if ((task.baseActivity != null && name.equals(task.baseActivity.getClassName()))
                    || (task.topActivity != null && name.equals(task.topActivity.getClassName()))) {
                return true;
            }
        }
        return false;
    }
}
