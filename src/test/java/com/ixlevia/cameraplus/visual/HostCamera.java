package com.ixlevia.cameraplus.visual;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.ixlevia.cameraplus.visual.components.CameraSession;
import com.ixlevia.host.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the host device gives the camera screen under Robolectric: cameras, the media store, and
 * the texture a TextureView gets from the display (Robolectric gives TextureViews none).
 */
public class HostCamera {

    /** The cameras other apps hold, by their characteristics (each test adds new cameras). */
    private static final Set<CameraCharacteristics> inUse = Collections.newSetFromMap(new WeakHashMap<>());

    /** Another app holds the camera: opening it fails (with {@link Service} as the camera service). */
    public static void holdCamera(Context context, String id) throws CameraAccessException {
        inUse.add(((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).getCameraCharacteristics(id));
    }

    /**
     * The camera service where other apps may hold cameras: opening a held camera ends in the
     * device's error (in use) where the opened camera would come.
     */
    @Implements(CameraManager.class)
    public static class Service extends ShadowCameraManager {
        @Override
        protected CameraDevice openCameraDeviceUserAsync(String id, final CameraDevice.StateCallback callback,
                                                         Executor executor, int uid, int oomScoreOffset) {
            if (!inUse.contains(getCameraCharacteristics(id))) {
                return super.openCameraDeviceUserAsync(id, callback, executor, uid, oomScoreOffset);
            }
            return super.openCameraDeviceUserAsync(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    callback.onError(camera, ERROR_CAMERA_IN_USE);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    callback.onDisconnected(camera);
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    callback.onError(camera, error);
                }
            }, executor, uid, oomScoreOffset);
        }
    }

    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

    /** A 4:3 camera (photos up to 2048 x 1536, previews up to 1280 x 960) with auto focus, flash, 4x zoom and +-12 exposure steps. */
    public static void addCamera(Context context, String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, facing == CameraMetadata.LENS_FACING_FRONT ? 270 : 90);
        // The map takes the HAL's formats: JPEG streams are BLOBs.
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[]{new Size(2048, 1536), new Size(1600, 1200), new Size(1280, 960), new Size(640, 480)}) {
            sizes.addOutputSize(HAL_PIXEL_FORMAT_BLOB, size);
        }
        sizes.addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 960)).addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 2048, 1536));
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AF_MODE_OFF,
                CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_MACRO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        ShadowCameraManager manager = shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
        manager.addCamera(id, characteristics);
    }

    /** The stand-in media provider under the "media" authority. */
    public static void installMediaStore() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** Gives each TextureView under root a texture and tells its listener, as the display does. */
    public static void attachSurfaces(View root) {
        if (root instanceof TextureView && root.getWidth() > 0) {
            TextureView view = (TextureView) root;
            SurfaceTexture texture = new SurfaceTexture(0);
            view.setSurfaceTexture(texture);
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                attachSurfaces(((ViewGroup) root).getChildAt(i));
            }
        }
        idle();
    }

    /** Runs what the camera thread and the main thread have queued until both are idle. */
    public static void idle() {
        Looper camera = CameraSession.getInstance().getHandler().getLooper();
        for (int i = 0; i < 5; i++) {
            shadowOf(camera).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the app's threads work, and the main thread run what they post, until {@code done} holds (at most 20 s). */
    public static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        org.junit.Assert.assertTrue(what, done.call());
    }
}
