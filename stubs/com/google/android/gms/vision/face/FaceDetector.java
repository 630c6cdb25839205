package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

/**
 * Stand-in for Play Services vision's face detector (not served here). It hands the search on to
 * the platform's android.media.FaceDetector; a face's box is taken as twice the eye distance wide
 * and high, around the point between the eyes.
 */
public class FaceDetector {

    private static final int MAX_FACES = 8;

    private FaceDetector() {
    }

    public SparseArray<Face> detect(Frame frame) {
        Bitmap source = frame.getBitmap();
        // The platform detector wants an RGB_565 bitmap of even width.
        Bitmap bitmap = source.copy(Bitmap.Config.RGB_565, false);
        if (bitmap.getWidth() % 2 != 0) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 1, bitmap.getHeight());
        }
        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count = new android.media.FaceDetector(bitmap.getWidth(), bitmap.getHeight(), MAX_FACES)
                .findFaces(bitmap, found);
        SparseArray<Face> faces = new SparseArray<>();
        for (int i = 0; i < count; i++) {
            PointF mid = new PointF();
            found[i].getMidPoint(mid);
            float size = 2 * found[i].eyesDistance();
            faces.put(i, new Face(new PointF(mid.x - size / 2, mid.y - size / 2), size, size));
        }
        return faces;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /** Faces are found in single frames only. */
        public Builder setTrackingEnabled(boolean tracking) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
