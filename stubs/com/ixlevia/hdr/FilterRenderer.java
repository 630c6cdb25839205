/*
 * Stand-in for the maker's RenderScript preview library (com.ixlevia.hdr): renders the filtered
 * preview, the histogram picture and the light level from the camera's frames. Nothing feeds it
 * frames here, so it draws nothing; the light level is measured on the histogram picture, which
 * the renderer would fill with each frame.
 */
package com.ixlevia.hdr;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.renderscript.RenderScript;
import android.view.Surface;

public class FilterRenderer {
    private Bitmap histogramBitmap;

    public interface FrameListener {
        void onFrameProcessed();
    }

    public FilterRenderer(RenderScript rs, int previewWidth, int previewHeight, int viewWidth, int viewHeight,
                          boolean landscape, RenderFilter filter) {
    }

    /**
     * The mean luma (0..255) of the last frame's picture; 0 when there is none.
     */
    public int getLightLevel() {
        if (histogramBitmap == null) {
            return 0;
        }
        int width = histogramBitmap.getWidth();
        int height = histogramBitmap.getHeight();
        int[] pixels = new int[width * height];
        histogramBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        long sum = 0;
        for (int c : pixels) {
            sum += (((c >> 16) & 0xff) * 77 + ((c >> 8) & 0xff) * 150 + (c & 0xff) * 29) >> 8;
        }
        return pixels.length == 0 ? 0 : (int) (sum / pixels.length);
    }

    public void setHistogramBitmap(Bitmap bitmap) {
        histogramBitmap = bitmap;
    }

    public void setOutputSurface(Surface surface) {
    }

    public void setHistogramEnabled(boolean enabled) {
    }

    public void setPreviewEnabled(boolean enabled) {
    }

    public void setMirrored(boolean mirrored) {
    }

    public void setFrameListener(FrameListener listener) {
    }

    public void setViewSize(int width, int height) {
    }

    public void setSeparatedPlanes(boolean separated) {
    }

    public void setRowStride(int rowStride) {
    }

    public void setFilter(RenderFilter filter) {
    }

    public void setTransform(Matrix matrix) {
    }

    public void release() {
        histogramBitmap = null;
    }
}
