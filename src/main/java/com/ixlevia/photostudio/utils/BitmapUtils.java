package com.ixlevia.photostudio.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmaps decoded from the app's drawable resources.
 */
public class BitmapUtils {

    /**
     * With scaled, the image is resized for the screen's density; otherwise it keeps its pixel size.
     */
    public static Bitmap loadBitmap(Resources res, int resId, boolean scaled) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = scaled;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap decodeResource(Resources res, int resId) {
        return loadBitmap(res, resId, true);
    }
}
