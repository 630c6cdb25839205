/*
 * Receives the processed bitmap and then the saved path from CaptureProcessor.
 */
package com.ixlevia.cameraplus.algorithms;

import android.graphics.Bitmap;

public interface ProcessingCallback {
	void onImageCaptured(Bitmap capture, boolean mirror, boolean saved, boolean single);
	void onPhotoSaved(String path);
	void onCollageTimerChanged();
}
