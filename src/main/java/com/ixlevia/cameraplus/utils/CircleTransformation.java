package com.ixlevia.cameraplus.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Glide transformation that crops the image to its centred square, paints it as an anti-aliased
 * circle with a slightly blurred edge, and then draws a white ring around it.
 */
public class CircleTransformation extends BitmapTransformation {

    public CircleTransformation(Context context) {
        super();
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are ignored. The output side equals the input's shorter side.
        return cropToCircle(pool, toTransform);
    }

    @Override public void updateDiskCacheKey(MessageDigest messageDigest) { }

    public static Bitmap cropToCircle(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        int size = Math.min(source.getWidth(), source.getHeight());

        // The square is centred. For example, 400x300 gives size 300, x 50 and y 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);

        // The output bitmap comes from Glide's pool, not from a new allocation.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        BitmapShader shader = new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setMaskFilter(new BlurMaskFilter(1.5f, BlurMaskFilter.Blur.NORMAL));
        float r = size / 2f;
        // The fill radius is 5% of the side smaller than half the side. For size 300 that is r 150
        // and a fill radius of 135.
        canvas.drawCircle(r, r, r - size * 0.05f, paint);

        paint.setShader(null);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.05f);
        // For size 300 the stroke is 15 wide, centred on radius 135. It covers 127.5 to 142.5,
        // which hides the blurred edge of the fill.
        canvas.drawCircle(r, r, r - paint.getStrokeWidth(), paint);

        return result;
    }
}
