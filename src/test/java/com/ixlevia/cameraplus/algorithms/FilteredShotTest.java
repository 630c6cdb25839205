/*
 * Builds a strip of four flat patches, saves it through CaptureProcessor with a filter enabled,
 * and compares the centre of each saved patch with what the filter's own table or curve gives for
 * that colour. The references are grey by luma, a gradient looked up by luma, the tone tables from
 * adjustLuts, and ContrastFilter.sCurve at 0.6. Matching is per channel within 6 to absorb JPEG
 * loss.
 */
package com.ixlevia.cameraplus.algorithms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.photostudio.backgroundbuilder.GradientBuilder;
import com.ixlevia.photostudio.backgroundbuilder.GradientEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;

/** A shot saved with a filter carries what the filter's tables make of each colour of the shot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilteredShotTest {
    /** Flat patches, side by side: red, green, blue and grey. */
    private static final int[] SHOT = {Color.rgb(200, 60, 40), Color.rgb(40, 160, 90), Color.rgb(60, 80, 200),
            Color.rgb(128, 128, 128)};
    private static final int PATCH = 64;

    /** Saves the shot with the filter through the capture processor; returns the photo's patches. */
    private static int[] save(int filterId) throws Exception {
        // Four patches of 64 give a 256 x 64 shot.
        int width = PATCH * SHOT.length;
        Bitmap shot = Bitmap.createBitmap(width, PATCH, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < SHOT.length; i++) {
            for (int y = 0; y < PATCH; y++) {
                for (int x = i * PATCH; x < (i + 1) * PATCH; x++) {
                    shot.setPixel(x, y, SHOT[i]);
                }
            }
        }
        CaptureProcessor processor = new CaptureProcessor(CameraApplication.getInstance(), shot, width, PATCH, filterId,
                new int[6], 95, null, 0, null);
        processor.enableFilter();
        processor.setCollageMode(true);
        processor.execute();
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
        assertEquals(1, saved.length);
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        saved[0].delete();
        int[] patches = new int[SHOT.length];
        for (int i = 0; i < SHOT.length; i++) {
            // Sampled at the patch centre, 32 pixels from either edge, away from the blending JPEG
            // causes at patch borders.
            patches[i] = photo.getPixel(i * PATCH + PATCH / 2, PATCH / 2);
        }
        return patches;
    }

    private static int luma(int c) {
        // The weights 77 + 150 + 29 sum to 256, so the shift by 8 gives a weighted mean. Red (200,
        // 60, 40) gives 25560 >> 8 = 99, and grey 128 stays 128.
        return (Color.red(c) * 77 + Color.green(c) * 150 + Color.blue(c) * 29) >> 8;
    }

    @Test
    public void grayShotIsTheGreyOfEachColour() throws Exception {
        // Filter 1 should give each patch an equal grey at its luma.
        int[] photo = save(1);
        for (int i = 0; i < SHOT.length; i++) {
            int grey = luma(SHOT[i]);
            assertNear(Color.rgb(grey, grey, grey), photo[i]);
        }
    }

    @Test
    public void gradientShotTakesTheGradientsColourAtEachColoursLuma() throws Exception {
        int[] gradient = new int[256];
        GradientBuilder.fillGradientTable(gradient, GradientEnum.g102);
        int[] photo = save(102);
        for (int i = 0; i < SHOT.length; i++) {
            // The expected colour is the gradient's entry at the patch's luma, as computed by luma
            // above.
            assertNear(gradient[luma(SHOT[i])], photo[i]);
        }
    }

    @Test
    public void toneShotRunsEachChannelThroughTheFiltersCurve() throws Exception {
        int[] red = new int[256], green = new int[256], blue = new int[256];
        // The expected curves come from adjustLuts with id 201 and every adjustment zero.
        GradientFilter.adjustLuts(red, green, blue, 201, 0, 0, 0, 0, 0, 0);
        int[] photo = save(201);
        for (int i = 0; i < SHOT.length; i++) {
            int c = SHOT[i];
            assertNear(Color.rgb(red[Color.red(c)], green[Color.green(c)], blue[Color.blue(c)]), photo[i]);
        }
    }

    @Test
    public void contrastShotSpreadsEachChannelAwayFromMidGrey() throws Exception {
        int[] photo = save(11);
        for (int i = 0; i < SHOT.length; i++) {
            int c = SHOT[i];
            // Each channel goes through the same s-curve at 0.6 on its own.
            assertNear(Color.rgb(ContrastFilter.sCurve(Color.red(c), 0.6f), ContrastFilter.sCurve(Color.green(c), 0.6f),
                    ContrastFilter.sCurve(Color.blue(c), 0.6f)), photo[i]);
        }
    }

    /**
     * A tolerance of 6 per channel covers quality-95 JPEG; alpha is not compared.
     */
    private static void assertNear(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 6);
        assertEquals(Color.green(expected), Color.green(actual), 6);
        assertEquals(Color.blue(expected), Color.blue(actual), 6);
    }
}
