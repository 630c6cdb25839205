package com.ixlevia.cameraplus.visual.components;

import android.hardware.Camera;

import com.ixlevia.cameraplus.AdjustableFilter;
import com.ixlevia.cameraplus.algorithms.Algorithm;
import com.ixlevia.cameraplus.camera.settings.CameraSettings;
import com.ixlevia.cameraplus.utils.CameraUtils;
import com.ixlevia.cameraplus.visual.CameraActivity;

/**
 * Operations the camera screen uses: camera switching and lifecycle, filters and algorithms,
 * capture, exposure, flash, zoom, and attaching helper views.
 */
public interface CameraController {

	void setCameraListener(CameraPreviewListener listener);

	void setCameraOriginalPreview(CameraOriginalPreview cameraOriginalPreview);

	void switchCamera();

	CameraUtils.PreferPreviewSize getPreferPreviewSize();

	int getOrientation();

	void setGridVisible(boolean value);

	void setPreviewEnabled(boolean value);

	void setAlgorithm(Algorithm algorithm);

	void removeAlgorithm(Algorithm algorithm);

	void resetFilter();

	void setFilterById(int imageFilterId);

	/**
	 * Adjustments for the current filter, each taking a single int value.
	 */
	void setFilterLevel(int value);

	void setFilterHighlights(int value);

	void setFilterMiddleTones(int value);

	void setFilterShadows(int value);

	void setFilterBrightness(int value);

	void setFilterContrast(int value);

	boolean isReady();

	boolean isFocused();

	boolean isRecording();

	void takePicture(Camera.ShutterCallback shutterCallback, Algorithm processor, int orientation, int samplesize, boolean postProcessingEnabled, boolean flip);
	
	/**
	 * Preview and camera lifecycle calls.
	 */
	void startPreview();

	void stopPreview();

	void releaseCamera();

	void setExposure(int index);

	int getExposureIndex();

	boolean hasFlash();

	void setFlashEnabled(boolean enabled);

	CameraActivity.FlashMode getFlashMode();

	/**
	 * Attach listeners and views that follow the camera state.
	 */
	void setExposureChangeListener(CameraViewfinder.ExposureChangeListener listener);

	int getLeftPadding();

	int getWidth();

	int getHeight();

	int getZoomIndex(int zoomIndex);

	void setZoom(int index);

	boolean isBusy();

	int getFlashModeIndex(CameraActivity.FlashMode flashMode);

	void setHistogramView(HistogramView histogramView);

	int getSavedFilterId();

	AdjustableFilter getCurrentFilter();

	void pausePreview();

	double[] getGpsCoordinates();

    void lockExposure();

	void applySettings(CameraSettings settings);
}
