package com.ixlevia.photostudio.algorithm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.visual.components.SvgImageView;

import java.util.Vector;

/**
 * Operation 25: draws stickers into the image, each as its cookies place it. A sticker is a PNG
 * (from its uri, resource or file) or an SVG (from its resource or file). Positions, sizes and the
 * turn are relative to the image, so a sticker placed on the working photo lands at the same place
 * on the full-size one.
 */
public class SvgDrawTask extends PixelTask {

    private final Vector<SvgCookies> cookies;

    public SvgDrawTask(int[] pixels, PixelCallback callback, int width, int height, Vector<SvgCookies> cookies) {
        super(pixels, callback, width, height);
        this.cookies = cookies;
    }

    @Override
    public void run() {
        try {
            Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            for (SvgCookies sticker : cookies) {
                drawCookies(AppContextProvider.getContext(), bitmap, sticker);
            }
            bitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            bitmap.recycle();
            if (callback != null) {
                callback.onAlgorithmFinished(pixels, imageWidth, imageHeight);
            }
        } catch (Throwable e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * Draws one sticker into the (mutable) bitmap the way the sticker editor draws it: a PNG from
     * its uri, resource or file, or an SVG from its resource or file. A source that cannot be read
     * throws.
     */
    public static void drawCookies(Context context, Bitmap bitmap, SvgCookies cookies) {
        Canvas canvas = new Canvas(bitmap);
        if (cookies.isPng) {
            SvgImageView.drawCookies(context, canvas, cookies);
        } else if (cookies.getResId() > 0) {
            SvgImageView.drawResource(context, canvas, cookies.getResId(), cookies);
        } else {
            SvgImageView.drawSvgFile(canvas, cookies.getFilePath(), cookies);
        }
    }
}
