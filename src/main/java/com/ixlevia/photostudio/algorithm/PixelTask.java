package com.ixlevia.photostudio.algorithm;

/**
 * One step of work on an image held as ARGB pixels (rows of imageWidth). execute() runs it on its
 * own thread; run() reports to the callback.
 */
public abstract class PixelTask implements Runnable {

    protected int[] pixels;
    protected PixelCallback callback;
    protected int imageWidth;
    protected int imageHeight;

    public PixelTask(int[] pixels, PixelCallback callback, int width, int height) {
        this.pixels = pixels;
        this.callback = callback;
        this.imageWidth = width;
        this.imageHeight = height;
    }

    public void execute() {
        new Thread(this).start();
    }

    public int[] getPixels() {
        return pixels;
    }

    /** A cancelled task reports nothing more. */
    public void cancel() {
        callback = null;
    }

    /** Drops the references; the pixel array itself is left to whoever holds it. */
    public void release() {
        pixels = null;
        callback = null;
    }
}
