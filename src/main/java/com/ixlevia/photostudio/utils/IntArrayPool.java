package com.ixlevia.photostudio.utils;

/**
 * Keeps one pixel buffer so that a run of image operations reuses it instead of allocating a
 * full-size array each time.
 */
public class IntArrayPool {

    private static int[] buffer;

    /**
     * The kept buffer when it is large enough, else a new one (then kept). Null when the memory
     * for it cannot be had.
     */
    public static synchronized int[] allocateIntArray(int size) {
        if (buffer == null || buffer.length < size) {
            buffer = null;
            try {
                buffer = new int[size];
            } catch (OutOfMemoryError e) {
                return null;
            }
        }
        return buffer;
    }

    public static synchronized void clearBuffer() {
        buffer = null;
    }
}
