/*
 * Shared camera constants: six filter codes, a zoom level table, and a check for API level 22
 * (LOLLIPOP_MR1) or later.
 */
package com.ixlevia.cameraplus.utils;

import android.os.Build;

public class CameraConstants {
    public final static String[] filterCodes = new String[] { "P1", "BW", "S1", "G1", "C1", "C2" };

    public final static float[] zoomLevels = new float[] {0, 1, 2, 3, 3, 3.5f, 4, 4.5f, 5, 5.5f, 6, 6.5f, 7, 8, 9, 10, 11, 13, 15};

    public static boolean isLollipopMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }
}
