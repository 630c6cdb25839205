/*
 * Holds bitmaps by integer id; clear recycles each non-null bitmap not yet recycled, then empties
 * the map.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Bitmaps kept by id; clear() recycles them all.
 */
public class BitmapCache2 {

    protected HashMap<Integer, Bitmap> bitmaps = new HashMap<>();

    public void clear() {
        for (Bitmap bitmap : bitmaps.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        // Emptying the map after recycling leaves no recycled bitmap reachable by its id.
        bitmaps.clear();
    }
}
