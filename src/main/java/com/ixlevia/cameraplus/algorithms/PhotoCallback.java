package com.ixlevia.cameraplus.algorithms;

import android.graphics.Bitmap;

/**
 * Receives what the viewfinder captured: a still picture, already filtered, rotated and flipped,
 * or the path of a recorded video.
 */
public interface PhotoCallback {
    void onPhotoTaken(Bitmap bitmap, boolean mirror, boolean fromPreview, boolean collage);

    void onVideoSaved(String path);
}
