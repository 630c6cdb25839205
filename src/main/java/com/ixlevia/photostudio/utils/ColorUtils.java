package com.ixlevia.photostudio.utils;

/**
 * The hue strip of the colour editor (getColorCount() fully saturated colours from red round to
 * red) and the shade field of one hue (saturation across, brightness down).
 */
public class ColorUtils {
    private static final int COLOR_COUNT = 360;

    public static int getColorCount() {
        return COLOR_COUNT;
    }

    public static int getColor(int index) {
        return hsv(index * 360f / COLOR_COUNT, 1f, 1f);
    }

    /**
     * The strip position of the colour's hue; greys sit at 0.
     */
    public static float indexOfColor(int color) {
        return hue(color) * COLOR_COUNT / 360f;
    }

    public static int getStripColor(int color) {
        return getColor(Math.round(indexOfColor(color)) % COLOR_COUNT);
    }

    /**
     * Fills a width x height buffer with the strip, one colour per column band.
     */
    public static void fillGradient(int[] pixels, int width, int height) {
        for (int x = 0; x < width; x++) {
            int color = getColor(Math.min(x * COLOR_COUNT / width, COLOR_COUNT - 1));
            for (int y = 0; y < height; y++) {
                pixels[y * width + x] = color;
            }
        }
    }

    /**
     * Fills a width x height buffer with the shades of baseColor's hue: white to the full colour
     * along the top row, black along the bottom.
     */
    public static void fillPalette(int[] pixels, int width, int height, int baseColor) {
        float hue = hue(baseColor);
        for (int y = 0; y < height; y++) {
            float value = height > 1 ? 1f - (float) y / (height - 1) : 1f;
            for (int x = 0; x < width; x++) {
                float saturation = width > 1 ? (float) x / (width - 1) : 1f;
                pixels[y * width + x] = hsv(hue, saturation, value);
            }
        }
    }

    private static float hue(int color) {
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int delta = max - Math.min(r, Math.min(g, b));
        if (delta == 0) {
            return 0;
        }
        float hue;
        if (max == r) {
            hue = (float) (g - b) / delta;
        } else if (max == g) {
            hue = 2f + (float) (b - r) / delta;
        } else {
            hue = 4f + (float) (r - g) / delta;
        }
        hue *= 60f;
        return hue < 0 ? hue + 360f : hue;
    }

    private static int hsv(float hue, float saturation, float value) {
        float sector = (hue % 360f) / 60f;
        int i = (int) sector;
        float f = sector - i;
        float p = value * (1 - saturation);
        float q = value * (1 - saturation * f);
        float t = value * (1 - saturation * (1 - f));
        float r, g, b;
        switch (i) {
            case 0: r = value; g = t; b = p; break;
            case 1: r = q; g = value; b = p; break;
            case 2: r = p; g = value; b = t; break;
            case 3: r = p; g = q; b = value; break;
            case 4: r = t; g = p; b = value; break;
            default: r = value; g = p; b = q; break;
        }
        return 0xFF000000 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }
}
