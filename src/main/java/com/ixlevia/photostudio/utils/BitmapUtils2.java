package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextPaint;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.TransformState;

/**
 * More bitmap and drawable helpers: decode options, turns, watermark, tag backgrounds.
 */
public class BitmapUtils2 {

    /** Options whose sample size brings the image near width x height, never below it. */
    private static BitmapFactory.Options sampled(BitmapFactory.Options bounds, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        while (width > 0 && height > 0
                && bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        return options;
    }

    public static BitmapFactory.Options getResourceDecodeOptions(int resId, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(AppContextProvider.getContext().getResources(), resId, bounds);
        return sampled(bounds, width, height);
    }

    public static BitmapFactory.Options getFileDecodeOptions(String path, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return sampled(bounds, width, height);
    }

    /** The bitmap turned clockwise by angle degrees; the bitmap itself for no turn. */
    public static Bitmap rotate(Bitmap bitmap, float angle) {
        if (bitmap == null || angle % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap transform(Bitmap bitmap, TransformState state) {
        return rotate(bitmap, state.getRotation());
    }

    /**
     * The icon and the text in the bottom-right corner of the area left..bottom, a margin of a
     * twentieth of the text size from its edges. textBounds holds the measured text.
     */
    public static void drawWatermark(Canvas canvas, Bitmap icon, String text, TextPaint paint, Rect textBounds,
                                     int left, int top, int right, int bottom) {
        int margin = Math.max(1, (int) paint.getTextSize() / 20) * 2;
        float textX = right - margin - textBounds.width();
        float baseline = bottom - margin - textBounds.bottom;
        paint.setColor(Color.WHITE);
        paint.setAlpha(160);
        canvas.drawText(text, textX - textBounds.left, baseline, paint);
        canvas.drawBitmap(icon, textX - margin - icon.getWidth(), bottom - margin - icon.getHeight(), paint);
        paint.setAlpha(255);
    }

    /** A rounded rect of the colour over a darker copy moved by dx, dy. */
    public static Drawable createShadowDrawable(int radius, int color, int dx, int dy) {
        GradientDrawable shadow = new GradientDrawable();
        shadow.setCornerRadius(radius);
        shadow.setColor(0x40000000);
        GradientDrawable face = new GradientDrawable();
        face.setCornerRadius(radius);
        face.setColor(color);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{shadow, face});
        layers.setLayerInset(0, Math.max(dx, 0), Math.max(dy, 0), Math.max(-dx, 0), Math.max(-dy, 0));
        layers.setLayerInset(1, Math.max(-dx, 0), Math.max(-dy, 0), Math.max(dx, 0), Math.max(dy, 0));
        return layers;
    }

    /** pressed while pressed or selected, normal otherwise. */
    public static Drawable createSelector(Drawable pressed, Drawable normal) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, pressed);
        selector.addState(new int[]{android.R.attr.state_selected}, pressed);
        selector.addState(new int[0], normal);
        return selector;
    }
}
