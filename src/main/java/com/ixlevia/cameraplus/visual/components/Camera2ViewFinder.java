/*
 * Runs a Camera2 viewfinder on a TextureView. The shared CameraSession opens the camera, preview
 * frames are drawn through a PreviewRenderer and a FilterRenderer, and still photos or video are
 * captured with the chosen filter applied. When the surface texture becomes available, the
 * listener sizes the preview and builds both renderers. initCamera and createCameraPreviewSession
 * then build a session whose outputs are the preview surface, a photo reader and, until it
 * delivers one frame, a YUV analysis reader. That first YUV frame reports the plane layout to the
 * filter renderer, and the session is rebuilt without the analysis reader. A still shot goes
 * through lockFocus and the FocusController state machine, which reads AF and AE states from each
 * preview result and ends in captureStillPicture; ImageSaver then filters, rotates and flips the
 * image for the pending PhotoCallback. Filter, flash, focus, exposure and active-camera settings
 * live in SettingsStore keys that many methods read and write.
 */
package com.ixlevia.cameraplus.visual.components;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.renderscript.RenderScript;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.ixlevia.cameraplus.AdjustableFilter;
import com.ixlevia.cameraplus.algorithms.CaptureProcessor;
import com.ixlevia.cameraplus.algorithms.FilterPresets;
import com.ixlevia.cameraplus.algorithms.PhotoCallback;
import com.ixlevia.cameraplus.algorithms.RenderScriptFilter;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.core.MediaPaths;
import com.ixlevia.cameraplus.core.NoCamerasException;
import com.ixlevia.cameraplus.utils.Camera2Utils;
import com.ixlevia.cameraplus.utils.CameraUtils;
import com.ixlevia.cameraplus.utils.CircleTransformation;
import com.ixlevia.cameraplus.utils.MediaScanner;
import com.ixlevia.cameraplus.utils.NDKBridge;
import com.ixlevia.cameraplus.utils.PermissionUtils;
import com.ixlevia.cameraplus.video.VideoRecorder;
import com.ixlevia.cameraplus.visual.CameraActivity;
import com.ixlevia.cameraplus.visual.CameraControl;
import com.ixlevia.gl.GlProcessorManager;
import com.ixlevia.gl.PreviewRenderer;
import com.ixlevia.gv.R;
import com.ixlevia.hdr.FilterRenderer;
import com.ixlevia.hdr.RenderFilter;
import com.ixlevia.host.CameraFeed;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lint limits this view to Lollipop APIs. The view is its own LocationListener, registered in
 * getLocation and removed in stopPreview, and its own TouchHandler listener. Most public methods
 * come from CameraController and read the active camera from the ACTIVE_CAMERA preference on each
 * call, so the camera they act on can change between calls.
 */
@TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
public class Camera2ViewFinder extends AutoFitTextureView implements LocationListener, CameraController, TouchHandler.TouchListener {

    /**
     * Used both to choose the photo size and as the photoReader format. ImageSaver checks the
     * delivered image format, so a JPEG image is decoded while any other format goes through the
     * YUV path in imageToBytes.
     */
    private int pictureFormat = ImageFormat.JPEG;
    /**
     * Set from the first analysis frame: a U-plane pixel stride of 1 means U and V are stored as
     * separate planes, while a stride of 2 means they share one interleaved buffer. imageToBytes
     * picks its copy loop from this flag.
     */
    private boolean separatedPlanes;
    // Set once the preview reader has reported the YUV plane layout
    private boolean previewReaderConfigured = false;

    /**
     * Passed to createCaptureSession each time a session is built. onConfigured stores the
     * session, applies the saved focus mode, and adds the preview surface to the current builder.
     * It adds the analysis reader only while the plane layout is still unknown. It then starts the
     * repeating preview, reapplies the stored exposure, and reapplies the saved filter through the
     * hosting activity.
     */
    CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onClosed(CameraCaptureSession session) {
            super.onClosed(session);
            Log.d(Camera2ViewFinder.class.getSimpleName(), "capture sesion closed");
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "capture sesion configuration failed");

