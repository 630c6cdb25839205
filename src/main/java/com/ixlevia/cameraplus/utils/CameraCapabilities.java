package com.ixlevia.cameraplus.utils;

import android.os.Build;

/**
 * Which camera API the camera screen drives.
 */
public class CameraCapabilities {

    /** The camera2 viewfinder is used from Lollipop on, where the camera2 API exists. */
    public static boolean isCamera2Active() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
