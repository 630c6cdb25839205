package com.ixlevia.cameraplus.visual;

/**
 * What the viewfinder asks of the camera screen that hosts it. The calls may come from the camera
 * thread.
 */
public interface CameraControl {
    void onFilterSelected(int filterId);

    void setFocusIndicatorVisible(boolean visible);

    void setSelectionColor(int color);

    void setOverlayColor(int argb);

    void showExposurePoint(int x, int y);

    /** level runs from 1 (no zoom) to 10 (the camera's largest zoom). */
    void setZoomLevel(int level);
}
