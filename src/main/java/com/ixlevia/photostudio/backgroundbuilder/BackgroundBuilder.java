package com.ixlevia.photostudio.backgroundbuilder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.Layout;

/**
 * Paints gradients for text fills and outlines: the gradient's colours run from the top to the
 * bottom, so every line drawn with its own copy of the bitmap gets the whole gradient.
 */
public class BackgroundBuilder {

    /**
     * A width x height bitmap filled with the gradient. reuse, when it has that size and is
     * mutable, is painted over instead of allocating a new bitmap.
     */
    public static Bitmap createBackgroundForGradient(int width, int height, GradientEnum gradient, Bitmap reuse) {
        width = Math.max(width, 1);
        height = Math.max(height, 1);
        Bitmap bitmap = reuse != null && reuse.isMutable() && !reuse.isRecycled()
                && reuse.getWidth() == width && reuse.getHeight() == height
                ? reuse : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, height, gradient.getColors(), gradient.getPositions(), Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawRect(0, 0, width, height, paint);
        return bitmap;
    }

    /** The gradient spread over the layout's height, for text drawn along a path. */
    public static Shader createTextShader(Layout layout, int[] colors, float[] positions) {
        return new LinearGradient(0, 0, 0, Math.max(layout.getHeight(), 1), colors, positions, Shader.TileMode.CLAMP);
    }
}
