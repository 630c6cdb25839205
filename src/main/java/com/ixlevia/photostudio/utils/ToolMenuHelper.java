/*
 * Provides tool menu data through a lazily created shared instance: getFragment returns null for
 * either argument, and getMenuTitles returns an insertion-ordered map holding only key 8 with the
 * stickers title.
 */
package com.ixlevia.photostudio.utils;

import android.content.res.Resources;
import android.support.v4.app.Fragment;

import com.ixlevia.lib.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class ToolMenuHelper {
    private static ToolMenuHelper instance;

    /**
     * Constructing registers the new object as the shared instance, replacing any earlier one.
     */
    ToolMenuHelper() {
        instance = this;
    }

    public static ToolMenuHelper getInstance() {
        if (instance == null) {
            new ToolMenuHelper();
        }
        return instance;
    }

    public Fragment getFragment(boolean hasCookies) {
        return null;
    }

    public Map<Integer, String> getMenuTitles(Resources res) {
        Map<Integer, String> map = new LinkedHashMap<>();
        map.put(8, res.getString(R.string.stickers));
        return map;
    }
}
