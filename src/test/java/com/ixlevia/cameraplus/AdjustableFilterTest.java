/*
 * Checks that the values tuned on a filter outlive the filter object. A second filter built for
 * the same id from a zeroed array returns what the first one was given, and the level moves in
 * steps of five.
 */
package com.ixlevia.cameraplus;

import android.app.Application;
import android.graphics.Bitmap;

import com.ixlevia.cameraplus.algorithms.FilterPresets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdjustableFilterTest {

    @Test
    public void tunedValuesAreRememberedPerFilterAndLevelStepsByFive() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // Values for id 305 are stored before any filter for that id is built.
        AdjustableFilter.prepareValues(305, new int[]{10, 0, 0, 0, 0, 0});
        AdjustableFilter filter = FilterPresets.createBitmapFilter(305, new int[6], bitmap, null);
        filter.setBrightness(20);
        filter.setShadows(-5);
        // From the prepared level 10, two steps of five give 20.
        filter.increaseLevel(2);
        assertEquals(20, filter.getLevel());
        AdjustableFilter again = FilterPresets.createBitmapFilter(305, new int[6], bitmap, null);
        // The zeroed array passed in loses to the remembered values: level 20, brightness 20 and
        // shadows -5.
        assertArrayEquals(new int[]{20, 0, 20, 0, 0, -5}, again.getValues());
        // From level 20, decreaseLevel(-20) is expected to leave the level at -50.
        again.decreaseLevel(-20);
        assertEquals(-50, again.getLevel());
    }
}
