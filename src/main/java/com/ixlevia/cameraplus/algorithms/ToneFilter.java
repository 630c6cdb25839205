package com.ixlevia.cameraplus.algorithms;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Black-and-white filter: the picture is turned grey by luma, as in GrayFilter, and the grey
 * scale is toned, running from black through the id's tone at mid-grey to white.
 */
public class ToneFilter extends GrayFilter {

    public ToneFilter(int id, int[] params, Bitmap bitmap, Context context, int actionMode) {
        super(id, params, bitmap, context, actionMode);
    }

    @Override
    protected void seedLuts(int[] red, int[] green, int[] blue) {
        fillTone(red, green, blue, filterId);
    }

    /**
     * Fills the tables with the id's tone ramp. Sepia, 1890th, gray mood and ocean have a colour;
     * grayscale is neutral, and BW 01 to BW 10 are neutral with a mid-grey from dark to light.
     */
    public static void fillTone(int[] red, int[] green, int[] blue, int id) {
        int tone;
        switch (id) {
            case 2: tone = 0xa07a54; break;
            case 7: tone = 0x968060; break;
            case 8: tone = 0x787e86; break;
            case 10: tone = 0x5a80a0; break;
            default:
                int grey = id >= 361 && id <= 370 ? 96 + (id - 361) * 7 : 128;
                tone = grey * 0x010101;
        }
        for (int i = 0; i < 256; i++) {
            red[i] = ramp(i, (tone >> 16) & 0xff);
            green[i] = ramp(i, (tone >> 8) & 0xff);
            blue[i] = ramp(i, tone & 0xff);
        }
    }

    private static int ramp(int i, int mid) {
        return i <= 128 ? mid * i / 128 : mid + (255 - mid) * (i - 128) / 127;
    }
}
