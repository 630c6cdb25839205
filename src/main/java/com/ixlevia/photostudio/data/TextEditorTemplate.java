/*
 * Identifies a text editor template by id and pack, with a preview in a 10 MB disk cache opened at
 * class load. The template has no path, so the cached thumbnail is all getBitmap can give, and it
 * is null until saveToCache stores one.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.ImageCache;

import java.io.File;

public class TextEditorTemplate implements Miniature {
    private int templateId;
    private int packId;

    private static ImageCache templateThumbs;

    static {
        File cacheDir = ImageCache.getDiskCacheDir(AppContextProvider.getContext(), "txt_tmpl_thumbs");
        templateThumbs = ImageCache.open(AppContextProvider.getContext(), cacheDir, 10 * 1024 * 1024);
    }

    public TextEditorTemplate(int templateId, int packId) {
        this.templateId = templateId;
        this.packId = packId;
    }

    @Override
    public int getId() {
        return templateId;
    }

    @Override
    public int getPackId() {
        return packId;
    }

    @Override
    public String getPath() {
        return null;
    }

    static public Bitmap loadBitmap(String id) {
        if (templateThumbs != null)
            return templateThumbs.getBitmap(id);
        return null;
    }

    static public void cacheBitmap(String id, Bitmap bitmap) {
        // Only the first bitmap for an id is kept. The key omits packId, so equal ids across packs
        // share one thumbnail.
        if (templateThumbs != null && !templateThumbs.contains(id))
            templateThumbs.addBitmap(id, bitmap);
    }

    @Override
    public void saveToCache(Bitmap bitmap) {
        if (bitmap != null) {
            cacheBitmap(String.valueOf(templateId), bitmap);
        }
    }

    @Override
    public boolean isCached() {
        return templateThumbs != null && templateThumbs.contains(String.valueOf(templateId));
    }

    @Override
    public Bitmap getBitmap() {
        return loadBitmap(String.valueOf(templateId));
    }

}