            Toast.makeText(getContext(), "Failed configure preview session ", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "capture sesion configured ");
            // onCameraStarted is reported at most once per view lifetime, because cameraReady is
            // never cleared in this class. The surface-texture listener makes the same check, so
            // whichever of the two runs first makes the report.
            if (cameraListener != null && !cameraReady) {
                cameraReady = true;
                cameraListener.onCameraStarted();
            }
            // A session can finish configuring after the camera has been closed. In that case it
            // is not stored, and no request is sent to it.
            if (!CameraSession.getInstance().isOpened()) {
                return;
            }
            captureSession = session;
            try {
                applyFocusMode(captureRequestBuilder);
                // Targets are added only here, and createCameraPreviewSession makes a new builder
                // before each session. Each builder therefore gets the preview target once and
                // does not pile up targets from earlier sessions.
                captureRequestBuilder.addTarget(previewSurface);
                // The request targets must be outputs of the session. Once previewReaderConfigured
                // is set, the session is built without the analysis reader, so naming that reader
                // here would make setRepeatingRequest fail.
                if (!previewReaderConfigured) {
                    captureRequestBuilder.addTarget(analysisReader.getSurface());
                }
                session.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, null);
                Log.d(Camera2ViewFinder.class.getSimpleName(), "target added");
                // The new builder starts from the preview template. setExposure writes the stored
                // compensation into it and sends the repeating request again.
                setExposure(exposureIndex);
            } catch (CameraAccessException | IllegalStateException e) {
                Log.e(Camera2ViewFinder.class.getSimpleName(), e.toString());
            }
            ((CameraControl) getContext()).onFilterSelected(preferences.getInt("CURRENT_FILTER_3"));

        }
    };

    /**
     * This view shows the unfiltered frame. It receives originalBitmap after each processed frame,
     * but only while previewEnabled is true.
     */
    private CameraOriginalPreview originalPreview;
    /**
     * Sized to the preview in onSurfaceTextureAvailable. FilterRenderer fills it and HistogramView
     * reads it in the frame listener. It is recycled and set to null when the surface is
     * destroyed.
     */
    private Bitmap filterBitmap;
    private SettingsStore preferences;
    private HistogramView histogramView;
    private PreviewRenderer previewRenderer;
    /**
     * The Camera2 AF mode chosen by the last applyFocusMode call. FocusController compares it with
     * CONTINUOUS_PICTURE to return to continuous focus after a lock, and restoreFocusMode writes
     * it back after video recording.
     */
    private int currentAfMode;
    private AdjustableFilter currentFilter;
    /**
     * Sampled from the filter renderer at the start of each lockFocus. isLowLight compares it with
     * 80, and isFlashRequired uses that result for AUTO flash.
     */
    private int lightLevel;
    /**
     * The last offset given to applyFilterLevelOffset. Each call applies only the difference from
     * this value. resetFilterLevel sets it to 0, and setFilterLevel overwrites it.
     */
    private int filterLevel;
    /**
     * The base view transform built by computeTransformMatrix in configureTransform. It is handed
     * to the filter renderer whenever no zoom crop is active.
     */
    private Matrix previewTransform;
    private Gson gson;
    /**
     * An index from 0 to 4 into the compensation table in setExposureLevel. It is restored from
     * EXPOSURE_INDEX2 at start-up and written back to that key whenever it changes.
     */
    private int exposureIndex;
    private boolean cameraReady;
    private Bitmap originalBitmap;
    /**
     * Latitude and longitude read at capture time. It is null when geotagging is off, no location
     * is known, or the location is exactly 0,0.
     */
    private double[] gpsCoordinates;
    /**
     * A full wake lock acquired in startPreview and released in stopPreview if it is still held.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Starts a focus sequence, or starts capturing, depending on the last AF state. It does
     * anything only in STATE_PREVIEW. Focused and capturing: capture now. Scanning and capturing:
     * switch to LOCKING and let FocusController finish. AUTO mode or focus-only: send an AF start
     * and AE precapture trigger. Otherwise (continuous AF, not scanning, not focused): capture
     * now.
     */
    private void lockFocus(boolean needCapture) {
        Log.d(Camera2ViewFinder.class.getSimpleName(), "lock focus, isFocused : " + !captureCallback.isNotFocused());

        if (captureCallback.state != State.STATE_PREVIEW) {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "can't lock focus now");
            return;
        }
        // These fields are reset for each sequence. With lastFrameNumber at 0, no new result is
        // dropped as stale. aeReady stays false until a converged AE state is seen.
        captureCallback.retryCount = 0;
        captureCallback.lastFrameNumber = 0;
        captureCallback.aeReady = false;

        // The light level must be read before isFlashRequired, because AUTO flash depends on
        // isLowLight.
        lightLevel = filterRenderer.getLightLevel();
        if (isFlashRequired()) {
            enableFlashMode();
            // After the torch is switched on, the calling thread is blocked for 400 ms before the
            // AF state is checked.
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                Log.e(Camera2ViewFinder.class.getSimpleName(), e.toString());
            }
        }

        // isNotFocused is false only when the last AF state was PASSIVE_FOCUSED or FOCUSED_LOCKED.
        if (!captureCallback.isNotFocused() && needCapture) {
            startCapture();

        } else if ((captureCallback.state == State.STATE_FOCUSING || captureCallback.isScanning()) && needCapture) {
            captureCallback.setState(State.STATE_LOCKING);
        } else if (isAutoFocusMode() || !needCapture) {
            if (captureRequestBuilder == null) {
                return;
            }
            try {
                // The preview is first repeated in AUTO mode with the trigger IDLE. Then a single
                // capture carries AF START and AE precapture START. Both triggers are then set
                // back to IDLE, so later repeating requests built from this builder do not trigger
                // again.
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, null);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                captureSession.capture(captureRequestBuilder.build(), captureCallback, null);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                // The state is set after the triggers are sent. setState puts the cached AF and AE
                // states at a sentinel, so the next result is always seen as a change.
                captureCallback.setState(needCapture ? State.STATE_LOCKING : State.STATE_FOCUSING);
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
                Log.e(Camera2ViewFinder.class.getSimpleName(), "Failed to lock focus.", e);
            }
        } else {
            startCapture();
        }

    }

    /**
     * When flash is needed, the still shot waits for an AE precapture run by FocusController,
     * which captures once AE has settled or 3 s have passed. Without flash, the picture is taken
     * right away.
     */
    private void startCapture() {
        if (!isFlashRequired()) {
            captureStillPicture();
        } else {
            captureCallback.startPrecapture();
        }
    }

    /**
     * Holds the timestamp used by the timing log lines. takePicture, the photo reader listener and
     * ImageSaver all reset it.
     */
    private long lastCaptureTime;

    /**
     * && binds tighter than ||, so flash is needed when the mode is ON, or when the mode is AUTO
     * and the scene is dark. For example, AUTO with a light level of 60 gives true, and AUTO with
     * 100 gives false.
     */
    private boolean isFlashRequired() {
        return getFlashMode() == CameraActivity.FlashMode.ON
                || getFlashMode() == CameraActivity.FlashMode.AUTO && isLowLight();
    }

    /**
     * Reads the AF mode back from the preview builder. A missing builder or an unset mode counts
     * as not AUTO.
     */
    private boolean isAutoFocusMode() {
        if (captureRequestBuilder != null) {
            Integer mode = captureRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
            if (mode != null && mode == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                return true;
            }
        }
        return false;
    }

    private boolean isLowLight() {
        return lightLevel < 80;
    }

    /**
     * Builds a STILL_CAPTURE request that targets only photoReader. It copies the preview's AF
     * mode and crop region, so zoom carries over to the photo, and adds the torch when flash is
     * needed. The repeating preview is stopped before the shot and restarted by
     * stillCaptureCallback. The image itself arrives at the photoReader listener, which runs
     * ImageSaver.
     */
    private void captureStillPicture() {
        Log.d(Camera2ViewFinder.class.getSimpleName(), "capture still picture after : " + (System.currentTimeMillis() - lastCaptureTime));
        lastCaptureTime = System.currentTimeMillis();
        if (getContext() == null) {
            return;
        }
        if (!CameraSession.getInstance().isOpened()) {
            return;
        }
        if (captureRequestBuilder == null) {
            return;
        }
        try {
            // This is the CaptureRequest.Builder that we use to take a picture.
            final CaptureRequest.Builder captureBuilder =
                    CameraSession.getInstance().getCameraDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

            captureBuilder.addTarget(photoReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    captureRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            if (cropRegion != null) {
                captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            }

            if (isFlashRequired()) {
                captureBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
                captureBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_TORCH);
            }
            // The camera id is used here only for the orientation log and for the size and
            // rotation passed to takeStill.
            String cameraId = Camera2Utils.getCameraId(getContext(), preferences.getInt("ACTIVE_CAMERA"));
            // Orientation
            Log.d(Camera2ViewFinder.class.getSimpleName(), "captureStillPicture, orientation : "
                    + Camera2Utils.getSensorOrientation(getContext(), cameraId));
            CameraCaptureSession.CaptureCallback stillCaptureCallback
                    = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                    Log.d(Camera2ViewFinder.class.getSimpleName(), "captureStillPicture completed");
                    if (captureSession != null) {
                        restartPreview();
                    }
                }
            };
            // No preview request repeats between this line and the still's completion.
            // restartPreview, called from onCaptureCompleted, is the only step here that brings
            // the preview back.
            captureSession.stopRepeating();
            captureSession.capture(captureBuilder.build(), stillCaptureCallback, null);
            // Where the device writes no frame into photoReader (the host), its stand-in hands the
            // JPEG to the same saver.
            Image still = CameraFeed.takeStill(pictureSize.getWidth(), pictureSize.getHeight(),
                    Camera2Utils.getSensorOrientation(getContext(), cameraId));
            // The still is saved synchronously on this thread. It is closed afterwards because
            // ImageSaver does not close the images it is given.
            if (still != null) {
                new ImageSaver(still, pendingCallback).run();
                still.close();
            }
        } catch (CameraAccessException e) {
            Log.e(Camera2ViewFinder.class.getSimpleName(), "failed capture still picture");
            e.printStackTrace();
        }
    }

    /**
     * One capture with AF CANCEL and flash OFF releases the focus lock and the torch. The saved
     * focus mode is then reapplied with the trigger IDLE and repeated. The state goes back to
     * PREVIEW, so lockFocus accepts the next request.
     */
    private void restartPreview() {
        if (captureRequestBuilder == null) {
            return;
        }
        // Reset the auto-focus trigger
        try {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            // FLASH_MODE_OFF stays in the builder after this. enableFlashMode sets the torch again
            // when a later shot needs it.
            captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            captureSession.capture(captureRequestBuilder.build(), captureCallback, null);
            applyFocusMode(captureRequestBuilder);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, null);
            captureCallback.setState(State.STATE_PREVIEW);
        } catch (CameraAccessException  | IllegalStateException e) {
            Log.e(Camera2ViewFinder.class.getSimpleName(), "Failed to restart camera preview.", e);
        }
    }

    /**
     * Switches the torch on in the repeating preview, with AE set to ON, so the scene stays lit
     * while focus and metering run before the still. Without a builder, nothing is changed.
     */
    private void enableFlashMode() {
        Log.d(Camera2ViewFinder.class.getSimpleName(), "enable flash");
        if (captureRequestBuilder == null) {
            return;
        }
        captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        try {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when recording starts. It switches the preview to CONTINUOUS_VIDEO focus.
     * restoreFocusMode reverses this after recording stops.
     */
    private void restartRepeating() {
        if (captureSession == null) {
            return;
        }
        if (captureRequestBuilder == null) {
            return;
        }
        try {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            captureSession.stopRepeating();
            captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, null);
        } catch (CameraAccessException  | IllegalStateException e) {
            Log.e(Camera2ViewFinder.class.getSimpleName(), "Failed to restart camera preview.", e);
        }
    }

    /**
     * Puts back the AF mode last chosen by applyFocusMode, replacing the CONTINUOUS_VIDEO mode set
     * for recording.
     */
    private void restoreFocusMode() {
        if (captureRequestBuilder == null) {
            return;
        }
        try {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, currentAfMode);
            captureSession.stopRepeating();
            captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, null);
        } catch (CameraAccessException  | IllegalStateException e) {
            Log.e(Camera2ViewFinder.class.getSimpleName(), "Failed to restart camera preview.", e);
        }
    }

    private void logRecordingStats() {
        Hashtable<String, String> params = new Hashtable<>();
        params.put("filter_id", String.valueOf(getCurrentFilter() != null ? getCurrentFilter().getId() : -1));
        params.put("duration", String.valueOf(getRecordedVideoDuration()));
    }

    /**
     * METADATA_KEY_DURATION is a string in milliseconds, so dividing by 1000 gives whole seconds;
     * for example, "12345" becomes 12. A file with no duration makes parseLong throw. The
     * retriever is released in either case.
     */
    private long getRecordedVideoDuration() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), Uri.fromFile(new File(videoRecorder.getOutputPath())));
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return Long.parseLong(time) / 1000;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e(Camera2ViewFinder.class.getSimpleName(), "failed release retriever : " + e);
            }
        }
    }

    /**
     * One FocusController serves as the callback for every preview, trigger and precapture
     * request. Its state therefore carries over across sessions until restartPreview or lockFocus
     * resets it.
     */
    FocusController captureCallback = new FocusController();

    /**
     * Closes any earlier reader and then creates one at the picture size chosen for the active
     * camera, holding up to 5 images. The listener, registered with a null handler, runs on the
     * looper of the thread that registers it.
     */
    private void initTakePhotoImageReader() {
        if (photoReader != null) {
            photoReader.close();
        }
        Log.d(ImageSaver.class.getSimpleName(), "initTakePhotoImageReader");
        pictureSize = chooseImageSize(preferences.getInt("ACTIVE_CAMERA") == 0 ?
                "BACK_CAMERA_IMAGE_RESOLUTION_INDEX2"
                : "FRONT_CAMERA_IMAGE_RESOLUTION_INDEX2", pictureFormat);
        Log.d(Camera2ViewFinder.class.getSimpleName(), "picture size : " +
                pictureSize.getWidth() + " " + pictureSize.getHeight());
        photoReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), pictureFormat, 5);
        // Each image is saved synchronously inside the listener and closed afterwards. If 5 images
        // are already held, acquireNextImage throws IllegalStateException and the frame is
        // skipped. Images that arrive after the session has been cleared are not acquired at all.
        ImageReader.OnImageAvailableListener readerListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Log.d(Camera2ViewFinder.class.getSimpleName(), "image ready after : " + (System.currentTimeMillis() - lastCaptureTime) +
                        " ms");
                lastCaptureTime = System.currentTimeMillis();
                Log.d(ImageSaver.class.getSimpleName(), "image ready");
                if (captureSession != null) {
                    Image image;
                    try {
                        image = reader.acquireNextImage();
                    } catch (IllegalStateException e) {
                        Log.d(ImageSaver.class.getSimpleName(), "aquire limit exceeded");
                        return;
                    }
                    new ImageSaver(image, pendingCallback).run();
                    image.close();
                } else {
                    Log.e(ImageSaver.class.getSimpleName(), "cameraCaptureSession is null");
                }
            }

        };
        photoReader.setOnImageAvailableListener(readerListener, null);
    }

    /**
     * Set by takePicture and read by every ImageSaver, so an image that arrives later goes to the
     * callback of the most recent request.
     */
    private PhotoCallback pendingCallback;

    /**
     * All three constructors end in initialize, which needs the context to provide preferences,
     * sensors and power services.
     */
    public Camera2ViewFinder(Context context) {
        super(context);
        initialize();
    }

    public Camera2ViewFinder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public Camera2ViewFinder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }


    /**
     * The order matters. Preferences are read before any camera-id lookup, and the RenderScript
     * context exists before filters are created. The camera is opened early, so it may already be
     * open when the surface arrives. The surface listener then builds the renderers and creates
     * the session.
     */
    private void initialize() {
        Log.v(Camera2ViewFinder.class.getSimpleName(), "init");

        gson = new Gson();

        initWakeLock();

        setScaleX(1.00001f);
        preferences = CameraApplication.getInstance().getPhotoStudioPrefs();
        try {
            String cameraId = Camera2Utils.getCameraId(getContext(), preferences.getInt("ACTIVE_CAMERA"));
            Log.v(Camera2ViewFinder.class.getSimpleName(), "LAGACY : " + Camera2Utils.isLegacyHardware(getContext(), cameraId));
        } catch (CameraAccessException e) {
            Log.e(Camera2ViewFinder.class.getSimpleName(), "failed access camera");
        }

        // The index restored here is applied to each new session from onConfigured.
        exposureIndex = preferences.getInt("EXPOSURE_INDEX2");
        touchHandler = new TouchHandler(getContext(), this);
        renderScript = RenderScript.create(getContext());
        lastCaptureTime = System.currentTimeMillis();
        openCamera();

        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Log.d(Camera2ViewFinder.class.getSimpleName(), "onSurfaceTextureAvailable : width " + width
                        + " height " + height);
                Log.d(Camera2ViewFinder.class.getSimpleName(), "onSurfaceTextureAvailable, after : " +
                        (System.currentTimeMillis() - lastCaptureTime));
                try {
                    if (Camera2Utils.getCameraCount(getContext()) <= 0) {
                        CameraApplication.showCriticalError((Activity) getContext(), new NoCamerasException());
                        return;
                    }
                    // chooseOptimalPreviewSize picks a size only when previewSize is null. It is
                    // cleared here so that each new surface gets a size matched to its own
                    // dimensions.
                    previewSize = null;
                    chooseOptimalPreviewSize(width, height);
                    // This creates currentFilter before the renderers below read its id and
                    // values.
                    applyFilterSettings();
                    filterBitmap = Bitmap.createBitmap(previewSize.getWidth(), previewSize.getHeight(), Bitmap.Config.ARGB_8888);
                    originalBitmap = Bitmap.createBitmap(previewSize.getWidth(), previewSize.getHeight(), Bitmap.Config.ARGB_8888);
                    FilterRenderer.FrameListener frameListener = new FilterRenderer.FrameListener() {
                        @Override
                        public void onFrameProcessed() {
                            if (histogramView != null) {
                                histogramView.update(filterBitmap, false);
                            }
                            if (originalPreview != null && previewEnabled) {
                                originalPreview.setBitmapSafe(originalBitmap);
                            }
                        }
                    };
                    Camera2Utils.getCameraId(getContext(), preferences.getInt("ACTIVE_CAMERA"));
                    previewRenderer = new PreviewRenderer(surface, width, height);
                    // The renderer is given height first, then width. previewSize is in sensor
                    // orientation, while the renderer draws upright.
                    previewRenderer.setPreviewSize(previewSize.getHeight(), previewSize.getWidth());
                    previewRenderer.setFilter(FilterPresets.createRenderParameters(currentFilter.getId(),
                            currentFilter.getValues()));
                    previewRenderer.setPreviewEnabled(previewEnabled);
                    previewRenderer.start();

                    // The landscape flag is the inverse of the current portrait check. The filter
                    // renderer takes the current filter as a RenderFilter, so every filter here
                    // must implement that type.
                    filterRenderer = new FilterRenderer(renderScript, previewSize.getWidth(), previewSize.getHeight(), width, height,
                            !Camera2Utils.isPortraitOrientation(getContext()),
                            (RenderFilter) getCurrentFilter()
                    );

                    filterRenderer.setOutputSurface(new Surface(surface));
                    filterRenderer.setHistogramBitmap(filterBitmap);
                    filterRenderer.setPreviewEnabled(previewEnabled);
                    filterRenderer.setMirrored(false);
                    filterRenderer.setFrameListener(frameListener);
                    filterRenderer.setHistogramEnabled(preferences.getBoolean("DISPLAY_HISTOGRAM2"));

                    if (cameraListener != null && !cameraReady) {
                        cameraReady = true;
                        cameraListener.onCameraStarted();
                    }
                    // If the camera opened before the surface existed, the session is created now.
                    // Otherwise openCamera is called, and its onOpened callback runs initCamera on
                    // the camera thread.
                    if (CameraSession.getInstance().isOpened()) {
                        initCamera();
                    } else {
                        openCamera();
                    }

                } catch (CameraAccessException e) {
                    Log.e(Camera2ViewFinder.class.getSimpleName(), e.toString());
                    // Camera access errors while the surface is being set up are rethrown
                    // unchecked and propagate out of the listener.
                    throw new RuntimeException(e);
                }
                if (cameraListener != null) {
                    cameraListener.onPreferPreviewSizeChanged(CameraUtils.PreferPreviewSize.RATIO_4_3);
                }
                // The recorder is created only when camera permissions are granted.
                // startVideoRecording creates it later if it is still missing.
                initVideoRecorder();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                Log.d(Camera2ViewFinder.class.getSimpleName(), "onSurfaceTextureSizeChanged : width " + width
                        + " height " + height);
                // The application gets the preview size with the new height first and the new
                // width second.
                CameraApplication.getInstance().setPreviewSize(height, width);
                try {
                    previewRenderer.setPreviewSize(previewSize.getHeight(), previewSize.getWidth());
                    previewRenderer.setViewSize(width, height);
                    filterRenderer.setViewSize(width, height);
                    if (previewSize != null) {
                        configureTransform(width, height, previewSize.getWidth(), previewSize.getHeight());
                    }
                } catch (CameraAccessException e) {
                    Log.e(Camera2ViewFinder.class.getSimpleName(), e.toString());
                    throw new RuntimeException(e);
                }
                if (cameraListener != null) {
                    cameraListener.onPreferPreviewSizeChanged(CameraUtils.PreferPreviewSize.RATIO_4_3);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                Log.d(Camera2ViewFinder.class.getSimpleName(), "onSurfaceTextureDestroyed ");
                // The renderers, GL processors and camera device are released, and both frame
                // bitmaps are recycled. Returning true lets TextureView release the SurfaceTexture
                // itself.
                previewRenderer.release();
                if (filterRenderer != null) {
                    filterRenderer.release();
                }
                GlProcessorManager.getInstance().release();
                CameraSession.getInstance().closeCamera(null);
                if (filterBitmap != null) {
                    filterBitmap.recycle();
                    filterBitmap = null;
                }
                if (originalBitmap != null) {
                    originalBitmap.recycle();
                    originalBitmap = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

        setWillNotDraw(false);
    }

    /**
     * onOpened first hops to the main looper and then to the camera thread. Between the two hops
     * it checks that the device is still open, because it may have been closed before the posted
     * runnable runs.
     */
    private CameraSession.OpenCallback getCameraCallback() {
        return new CameraSession.OpenCallback() {
            @Override
            public void onOpened(CameraDevice cameraDevice) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!CameraSession.getInstance().isOpened()) {
                            return;
                        }
                        CameraSession.getInstance().runOnCameraThread(new Runnable() {
                            @Override
                            public void run() {

                                initCamera();
                            }
                        });
                    }
                });
            }

            /** The device failed (to open): the listener hears of it on the main thread. */
            @Override
            public void onError() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (cameraListener != null) {
                            cameraListener.onCameraError(true);
                        }
                    }
                });
            }
        };
    }

    /**
     * No-op while an open is in progress, without camera permission, or when no camera exists.
     * Access errors go to the listener's onCameraError.
     */
    private void openCamera() {
        // previewSize is known only after a surface has been measured. Before that, the size
        // providers are published later, from chooseOptimalPreviewSize.
        Log.d(Camera2ViewFinder.class.getSimpleName(), "open camera request");
        if (CameraSession.getInstance().isOpening()) {
            return;
        }
        if (!PermissionUtils.hasPermissions(getContext(), PermissionUtils.CAMERA_PERMISSIONS)) {
            return;
        }
        try {
            if (Camera2Utils.getCameraCount(getContext()) <= 0) {
                return;
            }
            if (previewSize != null) {
                configureCameraApplication();
            }
            String cameraId = Camera2Utils.getCameraId(getContext(), preferences.getInt("ACTIVE_CAMERA"));
            CameraSession.getInstance().openCamera(getContext(), cameraId, getCameraCallback());
        } catch (CameraAccessException | NullPointerException e) {
            Log.e(Camera2ViewFinder.class.getSimpleName(), e.toString());
            if (cameraListener != null) {
                cameraListener.onCameraError(true);
            }
        }
    }

    /**
     * A YUV_420_888 reader at preview size, holding two images, used to learn the chroma layout.
     * The first frame tells the filter renderer whether the planes are separate and what the Y row
     * stride is. That frame is closed, and the session is rebuilt without this reader.
     */
    private void setupPreviewReader() {
        if (analysisReader != null) {
            analysisReader.close();
        }
        analysisReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
        analysisReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Log.d(Camera2ViewFinder.class.getSimpleName(), "image available ");
                Image pic = reader.acquireNextImage();
                separatedPlanes = pic.getPlanes()[1].getPixelStride() == 1;
                Log.d(Camera2ViewFinder.class.getSimpleName(), "separatedPlanes1 " + separatedPlanes);
                Log.d(Camera2ViewFinder.class.getSimpleName(), "U pixel stride " + pic.getPlanes()[1].getPixelStride());
                Log.d(Camera2ViewFinder.class.getSimpleName(), "V pixel stride " + pic.getPlanes()[2].getPixelStride());
                Log.d(Camera2ViewFinder.class.getSimpleName(), "image " + pic.getWidth() + " x " + pic.getHeight());
                Log.d(Camera2ViewFinder.class.getSimpleName(), "U size " + pic.getPlanes()[1].getBuffer().remaining());
                Log.d(Camera2ViewFinder.class.getSimpleName(), "Y row stride " + pic.getPlanes()[0].getRowStride());
                Log.d(Camera2ViewFinder.class.getSimpleName(), "U row stride " + pic.getPlanes()[1].getRowStride());
                Log.d(Camera2ViewFinder.class.getSimpleName(), "V row stride " + pic.getPlanes()[2].getRowStride());
                // The padding is only logged. For example, width 1280 with a U row stride of 640
                // gives 0, and an interleaved U row stride of 1280 gives 640.
                int padding = pic.getPlanes()[1].getRowStride() - pic.getWidth() / 2;
                Log.d(Camera2ViewFinder.class.getSimpleName(), "padding " + padding);
                int rowStride = pic.getPlanes()[0].getRowStride();


                filterRenderer.setSeparatedPlanes(separatedPlanes);
                filterRenderer.setRowStride(rowStride);
                pic.close();
                try {
                    // The flag is set before the rebuild, so that neither the new session's
                    // outputs nor onConfigured's request include this reader. The rebuild calls
                    // setupPreviewReader again, which closes this reader and makes a fresh one
                    // that the new session does not target.
                    previewReaderConfigured = true;
                    if (captureSession != null) {
                        captureSession.stopRepeating();
                        captureSession.close();
                    }
                    createCameraPreviewSession(true);
                } catch (CameraAccessException e) {
                    Log.d(Camera2ViewFinder.class.getSimpleName(), "unable stop repeating : " + e);
                } catch (IllegalStateException e) {
                    // IllegalStateException means the session or device is already closed, so the
                    // whole open is started again.
                    openCamera();
                }
            }
        }, null);
    }

    /**
     * Letterbox offsets set by configureTransform and exposed through getLeftPadding and
     * getTopPadding.
     */
    private int leftPadding;
    private int topPadding;


    /**
     * Requires the surface texture. Zoom is reset because the crop region belongs to the previous
     * camera. previewReaderConfigured is cleared, so the plane layout is read again from the new
     * session's first analysis frame.
     */
    private void initCamera() {
        Log.d(Camera2ViewFinder.class.getSimpleName(), "initCamera, surfaceTexture : " + getSurfaceTexture());
        if (getSurfaceTexture() == null) {
            return;
        }
        resetZoom();
        if (previewSize != null) {
            configureCameraApplication();
        }
        Log.v(Camera2ViewFinder.class.getSimpleName(), "camera opened, after : " + (System.currentTimeMillis() - lastCaptureTime));
        previewReaderConfigured = false;
        createCameraPreviewSession(true);
        try {
            if (previewSize != null) {
                configureTransform(getWidth(), getHeight(), previewSize.getWidth(), previewSize.getHeight());
            }
        } catch (CameraAccessException e) {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "onOppened, error : " + e);
        }
    }

    /**
     * A null crop region means the full field of view. The touch handler's own zoom state is reset
     * as well, so gesture zoom starts again from 0.
     */
    private void resetZoom() {
        cropRegion = null;
        zoomLevel = 0;
        if (touchHandler != null) {
            touchHandler.reset();
        }
    }

    /**
     * Makes a new preview builder, analysis reader and photo reader, then asks the device for a
     * session on the camera handler. The first access error retries once with canRetry false. A
     * second error closes the camera and reopens it from the close listener.
     */
    private void createCameraPreviewSession(boolean canRetry) {
        Log.d(Camera2ViewFinder.class.getSimpleName(), "createCameraPreviewSession");

        try {

            SurfaceTexture texture = getSurfaceTexture();

            if (texture == null) {
                return;
            }
            if (!CameraSession.getInstance().isOpened()) {
                return;
            }
            // We set up a CaptureRequest.Builder with the output Surface.
            captureRequestBuilder
                    = CameraSession.getInstance().getCameraDevice().createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            setupPreviewReader();
            initTakePhotoImageReader();

            // Setting the default buffer size makes the camera write preview-sized frames into the
            // renderer's texture, whatever size the view has.
            previewRenderer.getSurfaceTexture().setDefaultBufferSize(previewSize.getWidth(),
                    previewSize.getHeight());
            previewSurface = new Surface(previewRenderer.getSurfaceTexture());

            // Here, we create a CameraCaptureSession for camera preview.
            List<Surface> targets = new ArrayList<>();
            targets.add(previewSurface);
            targets.add(photoReader.getSurface());
            // The YUV reader takes frames only until it has reported the plane layout.
            if (!previewReaderConfigured) {
                targets.add(analysisReader.getSurface());
            }

            CameraSession.getInstance().getCameraDevice().createCaptureSession(targets,
                    sessionCallback, CameraSession.getInstance().getHandler());


        } catch (CameraAccessException e) {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "CameraAccessException : " + e);
            if (captureSession != null) {
                captureSession.close();
            }
            if (canRetry) {
                createCameraPreviewSession(false);
            } else {
                CameraSession.getInstance().closeCamera(new CameraSession.CloseListener() {
                    @Override
                    public void onClosed() {
                        openCamera();
                    }
                });
            }
        }
    }

    /**
     * The digital-zoom rectangle in sensor coordinates. It is set on the preview builder by
     * applyCropRegion and copied into each still request.
     */
    private Rect cropRegion;

    /**
     * With a crop region, the zoom is sent to the camera through applyCropRegion. Without one, the
     * base previewTransform is handed to the filter renderer.
     */
    private void updatePreviewTransform() throws CameraAccessException {
        String cameraId = Camera2Utils.getCameraId(getContext(), preferences.getInt("ACTIVE_CAMERA"));
        Rect sensorSize = Camera2Utils.getActiveArraySize(getContext(), cameraId);
        if (cropRegion != null && sensorSize != null) {
            float ratio = (float) sensorSize.width() / cropRegion.width();
            Matrix matrix = new Matrix(previewTransform);
            matrix.postScale(ratio, ratio, getWidth() / 2, getHeight() / 2);
            applyCropRegion();
        } else {
            setTransformation(previewTransform);
        }
    }

    private ImageReader analysisReader;

    private int zoomLevel;

    /**
     * The crop is written into the builder even when the session is not running, so it takes
     * effect with the next repeating request.
     */
    private void applyCropRegion() {
        if (captureRequestBuilder == null) {
            return;
        }
        captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);

        try {
            captureSession.stopRepeating();
            captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recreated by initTakePhotoImageReader for each session, because the picture size can change
     * with the camera or the resolution preference.
     */
    private ImageReader photoReader;

    private CameraCaptureSession captureSession;
    private Surface previewSurface;
    private CaptureRequest.Builder captureRequestBuilder;

    /**
     * A capture callback that reads AF and AE states from every completed preview result and moves
     * through State. PREVIEW watches passive focus and falls back to a triggered AF. LOCKING and
     * FOCUSING wait for a focus result. PRECAPTURE and WAITING wait for AE under a 3 s limit.
     * CAPTURING ignores results until restartPreview.
     */
    private class FocusController extends CameraCaptureSession.CaptureCallback {

        private State state = State.STATE_PREVIEW;
        /**
         * Tracks whether the indicator is showing, so CameraControl is called only when visibility
         * changes.
         */
        boolean indicatorShown;

        Integer aeState;

        Integer afState;

        private int retryCount = 0;

        private long lastFrameNumber = 0;

        private long precaptureStartTime = 0;

        /**
         * Resets both cached states to -100, a value outside every Camera2 AF and AE state, so the
         * first result after a state change always counts as changed.
         */
        void setState(State newState) {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "state : " + newState.name());
            aeState = -100;
            afState = -100;
            this.state = newState;

        }

        /**
         * True when AF is unknown or in any state other than PASSIVE_FOCUSED or FOCUSED_LOCKED.
         * Right after setState it is true, because of the sentinel.
         */
        public boolean isNotFocused() {
            return afState == null || afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED && afState != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        }

        public boolean isScanning() {
            return afState != null && (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN
                    || afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN);
        }

        /**
         * Results older than the last one handled are dropped. lockFocus resets lastFrameNumber to
         * 0 so that a new sequence accepts any frame. The cached states are updated before the
         * switch, so onFocusComplete sees the AE state of this result.
         */
        private void processAfState(CaptureResult result, boolean force) throws CameraAccessException {

            if (result.getFrameNumber() < lastFrameNumber) {
                return;
            }
            lastFrameNumber = result.getFrameNumber();

            Integer currentAfState = result.get(CaptureResult.CONTROL_AF_STATE);
            Integer currentAeState = result.get(CaptureResult.CONTROL_AE_STATE);
            boolean afStateChanged = !Objects.equals(afState, currentAfState);
            if (afStateChanged) {
                afState = currentAfState;

            }
            if (!Objects.equals(aeState, currentAeState)) {
                aeState = currentAeState;
            }
            switch (state) {

                case STATE_PREVIEW:
                    if (currentAfState == null) {
                        break;
                    }
                    if (!afStateChanged) {
                        return;
                    }
                    // In PREVIEW, scanning or passive focus cancels the pending AF fallback. A
                    // lock reached while the chosen mode is CONTINUOUS_PICTURE (for example after
                    // a tap-triggered AUTO focus) switches back to continuous focus.
                    // PASSIVE_UNFOCUSED schedules a triggered auto focus in 1 s.
                    switch (currentAfState) {
                        case CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN:
                        case CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                            handler.removeCallbacks(focusTimeoutTask);
                            break;
                        case CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED:
                        case CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                            if (currentAfMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                                runContinuousFocus();
                                return;
                            }
                            break;
                        case CameraMetadata.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                            // fall back to a triggered auto focus if passive focus doesn't settle
                            handler.postDelayed(focusTimeoutTask, 1000);
                            return;
                        default:
                            return;
                    }
                    break;

                case STATE_LOCKING:
                case STATE_FOCUSING:
                    if (currentAfState == null) {
                        return;
                    }
                    // aeReady is latched even when AF has not changed. A single converged AE
                    // result during the lock is then enough for onFocusComplete to skip
                    // precapture.
                    if (currentAeState != null && currentAeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        aeReady = true;
                    }
                    if (!afStateChanged) {
                        return;
                    }
                    if (currentAfState == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED || currentAfState == CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                        Log.d(Camera2ViewFinder.class.getSimpleName(), "FOCUS OBTAINED, CAPTURING");
                        onFocusComplete();
                    } else {
                        // Still scanning or inactive means the lock is not finished, so it keeps
                        // waiting for the next result.
                        if (currentAfState == CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN || currentAfState
                                == CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN || currentAfState
                                == CameraMetadata.CONTROL_AF_STATE_INACTIVE) {
                            break;
                        }
                        // In AUTO mode, a passive-unfocused state is not a final result of the
                        // triggered scan, so it keeps waiting.
                        if (currentAfState
                                == CameraMetadata.CONTROL_AF_STATE_PASSIVE_UNFOCUSED && isAutoFocusMode()) {
                            return;
                        }
                        // retryCount starts at 0, so no focus retries are made
                        if (retryCount < 0) {
                            retryCount++;
                            cancelAutoFocus();
                            retryFocus();
                            return;
                        }
                        Log.d(Camera2ViewFinder.class.getSimpleName(), "FOCUS NOT OBTAINED, CAPTURING");
                        // Any other AF state, such as NOT_FOCUSED_LOCKED, still completes the
                        // sequence, so a shot is taken even without sharp focus.
                        onFocusComplete();
                    }
                    return;

                case STATE_PRECAPTURE:
                    // It waits while AE has not yet entered PRECAPTURE, but for at most 3 s from
                    // startPrecapture. Entering PRECAPTURE, a missing AE state or the timeout
                    // moves it to WAITING and restarts the timer. For example, SEARCHING goes to
                    // PRECAPTURE, which gives WAITING.
                    if (currentAeState != null
                            && currentAeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                            && (precaptureStartTime <= 0 || System.currentTimeMillis() - precaptureStartTime <= 3000)) {
                        break;
                    }
                    setState(State.STATE_WAITING);
                    precaptureStartTime = System.currentTimeMillis();
                    return;
                case STATE_WAITING:
                    // It stays while AE reports PRECAPTURE, for up to 3 s. Any other AE state, a
                    // missing state or the timeout captures the still.
                    if (currentAeState != null
                            && currentAeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                            && (precaptureStartTime <= 0 || System.currentTimeMillis() - precaptureStartTime <= 3000)) {
                        break;
                    }
                    captureStill();
                    return;
                default:
                    return;
            }
        }

        /**
         * The fallback for passive focus that does not settle. It repeats in AUTO mode with the
         * trigger IDLE and then sends one AF START. When that ends in FOCUSED_LOCKED and the
         * chosen mode is continuous, the PREVIEW case calls runContinuousFocus.
         */
        private void runAutoFocus() throws CameraAccessException {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "AUTO FOCUS");
            if (captureSession == null || captureRequestBuilder == null || !CameraSession.getInstance().isOpened()) {
                return;
            }
            try {
                captureSession.stopRepeating();
                CaptureRequest.Builder builder = captureRequestBuilder;
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(builder.build(), captureCallback, null);
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                captureSession.capture(builder.build(), captureCallback, null);
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            } catch (IllegalStateException e) {
                Log.e(Camera2ViewFinder.class.getSimpleName(), e.toString());
            }

        }

        /**
         * Returns the repeating preview to CONTINUOUS_PICTURE with no trigger. This also releases
         * the lock left by runAutoFocus.
         */
        private void runContinuousFocus() throws CameraAccessException {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "CONTINUOUS FOCUS");
            if (captureSession == null || captureRequestBuilder == null || !CameraSession.getInstance().isOpened()) {
                return;
            }
            try {
                captureSession.stopRepeating();
                CaptureRequest.Builder builder = captureRequestBuilder;
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(builder.build(), captureCallback, null);
            } catch (IllegalStateException e) {
                Log.e(Camera2ViewFinder.class.getSimpleName(), e.toString());
            }

        }

        /**
         * Created with no looper argument during construction, so it posts to the looper of the
         * thread that constructs this view. releaseCamera removes the pending focus timeout from
         * it.
         */
        private Handler handler = new Handler();

        private Runnable focusTimeoutTask = new Runnable() {
            @Override
            public void run() {
                try {
                    runAutoFocus();
                } catch (CameraAccessException e) {
                    Log.e(Camera2ViewFinder.class.getSimpleName(), "auto focus failed");
                }
            }
        };

        private boolean aeReady = false;

        /**
         * A focus-only sequence (FOCUSING) just resumes the preview. A capture whose AE has not
         * converged and was never seen converged runs precapture first. Otherwise the still is
         * captured right away.
         */
        private void onFocusComplete() {
            if (state == State.STATE_FOCUSING) {
                restartPreview();
            } else if (!aeReady && aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                startPrecapture();
            } else {
                captureStill();
            }

        }

        /**
         * Sends one AF CANCEL, then repeats with the trigger IDLE. It is reached only from the
         * retry branch in processAfState.
         */
        public void cancelAutoFocus() {
            if (captureRequestBuilder == null) {
                return;
            }
            try {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                captureSession.capture(captureRequestBuilder.build(), captureCallback, null);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, null);
            } catch (CameraAccessException e) {
                Log.e(Camera2ViewFinder.class.getSimpleName(), "failed cancel autofocus");
            }
        }

        /**
         * The timer is started before the trigger, so the 3 s PRECAPTURE and WAITING limits count
         * from the request.
         */
        public void startPrecapture() {
            setState(State.STATE_PRECAPTURE);
            precaptureStartTime = System.currentTimeMillis();
            triggerPrecapture();
        }

        /**
         * Restarts the triggered scan: it repeats with the trigger IDLE, then sends one AF START.
         * The START value is left in the builder.
         */
        public void retryFocus() {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "retry focus");
            if (captureSession == null) {
                return;
            }
            if (captureRequestBuilder == null) {
                return;
            }
            try {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, null);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CameraMetadata.CONTROL_AF_TRIGGER_START);
                captureSession.capture(captureRequestBuilder.build(), captureCallback, null);
            } catch (CameraAccessException e) {
                Log.e(Camera2ViewFinder.class.getSimpleName(), "Failed to restart focus", e);
            }
        }

        /**
         * The START value is sent in a single capture and then set back to IDLE, so the repeating
         * request does not start precapture again on every frame.
         */
        public void triggerPrecapture() {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "onPrecaptureRequired");
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            try {
                captureSession.capture(captureRequestBuilder.build(), this, null);
            } catch (CameraAccessException e) {
                Log.e(Camera2ViewFinder.class.getSimpleName(), "Failed to run precapture sequence.", e);
            }
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        }


        /**
         * In CAPTURING, processAfState returns on every result until restartPreview sets PREVIEW
         * again.
         */
        public void captureStill() {
            setState(State.STATE_CAPTURING);
            captureStillPicture();
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {
            // Partial results update only the indicator. The state machine acts only on completed
            // results.
            updateFocusIndicator(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            try {
                processAfState(result, true);
            } catch (CameraAccessException e) {
                Log.e(Camera2ViewFinder.class.getSimpleName(), "process capture failed : " + e);
            }
            updateFocusIndicator(result);
        }

        /**
         * Shows the focus indicator while AF scans and hides it otherwise. A null AF state is
         * treated as 0, INACTIVE. indicatorShown tracks visibility so the control is not called
         * every frame.
         */
        private void updateFocusIndicator(CaptureResult result) {
            Integer currentAfState = result.get(CaptureResult.CONTROL_AF_STATE);
            if (currentAfState == null) {
                currentAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            }

            // the indicator is shown while the lens is scanning
            if (currentAfState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN || currentAfState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN) {
                if (!indicatorShown) {
                    ((CameraControl) getContext()).setFocusIndicatorVisible(true);
                    indicatorShown = true;
                }

            } else {
                if (indicatorShown) {
                    ((CameraControl) getContext()).setFocusIndicatorVisible(false);
                    indicatorShown = false;
                }

            }
        }
    }

    private void initWakeLock() {

        // FULL_WAKE_LOCK keeps the screen and keyboard on while the preview runs.
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK,
                "Camera wake lock");
    }

    /**
     * It is null until initVideoRecorder runs with camera permission granted. startVideoRecording
     * creates it on demand.
     */
    private VideoRecorder videoRecorder;

    /**
     * Применить очерёдные фильтры к превью и битмап для съёмки
     */
    private void applyFilter(int filterId, int[] values) {

        // Without explicit values, the JSON saved under FILTER_TUNE_VALUES plus the id is used. An
        // empty or missing string gives six zeros. prepareValues then adjusts the values for that
        // filter.
        if (values == null) {
            String valuesJson = preferences.getString("FILTER_TUNE_VALUES" + filterId, "");
            if (TextUtils.isEmpty(valuesJson)) {
                values = new int[6];
            } else {
                values = gson.fromJson(valuesJson, int[].class);
            }
            AdjustableFilter.prepareValues(filterId, values);
        }

        // A different id creates a new filter, and the old one is released only after
        // currentFilter points at its replacement. The same id just updates the values in place.
        if (currentFilter == null || filterId != currentFilter.getId()) {
            AdjustableFilter old = currentFilter;
            currentFilter = FilterPresets.createFilter(filterId, values, null, getContext(), renderScript);
            if (old != null) {
                old.release();
            }
        } else {
            currentFilter.setValues(values);
        }

        ((CameraControl) getContext()).setSelectionColor(
                currentFilter.getId() == 50
                        ? getResources().getColor(R.color.selection_color)
                        : Color.WHITE);

        ((CameraControl) getContext()).setOverlayColor(
                currentFilter.getId() == 50
                        ? 0x50000000
                        : 0x50ffffff);

    }

    /**
     * Silent mode skips the sound. The player releases itself on completion. Any failure,
     * including create returning null, is swallowed, so capture goes on without sound.
     */
    private void playCaptureSound() {
        if (preferences.getBoolean("SILENT_MODE_V2")) {
            return;
        }
        try {
            MediaPlayer player = MediaPlayer.create(getContext(), R.raw.capture);
            player.setVolume(1.0f, 1.0f);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        } catch (Exception ignored) {
        }

    }

    private void playBeepSound() {
        if (preferences.getBoolean("SILENT_MODE_V2")) {
            return;
        }
        try {
            MediaPlayer player = MediaPlayer.create(getContext(), R.raw.beep0);
            player.setVolume(1.0f, 1.0f);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        } catch (Exception ignored) {
        }
    }

    @Override
    public int getFlashIcon(CameraActivity.FlashMode flashMode) {
        // ON and AUTO have their own icons. Every other flash mode shows the off icon.
        switch (flashMode) {
            case ON:
                return R.drawable.lightning_blue_grey;
            case AUTO:
                return R.drawable.lightning_auto_blue_grey;
            default:
                return R.drawable.flash_off;
        }
    }

    private RenderScript renderScript;
    private Size pictureSize;

    /**
     * Saves the filter id and its current values under keys derived from that id. Nothing is
     * saved without a filter.
     */
    @Override
    public void saveFilterSettings(int filterId) {
        if (currentFilter == null) {
            return;
        }
        preferences.setInt("CURRENT_FILTER_3", filterId);
        // The values are stored as a JSON int array. applyFilter, applyFilterSettings and
        // ImageSaver read them back under the same id-derived key.
        preferences.setString("FILTER_TUNE_VALUES" + filterId, gson.toJson(currentFilter.getValues()));
    }

    @Override
    public void setFocusPoint(int x, int y) {

        // Maps a tap to sensor coordinates by inverting the sensor-to-view matrix built for the
        // focus area's size. Negative results are clamped to 0. A 100 by 100 region with weight
        // 1000 starts at that point and extends right and down. lockFocus(false) then focuses
        // without capturing.
        try {
            String cameraId = Camera2Utils.getCameraId(getContext(), preferences.getInt("ACTIVE_CAMERA"));
            boolean hasAutoFocus = Camera2Utils.isAfRegionSupported(getContext(), cameraId);
            Rect sensorSize = Camera2Utils.getFocusArea(getContext(), cameraId);
            Log.d(Camera2ViewFinder.class.getSimpleName(), "AF rect : " + sensorSize);
            if (!hasAutoFocus || sensorSize == null || captureRequestBuilder == null) {
                return;
            }
            float[] coord = new float[]{x, y};
            Matrix viewToSensor = computeTransformMatrix(getWidth(), getHeight(), sensorSize.width(), sensorSize.height());
            Matrix positionMatrix = new Matrix();
            viewToSensor.invert(positionMatrix);
            positionMatrix.mapPoints(coord, new float[]{x, y});
            int fx = (int) coord[0];
            int fy = (int) coord[1];
            if (fx < 0) {
                fx = 0;
            }
            if (fy < 0) {
                fy = 0;
            }
            Log.d(Camera2ViewFinder.class.getSimpleName(), "af position : " + fx + ", " + fy + " rect : " + sensorSize);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] {
                    new MeteringRectangle(new Point(fx, fy), new Size(100, 100), 1000),
            });
            if (captureSession != null) {
                lockFocus(false);
            }
        } catch (CameraAccessException e) {
            Log.e(Camera2ViewFinder.class.getSimpleName(), "failed setting af position");
        }
    }

    @Override
    public void takePicture(Camera.ShutterCallback shutterCallback, PhotoCallback photoCallback, int af, int portrait, boolean persistentAf1, boolean persistentAf2) {
        // Only the photo callback is used from the arguments. Cameras with AF go through
        // lockFocus(true). Cameras without AF, or an error while checking, capture straight away.
        Log.d(Camera2ViewFinder.class.getSimpleName(), "takePicture");
        Log.d(Camera2ViewFinder.class.getSimpleName(), "result photo size -: w " + pictureSize.getWidth() + " h " + pictureSize.getHeight());

        // The callback is stored before focusing starts, because the image arrives later in the
        // photo reader listener.
        pendingCallback = photoCallback;
        gpsCoordinates = getLocationCoordinates();
        lastCaptureTime = System.currentTimeMillis();
        try {

            String cameraId = Camera2Utils.getCameraId(getContext(), preferences.getInt("ACTIVE_CAMERA"));
            if (Camera2Utils.isAutoFocusSupported(getContext(), cameraId)) {
                lockFocus(true);
            } else {
                captureStillPicture();
            }
        } catch (CameraAccessException e) {
            captureStillPicture();
        }
    }

    /**
     * A saved value below 0, meaning unset, selects continuous focus. Otherwise the FocusMode with
     * that ordinal is applied. A value that matches no mode applies nothing and leaves the
     * builder's AF mode unchanged.
     */
    void applyFocusMode(CaptureRequest.Builder builder) {
        int focusMode = preferences.getInt(isFrontCamera() ? "FOCUS_MODE_FRONT" : "FOCUS_MODE3");
        if (focusMode < 0) {
            applyFocusMode(CameraActivity.FocusMode.CONTINUOUS, builder);
        } else {
            for (CameraActivity.FocusMode f : CameraActivity.FocusMode.values()) {
                if (focusMode == f.ordinal()) {
                    applyFocusMode(f, builder);
                    break;
                }
            }
        }

    }

    @Override
    public void takePictureFromPreview(PhotoCallback photoCallback) {
        // The picture size is picked again here, because this path does not go through
        // initTakePhotoImageReader. The filter settings are saved before the frame is taken.
        pictureSize = chooseImageSize(preferences.getInt("ACTIVE_CAMERA") == 0 ?
                "BACK_CAMERA_IMAGE_RESOLUTION_INDEX2"
                : "FRONT_CAMERA_IMAGE_RESOLUTION_INDEX2", pictureFormat);
        saveFilterSettings(preferences.getInt("CURRENT_FILTER_3"));
        gpsCoordinates = getLocationCoordinates();
        playCaptureSound();
        CameraViewfinder.capturePreviewFrame(getContext(), pictureSize.getWidth(), pictureSize.getHeight(), this, photoCallback, new CameraPreviewListener() {
            @Override
            public void onPreferPreviewSizeChanged(CameraUtils.PreferPreviewSize preferPreviewSize) {

            }

            @Override
            public void onCameraError(boolean error) {

            }

            @Override
            public void onCameraStarted() {

            }
        });

    }

    @Override
    public void startVideoRecording(VideoRecorder.RecordingListener listener) {
        // The recorder is created on demand if permission was missing at surface time. The
        // location is attached only with geotagging on. The preview renderer then feeds the
        // recorder's encoder, and AF switches to continuous video.
        if (videoRecorder == null) {
            initVideoRecorder();
        }
        playBeepSound();
        Location location = preferences.getBoolean("GEOTAGGING") ? getLocation() : null;
        videoRecorder.start(getContext(), listener, MediaPaths.getVideoDirectory(getContext()), location, getWidth(), getHeight());
        previewRenderer.startRecording(videoRecorder.getEncoder());
        restartRepeating();
    }

    /**
     * Turns one captured Image into a filtered, oriented Bitmap for the callback. It runs
     * synchronously on the caller's thread and does not close the image.
     */
    private class ImageSaver implements Runnable {
        private final Image image;
        private PhotoCallback callback;


        public ImageSaver(Image image, PhotoCallback callback) {
            this.image = image;
            this.callback = callback;
        }

        @Override
        public void run() {
            Log.d(ImageSaver.class.getSimpleName(), "saving image : " + image.getWidth() + " " + image.getHeight());
            int savedFilterId = preferences.getInt("CURRENT_FILTER_3");
            String valuesJson = preferences.getString("FILTER_TUNE_VALUES" + savedFilterId, "");
            int[] values;
            if (TextUtils.isEmpty(valuesJson)) {
                values = new int[6];
            } else {
                values = gson.fromJson(valuesJson, int[].class);
            }
            Bitmap bitmap;
            // A JPEG is decoded and then filtered on the GPU with the current filter's id and
            // values. Any other format is converted with imageToBytes and filtered by a
            // RenderScript filter built from the saved id and values, which writes into the new
            // bitmap.
            if (image.getFormat() == ImageFormat.JPEG) {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
                Bitmap decoded;
                try {
                    decoded = BitmapFactory.decodeStream(inputStream);
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
                bitmap = GlProcessorManager.getInstance().applyFilter(decoded, FilterPresets.createRenderParameters(currentFilter.getId(),
                        currentFilter.getValues()));
            } else {
                bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                byte[] bytes = imageToBytes(image);
                RenderScriptFilter filter = FilterPresets.createBitmapFilter(savedFilterId, values, bitmap,
                        getContext()
                );
                filter.applyToYuv(bytes);
            }

            Log.d(ImageSaver.class.getSimpleName(), "convert after " + (System.currentTimeMillis() - lastCaptureTime));
            lastCaptureTime = System.currentTimeMillis();
            Log.d(ImageSaver.class.getSimpleName(), "image closed");
            Log.d(ImageSaver.class.getSimpleName(), "apply filter after " + (System.currentTimeMillis() - lastCaptureTime));
            lastCaptureTime = System.currentTimeMillis();
            int orientation;
            try {
                String cameraId = Camera2Utils.getCameraId(getContext(),
                        preferences.getInt("ACTIVE_CAMERA"));
                orientation = Camera2Utils.getSensorOrientation(getContext(), cameraId);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                orientation = 0;
            }
            Log.d(ImageSaver.class.getSimpleName(), "sensorOrientation : " + orientation);
            int savedOrientation = CameraApplication.getInstance().getPhotoStudioPrefs()
                    .getInt("ROATATE_ANGLE");
            // A single step brings the saved angle into 0 to 359. For example, -90 becomes 270 and
            // 450 becomes 90.
            if (savedOrientation < 0) {
                savedOrientation += 360;
            }
            if (savedOrientation >= 360) {
                savedOrientation -= 360;
            }
            // Decides whether to rotate by 180 degrees. With a sensor orientation of 270, it
            // rotates unless the saved angle is 180 or 270. With any other orientation, it rotates
            // only for 180 or 270. For example, sensor 270 with saved 0 rotates, and sensor 90
            // with saved 0 does not.
            boolean rotateNeeded = orientation == 270
                    ? savedOrientation != 180 && savedOrientation != 270
                    : savedOrientation == 270 || savedOrientation == 180;
            Bitmap resultBitmap = rotateNeeded
                    ? CaptureProcessor.rotateBitmap(bitmap, 180, null)
                    : bitmap;
            // Front camera only. The flip keys swap roles on landscape devices. The y scale is -1
            // when the vertical-flip setting is off, so with neither setting the image is mirrored
            // vertically and the setting undoes that.
            if (CameraApplication.getInstance().getPhotoStudioPrefs().getString("ACTIVE_CAMERA").equals("1")) {
                SettingsStore pref = CameraApplication.getInstance().getPhotoStudioPrefs();
                boolean isFlipV = pref.getBoolean(CameraApplication.isLandscapeDevice() ?
                        "FLIP_VERTICALY" : "FLIP_HORIZONTALY");
                boolean isFlipH = pref.getBoolean(CameraApplication.isLandscapeDevice() ?
                        "FLIP_HORIZONTALY" : "FLIP_VERTICALY");
                Matrix m = new Matrix();
                m.preScale(isFlipH ? -1 : 1, !isFlipV ? -1 : 1);
                resultBitmap = Bitmap.createBitmap
                        (resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(),
                         m, true);
            }
            lastCaptureTime = System.currentTimeMillis();
            // The callback gets the final bitmap, with all three flags false.
            callback.onPhotoTaken(resultBitmap, false, false, false);
        }
    }

    /**
     * Maps FocusMode to a Camera2 AF mode; any mode not listed becomes CONTINUOUS_PICTURE. With a
     * builder: if AF is unsupported, the saved mode becomes OFF and the builder is left alone. If
     * the chosen mode is not offered, the first available mode is used. The saved preference keeps
     * the requested ordinal, not the substitute.
     */
    public void applyFocusMode(CameraActivity.FocusMode focusMode, CaptureRequest.Builder requestBuilder) {
        switch (focusMode) {
            case AUTO:
                currentAfMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
                break;
            case MACRO:
                currentAfMode = CaptureRequest.CONTROL_AF_MODE_MACRO;
                break;
            case OFF:
                currentAfMode = CaptureRequest.CONTROL_AF_MODE_OFF;
                break;
            default:
                currentAfMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                break;
        }
        if (requestBuilder != null) {
            try {
                String cameraId = Camera2Utils.getCameraId(getContext(), preferences.getInt("ACTIVE_CAMERA"));
                if (!Camera2Utils.isAutoFocusSupported(getContext(), cameraId)) {
                    focusMode = CameraActivity.FocusMode.OFF;
                } else {
                    List<Integer> available = Camera2Utils.getAfModes(getContext(), cameraId);
                    if (!available.isEmpty()) {
                        int idx = available.indexOf(currentAfMode);
                        if (idx < 0) {
                            currentAfMode = available.get(0);
                        }
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, currentAfMode);
                    }
                }
                preferences.setString(isFrontCamera() ? "FOCUS_MODE_FRONT" : "FOCUS_MODE3", String.valueOf(focusMode.ordinal()));
            } catch (CameraAccessException ignored) {
            }
        }
    }

    @Override
    public void setHistogramVisible(boolean visible) {
        if (histogramView != null) {
            histogramView.setVisibility(visible ? VISIBLE : GONE);
        }
        // Also switches histogram work in the filter renderer, so a hidden histogram does not fill
        // filterBitmap every frame.
        if (filterRenderer != null) {
            filterRenderer.setHistogramEnabled(visible);

        }
    }

    private FilterRenderer filterRenderer;

    private CameraPreviewListener cameraListener;

    @Override
    public boolean handleTouch(MotionEvent event) {
        // Always reports touches as handled to TouchHandler; this method does not change anything.
        return true;
    }


    @Override
    public int applyFilterLevelOffset(int offset) {

        // offset is cumulative, and only the step since the last call is applied. For example,
        // filterLevel 2 and offset 5 call increaseLevel(3). From 2, an offset of -1 calls
        // decreaseLevel(-3). The same offset twice returns the level unchanged.
        if (currentFilter != null) {
            if (filterLevel != offset) {
                int diff = offset - filterLevel;
                if (offset > 0) {
                    currentFilter.increaseLevel(diff);
                } else {
                    currentFilter.decreaseLevel(diff);
                }
                int level = currentFilter.getLevel();
                filterLevel = offset;
                return level;
            } else {
                return currentFilter.getLevel();
            }
        }
        return 0;
    }

    @Override
    public void switchFlashMode() {
        // Advances the saved flash mode to the next ordinal and wraps to the first after the last.
        // An unset value counts as OFF. Without flash support, or with a saved value that matches
        // no mode, nothing changes.
        String key = isFrontCamera() ? "FLASH_MODE_FRONT2" : "FLASH_MODE2";
        int saved = preferences.getInt(key);
        if (saved < 0) {
            saved = CameraActivity.FlashMode.OFF.ordinal();
        }
        if (isFlashSupported()) {
            for (CameraActivity.FlashMode f : CameraActivity.FlashMode.values()) {
                if (saved == f.ordinal()) {
                    saved++;
                    setFlashMode(saved >= CameraActivity.FlashMode.values().length
                            ? CameraActivity.FlashMode.values()[0] : CameraActivity.FlashMode.values()[saved]);
                    break;
                }

            }
        }
    }

    @Override
    public void meterExposureAt(int x, int y) {
        Bitmap bmp = getBitmap();
        if (bmp == null) {
            return;
        }
        ((CameraControl) getContext()).showExposurePoint(x, y);
        // Only taps at least 25 px from every edge are metered, using a 50 by 50 patch. A result
        // outside 0 to 4 falls back to index 2, which maps to zero compensation in
        // setExposureLevel.
        int REGION = 25;
        if (x + REGION <= bmp.getWidth()
                && y + REGION <= bmp.getHeight()
                && x - REGION >= 0 && y - REGION >= 0) {
            Bitmap part = Bitmap.createBitmap(bmp, x - REGION, y - REGION, 2 * REGION, 2 * REGION);
            int[] pixels = new int[part.getWidth() * part.getHeight()];
            part.getPixels(pixels, 0, part.getWidth(), 0, 0, part.getWidth(), part.getHeight());
            new NDKBridge().analyzeBrightness(pixels, 10, 10);
            int index = pixels[0];
            setExposure((index < 0 || index >= 5) ? 2 : index);
        }
    }

    @Override
    public void stopVideoRecording(final PhotoCallback photoCallback) {
        // The encoder feed stops before the recorder. On a successful stop, the file is scanned,
        // and a single-thread executor builds a round 300 px thumbnail from the first frame. The
        // executor blocks on Glide off the UI thread, then posts the thumbnail to the activity and
        // reports the path. shutdown lets the queued task finish.
        previewRenderer.stopRecording();
        if (videoRecorder.stop()) {
            playBeepSound();
            new MediaScanner(getContext()).scanFile(videoRecorder.getOutputPath());
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap extraPreview = null;
                    try {
                        extraPreview = Glide.with(getContext())
                                .asBitmap()
                                .load(videoRecorder.getOutputPath())
                                .apply(new RequestOptions().frame(0L).diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .transform(new CircleTransformation(getContext())
                                        )).submit(300, 300).get();
                    } catch (InterruptedException | ExecutionException e) {
                        Log.e(Camera2ViewFinder.class.getSimpleName(), "unable load bitmap : " + e);
                    }
                    if (extraPreview != null) {
                        final Bitmap bmp = extraPreview;
                        ((CameraActivity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((CameraActivity) getContext()).setCurrentBitmap(bmp);
                            }
                        });
                    }
                    if (photoCallback != null) {
                        photoCallback.onVideoSaved(videoRecorder.getOutputPath());
                    }
                }
            });
            executor.shutdown();
            logRecordingStats();
        }
        // Focus mode is restored whether or not the recorder reported a successful stop.
        restoreFocusMode();
    }

    @Override
    public void setFlashEnabled(boolean enabled) {
    }

    @Override
    public boolean isFrontCamera() {
        // An ACTIVE_CAMERA value of 1 is the front camera; every other value is treated as the
        // back camera.
        return preferences.getInt("ACTIVE_CAMERA") == 1;
    }

    /** The other camera is saved as the active one and opened in place of this one. */
    @Override
    public void switchCamera() {
        // The new id is written before stopPreview, so the reopen in startPreview looks up the
        // other camera.
        preferences.setString("ACTIVE_CAMERA", isFrontCamera() ? "0" : "1");
        stopPreview();
        startPreview();
    }

    @Override
    public void releaseCamera() {
        Log.d(Camera2ViewFinder.class.getSimpleName(), "releaseCamera");
        // The pending focus timeout is removed first, so runAutoFocus cannot run against the
        // closed session. Clearing the builder turns the guarded request methods into no-ops until
        // a new session is built.
        if (captureCallback != null) {
            if (captureCallback.handler != null) {
                Log.d(Camera2ViewFinder.class.getSimpleName(), "remove af callbacks");
                captureCallback.handler.removeCallbacks(captureCallback.focusTimeoutTask);
            }
        }
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;

        }
        CameraSession.getInstance().closeCamera(null);

        if (captureRequestBuilder != null) {
            captureRequestBuilder = null;
        }
        // An active recording is stopped without a callback, so its thumbnail and path go only to
        // the activity.
        if (videoRecorder != null && videoRecorder.isRecording()) {
            stopVideoRecording(null);
        }
        GlProcessorManager.getInstance().release();
    }

    @Override
    public boolean isFocused() {
        return false;
    }

    @Override
    public boolean isFlashSupported() {
        try {
            String id = Camera2Utils.getCameraId(getContext(),
                    preferences.getInt("ACTIVE_CAMERA"));
            return Camera2Utils.isFlashSupported(getContext(), id);
        } catch (CameraAccessException e) {
            Log.e(Camera2ViewFinder.class.getSimpleName(), "unable detect if falsh supported");
        }
        return false;
    }

    @Override
    public void restorePreview() {
        Log.d(Camera2ViewFinder.class.getSimpleName(), "restore preview");
        applyFilterSettings();
        // Reopens when the camera is closed, or when the preferred picture size no longer equals
        // the size the photo reader was built with. Without a picture size yet, only the closed
        // state is checked.
        boolean changeCapturePictureSize = pictureSize != null
                ? !chooseImageSize(preferences.getInt("ACTIVE_CAMERA") == 0 ?
                "BACK_CAMERA_IMAGE_RESOLUTION_INDEX2"
                : "FRONT_CAMERA_IMAGE_RESOLUTION_INDEX2", pictureFormat).equals(pictureSize)
                : false;
        if (!CameraSession.getInstance().isOpened() || changeCapturePictureSize) {
            openCamera();
        }
    }

    public int getCameraPreviewHeight() {
        // previewSize is in sensor orientation, so this is the view width scaled by long side over
        // short side. For example, width 1080 with a 1440 by 1080 preview gives 1440.
        return (getWidth() * previewSize.getWidth()) / previewSize.getHeight();
    }

    public int getCameraPreviewWidth() {
        // The view height scaled by short side over long side. For example, height 1920 with a
        // 1440 by 1080 preview gives 1440.
        return (getHeight() * previewSize.getHeight()) / previewSize.getWidth();
    }

    @Override
    public AdjustableFilter getCurrentFilter() {
        return currentFilter;
    }

    @Override
    public int getExposureIndex() {
        return exposureIndex;
    }

    @Override
    public CameraActivity.FlashMode getFlashMode() {
        CameraActivity.FlashMode flashMode = CameraActivity.FlashMode.OFF;
        String key = isFrontCamera() ? "FLASH_MODE_FRONT2" : "FLASH_MODE2";
        // A saved value that matches no mode ordinal, including an unset one, reads as OFF.
        int saved = preferences.getInt(key);
        for (CameraActivity.FlashMode f : CameraActivity.FlashMode.values()) {
            if (saved == f.ordinal()) {
                flashMode = f;
                break;
            }

        }
        return flashMode;
    }

    @Override
    public double[] getGpsCoordinates() {
        return gpsCoordinates;
    }

    @Override
    public int getLeftPadding() {
        return leftPadding;
    }

    public Location getLocation() {
        Location location = null;
        try {
            // The network provider's last fix is preferred, and GPS is asked only when that gives
            // nothing. Updates are requested every 1 ms or 1 m, with this view as the listener, to
            // keep last-known fixes fresh. Any exception, such as a missing permission, is logged
            // and the location found so far is returned.
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            boolean isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        1, 1, this);
                location = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (isGPSEnabled && location == null) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        1, 1, this);
                return locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    public double[] getLocationCoordinates() {
        if (preferences.getBoolean("GEOTAGGING")) {
            Location location = getLocation();
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                // A fix at exactly 0,0 is treated as no location, so the photo gets no
                // coordinates.
                boolean isNotNullLocation = (Double.compare(latitude, 0.0) != 0) || (Double
                        .compare(longitude, 0.0) != 0);
                if (isNotNullLocation) {
                    return new double[] {latitude, longitude};
                }
            }
        }
        return null;
    }

    /**
     * The updates requested in getLocation are not handled here; the location is read only through
     * getLastKnownLocation at capture time.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public int getMaxZoom() {
        try {
            String id = Camera2Utils.getCameraId(getContext(), preferences.getInt("ACTIVE_CAMERA"));
            // The float maximum is truncated; for example, 4.0 gives 4 and 1.9 gives 1. An access
            // error reports 0.
            float zoom = Camera2Utils.getMaxDigitalZoom(getContext(), id);
            return (int) zoom;
        } catch (CameraAccessException e) {
            return 0;
        }
    }


    @Override
    public int getOrientation() {
        return 0;
    }

    @Override
    public CameraUtils.PreferPreviewSize getPreferPreviewSize() {
        return CameraUtils.PreferPreviewSize.RATIO_4_3;
    }

    @Override
    public int getSavedFilterId() {
        return preferences.getInt("CURRENT_FILTER_3");
    }

    public int getTopPadding() {
        return topPadding;
    }

    @Override
    public void stopPreview() {
        // The wake lock is released only if held. Location updates are removed before the camera
        // is released.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        releaseCamera();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // TouchHandler gets each event first. The view's default handling runs only when
        // TouchHandler does not consume it.
        return touchHandler.handleTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    @Override
    public void updateTransform() {
        try {
            if (previewSize != null) {
                configureTransform(getWidth(), getHeight(), previewSize.getWidth(), previewSize.getHeight());
            }
        } catch (CameraAccessException e) {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "configureTransform failed");
        }
    }

    @Override
    public boolean isRecording() {
        return videoRecorder != null && videoRecorder.isRecording();
    }

    /**
     * Computes letterbox offsets for the preview rotated to the sensor orientation. For example,
     * sensor 90, preview 1440 by 1080 and view 1080 by 1920 give a rotated 1080 by 1440, ratio
     * max(1, 0.75) = 1, left padding 0 and top padding 240. The base transform is then posted to
     * the UI thread through updatePreviewTransform.
     */
    private void configureTransform(int viewWidth, int viewHeight, int previewWidth,
                                    int previewHeight) throws CameraAccessException {
        String cameraId = Camera2Utils.getCameraId(getContext(), preferences.getInt("ACTIVE_CAMERA"));

        int totalRotation = Camera2Utils.getSensorOrientation(getContext(), cameraId);

        boolean needToSwap = totalRotation == 90 || totalRotation == 270;

        float rotatedPreviewWidth = needToSwap ? previewHeight : previewWidth;
        float maxPreviewWidth = viewWidth;
        float rotatedPreviewHeight = needToSwap ? previewWidth : previewHeight;
        float maxPreviewHeight = viewHeight;
        float ratio = Math.max(
                rotatedPreviewWidth / maxPreviewWidth,
                rotatedPreviewHeight / maxPreviewHeight);

        int leftPadding = (int) (maxPreviewWidth - rotatedPreviewWidth / ratio) / 2;
        int topPadding = (int) (maxPreviewHeight - rotatedPreviewHeight / ratio) / 2;
        previewTransform = computeTransformMatrix(viewWidth, viewHeight,
                previewWidth, previewHeight);
        this.leftPadding = leftPadding;
        this.topPadding = topPadding;
        // The original-preview matrix fits the frame inside the view. In the example,
        // min(1080/1080, 1920/1440) = 1 with a translation of (-180, 420). Front cameras are also
        // flipped vertically about the view center.
        float min = Math.min(getWidth() / rotatedPreviewWidth,
                getHeight() / rotatedPreviewHeight);
        Matrix matrix = new Matrix();
        matrix.postScale(min, min);
        matrix.postTranslate((getWidth() - previewSize.getWidth() * min)
                / 2, (getHeight() - previewSize.getHeight() * min) / 2);
        if (isFrontCamera()) {
            matrix.postScale(1, -1, getWidth() >> 1,  getHeight() >> 1);
        }

        if (originalPreview != null) {
            originalPreview.setAngle(totalRotation);
            originalPreview.setMatrix(matrix);
        }
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updatePreviewTransform();
                } catch (CameraAccessException e) {
                    // If the crop path fails, the base transform without zoom is applied.
                    setTransformation(previewTransform);
                }
            }
        });
    }

    /**
     * Scales the sensor frame to the view in rotated space, rotates it by the sensor orientation,
     * and translates the rotated image back into the view using the letterbox padding.
     * Orientations 0 and 180 get no translation. setFocusPoint inverts this matrix to map taps
     * into sensor space.
     */
    private Matrix computeTransformMatrix(int viewWidth, int viewHeight, int previewWidth, int previewHeight) throws CameraAccessException {
        String cameraId = Camera2Utils.getCameraId(getContext(), preferences.getInt("ACTIVE_CAMERA"));

        int totalRotation = Camera2Utils.getSensorOrientation(getContext(), cameraId);

        boolean needToSwap = totalRotation == 90 || totalRotation == 270;
        float rotatedPreviewWidth = needToSwap ? previewHeight : previewWidth;
        float maxPreviewWidth = viewWidth;
        float rotatedPreviewHeight = needToSwap ? previewWidth : previewHeight;
        float maxPreviewHeight = viewHeight;
        float ratio = Math.max(
                rotatedPreviewWidth / maxPreviewWidth,
                rotatedPreviewHeight / maxPreviewHeight);
        int leftPadding = (int) (maxPreviewWidth - rotatedPreviewWidth / ratio) / 2;
        int topPadding = (int) (maxPreviewHeight - rotatedPreviewHeight / ratio) / 2;
        Matrix matrix = new Matrix();
        matrix.postScale(maxPreviewWidth / rotatedPreviewWidth, maxPreviewHeight / rotatedPreviewHeight);
        matrix.postRotate(totalRotation);

        if (totalRotation == 90) {
            matrix.postTranslate(viewWidth - leftPadding, topPadding);
        } else if (totalRotation == 270) {
            if (isFrontCamera()) {
                matrix.postTranslate(leftPadding, viewHeight - topPadding);
                matrix.postScale(-1, 1, viewWidth / 2, viewHeight / 2);
            } else {
                matrix.postTranslate(leftPadding, viewHeight - topPadding);
            }
        }
        // Front-camera flips come from the same preference keys ImageSaver uses, with the keys
        // swapped on landscape devices.
        if (isFrontCamera()) {
            boolean isFlipH = preferences.getBoolean(CameraApplication.isLandscapeDevice() ? "FLIP_VERTICALY"
                    : "FLIP_HORIZONTALY");
            boolean isFlipV = preferences.getBoolean(CameraApplication.isLandscapeDevice() ? "FLIP_HORIZONTALY"
                    : "FLIP_VERTICALY");
            if (isFlipH) {
                matrix.postScale(-1, 1, getWidth() / 2, getHeight() / 2);
            }
            if (isFlipV) {
                matrix.postScale(1, -1, getWidth() / 2, getHeight() / 2);
            }
        }

        // post scale hack
        matrix.postScale(1.005f, 1.005f, viewWidth / 2, viewHeight / 2);


        return matrix;
    }

    @Override
    public void updatePreviewFilter() {
        // Sends the current filter's id and values to the GL preview renderer. This needs a filter
        // and a renderer to exist.
        previewRenderer.setFilter(FilterPresets.createRenderParameters(currentFilter.getId(),
                currentFilter.getValues()));
    }

    private void chooseOptimalPreviewSize(int maxWidth, int maxHeight) throws CameraAccessException {

        String cameraId = Camera2Utils.getCameraId(getContext(
        ), preferences.getInt("ACTIVE_CAMERA"));
        Log.d(Camera2ViewFinder.class.getSimpleName(), "Camera id : " + cameraId);
        if (cameraId == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED);
        }

        int totalRotation = Camera2Utils.getSensorOrientation(getContext(), cameraId);
        // For 90 or 270 degrees the view dimensions are swapped, so the search compares sizes in
        // the sensor's landscape orientation. A size is chosen only when none is held, and it is
        // then published to the application.
        boolean swappedDimensions = totalRotation == 90 || totalRotation == 270;
        int rotatedPreviewWidth = swappedDimensions ? maxHeight : maxWidth;
        int rotatedPreviewHeight = swappedDimensions ? maxWidth : maxHeight;

        if (previewSize == null) {
            previewSize = Camera2Utils.chooseOptimalSize(getContext(), cameraId, ImageFormat.YUV_420_888,
                    rotatedPreviewWidth, rotatedPreviewHeight);
            configureCameraApplication();
        }
        Log.d(Camera2ViewFinder.class.getSimpleName(), "Optimal preview size : " + "w - " + previewSize.getWidth() + " h - " + previewSize.getHeight());

    }

    @Override
    public boolean supportsHistogram() {
        return true;
    }

    @Override
    public void resetFilterLevel() {
        filterLevel = 0;
    }

    private void configureCameraApplication() {
        // Publishes the preview size and a provider that lists JPEG output sizes as width and
        // height pairs, returning null on an access error. The back and front size lists are
        // initialized only if they have not been set yet.
        CameraApplication.getInstance().setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        CameraApplication.getInstance().setOutputSizesProvider(new CameraApplication.OutputSizesProvider() {
            @Override
            public List<Pair<Integer, Integer>> getOutputSizes(String cameraId) {
                try {
                    List<Size> sizes = Camera2Utils.getOutputSizes(getContext(), cameraId,
                            ImageFormat.JPEG
                    );
                    // convert to list of pair
                    List<Pair<Integer, Integer>> pairs = new ArrayList<>();
                    for (Size size : sizes) {
                        pairs.add(Pair.create(size.getWidth(), size.getHeight()));
                    }
                    return pairs;
                } catch (CameraAccessException e) {
                    Log.e(Camera2ViewFinder.class.getSimpleName(), "error getting camera output sizes : " + e);
                    return null;
                }
            }
        });
        if (!CameraApplication.getInstance().hasBackCameraSizes()) {
            CameraApplication.getInstance().initBackCameraSizes(null);
        }
        if (!CameraApplication.getInstance().hasFrontCameraSizes()) {
            CameraApplication.getInstance().initFrontCameraSizes(null);
        }
    }

    private void initVideoRecorder() {
        // Without camera permission the recorder stays null, and isRecording reports false.
        if (PermissionUtils.hasPermissions(getContext(), PermissionUtils.CAMERA_PERMISSIONS)) {
            videoRecorder = new VideoRecorder();
        }
    }

    private TouchHandler touchHandler;
    /**
     * Held in sensor orientation, wider than tall for 90 and 270 sensors. The transform, size and
     * picture-size code all divide by or read it, so it must be chosen before the session is
     * built.
     */
    private Size previewSize;

    @Override
    public void startPreview() {
        Log.d(Camera2ViewFinder.class.getSimpleName(), "startPreview");
        // The wake lock is acquired on every call. The camera is closed and reopened only if the
        // surface already exists; otherwise the surface listener opens it when the surface
        // arrives.
        wakeLock.acquire();
        applyFilterSettings();

        if (getSurfaceTexture() != null) {
            CameraSession.getInstance().closeCamera(new CameraSession.CloseListener() {
                @Override
                public void onClosed() {
                    openCamera();
                }
            });
        }
    }


    @Override
    public void setCameraListener(CameraPreviewListener cameraPreviewListener) {
        cameraListener = cameraPreviewListener;
    }

    @Override
    public void setCameraOriginalPreview(CameraOriginalPreview cameraOriginalPreview) {
        originalPreview = cameraOriginalPreview;
    }

    @Override
    public void setCameraZoomLevel(int zoom) {

        ((CameraControl) getContext()).setZoomLevel(Math.round(9.0F / getMaxZoom() * zoom) + 1);
        // The activity always gets a level from 1 to 10: round(9 / maxZoom * zoom) + 1. For
        // example, with maxZoom 4, zoom 0 gives 1, zoom 2 gives 6 and zoom 4 gives 10. Repeating
        // the same zoom stops after this update.
        if (zoomLevel == zoom) {
            return;
        }
        zoomLevel = zoom;
        Log.d(Camera2ViewFinder.class.getSimpleName(), "set zomm : " + zoom);
        try {

            String cameraId = Camera2Utils.getCameraId(getContext(), preferences
                    .getInt("ACTIVE_CAMERA"));
            Rect sensorSize = Camera2Utils.getActiveArraySize(getContext(), cameraId);
            int maxZoom = getMaxZoom();
            int widthStep = sensorSize.width() / maxZoom;
            int heightStep = sensorSize.height() / maxZoom;
            int newWidth = sensorSize.width() - widthStep;
            int newHeight = sensorSize.height() - heightStep;
            // crop shrinks logarithmically with the zoom level: none at 0, to sensor / maxZoom at
            // maxZoom
            newWidth = (int) (newWidth * Math.log1p(zoom) / Math.log1p(maxZoom));
            // With a 4000 by 3000 sensor and maxZoom 4, the steps are 1000 by 750, so newWidth is
            // 3000 and newHeight 2250. Zoom 1 scales them by 0.4307 to 1292 and 969, giving a crop
            // of (646, 484, 3354, 2516). Zoom 4 gives (1500, 1125, 2500, 1875), a quarter of each
            // dimension.
            newHeight = (int) (newHeight * Math.log1p(zoom) / Math.log1p(maxZoom));
            cropRegion = new Rect(newWidth / 2, newHeight / 2,
                    sensorSize.width() - (newWidth / 2), sensorSize.height() - (newHeight / 2));
            Log.d(Camera2ViewFinder.class.getSimpleName(), "set zoom rect : " + cropRegion);

            updatePreviewTransform();
        } catch (CameraAccessException e) {
            Log.e(Camera2ViewFinder.class.getSimpleName(), "error setting zoom : " + e);
        }

    }

    @Override
    public void setExposure(int index) {
        setExposureLevel(index);
    }

    private void setExposureLevel(int level) {
        Log.d(Camera2ViewFinder.class.getSimpleName(), "set exposure : " + level);
        // The preference and the listener are updated only on a change. The compensation and the
        // repeating request are reapplied on every call, which onConfigured relies on for a new
        // builder.
        if (level != exposureIndex) {
            exposureIndex = level;
            preferences.setInt("EXPOSURE_INDEX2", exposureIndex);
            if (exposureListener != null) {
                exposureListener.onExposureChanged(level);
            }
        }
        try {
            Range<Integer> range = Camera2Utils.getExposureRange(getContext(), preferences.getInt("ACTIVE_CAMERA"));
            int upper = range.getUpper();
            int lower = range.getLower();
            // Index 0 is the brightest and 4 the darkest, using integer division. For example, a
            // range of -12 to 12 gives 6, 4, 0, -4 and -6. An index outside 0 to 4 throws here,
            // after it has already been saved.
            int compensation = (new int[]{upper / 2, upper / 3, 0, lower / 3, lower / 2})[level];
            if (captureRequestBuilder != null) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, compensation);
                if (captureSession != null) {
                    captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, null);
                }
            }
        } catch (CameraAccessException e) {
            Log.e(Camera2ViewFinder.class.getSimpleName(), "error setting exposure : " + e);
        }
    }

    @Override
    public void setExposureChangeListener(CameraViewfinder.ExposureListener listener) {
        exposureListener = listener;
    }


    @Override
    public void setFilterBrightness(int value) {
        if (currentFilter != null) {
            currentFilter.setBrightness(value);
        }
    }

    @Override
    public void setFilterById(int filterId) {
        // applyFilter loads the saved values for this id. The GL preview renderer is given the id
        // with null values, and the filter renderer gets the rebuilt filter.
        applyFilter(filterId, null);
        filterRenderer.setFilter((RenderFilter) currentFilter);
        if (previewRenderer != null) {
            previewRenderer.setFilter(FilterPresets.createRenderParameters(filterId, null));
        }
    }

    @Override
    public void setFilterContrast(int value) {
        if (currentFilter != null) {
            currentFilter.setContrast(value);
        }
    }

    @Override
    public void setFilterHighlights(int value) {
        if (currentFilter != null) {
            currentFilter.setHighlights(value);
        }
    }

    @Override
    public void setFilterLevel(int value) {
        // Compared with the filter's level: filterLevel counts a swipe's steps, not levels.
        if (currentFilter != null && currentFilter.getLevel() != value) {
            // filterLevel is overwritten with the level itself, so the next applyFilterLevelOffset
            // measures its step from this value.
            filterLevel = value;
            currentFilter.setLevel(value);
        }
    }

    @Override
    public void setFilterMiddleTones(int value) {
        if (currentFilter != null) {
            currentFilter.setMiddleTones(value);
        }
    }

    @Override
    public void setFilterShadows(int value) {
        if (currentFilter != null) {
            currentFilter.setShadows(value);
        }
    }

    public void setFlashMode(CameraActivity.FlashMode flashMode) {
        String key = isFrontCamera() ? "FLASH_MODE_FRONT2" : "FLASH_MODE2";
        // Stored as a string ordinal under a separate key for each camera, which getFlashMode
        // reads back as an integer.
        preferences.setString(key, String.valueOf(flashMode.ordinal()));
    }

    @Override
    public void setHistogramView(HistogramView histogramView) {
        this.histogramView = histogramView;
    }

    private CameraViewfinder.ExposureListener exposureListener;
    private boolean previewEnabled;

    @Override
    public void setPreviewEnabled(boolean enabled) {
        // The flag is stored so renderers created later by the surface listener start in the same
        // mode.
        previewEnabled = enabled;
        if (originalPreview != null) {
            originalPreview.setVisibility(enabled ? VISIBLE : GONE);
        }
        if (filterRenderer != null) {
            filterRenderer.setPreviewEnabled(enabled);
        }
        if (previewRenderer != null) {
            previewRenderer.setPreviewEnabled(enabled);
        }
    }

    /**
     * Lists output sizes of the given format that match the preview's aspect ratio and picks the
     * one at the saved index. A missing or out-of-range index uses the last entry. An empty list
     * or an access error falls back to the preview size.
     */
    private Size chooseImageSize(String resolutionPreferenceKey, int imageFormat) {
        int preferredResolutionIndex = CameraApplication.getInstance().getPhotoStudioPrefs()
                .getInt(resolutionPreferenceKey);
        List<Size> availableSizes;
        try {
            availableSizes = Camera2Utils.filterByAspectRatio(
                    Camera2Utils.getOutputSizes(getContext(),
                            Camera2Utils.getCameraId(getContext(), preferences.getInt("ACTIVE_CAMERA")), imageFormat),
                    previewSize.getWidth(), previewSize.getHeight());
        } catch (CameraAccessException e) {
            return previewSize;
        }
        if (preferredResolutionIndex <= -1 || preferredResolutionIndex >= availableSizes.size()) {
            if (availableSizes.isEmpty()) {
                return previewSize;
            }
            preferredResolutionIndex = availableSizes.size() - 1;
        }
        return availableSizes.get(preferredResolutionIndex);
    }

    /**
     * Only the filter renderer gets the matrix. The TextureView's own transform is not changed
     * here.
     */
    private void setTransformation(Matrix matrix) {
        if (filterRenderer != null) {
            filterRenderer.setTransform(matrix);
        }
    }

    private void applyFilterSettings() {
        // Loads the same values as applyFilter but passes them in, so applyFilter does not read
        // them again. Both renderers then receive the result if they exist yet.
        int filterId = preferences.getInt("CURRENT_FILTER_3");
        String currentValuesJson = preferences.getString("FILTER_TUNE_VALUES" + filterId, "");
        int[] values;
        if (TextUtils.isEmpty(currentValuesJson)) {
            values = new int[6];
        } else {
            values = gson.fromJson(currentValuesJson, int[].class);
        }
        AdjustableFilter.prepareValues(filterId, values);
        applyFilter(preferences.getInt("CURRENT_FILTER_3"), values);
        if (filterRenderer != null) {
            filterRenderer.setFilter((RenderFilter) currentFilter);
        }

        if (previewRenderer != null) {
            previewRenderer.setFilter(FilterPresets.createRenderParameters(preferences.getInt("CURRENT_FILTER_3"),
                    values));
        }
    }

    private byte[] imageToBytes(Image image) {
        byte[] bytes;
        // Builds NV21: the Y plane followed by V/U pairs. For a 4 by 2 image with separate planes,
        // Y fills bytes 0 to 7, then V0, U0, V1, U1 follow, giving 12 bytes. Whole buffers are
        // copied with their row strides.
        if (separatedPlanes) {
            ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
            ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
            ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
            int ySize = yBuffer.remaining();
            int uSize = uBuffer.remaining();
            bytes = new byte[ySize + uSize + vBuffer.remaining()];
            yBuffer.get(bytes, 0, ySize);
            // interleave the separate chroma planes as V/U pairs after the luma plane
            for (int i = 0; i < uSize; i++) {
                int offset = 2 * i + ySize;
                bytes[offset] = vBuffer.get();
                bytes[offset + 1] = uBuffer.get();
            }
        } else {
            ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
            // With interleaved chroma, the V plane's buffer already holds alternating V and U
            // bytes, so it is copied as it is after Y.
            ByteBuffer vuBuffer = image.getPlanes()[2].getBuffer();
            int ySize = yBuffer.remaining();
            int vuSize = vuBuffer.remaining();
            bytes = new byte[ySize + vuSize];
            yBuffer.get(bytes, 0, ySize);
            vuBuffer.get(bytes, ySize, vuSize);
        }
        return bytes;
    }

    /**
     * FocusController phases. PREVIEW is idle. LOCKING waits for focus before a shot, while
     * FOCUSING is a tap focus with no shot. PRECAPTURE and WAITING wait on AE for flash. CAPTURING
     * lasts until the still completes.
     */
    public enum State {
        STATE_PREVIEW,
        STATE_LOCKING,
        STATE_FOCUSING,
        STATE_LOCKED,
        STATE_PRECAPTURE,
        STATE_WAITING,
        STATE_CAPTURING
    }
}
