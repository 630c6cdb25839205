package com.ixlevia.cameraplus.visual.components;

import com.ixlevia.cameraplus.utils.CameraUtils;

/**
 * Lets the preview owner react to the preview's aspect ratio, camera errors and the camera start.
 */
public interface CameraPreviewListener {
    void onPreferPreviewSizeChanged(CameraUtils.PreferPreviewSize size);

    void onCameraError(boolean error);

    void onCameraStarted();
}
