/*
 * Gives a user mask a thumbnail cache of its own, apart from TextMask's. It hides the static
 * loadBitmap and cacheBitmap and overrides the instance cache methods so that all of them use
 * maskThumbs here. A custom mask and a built-in mask with the same id therefore never share a
 * thumbnail, and removeFromCache lets a deleted mask drop its entry.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.ImageCache;

import java.io.File;

/**
 * A user text mask, an image file, listed and applied with the built-in masks. Thumbnails live in
 * a 10 MB disk cache keyed by the mask id as a string.
 */
public class CustomTextMask extends TextMask {
    /**
     * Hides the TextMask field of the same name. Loading this class also initializes TextMask, so
     * both caches get opened.
     */
    private static ImageCache maskThumbs;

    static {
        File cacheDir = ImageCache.getDiskCacheDir(AppContextProvider.getContext(), "custom_text_masks_thumbs");
        maskThumbs = ImageCache.open(AppContextProvider.getContext(), cacheDir, 10 * 1024 * 1024);
    }

    private int maskId;
    private String path;

    public CustomTextMask(int maskId, String path) {
        this(maskId);
        this.path = path;
    }

    public CustomTextMask(int maskId) {
        // Always untiled; path stays null unless the two-argument constructor sets it.
        super(maskId, false);
        this.maskId = maskId;
    }

    @Override
    public int getId() {
        return maskId;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public int getPackId() {
        return 0;
    }

    static public Bitmap loadBitmap(String id) {
        if (maskThumbs != null)
            return maskThumbs.getBitmap(id);
        return null;
    }

    public static void removeFromCache(int maskId) {
        if (maskThumbs != null) {
            // This directory name must match the one in the static block, or the removal looks in
            // a different folder.
            File cacheDir = ImageCache.getDiskCacheDir(AppContextProvider.getContext(), "custom_text_masks_thumbs");
            maskThumbs.remove(cacheDir, String.valueOf(maskId));
        }
    }

    static public void cacheBitmap(String id, Bitmap bitmap) {
        if (maskThumbs != null && !maskThumbs.contains(id))
            maskThumbs.addBitmap(id, bitmap);
    }

    static public ImageCache getCache() {
        return maskThumbs;
    }

    @Override
    public void saveToCache(Bitmap bitmap) {
        if (bitmap != null) {
            cacheBitmap(String.valueOf(maskId), bitmap);
        }
    }

    @Override
    public boolean isCached() {
        return maskThumbs != null && maskThumbs.contains(String.valueOf(maskId));
    }

    @Override
    public Bitmap getBitmap() {
        return loadBitmap(String.valueOf(maskId));
    }
}
