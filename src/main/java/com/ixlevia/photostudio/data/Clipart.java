/*
 * Describes one sticker, either a file from a downloaded pack or a built-in raw resource, and
 * gives it a thumbnail in a disk cache shared by every Clipart. saveToCache, isCached and
 * getBitmap all store and fetch under the sticker id as a string, so they meet on that one key.
 * Favorite state is written to app settings under "FAVORITE_STICKER" plus the id, and the same
 * change is passed to ArtPackManager's favorites.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.ArtPackManager;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.ImageCache;

import java.io.File;

public class Clipart implements Miniature {
    private int stickerId;
    private int packId;
    private int resourceId;
    private int sortOrder;
    private String title;
    private String fileName;
    private boolean png;

    /**
     * Opened once at class load; if it is null, loadBitmap returns null and cacheBitmap stores
     * nothing.
     */
    private static ImageCache imageCache;

    static {
        // AppContextProvider must already hold a context when this class is first touched, since
        // the 15 MB cache is opened here.
        File cacheDir = ImageCache.getDiskCacheDir(AppContextProvider.getContext(), "stickers_preview_v6");
        imageCache = ImageCache.open(AppContextProvider.getContext(), cacheDir, 15 * 1024 * 1024);
    }

    public Clipart(int stickerId, String fileName, String title, int packId, int sortOrder) {
        this.stickerId = stickerId;
        resourceId = 0;
        this.packId = packId;
        this.title = title;
        this.sortOrder = sortOrder;
        setFileName(fileName);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        // Case-sensitive suffix test: "heart.png" gives true, while "heart.PNG", "heart.webp" and
        // null give false. A later setPng call overrides the flag until setFileName runs again.
        png = fileName != null && fileName.endsWith("png");
    }

    /**
     * Built-in constructor: packId is 0, fileName is null and png keeps its default of false.
     */
    public Clipart(int stickerId, int resourceId, String title, int sortOrder) {
        this.stickerId = stickerId;
        this.packId = 0;
        this.resourceId = resourceId;
        this.title = title;
        this.fileName = null;
        this.sortOrder = sortOrder;
    }

    @Override
    public int getId() {
        return stickerId;
    }

    @Override
    public int getPackId() {
        return packId;
    }

    @Override
    public String getPath() {
        return fileName;
    }

    /** The raw resource of a built-in clipart (the 4-argument constructor), else 0. */
    public int getResourceId() {
        return resourceId;
    }

    public String getFullPath() {
        // Ids 110000 to 110099 return fileName as given. Any other id, such as 5, gets the app
        // data directory prefixed, or an empty string if that lookup throws.
        if (stickerId >= 110000 && stickerId <= 110099) {
            return fileName;
        }

        try {
            return FileIOTools.getDataDir(AppContextProvider.getContext()) + fileName;
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isPng() {
        return png;
    }

    public void setPng(boolean png) {
        this.png = png;
    }

    static public Bitmap loadBitmap(String fileName) {
        if (imageCache != null) {
            return imageCache.getBitmap(fileName);
        }

        return null;
    }

    static public void cacheBitmap(String fileName, Bitmap bitmap) {
        // The first bitmap stored under a key wins; a later call with the same key is dropped
        // rather than replacing it.
        if (imageCache != null && !imageCache.contains(fileName)) {
            imageCache.addBitmap(fileName, bitmap);
        }
    }

    @Override
    public void saveToCache(Bitmap bitmap) {
        if (bitmap != null) {
            cacheBitmap(String.valueOf(stickerId), bitmap);
        }
    }

    @Override
    public boolean isCached() {
        return imageCache != null && imageCache.contains(String.valueOf(stickerId));
    }

    @Override
    public Bitmap getBitmap() {
        return loadBitmap(String.valueOf(stickerId));
    }
    
    public int getSortOrder() {
		return sortOrder;
	}

    public void addToFavorites() {
        AppContextProvider.getSettings().setValue("FAVORITE_STICKER" + getId(), "1");
        ArtPackManager.getInstance().addFavorite(this);
    }

    public void removeFromFavorites() {
        AppContextProvider.getSettings().setValue("FAVORITE_STICKER" + getId(), "0");
        ArtPackManager.getInstance().removeFavorite(this);
    }

    public boolean isFavorite() {
        // Reads only the settings key; ArtPackManager's favorites are not consulted.
        return AppContextProvider.getSettings().getBoolean("FAVORITE_STICKER" + getId(), "");
    }

}
