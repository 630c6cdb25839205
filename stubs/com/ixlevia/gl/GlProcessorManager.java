/*
 * Stand-in for the maker's GL library (com.ixlevia.gl): filters a still picture. There is no GL
 * here, so the filter's tables are applied on the CPU.
 */
package com.ixlevia.gl;

import android.graphics.Bitmap;

import com.ixlevia.cameraplus.algorithms.GradientFilter;
import com.ixlevia.cameraplus.utils.NDKBridge;
import com.ixlevia.gl.filters.FilterCurves;

public class GlProcessorManager {
    private static GlProcessorManager instance;

    public static synchronized GlProcessorManager getInstance() {
        if (instance == null) {
            instance = new GlProcessorManager();
        }
        return instance;
    }

    /**
     * Returns a filtered copy of the picture, or the picture itself when there is no filter.
     */
    public Bitmap applyFilter(Bitmap source, FilterCurves filter) {
        if (filter == null) {
            return source;
        }
        int[] red = new int[256];
        int[] green = new int[256];
        int[] blue = new int[256];
        boolean byLuma = filter.fillTables(red, green, blue);
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        if (byLuma) {
            GradientFilter.applyLuts(pixels, width, height, red, green, blue);
        } else {
            new NDKBridge().mapChannels(pixels, red, green, blue, width, height);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    public void release() {
    }
}
