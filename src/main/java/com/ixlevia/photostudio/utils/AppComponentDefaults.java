/*
 * Builds a new map of default sticker style values on each call, so a caller may change the
 * returned map without affecting later calls.
 */
package com.ixlevia.photostudio.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Default style values of a new sticker.
 */
public class AppComponentDefaults {

    public Map<String, Integer> getValues() {
        Map<String, Integer> values = new HashMap<>();
        values.put("BORDER_SIZE", 0);
        // Colours are packed ARGB ints, and the 0xFF top byte makes them fully opaque.
        values.put("BORDER_COLOR", 0xFFFF5354);
        values.put("STICKER_BACKGROND_COLOR", 0xFFFDECDF);
        values.put("STICKER_GLOW_SIZE_PROGRESS", 0);
        return values;
    }
}
