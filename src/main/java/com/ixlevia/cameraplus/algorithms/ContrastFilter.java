package com.ixlevia.cameraplus.algorithms;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Contrast filter: every channel goes through the same S curve, which darkens what is below
 * mid-grey and lightens what is above it, keeping black, mid-grey and white.
 */
public class ContrastFilter extends YuvFilter {

    public ContrastFilter(int id, int[] params, Bitmap bitmap, Context context, int actionMode) {
        super(id, params, bitmap, context, actionMode);
    }

    @Override
    protected void seedLuts(int[] red, int[] green, int[] blue) {
        for (int i = 0; i < 256; i++) {
            red[i] = green[i] = blue[i] = sCurve(i, 0.6f);
        }
    }

    /**
     * Blends the value with a smoothstep of itself by amount (0..1).
     */
    static int sCurve(int value, float amount) {
        float x = value / 255f;
        float s = x * x * (3 - 2 * x);
        return Math.round((x + amount * (s - x)) * 255f);
    }
}
