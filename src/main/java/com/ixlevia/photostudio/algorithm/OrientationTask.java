package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.ixlevia.photostudio.data.BitmapFiles;

import java.util.List;

/**
 * Operation 8: turns the image by the steps of an OrientationCookie, in order: 0 a quarter turn to
 * the left, 1 a quarter turn to the right, 10 a half turn. The image's size is the files' size,
 * which takes the turned size.
 */
public class OrientationTask extends PixelTask {

    private final BitmapFiles files;
    private final List<Integer> values;

    public OrientationTask(int[] pixels, BitmapFiles files, PixelCallback callback, List<Integer> values) {
        super(pixels, callback, files.getWidth(), files.getHeight());
        this.files = files;
        this.values = values;
    }

    /** The angle, in degrees clockwise, that the steps add up to. */
    public static int getAngle(List<Integer> values) {
        int angle = 0;
        for (int value : values) {
            if (value == 0) {
                angle -= 90;
            } else if (value == 1) {
                angle += 90;
            } else if (value == 10) {
                angle += 180;
            }
        }
        return (angle % 360 + 360) % 360;
    }

    @Override
    public void run() {
        try {
            int angle = getAngle(values);
            int width = imageWidth;
            int height = imageHeight;
            if (angle != 0) {
                Bitmap source = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                Matrix matrix = new Matrix();
                matrix.setRotate(angle);
                Bitmap turned = Bitmap.createBitmap(source, 0, 0, width, height, matrix, false);
                source.recycle();
                width = turned.getWidth();
                height = turned.getHeight();
                turned.getPixels(pixels, 0, width, 0, 0, width, height);
                turned.recycle();
            }
            files.setWidth(width);
            files.setHeight(height);
            if (callback != null) {
                callback.onAlgorithmFinished(pixels, width, height);
            }
        } catch (Throwable e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }
}
