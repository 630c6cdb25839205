package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.data.BitmapFiles;
import com.ixlevia.photostudio.utils.IntArrayPool;

/**
 * Operation 7: scales the image to newWidth x newHeight. Without pixels the photo is decoded from
 * its file straight at the new size. The files take the new size.
 */
public class ResizeTask extends PixelTask {

    private final BitmapFiles files;
    private final int newWidth;
    private final int newHeight;

    public ResizeTask(int[] pixels, BitmapFiles files, PixelCallback callback, int width, int height,
                      int newWidth, int newHeight) {
        super(pixels, callback, width, height);
        this.files = files;
        this.newWidth = newWidth;
        this.newHeight = newHeight;
    }

    /**
     * Scales the width x height image in pixels to newWidth x newHeight. The result is written
     * back into pixels when it fits there (a smaller size), else into a new array; either is
     * returned.
     */
    public static int[] resizePixels(int[] pixels, int width, int height, int newWidth, int newHeight) {
        Bitmap source = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        Bitmap scaled = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
        if (scaled != source) {
            source.recycle();
        }
        int[] result = pixels.length >= newWidth * newHeight ? pixels : new int[newWidth * newHeight];
        scaled.getPixels(result, 0, newWidth, 0, 0, newWidth, newHeight);
        scaled.recycle();
        return result;
    }

    @Override
    public void run() {
        try {
            int[] result;
            if (pixels == null) {
                Bitmap bitmap = files.loadBitmap(newWidth, newHeight);
                result = IntArrayPool.allocateIntArray(newWidth * newHeight);
                bitmap.getPixels(result, 0, newWidth, 0, 0, newWidth, newHeight);
                bitmap.recycle();
            } else {
                result = resizePixels(pixels, imageWidth, imageHeight, newWidth, newHeight);
            }
            files.setWidth(newWidth);
            files.setHeight(newHeight);
            pixels = result;
            if (callback != null) {
                callback.onAlgorithmFinished(result, newWidth, newHeight);
            }
        } catch (Throwable e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }
}
