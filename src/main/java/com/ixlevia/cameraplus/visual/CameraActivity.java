package com.ixlevia.cameraplus.visual;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevia.cameraplus.AdjustableFilter;
import com.ixlevia.cameraplus.algorithms.CaptureProcessor;
import com.ixlevia.cameraplus.algorithms.FilterPresets;
import com.ixlevia.cameraplus.algorithms.PhotoCallback;
import com.ixlevia.cameraplus.algorithms.ProcessingCallback;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.utils.BitmapUtils;
import com.ixlevia.cameraplus.utils.CameraUtils;
import com.ixlevia.cameraplus.utils.OperationRunner;
import com.ixlevia.cameraplus.utils.PermissionUtils;
import com.ixlevia.cameraplus.visual.components.CameraController;
import com.ixlevia.cameraplus.visual.components.CameraOriginalPreview;
import com.ixlevia.cameraplus.visual.components.CameraPreviewListener;
import com.ixlevia.cameraplus.visual.components.CameraSession;
import com.ixlevia.cameraplus.visual.components.CameraViewfinder;
import com.ixlevia.cameraplus.visual.components.CollageTemplate;
import com.ixlevia.cameraplus.visual.components.CollageTemplates;
import com.ixlevia.cameraplus.visual.components.DateStyleDialogFragment;
import com.ixlevia.cameraplus.visual.components.HistogramView;
import com.ixlevia.cameraplus.visual.components.TimerView;
import com.ixlevia.cameraplus.visual.components.ZoomAnimationView;
import com.ixlevia.cameraplus.video.VideoRecorder;
import com.ixlevia.gv.R;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.billing.iab.BillingHelper;
import com.ixlevia.photostudio.billing.iab.IABPurchaser;
import com.ixlevia.photostudio.data.BitmapFiles;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.visual.activities.EditorStickersActivity;
import com.ixlevia.photostudio.visual.activities.TextEditorActivity;
import com.ixlevia.photostudio.utils.FilePathStore;
import com.ixlevia.photostudio.utils.prefs.SettingsStore;

import java.util.List;

/**
 * The camera screen: the live preview, the shutter and the last photo, flash and focus modes, the
 * picture size, and the indicators the viewfinder drives (focus, exposure point, zoom).
 */
