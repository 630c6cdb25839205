package com.ixlevia.cameraplus.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the camera's media files go.
 */
public class MediaPaths {

    /** DCIM/Camera, beside the photos; created when missing. */
    public static File getVideoDirectory(Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        return dir;
    }
}
