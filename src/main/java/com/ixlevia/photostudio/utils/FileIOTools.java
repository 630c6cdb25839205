package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.ixlevia.photostudio.app.AppContextProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File locations of the library and small file helpers.
 */
public final class FileIOTools {

    private FileIOTools() {
    }

    /** The public media folder the app was initialised with, e.g. DCIM. */
    public static String getDefaultSavePath() {
        return Environment.getExternalStoragePublicDirectory(AppContextProvider.getMediaDirectory()).getAbsolutePath();
    }

    /** The app's private data folder, without a trailing separator. */
    public static String getDataDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /** Creates dataDir/packDir if needed and returns its path. */
    public static String createDirectoryForPack(String dataDir, String packDir) {
        File dir = new File(dataDir, packDir);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Writes a mask as PNG into the data folder's masks directory and returns its path, or null. */
    public static String saveMask(Bitmap mask) {
        File dir = new File(getDataDir(AppContextProvider.getContext()), "masks");
        dir.mkdirs();
        File file = new File(dir, "mask_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            mask.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            close(out);
        }
    }
}
