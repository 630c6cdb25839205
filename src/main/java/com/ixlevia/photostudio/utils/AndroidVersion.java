/*
 * Answers whether the running platform's API level is at least JELLY_BEAN, JELLY_BEAN_MR1 or
 * KITKAT; the layout-direction and margin-start checks both come down to the JELLY_BEAN_MR1 test.
 */
package com.ixlevia.photostudio.utils;

import android.os.Build;

/**
 * Checks of the running platform's API level.
 */
public class AndroidVersion {

    public static boolean isJellyBeanOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isJellyBeanMr1OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isKitKatOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Shares its threshold with supportsMarginStart through isJellyBeanMr1OrHigher.
     */
    public static boolean supportsLayoutDirection() {
        return isJellyBeanMr1OrHigher();
    }

    public static boolean supportsMarginStart() {
        return isJellyBeanMr1OrHigher();
    }
}
