package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import com.ixlevia.lib.R;

/**
 * Bitmap helpers of the editors (not the camera's cameraplus.utils.BitmapUtils).
 */
public class BitmapUtils {

    /** A mutable ARGB_8888 copy. */
    public static Bitmap copy(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public static Bitmap createCopy(Bitmap bitmap) {
        return copy(bitmap);
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static Bitmap decodeResource(Resources res, int resId) {
        return BitmapFactory.decodeResource(res, resId);
    }

    /** scaled: scaled to the screen density, as resources normally are. */
    public static Bitmap loadBitmap(Resources res, int resId, boolean scaled) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = scaled;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /** The resource as a drawable; a bitmap resource is decoded as loadBitmap does. */
    public static Drawable loadResource(Resources res, int resId, boolean scaled) {
        Bitmap bitmap = loadBitmap(res, resId, scaled);
        return bitmap != null ? new BitmapDrawable(res, bitmap) : res.getDrawable(resId, null);
    }

    public static Drawable loadDrawable(Resources res, int resId, boolean scaled) {
        return loadResource(res, resId, scaled);
    }

    /** The handle drawn on the corners of a selected sticker. */
    public static Bitmap decodeAnchor(Resources res) {
        return loadBitmap(res, R.drawable.anchor, true);
    }

    /** The handle drawn on the corners of a selected text. */
    public static Bitmap loadCornerBitmap(Resources res) {
        return decodeAnchor(res);
    }

    /** Shown while a pack picture loads. */
    public static Drawable createPlaceholder(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * The bitmap itself when it fits the screen's longer side (or is null), else a copy scaled down to it.
     */
    public static Bitmap scaleForDisplay(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int max = Math.max(metrics.widthPixels, metrics.heightPixels);
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= max) {
            return bitmap;
        }
        float scale = max / (float) side;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }
}
