/*
 * Runs single filters from FilterPresets on one-row bitmaps of chosen colours. The outputs are
 * checked against hand-worked values or against the tables filled by GradientFilter.adjustLuts and
 * GradientBuilder. adjustLuts is also tested on its own.
 */
package com.ixlevia.cameraplus.algorithms;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixlevia.photostudio.backgroundbuilder.GradientBuilder;
import com.ixlevia.photostudio.backgroundbuilder.GradientEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class FilterTablesTest {

    /**
     * One pixel per colour, filtered in place, so pixel x of the result belongs to colors[x].
     */
    private static Bitmap filtered(int filterId, int... colors) {
        Bitmap bitmap = Bitmap.createBitmap(colors.length, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colors, 0, colors.length, 0, 0, colors.length, 1);
        FilterPresets.createBitmapFilter(filterId, new int[6], bitmap, null).processImage();
        return bitmap;
    }

    @Test
    public void adjustLutsBuildsTheIdsCurvesOnZeroTablesAndScalesThemByLevel() {
        int[] r = new int[256], g = new int[256], b = new int[256];
        // On zero tables, with id 0 and every adjustment 0, adjustLuts fills the identity: entry i
        // holds i.
        GradientFilter.adjustLuts(r, g, b, 0, 0, 0, 0, 0, 0, 0);
        for (int i = 0; i < 256; i++) {
            assertTrue(r[i] == i && g[i] == i && b[i] == i);
        }
        int[] sr = new int[256], sg = new int[256], sb = new int[256];
        GradientFilter.adjustLuts(sr, sg, sb, 201, 0, 0, 0, 0, 0, 0);
        // Id 201 raises mid red and lowers mid blue but keeps black and white at their ends.
        assertTrue(sr[128] > 128 && sb[128] < 128);
        assertTrue(sr[0] == 0 && sb[255] == 255);
        int[] hr = new int[256], hg = new int[256], hb = new int[256];
        GradientFilter.adjustLuts(hr, hg, hb, 201, -50, 0, 0, 0, 0, 0);
        // Level -50 halves the curve's shift at 128: if sr[128] is 160, hr[128] must be 144, give
        // or take 1.
        assertEquals((sr[128] - 128) / 2f, hr[128] - 128, 1f);
    }

    @Test
    public void grayscaleTurnsColoursToTheirGreyKeepingLightOrder() {
        Bitmap out = filtered(1, Color.RED, Color.YELLOW, Color.BLUE);
        int previous = -1;
        // Visited darkest first (blue, red, yellow); each grey must be brighter than the one
        // before.
        for (int x : new int[]{2, 0, 1}) {
            int c = out.getPixel(x, 0);
            assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
            assertTrue(Color.red(c) > previous);
            previous = Color.red(c);
        }
    }

    @Test
    public void sepiaTonesMidGreyAndKeepsBlackAndWhite() {
        // An exact match, so the sepia weights and their rounding are pinned.
        Bitmap out = filtered(2, Color.rgb(128, 128, 128), Color.BLACK, Color.WHITE);
        assertEquals(Color.rgb(160, 122, 84), out.getPixel(0, 0));
        assertEquals(Color.BLACK, out.getPixel(1, 0));
        assertEquals(Color.WHITE, out.getPixel(2, 0));
    }

    @Test
    public void contrastDarkensDarksLightensLightsPerChannel() {
        Bitmap out = filtered(11, Color.rgb(64, 64, 64), Color.rgb(192, 192, 192), Color.rgb(200, 40, 40));
        assertTrue(Color.red(out.getPixel(0, 0)) < 64);
        assertTrue(Color.red(out.getPixel(1, 0)) > 192);
        // A saturated red gets redder and its green weaker, so contrast acts on each channel
        // rather than on brightness alone.
        int red = out.getPixel(2, 0);
        assertTrue(Color.red(red) > 200 && Color.green(red) < 40);
    }

    @Test
    public void gradientMapsLumaToTheGradientsColours() {
        int[] table = new int[256];
        GradientBuilder.fillGradientTable(table, GradientEnum.g102);
        Bitmap out = filtered(102, Color.rgb(30, 30, 30), Color.rgb(200, 200, 200), Color.BLACK, Color.WHITE);
        // The table holds colours without alpha, so the expected pixel has its alpha forced to
        // opaque.
        assertEquals(0xff000000 | table[30], out.getPixel(0, 0));
        assertEquals(0xff000000 | table[200], out.getPixel(1, 0));
        // Black and white reach the gradient's first and last colours.
        assertEquals(GradientEnum.g102.getColors()[0], out.getPixel(2, 0));
        int[] colors = GradientEnum.g102.getColors();
        assertEquals(colors[colors.length - 1], out.getPixel(3, 0));
    }
}
