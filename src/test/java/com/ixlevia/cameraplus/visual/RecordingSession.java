/*
 * Records every repeating and one-shot capture request the app sends, in place of the session that
 * would pass them to the camera. Tests read the two static lists to check what the app asked for.
 * The lists are static, so requests from all sessions in a run land in them, in the order they
 * were sent.
 */
package com.ixlevia.cameraplus.visual;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import java.util.ArrayList;
import java.util.List;

/** The host's capture session, keeping the requests the app sends to the camera. */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class RecordingSession extends ShadowCameraCaptureSessionImpl {
    /**
     * Each request given to setRepeatingRequest, oldest first.
     */
    static final List<CaptureRequest> repeating = new ArrayList<>();
    static final List<CaptureRequest> captures = new ArrayList<>();

    /**
     * Needs at least one repeating request; on an empty list get(-1) throws
     * IndexOutOfBoundsException.
     */
    static CaptureRequest lastRepeating() {
        return repeating.get(repeating.size() - 1);
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // The callback is never called, so the app receives no capture results for this request.
        repeating.add(request);
        // Every call returns sequence id 1.
        return 1;
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        captures.add(request);
        return 1;
    }
}
