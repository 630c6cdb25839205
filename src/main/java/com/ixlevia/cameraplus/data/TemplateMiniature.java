/*
 * Thumbnail of a template, kept in a disk-backed ImageCache that all instances share. The key is
 * the decimal string of the id. The cache is opened once when the class is loaded, in a folder
 * named template_thumbs. The static helpers check for a null cache, so reads then give null and
 * writes are skipped.
 */
package com.ixlevia.cameraplus.data;

import android.graphics.Bitmap;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.utils.ImageCache;

import java.io.File;

public class TemplateMiniature implements Miniature {
    private int miniatureId;

    private static ImageCache thumbnailCache;

    static {
        final File thumbnailCacheDir = ImageCache.getDiskCacheDir(CameraApplication.getInstance(), "template_thumbs");
        // The limit is 10 * 1024 * 1024 = 10,485,760 bytes.
        thumbnailCache = ImageCache.open(CameraApplication.getInstance(), thumbnailCacheDir, 10 * 1024 * 1024);
    }

    public TemplateMiniature(int miniatureCacheId) {
        this.miniatureId = miniatureCacheId;
    }

    @Override
    public void saveToCache(Bitmap bitmap) {
        // A null bitmap is ignored, so nothing is written for it.
        if (bitmap != null) {
            putCachedBitmap(String.valueOf(miniatureId), bitmap);
        }
    }

    @Override
    public boolean isCached() {
        // Reports false even when getBitmap would find a cached bitmap.
        return false;
    }

    @Override
    public Bitmap getBitmap() {
        // Uses the same key as saveToCache. For example, id 42 is stored and read under "42".
        return getCachedBitmap(String.valueOf(miniatureId));
    }

    @Override
    public int getId() {
        return miniatureId;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public int getPackId() {
        return 0;
    }

    /** Null when nothing is cached under the id, or the cache could not be opened. */
    public static Bitmap getCachedBitmap(String cacheId) {
        return thumbnailCache == null ? null : thumbnailCache.getBitmap(cacheId);
    }

    public static void putCachedBitmap(String cacheId, Bitmap bitmap) {
        if (thumbnailCache != null) {
            thumbnailCache.addBitmap(cacheId, bitmap);
        }
    }
}
