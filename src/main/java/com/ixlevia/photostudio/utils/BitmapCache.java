package com.ixlevia.photostudio.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.BitmapFiles;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;

/**
 * Holds the photo the editors work on. It is loaded from the settings SELECTED_PATH (a file) or
 * SELECTED_URI (a content uri): the working bitmap has the screen's longer side and is turned
 * upright by the EXIF orientation; the files keep the full size as stored.
 */
public class BitmapCache {

    private static BitmapCache instance;

    private BitmapFiles files;

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    /** The current photo; with load, it is loaded first when there is none or its bitmap is gone. */
    public synchronized BitmapFiles getFiles(boolean load) {
        if (load && (files == null || !files.hasBitmap())) {
            return loadBitmapFiles();
        }
        return files;
    }

    public BitmapFiles getBitmapFiles(boolean load) {
        return getFiles(load);
    }

    public BitmapFiles getPhoto(boolean load) {
        return getFiles(load);
    }

    public BitmapFiles getPhoto() {
        return getFiles(true);
    }

    public BitmapFiles getCurrent() {
        return getFiles(true);
    }

    /** Null empties the cache, so the next load reads the selected photo again. */
    public synchronized void setFiles(BitmapFiles files) {
        this.files = files;
    }

    public void setPhoto(BitmapFiles files) {
        setFiles(files);
    }

    /**
     * Decodes the selected photo again into a fresh working bitmap, without the edits drawn on the
     * old one. The current files keep their operations; they are created when there are none.
     */
    public synchronized BitmapFiles loadBitmapFiles() {
        SettingsStore settings = AppContextProvider.getSettings();
        PhotoPath path = files != null ? files.getPath()
                : PhotoPath.create(settings.getString("SELECTED_PATH", ""), settings.getString("SELECTED_URI", ""));
        ContentResolver resolver = AppContextProvider.getContext().getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFiles.decodeBitmap(path.getPath(), path.getUri(), resolver, bounds);
        int orientation = BitmapFiles.readOrientation(path, resolver);
        if (files == null) {
            files = new BitmapFiles(path, bounds.outWidth, bounds.outHeight, orientation);
        } else {
            files.setWidth(bounds.outWidth);
            files.setHeight(bounds.outHeight);
        }
        Bitmap bitmap = null;
        if (bounds.outWidth > 0) {
            DisplayMetrics metrics = AppContextProvider.getContext().getResources().getDisplayMetrics();
            bitmap = BitmapLoader.decodeScaledMax(path, 0, Math.max(metrics.widthPixels, metrics.heightPixels), null);
            bitmap = turnUpright(bitmap, orientation);
        }
        files.setBitmap(bitmap, null);
        return files;
    }

    private static Bitmap turnUpright(Bitmap bitmap, int orientation) {
        int angle = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (bitmap == null || angle == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(angle);
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return turned;
    }

    /** Frees the working bitmap and empties the cache. */
    public synchronized void release() {
        if (files != null && files.hasBitmap()) {
            files.getBitmap().recycle();
        }
        files = null;
    }
}
