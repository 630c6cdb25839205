package com.ixlevia.photostudio.backgroundbuilder;

/**
 * Turns a gradient into a table of colours.
 */
public class GradientBuilder {

    /**
     * Fills the table with the gradient sampled evenly from its first to its last colour, each
     * entry packed 0xRRGGBB: with 256 entries, entry i is the gradient's colour at luma i.
     */
    public static void fillGradientTable(int[] table, GradientEnum gradient) {
        int[] colors = gradient.getColors();
        float[] positions = gradient.getPositions();
        int segment = 0;
        for (int i = 0; i < table.length; i++) {
            float t = table.length > 1 ? i / (float) (table.length - 1) : 0f;
            while (segment < colors.length - 2 && t > positions[segment + 1]) {
                segment++;
            }
            float span = positions[segment + 1] - positions[segment];
            float f = Math.max(0f, Math.min(1f, (t - positions[segment]) / span));
            int from = colors[segment];
            int to = colors[segment + 1];
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (from >> shift) & 0xff;
                int b = (to >> shift) & 0xff;
                color |= Math.round(a + f * (b - a)) << shift;
            }
            table[i] = color;
        }
    }
}
