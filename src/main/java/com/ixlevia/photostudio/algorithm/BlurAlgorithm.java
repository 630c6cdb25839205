package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;

/**
 * Box blur in plain Java: a horizontal and a vertical pass of the given radius, run twice, which
 * comes close to a Gaussian blur. The source bitmap is left as it is.
 */
public final class BlurAlgorithm {

    private BlurAlgorithm() {
    }

    public static Bitmap blur(Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        if (radius > 0) {
            int[] buffer = new int[w * h];
            for (int pass = 0; pass < 2; pass++) {
                boxBlur(pixels, buffer, w, h, radius, 1, w);
                boxBlur(buffer, pixels, h, w, radius, w, 1);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Blurs each line of length along the axis given by step; lines start lineStep apart.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int p1 = in[start + clamp(i + radius + 1, length) * step];
                int p0 = in[start + clamp(i - radius, length) * step];
                a += (p1 >>> 24) - (p0 >>> 24);
                r += ((p1 >> 16) & 0xFF) - ((p0 >> 16) & 0xFF);
                g += ((p1 >> 8) & 0xFF) - ((p0 >> 8) & 0xFF);
                b += (p1 & 0xFF) - (p0 & 0xFF);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
