package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;

/**
 * The text-mask conversion, in Java (no native library is loaded).
 */
public class NDKBridge {

    /**
     * Turns an opaque grey mask image into ARGB pixels whose alpha is the grey level (white keeps
     * the text, black hides it; inverted swaps the two). The result is written into out, w x h.
     */
    public void setJPEGMaskToAlphaMask(Bitmap mask, int[] out, int w, int h, boolean inverted) {
        mask.getPixels(out, 0, w, 0, 0, w, h);
        for (int i = 0; i < w * h; i++) {
            int c = out[i];
            int grey = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
            if (inverted) {
                grey = 255 - grey;
            }
            out[i] = grey << 24 | 0xffffff;
        }
    }
}
