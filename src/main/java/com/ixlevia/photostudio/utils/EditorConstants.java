/*
 * Shared numeric tables and limits for the editor; debugEnabled and templateWidth are read from
 * AppContextProvider when the class initializes, so the app context must be available before first
 * use.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.AppContextProvider;

public class EditorConstants {
    public static final boolean debugEnabled = AppContextProvider.isDebug();

    public static final int[] qualityLevels = { 75, 90, 99 };
    // The largest text border size; border size progress runs over 0..MAX_BORDER_SIZE.
    public static final int MAX_BORDER_SIZE = 100;

    // stroke sizes
    public static final float[] strokeSizes = new float[] {
        3f, 4f, 5f, 6f, 7f, 8f, 10f, 12f, 14f, 18f, 22f, 26f, 40f, 60f, 90f
    };

    public static final float[] scaleSteps = { 1f, 1.5f, 2f, 2.5f, 3f, 3.5f, 4f,
        4.5f, 5f, 5.5f, 6f, 6.5f, 7f };

    public static final float[] spacingSteps = { 7f, 9f, 11f, 13f, 15f, 17f, 19f,
        21f, 23f, 25f }; // 10 levels

    public static final float[] percentValues = new float[101]; // 101 values

    /**
     * Twice the template_add_width dimension in pixels.
     */
    public static final int templateWidth = AppContextProvider.getContext().getResources().getDimensionPixelSize(
        R.dimen.template_add_width) * 2;

    static {
        // Fills percentValues so each entry equals its index, e.g. percentValues[37] is 37f,
        // covering 0 to 100.
        for (int i = 0; i < percentValues.length; i++) {
            percentValues[i] = i;
        }
    }
}
