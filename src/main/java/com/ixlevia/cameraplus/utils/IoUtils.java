package com.ixlevia.cameraplus.utils;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /** Closes the stream or descriptor; null and failures are ignored. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
