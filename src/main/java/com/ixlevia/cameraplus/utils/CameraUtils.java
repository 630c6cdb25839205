/*
 * Answers camera questions through the application's camera2 service. hasFrontCamera scans the
 * camera ids for a front-facing lens, and PreferPreviewSize names the two preview ratios the
 * screen can ask for.
 */
package com.ixlevia.cameraplus.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.ixlevia.cameraplus.core.CameraApplication;

public class CameraUtils {

    /** The preview aspect ratio the screen asks for. */
    public enum PreferPreviewSize {
        RATIO_4_3, RATIO_16_9
    }

    public static boolean hasFrontCamera() {
        CameraManager manager = (CameraManager) CameraApplication.getInstance().getSystemService(Context.CAMERA_SERVICE);
        try {
            // A camera whose facing is unknown does not count. A CameraAccessException while
            // listing or reading ends the scan and gives false, so cameras after it are never
            // checked.
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    return true;
                }
            }
        } catch (CameraAccessException ignored) {
        }
        return false;
    }
}
