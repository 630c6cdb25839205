/*
 * Drives the camera screen's buttons and view-finder calls under Robolectric and checks the
 * Camera2 requests they produce, as captured by the RecordingSession shadow in its static
 * repeating and captures lists. Each test starts from a fresh activity with the back camera active
 * and a front camera added beside it, and reads per-camera settings straight from the shared
 * SettingsStore. The latest repeating request stands for the live preview, while the last one-shot
 * capture holds a tap's trigger or the still shot. Camera work runs on the session's own thread,
 * so tests call HostCamera.idle or waitFor before reading its results.
 */
package com.ixlevia.cameraplus.visual;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.widget.ImageView;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.visual.components.Camera2ViewFinder;
import com.ixlevia.cameraplus.visual.components.CameraSession;
import com.ixlevia.gv.R;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // The recorded lists are static and outlive each test, so they are emptied before the
        // activity starts; otherwise lastRepeating could return a request left by an earlier test.
        RecordingSession.repeating.clear();
        RecordingSession.captures.clear();
        // a phone's two cameras; the back one is active
        HostCamera.addCamera(RuntimeEnvironment.getApplication(), "1", CameraMetadata.LENS_FACING_FRONT);
        // The front camera with id "1" is added before the activity starts, so it is there to
        // switch to and to keep its own settings.
        activity = CameraActivityTest.startCamera();
        viewFinder = activity.findViewById(R.id.viewfinder);
        prefs = CameraApplication.getInstance().getPhotoStudioPrefs();
    }

    @Test
    public void flashButtonCyclesOffAutoOnPerCameraAndOnKeepsTheTorchForTheShot() {
        assertEquals(CameraActivity.FlashMode.OFF, viewFinder.getFlashMode());
        // One click from OFF stores "1" under the back camera's key; a second click reaches ON,
        // and a third wraps back to OFF with "0".
        activity.findViewById(R.id.flash_button).performClick();
        assertEquals("1", prefs.getString("FLASH_MODE2"));
        activity.findViewById(R.id.flash_button).performClick();
        assertEquals(CameraActivity.FlashMode.ON, viewFinder.getFlashMode());
        // the front camera keeps its own mode
        prefs.putString("ACTIVE_CAMERA", "1");
        assertEquals(CameraActivity.FlashMode.OFF, viewFinder.getFlashMode());
        prefs.putString("ACTIVE_CAMERA", "0");

        // With ON selected, the shot leaves the preview's flash in torch mode while auto-exposure
        // stays plainly on.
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
        // The sensor area the crop regions are measured against; level 0 must return exactly this
        // rectangle.
        Rect sensor = new Rect(0, 0, 2048, 1536);
        viewFinder.setCameraZoomLevel(4);
        // Level 4 is a 4x crop around the centre: 2048 / 4 = 512 wide, starting at (2048 - 512) /
        // 2 = 768, and 1536 / 4 = 384 high, starting at (1536 - 384) / 2 = 576.
        assertEquals(new Rect(768, 576, 1280, 960), RecordingSession.lastRepeating().get(CaptureRequest.SCALER_CROP_REGION));
        viewFinder.setCameraZoomLevel(1);
        Rect crop = RecordingSession.lastRepeating().get(CaptureRequest.SCALER_CROP_REGION);
        // An intermediate level only has to lie strictly between no zoom and the 512-wide maximum,
        // centred like the others.
        assertTrue(crop.toString(), sensor.contains(crop) && crop.width() > 512 && crop.width() < 2048);
        assertEquals(sensor.centerX(), crop.centerX());
        assertEquals(sensor.centerY(), crop.centerY());
        viewFinder.setCameraZoomLevel(0);
        assertEquals(sensor, RecordingSession.lastRepeating().get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void focusModeTapAndExposureMeteringReachTheRequests() {
        activity.findViewById(R.id.focus_button).performClick();
        // The focus mode reaches the request from the camera thread, so that thread is drained
        // first.
        HostCamera.idle();
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) RecordingSession.lastRepeating().get(CaptureRequest.CONTROL_AF_MODE));

        viewFinder.setFocusPoint(360, 640);
        // A tap is sent as a one-shot capture, not in the repeating preview, so the trigger is
        // read from the captures list.
        CaptureRequest trigger = RecordingSession.captures.get(RecordingSession.captures.size() - 1);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) trigger.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(1, trigger.get(CaptureRequest.CONTROL_AF_REGIONS).length);

        viewFinder.setExposure(0);
        // The preferences keep index 0, while the request carries the compensation value 6 derived
        // from it.
        assertEquals(6, (int) RecordingSession.lastRepeating().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals(0, prefs.getInt("EXPOSURE_INDEX2"));
    }

    @Test
    public void aTapTriggersFocusAndExposureOnceNotInLaterPreviewFrames() {
        viewFinder.setFocusPoint(360, 640);
        viewFinder.setExposure(1);
        // Both triggers must be back to idle in the preview that follows a tap, or every preview
        // frame would restart focus and metering.
        CaptureRequest preview = RecordingSession.lastRepeating();
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) preview.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE, (int) preview.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
    }

    @Test
    public void theCameraIsOpenAfterAResumeAndClosedAfterAPauseHoweverLateItAnswers() {
        // the camera thread is busy, so the camera answers only after both calls
        CountDownLatch busy = holdCameraThread();
        // Both calls queue behind the blocked task; releasing it lets them run in order, and the
        // later start must win.
        viewFinder.stopPreview();
        viewFinder.startPreview();
        busy.countDown();
        HostCamera.idle();
        assertTrue(CameraSession.getInstance().isOpened());

        busy = holdCameraThread();
        // Reversed, the later stop must win: the camera ends closed even though its open answer
        // arrives late.
        viewFinder.startPreview();
        viewFinder.stopPreview();
        busy.countDown();
        HostCamera.idle();
        assertFalse(CameraSession.getInstance().isOpened());
    }

    /**
     * Blocks the camera thread until the returned latch is counted down; a caller that never
     * counts down leaves every later camera task waiting. An interrupt just ends the blocking task
     * early.
     */
    private static CountDownLatch holdCameraThread() {
        final CountDownLatch busy = new CountDownLatch(1);
        CameraSession.getInstance().runOnCameraThread(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        return busy;
    }

    @Test
    public void switchOpensTheFrontCameraWhoseShotTakesTheFrontFlashFocusAndSize() throws Exception {
        // back: flash on, continuous focus, normal size (1600 x 1200); front: flash off, macro, small (1280 x 960)
        prefs.putString("FLASH_MODE2", "2");
        prefs.putString("FLASH_MODE_FRONT2", "0");
        prefs.putString("FOCUS_MODE_FRONT", "2");
        prefs.putString("FRONT_CAMERA_IMAGE_SIZE2", "0");
        // Switching opens device "1" on the camera thread, and idle waits for that before the id
        // is read.
        activity.findViewById(R.id.switch_camera_button).performClick();
        HostCamera.idle();
        assertEquals("1", CameraSession.getInstance().getCameraDevice().getId());

        final ImageView lastPhoto = activity.findViewById(R.id.last_photo);
        activity.findViewById(R.id.shutter_button).performClick();
        HostCamera.waitFor("the shot is saved", () -> lastPhoto.getDrawable() != null);
        // Once the photo is saved the still request is the last capture; it must use the front
        // camera's macro focus and leave flash mode unset for its flash off.
        CaptureRequest still = RecordingSession.captures.get(RecordingSession.captures.size() - 1);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_MACRO, (int) still.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(null, still.get(CaptureRequest.FLASH_MODE));
        // SELECTED_PATH names the file just saved; its 960-pixel height is the front camera's
        // small size.
        Bitmap saved = BitmapFactory.decodeFile(prefs.getString("SELECTED_PATH", ""));
        assertEquals(960, saved.getHeight());
        // the front camera's picture is mirrored, as its preview is: the sun is up on the right
        int sun = saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 4);
        assertTrue(Color.red(sun) > 200 && Color.blue(sun) < 100);
    }
}
