package com.ixlevia.cameraplus.algorithms;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Colour curve filter: a curve per channel, red and green in a strong and a mild S, blue flattened
 * and lifted, which warms the lights and cools the shadows.
 */
public class ColorCurveFilter extends YuvFilter {

    public ColorCurveFilter(int id, int[] params, Bitmap bitmap, Context context, int actionMode) {
        super(id, params, bitmap, context, actionMode);
    }

    @Override
    protected void seedLuts(int[] red, int[] green, int[] blue) {
        for (int i = 0; i < 256; i++) {
            red[i] = ContrastFilter.sCurve(i, 0.8f);
            green[i] = ContrastFilter.sCurve(i, 0.3f);
            blue[i] = 32 + i * 192 / 255;
        }
    }
}
