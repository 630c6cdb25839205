package com.ixlevia.cameraplus.visual;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.visual.components.Camera2ViewFinder;
import com.ixlevia.gv.R;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What the camera screen's controls send to the camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = RecordingSession.class)
public class CameraRequestsTest {
    private CameraActivity activity;
    private Camera2ViewFinder viewFinder;
    private SettingsStore prefs;

    @Before
    public void start() {
        RecordingSession.repeating.clear();
        RecordingSession.captures.clear();
        activity = CameraActivityTest.startCamera();
        viewFinder = activity.findViewById(R.id.viewfinder);
        prefs = CameraApplication.getInstance().getPhotoStudioPrefs();
    }

    @Test
    public void flashButtonCyclesOffAutoOnPerCameraAndOnKeepsTheTorchForTheShot() {
        assertEquals(CameraActivity.FlashMode.OFF, viewFinder.getFlashMode());
        activity.findViewById(R.id.flash_button).performClick();
        assertEquals("1", prefs.getString("FLASH_MODE2"));
        activity.findViewById(R.id.flash_button).performClick();
        assertEquals(CameraActivity.FlashMode.ON, viewFinder.getFlashMode());
        // the front camera keeps its own mode
        prefs.putString("ACTIVE_CAMERA", "1");
        assertEquals(CameraActivity.FlashMode.OFF, viewFinder.getFlashMode());
        prefs.putString("ACTIVE_CAMERA", "0");

        activity.findViewById(R.id.shutter_button).performClick();
        CaptureRequest preview = RecordingSession.lastRepeating();
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) preview.get(CaptureRequest.FLASH_MODE));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) preview.get(CaptureRequest.CONTROL_AE_MODE));

        activity.findViewById(R.id.flash_button).performClick();
        assertEquals("0", prefs.getString("FLASH_MODE2"));
        assertEquals(CameraActivity.FlashMode.OFF, viewFinder.getFlashMode());
    }

    @Test
    public void zoomCropsTheSensorCentreDownToItsMaximumDigitalZoom() {
        Rect sensor = new Rect(0, 0, 2048, 1536);
        viewFinder.setCameraZoomLevel(4);
        assertEquals(new Rect(768, 576, 1280, 960), RecordingSession.lastRepeating().get(CaptureRequest.SCALER_CROP_REGION));
        viewFinder.setCameraZoomLevel(1);
        Rect crop = RecordingSession.lastRepeating().get(CaptureRequest.SCALER_CROP_REGION);
        assertTrue(crop.toString(), sensor.contains(crop) && crop.width() > 512 && crop.width() < 2048);
        assertEquals(sensor.centerX(), crop.centerX());
        assertEquals(sensor.centerY(), crop.centerY());
        viewFinder.setCameraZoomLevel(0);
        assertEquals(sensor, RecordingSession.lastRepeating().get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void focusModeTapAndExposureMeteringReachTheRequests() {
        activity.findViewById(R.id.focus_button).performClick();
        HostCamera.idle();
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) RecordingSession.lastRepeating().get(CaptureRequest.CONTROL_AF_MODE));

        viewFinder.setFocusPoint(360, 640);
        CaptureRequest trigger = RecordingSession.captures.get(RecordingSession.captures.size() - 1);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) trigger.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(1, trigger.get(CaptureRequest.CONTROL_AF_REGIONS).length);

        viewFinder.setExposure(0);
        assertEquals(6, (int) RecordingSession.lastRepeating().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals(0, prefs.getInt("EXPOSURE_INDEX2"));
    }
}
