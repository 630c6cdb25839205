/*
 * Contract for pickable items: an id, pack id, optional path and cached thumbnail.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

public interface Miniature {
    int getId();
    int getPackId();
    String getPath();
    void saveToCache(Bitmap bitmap);
    boolean isCached();
    Bitmap getBitmap();
}
