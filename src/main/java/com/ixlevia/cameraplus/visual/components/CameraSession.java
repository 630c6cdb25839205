/*
 * Holds one process-wide CameraDevice and a HandlerThread on which the device callbacks and posted
 * tasks run. openCamera closes any open device, bumps a request counter and passes a callback that
 * remembers its request number, so a late onOpened from an earlier or cancelled request closes
 * that camera instead of installing it. The device, opening flag and counter are guarded by the
 * instance's monitor; closeCamera clears them under the lock but closes the device and calls the
 * listener outside it.
 */
package com.ixlevia.cameraplus.visual.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * The one open camera device and the thread its callbacks run on. Opening while another camera is
 * open closes that one first.
 */
public class CameraSession {

    public interface OpenCallback {
        void onOpened(CameraDevice cameraDevice);

        void onError();
    }

    public interface CloseListener {
        void onClosed();
    }

    private static final CameraSession instance = new CameraSession();

    private HandlerThread thread;
    private Handler handler;
    private CameraDevice cameraDevice;
    private boolean opening;
    /** Counts the open requests; callbacks of an earlier request leave opening as it is. */
    private int openRequest;

    public static CameraSession getInstance() {
        return instance;
    }

    public synchronized boolean isOpened() {
        return cameraDevice != null;
    }

    public synchronized boolean isOpening() {
        return opening;
    }

    public synchronized CameraDevice getCameraDevice() {
        return cameraDevice;
    }

    /** The camera thread's handler; the thread starts on first use, and again if it has ended. */
    public synchronized Handler getHandler() {
        // A thread that has ended is replaced together with its handler, so posted tasks never go
        // to a dead looper.
        if (handler == null || !thread.isAlive()) {
            thread = new HandlerThread("CameraThread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public void runOnCameraThread(Runnable task) {
        getHandler().post(task);
    }

    @SuppressLint("MissingPermission")
    public synchronized void openCamera(Context context, String cameraId, final OpenCallback callback) throws CameraAccessException {
        if (cameraDevice != null) {
            closeCamera(null);
        }
        opening = true;
        // Each callback below keeps this number to tell whether it still belongs to the latest
        // request.
        final int request = ++openRequest;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    synchronized (CameraSession.this) {
                        // opening is false once closeCamera ran after this request; a different
                        // number means a newer open began. In both cases this device is closed and
                        // not kept.
                        if (!opening || request != openRequest) {
                            camera.close();
                            return;
                        }
                        opening = false;
                        cameraDevice = camera;
                    }
                    // Called outside the lock, so other threads are not held up while the caller
                    // sets up its session.
                    callback.onOpened(camera);
                }

                @Override
                public void onClosed(CameraDevice camera) {
                    onDeviceGone(camera, request);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    onDeviceGone(camera, request);
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(CameraSession.class.getSimpleName(), "camera error " + error);
                    camera.close();
                    onDeviceGone(camera, request);
                    callback.onError();
                }
            }, getHandler());
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            // A synchronous failure resets opening so isOpening does not stay true; the counter
            // keeps its new value.
            opening = false;
            throw e;
        }
    }

    /**
     * Closes the open camera, if any; the listener is called once it is closed.
     */
    public void closeCamera(CloseListener listener) {
        CameraDevice device;
        synchronized (this) {
            device = cameraDevice;
            cameraDevice = null;
            opening = false;
        }
        if (device != null) {
            // Closed outside the lock so other threads can use the session while the device shuts
            // down.
            device.close();
        }
        if (listener != null) {
            // Called as soon as close() returns, not when the device's onClosed callback arrives.
            listener.onClosed();
        }
    }

    private synchronized void onDeviceGone(CameraDevice camera, int request) {
        // Only the latest request may clear opening; a stale callback leaves a newer open in
        // progress.
        if (request == openRequest) {
            opening = false;
        }
        // Cleared only when it is this very device, so a late callback of an old camera does not
        // drop a newer one.
        if (cameraDevice == camera) {
            cameraDevice = null;
        }
    }
}
