/*
 * Declares everything the camera screen calls on a camera implementation, so screen code depends
 * only on this type. Collaborators (the preview listener, the original-preview view, the histogram
 * view and the exposure listener) are handed in through setters and held by the implementation.
 * Filter values have one setter each, with saving and refreshing the preview filter as separate
 * calls. How these calls must be ordered, and what each int or boolean means, is up to the
 * implementation.
 */
package com.ixlevia.cameraplus.visual.components;

import android.hardware.Camera;
import android.view.MotionEvent;

import com.ixlevia.cameraplus.AdjustableFilter;
import com.ixlevia.cameraplus.algorithms.PhotoCallback;
import com.ixlevia.cameraplus.utils.CameraUtils;
import com.ixlevia.cameraplus.video.VideoRecorder;
import com.ixlevia.cameraplus.visual.CameraActivity;

/**
 * Operations the camera screen uses: camera switching and preview lifecycle, filters, capture,
 * recording, exposure, flash, zoom, and attaching helper views.
 */
public interface CameraController {

	void setCameraListener(CameraPreviewListener listener);

	void setCameraOriginalPreview(CameraOriginalPreview cameraOriginalPreview);

	void switchCamera();

	CameraUtils.PreferPreviewSize getPreferPreviewSize();

	int getOrientation();

	void setPreviewEnabled(boolean value);

	boolean isPreviewEnabled();

	void setFilterById(int imageFilterId);

	void setFilterLevel(int value);

	void setFilterHighlights(int value);

	void setFilterMiddleTones(int value);

	void setFilterShadows(int value);

	void setFilterBrightness(int value);

	void setFilterContrast(int value);

	void saveFilterSettings(int filterId);

	void updatePreviewFilter();

	int getSavedFilterId();

	AdjustableFilter getCurrentFilter();

	boolean isFocused();

	boolean isRecording();

	boolean isFrontCamera();

	boolean handleTouch(MotionEvent event);

	void takePicture(Camera.ShutterCallback shutterCallback, PhotoCallback photoCallback, int af, int portrait, boolean persistentAf1, boolean persistentAf2);

	void takePictureFromPreview(PhotoCallback photoCallback);

	void startVideoRecording(VideoRecorder.RecordingListener listener);

	void stopVideoRecording(PhotoCallback photoCallback);

	void startPreview();

	void stopPreview();

	void restorePreview();

	void releaseCamera();

	void updateTransform();

	void setExposure(int index);

	int getExposureIndex();

	void setExposureChangeListener(CameraViewfinder.ExposureListener listener);

	boolean isFlashSupported();

	void setFlashEnabled(boolean enabled);

	CameraActivity.FlashMode getFlashMode();

	void switchFlashMode();

	/**
	 * Takes the mode as a parameter rather than reading the current one, so a caller can get the
	 * icon for any mode, not only the active one.
	 */
	int getFlashIcon(CameraActivity.FlashMode flashMode);

	int getLeftPadding();

	int getWidth();

	int getHeight();

	boolean supportsHistogram();

	void setHistogramVisible(boolean visible);

	void setHistogramView(HistogramView histogramView);

	double[] getGpsCoordinates();
}
