/*
 * Converts fixed dp sizes to pixels with the display density of the given context, reading it
 * again on each call, so results follow that context's density.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;

/**
 * Sizes of the editors' cells and controls, in pixels for the screen's density.
 */
public class AppResourceDefaults {

    /**
     * Rounds to the nearest pixel: at density 1.5, 56 dp gives 84 px and 4 dp gives 6 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public int getLoupeRadius(Context context) {
        return dp(context, 60);
    }

    public int getPreviewSize(Context context) {
        return dp(context, 100);
    }

    public int getMenuCellSize(Context context) {
        return dp(context, 56);
    }

    public int getMiniatureSize(Context context) {
        return dp(context, 80);
    }

    public int getRowHeight(Context context) {
        return dp(context, 48);
    }

    public int getPaddingUnit(Context context) {
        return dp(context, 4);
    }

    public int getElementPadding(Context context) {
        return dp(context, 4);
    }
}
