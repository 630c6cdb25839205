/*
 * Stand-in for the camera device's still output. Robolectric's camera2 shadows open cameras and
 * sessions but deliver no frame, so a still capture gets its JPEG here: a picture of the asked
 * size (a sky over a field with a sun, so orientation and crops show, as a camera of a phone held
 * upright sees it, lying as that camera's sensor lies), compressed as the device would, handed to
 * the same saver the photo ImageReader feeds.
 */
package com.ixlevia.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class CameraFeed {

    /**
     * The JPEG still of width x height the device would have written into the photo reader, from
     * a camera whose sensor is turned by sensorOrientation (90 for a phone's back camera, 270 for
     * its front one).
     */
    public static Image takeStill(int width, int height, int sensorOrientation) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // the sensor lies a quarter turn from a phone held upright: the upright scene, height wide
        // and width high, is drawn turned back by the sensor's angle (a quarter left for 90)
        canvas.translate(width / 2f, height / 2f);
        canvas.rotate(-sensorOrientation);
        canvas.translate(-height / 2f, -width / 2f);
        int sceneWidth = height;
        int sceneHeight = width;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, 0, sceneHeight * 0.6f, 0xFF1E5AA8, 0xFF9CC8F0, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, sceneWidth, sceneHeight * 0.6f, paint);
        paint.setShader(null);
        paint.setColor(0xFF3C8C32);
        canvas.drawRect(0, sceneHeight * 0.6f, sceneWidth, sceneHeight, paint);
        paint.setColor(Color.YELLOW);
        canvas.drawCircle(sceneWidth * 0.25f, sceneHeight * 0.25f, Math.min(width, height) * 0.1f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        picture.recycle();
        return new JpegImage(out.toByteArray(), width, height);
    }

    /** A JPEG frame as the camera hands it: one plane holding the compressed bytes. */
    private static class JpegImage extends Image {
        private final Plane[] planes;
        private final int width;
        private final int height;
        private final long timestamp = System.nanoTime();

        JpegImage(final byte[] jpeg, int width, int height) {
            this.width = width;
            this.height = height;
            planes = new Plane[]{new Plane() {
                private final ByteBuffer buffer = ByteBuffer.wrap(jpeg);

                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
