package com.ixlevia.photostudio.visual.components;

import android.graphics.Bitmap;

/**
 * An editing layer over the photo: it says whether it changed anything, hands out its state as a
 * cookie and draws a cookie into the full-size photo.
 */
public interface Component {

    enum ComponentType {
        TEXT
    }

    boolean isModified();

    ComponentType getComponentType();

    Object getCookie();

    /** Draws cookie into bitmap; pixels is scratch space of bitmap's width x height. */
    void drawOnBitmap(Bitmap bitmap, int[] pixels, Object cookie);
}
