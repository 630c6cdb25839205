package com.ixlevia.photostudio.utils;

import android.util.SparseArray;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.cookies.SvgCookies;

/**
 * Display settings of stickers: the cookies a sticker is first shown with, when it has any.
 * Nothing in the program stores such cookies, so a chosen sticker starts from the defaults.
 */
public class DisplayParams {
    private static DisplayParams instance;

    private final SparseArray<SvgCookies> cookies = new SparseArray<>();

    public static synchronized DisplayParams getInstance() {
        if (instance == null) {
            instance = new DisplayParams();
        }
        return instance;
    }

    /** The side of a sticker's preview in the choosers, in pixels. */
    public int getMaxPreviewSize() {
        return AppContextProvider.getPreviewSize();
    }

    /** The cookies sticker stickerId is shown with, or null. */
    public SvgCookies getCookies(int stickerId) {
        return cookies.get(stickerId);
    }
}
