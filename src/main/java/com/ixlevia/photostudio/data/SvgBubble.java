/*
 * Describes a bubble item: where its text sits, as a point and an angle, plus a flipped flag. Its
 * preview lives in a 10 MB disk cache opened at class load. saveToCache, isCached and getBitmap
 * all key that preview by the bubble id alone, as a string.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.utils.ImageCache;

import java.io.File;

public class SvgBubble implements Miniature {
    /**
     * If opening the cache gave null, loads return null and stores are skipped.
     */
    private static ImageCache bubbleThumbs;
    private int packId;
    private int bubbleId;
    private int textX;
    private int textY;
    private int textAngle;
    private boolean flipped;

    static {
        File cacheDir = ImageCache.getDiskCacheDir(AppContextProvider.getContext(), "svg_bubble");
        bubbleThumbs = ImageCache.open(AppContextProvider.getContext(), cacheDir, 10 * 1024 * 1024);
    }

    /**
     * This constructor leaves flipped false.
     */
    public SvgBubble(int bubbleId, int packId, int textX, int textY, int textAngle) {
        this.flipped = false;
        this.bubbleId = bubbleId;
        this.packId = packId;
        this.textX = textX;
        this.textY = textY;
        this.textAngle = textAngle;
    }

    public SvgBubble(int bubbleId, int packId, int textX, int textY, int textAngle, boolean flipped) {
        this.flipped = false;
        this.bubbleId = bubbleId;
        this.packId = packId;
        this.textX = textX;
        this.textY = textY;
        this.textAngle = textAngle;
        this.flipped = flipped;
    }

  @Override
    public int getId() {
        return bubbleId;
    }

    @Override
    public int getPackId() {
        return packId;
    }

    @Override
    public String getPath() {
        return null;
    }
    public int getTextX() {
        return textX;
    }

    public int getTextY() {
        return textY;
    }

    public int getTextAngle() {
        return textAngle;
    }

    static public Bitmap loadBitmap(String id) {
        if (bubbleThumbs != null)
            return bubbleThumbs.getBitmap(id);
        return null;
    }


    static public void cacheBitmap(String id, Bitmap bitmap) {
        // Each key keeps the first bitmap stored. packId is not part of the key, so bubbles from
        // different packs with the same id share one thumbnail.
        if (bubbleThumbs != null && !bubbleThumbs.contains(id))
            bubbleThumbs.addBitmap(id, bitmap);
    }


    @Override
    public void saveToCache(Bitmap bitmap) {
        if (bitmap != null) {
            cacheBitmap(String.valueOf(bubbleId), bitmap);
        }
    }

    @Override
    public boolean isCached() {
        return bubbleThumbs != null && bubbleThumbs.contains(String.valueOf(bubbleId));
    }

    @Override
    public Bitmap getBitmap() {
        return loadBitmap(String.valueOf(bubbleId));
    }

    public boolean isFlipped() {
        return flipped;
    }
}
