/*
 * Describes a built-in text mask by id and tiled flag, with thumbnails in a 10 MB cache under the
 * mask id. It has no path and reports pack 0. CustomTextMask extends it but hides the static
 * loaders and overrides the instance cache methods, so only plain TextMask objects use this cache.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.ImageCache;

import java.io.File;

public class TextMask implements Miniature {
    private static ImageCache maskThumbs;

    static {
        File cacheDir = ImageCache.getDiskCacheDir(AppContextProvider.getContext(), "text_masks_thumbs");
        maskThumbs = ImageCache.open(AppContextProvider.getContext(), cacheDir, 10 * 1024 * 1024);
    }

    private int maskId;
    private boolean tiled;

    public TextMask(int maskId, boolean tiled) {
        this.maskId = maskId;
        // tiled is not part of the cache key, so tiled and plain masks with the same id
        // share one thumbnail.
        this.tiled = tiled;
    }

  @Override
    public int getId() {
        return maskId;
    }

    @Override
    public String getPath() {
        return null;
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

    static public void cacheBitmap(String id, Bitmap bitmap) {
        // An id already present keeps its first bitmap, and a null cache skips storing.
        if (maskThumbs != null && !maskThumbs.contains(id))
            maskThumbs.addBitmap(id, bitmap);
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

    public boolean isTiled() {
        return tiled;
    }
}