public class CameraActivity extends AppCompatActivity implements CameraControl, PhotoCallback, ProcessingCallback,
        CameraPreviewListener, CameraViewfinder.ExposureListener, IABPurchaser {

    /** Saved by ordinal, per camera; the flash button steps through them in this order. */
    public enum FlashMode {
        OFF, AUTO, ON
    }

    /** Saved by ordinal, per camera; none saved means CONTINUOUS. */
    public enum FocusMode {
        CONTINUOUS, AUTO, MACRO, OFF
    }

    private static final int[] FOCUS_LABELS = {R.string.focus_continuous, R.string.focus_auto, R.string.focus_macro,
            R.string.focus_off};
    private static final int LOCATION_REQUEST = 2;
    /** The request code the editors are started with on the last photo. */
    public static final int EDIT_REQUEST = 10;
    /** Not a capture angle: saveBitmap writes no EXIF turn for it, as a replayed photo is upright. */
    private static final int UPRIGHT = -1;
    private static final int JPEG_QUALITY = 95;
    private static final int THUMBNAIL_SIZE = 300;

    private CameraController controller;
    private CollageTemplates collageHelper;
    private SettingsStore prefs;

    private View topBar;
    private View bottomBar;
    private ImageButton flashButton;
    private Button focusButton;
    private Button shutterButton;
    private ImageView lastPhoto;
    private TextView filterName;
    private View focusIndicator;
    private TextView exposurePoint;
    private ZoomAnimationView zoomIndicator;
    private FilterPanel filterPanel;
    private BillingHelper billingHelper;

    private final Runnable hideExposurePoint = new Runnable() {
        @Override
        public void run() {
            exposurePoint.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = CameraApplication.getInstance().getPhotoStudioPrefs();
        collageHelper = new CollageTemplates();
        setContentView(R.layout.activity_camera);

        controller = (CameraController) findViewById(R.id.viewfinder);
        topBar = findViewById(R.id.top_bar);
        bottomBar = findViewById(R.id.bottom_bar);
        flashButton = (ImageButton) findViewById(R.id.flash_button);
        focusButton = (Button) findViewById(R.id.focus_button);
        shutterButton = (Button) findViewById(R.id.shutter_button);
        lastPhoto = (ImageView) findViewById(R.id.last_photo);
        filterName = (TextView) findViewById(R.id.filter_name);
        focusIndicator = findViewById(R.id.focus_indicator);
        exposurePoint = (TextView) findViewById(R.id.exposure_point);
        zoomIndicator = (ZoomAnimationView) findViewById(R.id.zoom_indicator);

        controller.setCameraListener(this);
        controller.setExposureChangeListener(this);
        controller.setHistogramView((HistogramView) findViewById(R.id.histogram));
        controller.setCameraOriginalPreview((CameraOriginalPreview) findViewById(R.id.original_preview));
        controller.setHistogramVisible(prefs.getBoolean("DISPLAY_HISTOGRAM2"));
        filterPanel = new FilterPanel(this, controller, prefs);

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.switchFlashMode();
                updateFlashButton();
            }
        });
        focusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFocusMode();
            }
        });
        View switchButton = findViewById(R.id.switch_camera_button);
        switchButton.setVisibility(CameraUtils.hasFrontCamera() ? View.VISIBLE : View.GONE);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.switchCamera();
                flashButton.setVisibility(controller.isFlashSupported() ? View.VISIBLE : View.INVISIBLE);
                updateFlashButton();
                updateFocusButton();
            }
        });
        findViewById(R.id.size_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPictureSizes();
            }
        });
        findViewById(R.id.stickers_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the sticker editor opens on the last photo; its RESULT_OK is replayed below
                if (!prefs.getString("SELECTED_PATH", "").isEmpty()) {
                    startActivityForResult(new Intent(CameraActivity.this, EditorStickersActivity.class), EDIT_REQUEST);
                }
            }
        });
        findViewById(R.id.text_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // and so does the text editor
                if (!prefs.getString("SELECTED_PATH", "").isEmpty()) {
                    startActivityForResult(new Intent(CameraActivity.this, TextEditorActivity.class), EDIT_REQUEST);
                }
            }
        });
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        shutterButton.setEnabled(false);
        updateFlashButton();
        updateFocusButton();
        setupVideoControls();
        initCollageControls();

        if (!PermissionUtils.hasPermissions(this, PermissionUtils.CAMERA_PERMISSIONS)) {
            PermissionUtils.PermissionRationaleDialog.newInstance().show(getSupportFragmentManager(), "permissions");
            PermissionUtils.requestDefaultPermissions(this);
        } else {
            requestLocationPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.startPreview();
    }

    @Override
    protected void onPause() {
        stopTimer();
        filterPanel.save();
        if (controller.isRecording()) {
            switchRecording();
        }
        controller.stopPreview();
        super.onPause();
    }

    /** Leaving the screen asks for a review once one is due; the review dialog's "later" then finishes it. */
    @Override
    public void onBackPressed() {
        if (!CameraApplication.getInstance().showReviewAlert(this)) {
            super.onBackPressed();
        }
    }

    /** Locked filter packs are bought through it (FilterPanel). */
    @Override
    public BillingHelper getBillingHelper() {
        if (billingHelper == null) {
            billingHelper = new BillingHelper(this);
        }
        return billingHelper;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != LOCATION_REQUEST && PermissionUtils.hasPermissions(this, PermissionUtils.CAMERA_PERMISSIONS)) {
            controller.restorePreview();
            requestLocationPermission();
        }
    }

    /** Geotagging reads the location, which needs its own permission. */
    private void requestLocationPermission() {
        if (prefs.getBoolean("GEOTAGGING")
                && !PermissionUtils.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            PermissionUtils.requestPermissions(this, LOCATION_REQUEST, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    private void takePicture() {
        if (!CameraSession.getInstance().isOpened() || countdown >= 0) {
            return;
        }
        shutterButton.setEnabled(false);
        if (!startTimer()) {
            controller.takePicture(null, this, 0, 0, false, false);
        }
    }

    private void updateFlashButton() {
        flashButton.setImageResource(controller.getFlashIcon(controller.getFlashMode()));
    }

    private String focusModeKey() {
        return controller.isFrontCamera() ? "FOCUS_MODE_FRONT" : "FOCUS_MODE3";
    }

    private FocusMode getFocusMode() {
        int saved = prefs.getInt(focusModeKey());
        return saved < 0 || saved >= FocusMode.values().length ? FocusMode.CONTINUOUS : FocusMode.values()[saved];
    }

    private void updateFocusButton() {
        focusButton.setText(FOCUS_LABELS[getFocusMode().ordinal()]);
    }

    /**
     * Saves the next focus mode; the viewfinder puts the saved mode into the preview request when
     * it builds the session, so the camera is started again.
     */
    private void switchFocusMode() {
        FocusMode next = FocusMode.values()[(getFocusMode().ordinal() + 1) % FocusMode.values().length];
        prefs.setString(focusModeKey(), String.valueOf(next.ordinal()));
        updateFocusButton();
        controller.stopPreview();
        controller.startPreview();
    }

    /**
     * The small / normal / large choice for the active camera. The chosen label and its index in the
     * camera's size list are saved; the camera restarts when the picture size changes.
     */
    private void showPictureSizes() {
        CameraApplication app = CameraApplication.getInstance();
        boolean front = controller.isFrontCamera();
        List<String> labels = front ? app.getFrontLabels() : app.getBackLabels();
        final List<Integer> indices = front ? app.getFrontIndices() : app.getBackIndices();
        if (labels.isEmpty()) {
            return;
        }
        final String sizeKey = front ? "FRONT_CAMERA_IMAGE_SIZE2" : "BACK_CAMERA_IMAGE_SIZE2";
        final String indexKey = front ? "FRONT_CAMERA_IMAGE_RESOLUTION_INDEX2" : "BACK_CAMERA_IMAGE_RESOLUTION_INDEX2";
        new AlertDialog.Builder(this)
                .setTitle(R.string.picture_size)
                .setSingleChoiceItems(labels.toArray(new CharSequence[0]), prefs.getInt(sizeKey),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.setInt(sizeKey, which);
                                prefs.setInt(indexKey, indices.get(which));
                                dialog.dismiss();
                                controller.restorePreview();
                            }
                        })
                .show();
    }

    public void setCurrentBitmap(Bitmap bitmap) {
        lastPhoto.setImageBitmap(bitmap);
    }

    public CollageTemplates getCollageHelper() {
        return collageHelper;
    }

    /**
     * The viewfinder's picture, filtered, turned and flipped, goes to a CaptureProcessor that crops
     * it to the collage cell, stamps it and saves it; the thread that brought it is left at once.
     * A shot for a collage of several cells is not stamped or saved: it goes into its cell.
     */
    @Override
    public void onPhotoTaken(Bitmap bitmap, boolean mirror, boolean fromPreview, boolean collage) {
        AdjustableFilter filter = controller.getCurrentFilter();
        CollageTemplate template = collageHelper.getCurrentTemplate();
        CaptureProcessor processor = new CaptureProcessor(this, bitmap, bitmap.getWidth(), bitmap.getHeight(),
                filter.getId(), filter.getValues(), JPEG_QUALITY, this,
                (int) CameraApplication.getOrientationValue(), controller.getGpsCoordinates());
        processor.setCropSize(CameraViewfinder.calculatePreviewSize(template, bitmap.getHeight(), bitmap.getWidth(), true));
        boolean single = template.getPhotoCount() == 1;
        processor.setApplyTemplate(single);
        processor.setCollageMode(single);
        processor.setMirror(controller.isFrontCamera());
        processor.startAsync();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shutterButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onVideoSaved(String path) {
        CameraApplication.cachedImagePath = path;
        FilePathStore.addFilePath(this, path);
    }

    /**
     * A shot for a collage cell is put into the collage; the finished collage is then stamped and
     * saved as one photo, here on the processor's thread. A photo to be saved needs nothing.
     */
    @Override
    public void onImageCaptured(Bitmap capture, boolean mirror, boolean saved, boolean single) {
        if (saved) {
            return;
        }
        Bitmap done = addCell(capture, mirror);
        if (done != null) {
            AdjustableFilter filter = controller.getCurrentFilter();
            CaptureProcessor processor = new CaptureProcessor(this, done, done.getWidth(), done.getHeight(),
                    filter.getId(), filter.getValues(), JPEG_QUALITY, this,
                    (int) CameraApplication.getOrientationValue(), controller.getGpsCoordinates());
            processor.setApplyTemplate(true);
            processor.setCollageMode(true);
            processor.setMirror(mirror);
            processor.execute();
        }
    }

    /** Shows the saved photo, upright, as the last photo. Runs on the processor's thread. */
    @Override
    public void onPhotoSaved(String path) {
        if (path == null) {
            return;
        }
        // The editors work on the last photo; a new photo starts with no operations.
        prefs.putString("SELECTED_PATH", path);
        prefs.putString("SELECTED_URI", "");
        BitmapCache.getInstance().setFiles(null);
        AppContextProvider.getOperationsManager().clear();
        FilePathStore.addFilePath(this, path);
        CameraApplication.cachedImagePath = path;
        Point size = BitmapUtils.getImageDimensions(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, Math.max(size.x, size.y) / THUMBNAIL_SIZE);
        Bitmap decoded = BitmapUtils.scaleBitmapToFit(BitmapFactory.decodeFile(path, options), THUMBNAIL_SIZE);
        final Bitmap thumbnail = CaptureProcessor.rotateBitmap(decoded, BitmapUtils.getExifRotation(path), null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCurrentBitmap(thumbnail);
            }
        });
    }

    /**
     * An editor that returns RESULT_OK has recorded its operations on the last photo: they are
     * replayed on the full-size photo and the result is saved as a new photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != EDIT_REQUEST || resultCode != RESULT_OK) {
            return;
        }
        new OperationRunner(new OperationRunner.ProcessCallback() {
            @Override
            public void onStart() {
            }

            /** The photo without the operations, when they could not be replayed. */
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                saveEdited(bitmap.copy(Bitmap.Config.ARGB_8888, true));
            }

            @Override
            public void onPixelsReady(int[] pixels) {
                BitmapFiles files = BitmapCache.getInstance().getBitmapFiles(false);
                Bitmap result = Bitmap.createBitmap(files.getWidth(), files.getHeight(), Bitmap.Config.ARGB_8888);
                result.setPixels(pixels, 0, files.getWidth(), 0, 0, files.getWidth(), files.getHeight());
                saveEdited(result);
            }
        }).start();
    }

    /** Saved like a shot (JPEG, media store, onPhotoSaved), with no filter, crop or stamp. */
    private void saveEdited(Bitmap bitmap) {
        CaptureProcessor processor = new CaptureProcessor(this, bitmap, bitmap.getWidth(), bitmap.getHeight(), 0,
                new int[6], JPEG_QUALITY, this, UPRIGHT, null);
        processor.setCollageMode(true);
        processor.execute();
    }

    /**
     * One second of the self-timer: shows the seconds left on the timer view and takes the picture
     * once they have run out.
     */
    @Override
    public void onCollageTimerChanged() {
        timerView.setTimerValue(countdown > 0 ? countdown : -1);
        timerView.invalidate();
        if (countdown > 0) {
            countdown--;
            timerView.postDelayed(timerTick, 1000);
        } else {
            countdown = -1;
            if (CameraSession.getInstance().isOpened()) {
                controller.takePicture(null, this, 0, 0, false, false);
            }
        }
    }

    @Override
    public void onFilterSelected(final int filterId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                filterName.setText(FilterPresets.getFilterName(filterId));
                filterPanel.showFilters(filterId);
            }
        });
    }

    @Override
    public void setFocusIndicatorVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                focusIndicator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    public void setSelectionColor(final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                filterName.setTextColor(color);
            }
        });
    }

    @Override
    public void setOverlayColor(final int argb) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                topBar.setBackgroundColor(argb);
                bottomBar.setBackgroundColor(argb);
            }
        });
    }

    /** The point shows for two seconds, centred on the tap. */
    @Override
    public void showExposurePoint(final int x, final int y) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                exposurePoint.setTranslationX(x - exposurePoint.getWidth() / 2f);
                exposurePoint.setTranslationY(y - exposurePoint.getHeight() / 2f);
                exposurePoint.setVisibility(View.VISIBLE);
                exposurePoint.removeCallbacks(hideExposurePoint);
                exposurePoint.postDelayed(hideExposurePoint, 2000);
            }
        });
    }

    @Override
    public void setZoomLevel(final int level) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                zoomIndicator.setLevelOpacity(level);
                zoomIndicator.invalidate();
            }
        });
    }

    /** Shows the exposure step at the exposure point: +2 (brightest) to -2. */
    @Override
    public void onExposureChanged(final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                exposurePoint.setText(String.format("%+d", 2 - index));
            }
        });
    }

    /** The preview fills the screen whatever its shape. */
    @Override
    public void onPreferPreviewSizeChanged(CameraUtils.PreferPreviewSize size) {
    }

    @Override
    public void onCameraError(boolean error) {
        if (error) {
            CameraApplication.showCriticalError(this, new CameraViewfinder.CantConnectCamera());
        }
    }

    @Override
    public void onCameraStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shutterButton.setEnabled(true);
                flashButton.setVisibility(controller.isFlashSupported() ? View.VISIBLE : View.INVISIBLE);
                updateFlashButton();
                updateFocusButton();
            }
        });
    }

    // Video: the photo/video mode switch, the record button, and the gallery button that opens
    // the preview pages.
    private Button modeButton;
    private Button recordButton;
    private boolean videoMode;

    private final VideoRecorder.RecordingListener recordingListener = new VideoRecorder.RecordingListener() {
        @Override
        public void onRecordingFailed(Exception e) {
            Toast.makeText(CameraActivity.this, R.string.recording_failed, Toast.LENGTH_SHORT).show();
        }
    };

    private void setupVideoControls() {
        modeButton = (Button) findViewById(R.id.mode_button);
        recordButton = (Button) findViewById(R.id.record_button);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoMode = !videoMode;
                updateVideoControls();
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchRecording();
            }
        });
        lastPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CameraActivity.this, PreviewActivity.class));
            }
        });
        updateVideoControls();
    }

    /** Starts a recording, or stops the running one (the video comes back in onVideoSaved). */
    private void switchRecording() {
        if (controller.isRecording()) {
            controller.stopVideoRecording(this);
        } else if (CameraSession.getInstance().isOpened()) {
            controller.startVideoRecording(recordingListener);
        }
        updateVideoControls();
    }

    /** In video mode the record button stands in for the shutter; the mode stays while recording. */
    private void updateVideoControls() {
        boolean recording = controller.isRecording();
        modeButton.setText(videoMode ? R.string.mode_photo : R.string.mode_video);
        modeButton.setEnabled(!recording);
        lastPhoto.setEnabled(!recording);
        shutterButton.setVisibility(videoMode ? View.INVISIBLE : View.VISIBLE);
        recordButton.setVisibility(videoMode ? View.VISIBLE : View.GONE);
        recordButton.setSelected(recording);
        recordButton.setText(recording ? R.string.stop_recording : R.string.record);
    }

    // Collage layouts, the self-timer and the date style (controls in camera_collage_controls.xml).

    /** The self-timer's seconds for each TIMER_MODE; 0 is off. */
    private static final int[] TIMER_SECONDS = {0, 3, 10};

    private Button collageButton;
    private Button timerButton;
    private TimerView timerView;
    /** The cells shot so far, lying as the saved pictures do; null until the first cell. */
    private Bitmap collage;
    /** The seconds the self-timer has left; -1 while it does not run. */
    private int countdown = -1;
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            onCollageTimerChanged();
        }
    };

    private void initCollageControls() {
        collageButton = (Button) findViewById(R.id.collage_button);
        timerButton = (Button) findViewById(R.id.timer_button);
        timerView = (TimerView) findViewById(R.id.timer_view);
        collageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCollageLayouts();
            }
        });
        findViewById(R.id.date_style_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DateStyleDialogFragment().show(getSupportFragmentManager(), "date_style");
            }
        });
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.setInt("TIMER_MODE", (timerMode() + 1) % TIMER_SECONDS.length);
                updateCollageControls();
            }
        });
        updateCollageControls();
    }

    private int timerMode() {
        int mode = prefs.getInt("TIMER_MODE");
        return mode < 0 || mode >= TIMER_SECONDS.length ? 0 : mode;
    }

    /** Shows the layout with the cells shot so far, and the timer's setting. */
    private void updateCollageControls() {
        String layout = getResources().getStringArray(R.array.collage_layouts)[collageHelper.getTemplateIndex()];
        int shot = collageHelper.getSubIndex();
        collageButton.setText(shot == 0 ? layout
                : getString(R.string.collage_progress, layout, shot, collageHelper.getCurrentTemplate().getPhotoCount()));
        timerButton.setText(getResources().getStringArray(R.array.timer_modes)[timerMode()]);
    }

    private void showCollageLayouts() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.collage)
                .setSingleChoiceItems(R.array.collage_layouts, collageHelper.getTemplateIndex(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectCollage(which);
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /** The chosen layout is saved; the cells shot for the one before are dropped. */
    private void selectCollage(int index) {
        synchronized (this) {
            collageHelper.selectTemplate(index);
            collage = null;
        }
        prefs.setInt("COLLAGE_TEMPLATE_INDEX", index);
        updateCollageControls();
    }

    /** Starts the self-timer's countdown; false when the timer is off. */
    private boolean startTimer() {
        if (TIMER_SECONDS[timerMode()] == 0) {
            return false;
        }
        countdown = TIMER_SECONDS[timerMode()];
        onCollageTimerChanged();
        return true;
    }

    private void stopTimer() {
        timerView.removeCallbacks(timerTick);
        countdown = -1;
        timerView.setTimerValue(-1);
    }

    /**
     * Draws a shot into the next cell (right to left for mirrored shots) and returns the collage
     * once its last cell is filled, else null; with the timer on, the next cell's countdown then
     * starts by itself. Cells are given upright, while the pictures lie as the sensor sees them, a
     * quarter turn to the left: an upright (x, y) of a layout w units wide is at (y, w - x).
     */
    private synchronized Bitmap addCell(Bitmap shot, boolean mirror) {
        CollageTemplate template = collageHelper.getCurrentTemplate();
        Rect bounds = new Rect();
        for (Rect cell : template.getCells()) {
            bounds.union(cell);
        }
        if (collage == null) {
            // as many pixels along the long side as one shot has
            float unit = (float) Math.max(shot.getWidth(), shot.getHeight()) / Math.max(bounds.width(), bounds.height());
            collage = Bitmap.createBitmap(Math.round(bounds.height() * unit), Math.round(bounds.width() * unit),
                    Bitmap.Config.ARGB_8888);
        }
        float unit = (float) collage.getWidth() / bounds.height();
        int index = collageHelper.getSubIndex();
        Rect cell = (mirror ? template.getMirroredCells() : template.getCells()).get(index);
        RectF target = new RectF(cell.top * unit, (bounds.width() - cell.right) * unit, cell.bottom * unit,
                (bounds.width() - cell.left) * unit);
        new Canvas(collage).drawBitmap(shot, null, target, new Paint(Paint.FILTER_BITMAP_FLAG));
        Bitmap done = null;
        if (index + 1 < template.getPhotoCount()) {
            collageHelper.setSubIndex(index + 1);
        } else {
            done = collage;
            collage = null;
            collageHelper.setSubIndex(0);
        }
        final boolean next = done == null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCollageControls();
                if (next && countdown < 0 && startTimer()) {
                    shutterButton.setEnabled(false);
                }
            }
        });
        return done;
    }
}
