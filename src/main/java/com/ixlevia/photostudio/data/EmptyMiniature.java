/*
 * A placeholder Miniature with no image or path: it never caches, and it returns null for its
 * bitmap. Equality and hashing use the id and packId.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

public class EmptyMiniature implements Miniature {
    private int miniatureId;
    private int packId;

    /**
     * packId defaults to 0, so new EmptyMiniature(5) equals new EmptyMiniature(5, 0).
     */
    public EmptyMiniature(int miniatureId) {
        this.miniatureId = miniatureId;
    }

    public EmptyMiniature(int miniatureId, int packId) {
        this.miniatureId = miniatureId;
        this.packId = packId;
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

    @Override
    public int getId() {
        return miniatureId;
    }

    @Override
    public int getPackId() {
        return packId;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EmptyMiniature that = (EmptyMiniature) o;
        if (this.getId() != that.getId()) return false;
        return packId == that.packId;
    }

    @Override
    public int hashCode() {
        // Example: id 5 and packId 2 give 31 * 5 + 2 = 157.
        int result = getId();
        result = 31 * result + packId;
        return result;
    }
}
