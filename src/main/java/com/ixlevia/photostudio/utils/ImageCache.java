package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A disk cache of thumbnails (PNG files) on Glide's DiskLruCache. Keys are made of digits and
 * letters, e.g. a sticker id.
 */
public class ImageCache {

    private final DiskLruCache cache;

    private ImageCache(DiskLruCache cache) {
        this.cache = cache;
    }

    public static File getDiskCacheDir(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    /** Null when the cache cannot be opened. */
    public static ImageCache open(Context context, File dir, long maxSize) {
        try {
            return new ImageCache(DiskLruCache.open(dir, 1, 1, maxSize));
        } catch (IOException e) {
            return null;
        }
    }

    private static String keyOf(String key) {
        return key.toLowerCase().replaceAll("[^a-z0-9_-]", "_");
    }

    public boolean contains(String key) {
        try {
            return cache.get(keyOf(key)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** Null when the key is not cached. */
    public Bitmap getBitmap(String key) {
        try {
            DiskLruCache.Value value = cache.get(keyOf(key));
            if (value == null) {
                return null;
            }
            InputStream in = new java.io.FileInputStream(value.getFile(0));
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Drops the key from this cache; dir is the directory the cache was opened on. */
    public void remove(File dir, String key) {
        try {
            cache.remove(keyOf(key));
        } catch (IOException ignored) {
        }
    }

    public void addBitmap(String key, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        try {
            DiskLruCache.Editor editor = cache.edit(keyOf(key));
            if (editor == null) {
                return;
            }
            OutputStream out = new java.io.FileOutputStream(editor.getFile(0));
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            editor.commit();
        } catch (IOException ignored) {
        }
    }
}
