/*
 * Looks up a clipart through the sticker manager's shared instance and reports its pack id, or 0;
 * one lazily created instance serves every caller.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.Clipart;

public class ClipartSizeProvider {
    protected static ClipartSizeProvider instance;

    protected ClipartSizeProvider() {
        instance = this;
    }

    public static ClipartSizeProvider getInstance() {
        if (instance == null) {
            instance = new ClipartSizeProvider();
        }

        return instance;
    }

    public int getClipartSize(int id, int type) {
        int clipartSize = 0;

        // Only type 4 asks the sticker manager. Any other type, or an id it cannot find, leaves
        // the result at 0.
        if (type == 4) {
            Clipart clipart = StickerManager.getInstance().getClipart(id);
            if (clipart != null) {
                clipartSize = clipart.getPackId();
            }
        }
        return clipartSize;
    }
}
