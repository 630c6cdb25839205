package com.ixlevia.cameraplus.utils;

/**
 * The filters' pixel bridge, in plain Java: per-channel tables on ARGB or NV21 pixels, and a
 * brightness measure for tap-to-meter.
 */
public class NDKBridge {

    public boolean isSupported() {
        return true;
    }

    /**
     * Writes the exposure index for the first width * height pixels into pixels[0]: their mean
     * luma in five bands, 0 for a dark patch (raise the exposure most) to 4 for a bright one.
     */
    public void analyzeBrightness(int[] pixels, int width, int height) {
        long sum = 0;
        for (int i = 0; i < width * height; i++) {
            int c = pixels[i];
            sum += (((c >> 16) & 0xff) * 77 + ((c >> 8) & 0xff) * 150 + (c & 0xff) * 29) >> 8;
        }
        pixels[0] = (int) (sum / (width * height) * 5 / 256);
    }

    /**
     * Maps each channel of each ARGB pixel through its table, in place; alpha is kept.
     */
    public void mapChannels(int[] argb, int[] red, int[] green, int[] blue, int width, int height) {
        for (int i = 0; i < width * height; i++) {
            int c = argb[i];
            argb[i] = (c & 0xff000000) | (red[(c >> 16) & 0xff] << 16) | (green[(c >> 8) & 0xff] << 8) | blue[c & 0xff];
        }
    }

    /**
     * Converts NV21 (the Y plane, then interleaved V and U for each 2x2 block) to opaque ARGB in out,
     * then maps each channel through its table.
     */
    public void mapNv21Channels(byte[] nv21, int[] out, int width, int height, int[] red, int[] green, int[] blue) {
        int frame = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int uv = frame + (y >> 1) * width + (x & ~1);
                float l = 1.164f * Math.max(0, (nv21[y * width + x] & 0xff) - 16);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = channel(l + 1.596f * v);
                int g = channel(l - 0.813f * v - 0.391f * u);
                int b = channel(l + 2.018f * u);
                out[y * width + x] = 0xff000000 | (red[r] << 16) | (green[g] << 8) | blue[b];
            }
        }
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
