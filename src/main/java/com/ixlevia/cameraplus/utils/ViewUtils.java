package com.ixlevia.cameraplus.utils;

import android.view.View;

/**
 * Small helpers for views.
 */
public class ViewUtils {

    /** Scales the view about its centre; a null view (a fragment without one yet) is skipped. */
    public static void applyScale(View view, float scaleX, float scaleY) {
        if (view != null) {
            view.setScaleX(scaleX);
            view.setScaleY(scaleY);
        }
    }
}
