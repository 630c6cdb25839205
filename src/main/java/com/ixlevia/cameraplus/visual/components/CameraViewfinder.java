package com.ixlevia.cameraplus.visual.components;

/**
 * What the camera screens share beside the camera2 viewfinder.
 */
public class CameraViewfinder {

    /** The camera exists but cannot be connected to, e.g. another app holds it. */
    public static class CantConnectCamera extends Exception {
        public CantConnectCamera() {
        }

        public CantConnectCamera(Throwable cause) {
            super(cause);
        }
    }
}
