package com.ixlevia.photostudio.algorithm;

/**
 * Receives the result of a PixelTask: the processed pixels with their size, or the error.
 */
public interface PixelCallback {

    void onAlgorithmFinished(int[] pixels, int width, int height);

    void onError(Throwable e);
}
