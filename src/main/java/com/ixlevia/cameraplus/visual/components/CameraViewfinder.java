package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Pair;
import android.view.TextureView;

import com.ixlevia.cameraplus.algorithms.CaptureProcessor;
import com.ixlevia.cameraplus.algorithms.PhotoCallback;

/**
 * What the camera screens share beside the camera2 viewfinder.
 */
public class CameraViewfinder {

    /** The camera exists but cannot be connected to, e.g. another app holds it. */
    public static class CantConnectCamera extends Exception {
        public CantConnectCamera() {
        }

        public CantConnectCamera(Throwable cause) {
            super(cause);
        }
    }

    /** Hears the exposure index (0..4) that the viewfinder now uses. */
    public interface ExposureListener {
        void onExposureChanged(int index);
    }

    /**
     * The largest size with the shape of one collage cell that fits in width x height. Cells are
     * given upright, so with swap the result comes as (height, width), the sides of a picture
     * taken in the sensor's landscape orientation. Example: a 3:4 cell in 480 x 640 gives 480 x
     * 640, swapped (640, 480); a square cell gives (480, 480).
     */
    public static Pair<Integer, Integer> calculatePreviewSize(CollageTemplate template, int width, int height, boolean swap) {
        Rect cell = template.getCells().get(0);
        int w = width;
        int h = (int) ((long) width * cell.height() / cell.width());
        if (h > height) {
            h = height;
            w = (int) ((long) height * cell.width() / cell.height());
        }
        return swap ? Pair.create(h, w) : Pair.create(w, h);
    }

    /**
     * Takes the picture from the frame the preview shows now and hands it on as a photo, scaled to
     * width x height. An upright frame is first turned back to the sensor's landscape, like the
     * stills. Without a frame the listener hears of a camera error.
     */
    public static void capturePreviewFrame(Context context, int width, int height, CameraController controller,
                                           PhotoCallback callback, CameraPreviewListener listener) {
        Bitmap frame = controller instanceof TextureView ? ((TextureView) controller).getBitmap() : null;
        if (frame == null) {
            listener.onCameraError(true);
            return;
        }
        if ((frame.getWidth() < frame.getHeight()) != (width < height)) {
            frame = CaptureProcessor.rotateBitmap(frame, 270, null);
        }
        callback.onPhotoTaken(Bitmap.createScaledBitmap(frame, width, height, true), false, true, false);
    }
}
