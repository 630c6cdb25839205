/*
 * Five preload background colors, each tied to a color resource id returned by getResourceId; ALL
 * holds values() once so callers can pick by index without a new array on each call.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.lib.R;

/**
 * Enum for preload image backgrounds.
 */
public enum LoadingImageBackground {
    GREEN(R.color.preload_bg_green), VIOLET(R.color.preload_bg_violet), BLUE(R.color.preload_bg_blue), BROWN(R.color.preload_bg_brown), HACKY(R.color.preload_bg_hacky);

    private int resourceId;

    LoadingImageBackground(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }

    public static final LoadingImageBackground[] ALL = values();
}
