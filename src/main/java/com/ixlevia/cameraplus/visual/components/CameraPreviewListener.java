package com.ixlevia.cameraplus.visual.components;

import com.ixlevia.cameraplus.utils.CameraUtils;

/**
 * Lets the preview owner react to size changes, enable state and reset.
 */
public interface CameraPreviewListener {
    void onPreviewSizeChanged(CameraUtils.PreferPreviewSize size);

    void setEnabledState(boolean enabled);

    void reset();
}
