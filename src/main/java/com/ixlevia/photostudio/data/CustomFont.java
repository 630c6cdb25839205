/*
 * Wraps a font as a Miniature, loaded either from an asset or file path or from a ready Typeface.
 * Fonts have no thumbnails, so the cache methods store nothing and return false or null. Favorites
 * are kept in app settings under "FAVORITE:" plus the font id, a prefix separate from the sticker
 * one, so a font and a sticker with the same numeric id do not clash.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.ixlevia.photostudio.app.AppContextProvider;

public class CustomFont implements Miniature {
    private int fontId;
	private int packId;
	private String fontPath;
	private Typeface typeface;
	private boolean fromAsset;
	private String fallbackName;
	private int sortOrder;

    public CustomFont(String fontPath, int fontId, int packId, boolean fromAsset) {
        this.fontId = fontId;
    	this.packId = packId;
    	this.fontPath = fontPath;
    	this.fromAsset = fromAsset;
    	// The typeface is built here, so constructing reads the asset or file at once; fromAsset
    	// picks which loader reads fontPath.
    	typeface = fromAsset ? Typeface.createFromAsset(AppContextProvider.getContext().getAssets(), fontPath) : Typeface.createFromFile(fontPath);
    }

    /**
     * Fonts built this way keep fontPath null and fromAsset false.
     */
    public CustomFont(Typeface typeface, int fontId, int packId) {
    	this.fontId = fontId;
    	this.packId = packId;
    	this.typeface = typeface;
    }

	@Override
	public int getId() {
		return fontId;
	}

	@Override
	public int getPackId() {
		return packId;
	}

	@Override
	public String getPath() {
		return fontPath;
	}

	@Override
	public void saveToCache(Bitmap bitmap) {}

	@Override
	public boolean isCached() {
		return false;
	}

	@Override
	public Bitmap getBitmap() {
		return null;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public String getFallbackName() {
		return fallbackName;
	}

    public boolean isFromAsset() {
        return fromAsset;
    }

    public void addToFavorites() {
        AppContextProvider.getSettings().setValue("FAVORITE:" + getId(), "1");
    }

    public void removeFromFavorites() {
        AppContextProvider.getSettings().setValue("FAVORITE:" + getId(), "0");
    }

    public boolean isFavorite() {
        return AppContextProvider.getSettings().getBoolean("FAVORITE:" + getId(), "");
    }
}
