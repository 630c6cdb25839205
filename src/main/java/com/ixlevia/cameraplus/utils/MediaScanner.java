package com.ixlevia.cameraplus.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Asks the system media scanner to add a new file to the media store.
 */
public class MediaScanner {
    private final Context context;

    public MediaScanner(Context context) {
        this.context = context.getApplicationContext();
    }

    public void scanFile(String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
