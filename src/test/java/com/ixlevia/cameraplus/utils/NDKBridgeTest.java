/*
 * Checks that analyzeBrightness rates a flat 10 x 10 picture from 0 for near-black to 4 for
 * near-white.
 */
package com.ixlevia.cameraplus.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NDKBridgeTest {

    @Test
    public void brightnessIndexRunsFromZeroForDarkToFourForBright() {
        int[] dark = new int[100];
        java.util.Arrays.fill(dark, 0xff101010);
        int[] bright = new int[100];
        java.util.Arrays.fill(bright, 0xfff0f0f0);
        new NDKBridge().analyzeBrightness(dark, 10, 10);
        new NDKBridge().analyzeBrightness(bright, 10, 10);
        // The rating is read back from the first element of the array that was passed in.
        assertEquals(0, dark[0]);
        assertEquals(4, bright[0]);
    }
}
