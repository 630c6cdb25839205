/*
 * Defines 142 gradient constants, each holding three opaque ARGB colours spread evenly from
 * position 0 to 1. Constants given three RGB values keep those. The constructor builds the rest
 * from three HSV shades of a hue chosen by the constant's ordinal, converted through hsv.
 * getColors hands out a copy of the colours, and getPositions computes the matching stops on each
 * call, so both arrays have the same length.
 */
package com.ixlevia.photostudio.backgroundbuilder;

/**
 * The gradients, g1 to g142, for text fills and borders and for the camera's colour filters (g101
 * to g142 by their filter ids). A gradient is its colours (opaque ARGB) at even positions from 0 to
 * 1, dark to light. The camera's gradients list theirs; the others take three shades of a hue
 * that steps with the gradient's place, so that neighbours differ.
 */
public enum GradientEnum {
    g1, g2, g3, g4, g5, g6, g7, g8, g9, g10, g11, g12,
    g13, g14, g15, g16, g17, g18, g19, g20, g21, g22, g23, g24,
    g25, g26, g27, g28, g29, g30, g31, g32, g33, g34, g35, g36,
    g37, g38, g39, g40, g41, g42, g43, g44, g45, g46, g47, g48,
    g49, g50, g51, g52, g53, g54, g55, g56, g57, g58, g59, g60,
    g61, g62, g63, g64, g65, g66, g67, g68, g69, g70, g71, g72,
    g73, g74, g75, g76, g77, g78, g79, g80, g81, g82, g83, g84,
    g85, g86, g87, g88, g89, g90, g91, g92, g93, g94, g95, g96,
    g97, g98, g99, g100,
    g101(0x0b1e3f, 0x1f8a70, 0xbef7c8),
    g102(0x2a0000, 0xd7261e, 0xffe26a),
    g103(0x0a1a2e, 0x5e9bd1, 0xf2fbff),
    g104(0x2b1b00, 0xb8860b, 0xfff1b5),
    g105(0x0b2308, 0x4ca832, 0xefffd6),
    g106(0x2a0416, 0xc2185b, 0xffd3e4),
    g107, g108, g109, g110, g111, g112, g113, g114,
    g115(0x3b2412, 0xc98b4a, 0xfcebc8),
    g116,
    g117(0x002b36, 0x1ba3a8, 0xd9fffb),
    g118, g119, g120,
    g121(0x1c1a17, 0x8c8170, 0xf3ebdd),
    g122,
    g123(0x2b0a00, 0xb5401a, 0xffc9a0),
    g124,
    g125(0x101820, 0x5b6a78, 0xe6eef2),
    g126(0x2e0f24, 0xc0647f, 0xffe3e8),
    g127(0x29323a, 0xb08a5b, 0xf5e7c6),
    g128(0x1e140c, 0x8a6a48, 0xefe2cc),
    g129(0x000814, 0x1b3a6b, 0xa9c7f0),
    g130(0x0d1b2a, 0x6c8ead, 0xeaf4ff),
    g131,
    g132(0x1a0033, 0xff6f00, 0xfff59d),
    g133(0x1f2421, 0x7d8c6e, 0xf1f1e6),
    g134(0x120024, 0xe91e63, 0xffeb3b),
    g135, g136,
    g137(0x000a29, 0x1565c0, 0xbbdefb),
    g138(0x2b1605, 0xa0602b, 0xf8ddb8),
    g139(0x1b2238, 0x8da4d6, 0xf7f1ff),
    g140(0x0f1b2d, 0x8c3b2e, 0xf2e3c6),
    g141(0x00121f, 0x1e88e5, 0x9bfff0),
    g142(0x1a0000, 0xff5722, 0xfff176);

    private final int[] colors;

    GradientEnum(int... rgb) {
        if (rgb.length == 0) {
            // Stepping 137.5 degrees per ordinal spreads the hues: g1 gets 0, g2 137.5, g3 275 and
            // g4 412.5 % 360 = 52.5.
            float hue = (ordinal() * 137.5f) % 360f;
            // The shades run dark, mid and light, each turned 30 degrees further. hsv reduces sums
            // past 360, so hue 330 gives shades at 330, 0 and 30.
            rgb = new int[]{hsv(hue, 0.8f, 0.3f), hsv(hue + 30f, 0.7f, 0.75f), hsv(hue + 60f, 0.35f, 1f)};
        }
        colors = new int[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            // Both the explicit lists and the hsv results are 24-bit RGB, so the alpha byte is
            // forced to 0xff here.
            colors[i] = 0xff000000 | rgb[i];
        }
    }

    public int[] getColors() {
        // Returns a copy, so a caller that changes the array cannot alter the shared constant.
        return colors.clone();
    }

    public float[] getPositions() {
        float[] positions = new float[colors.length];
        for (int i = 0; i < positions.length; i++) {
            // Gives even stops: with three colours, i / 2 yields 0, 0.5 and 1.
            positions[i] = i / (float) (positions.length - 1);
        }
        return positions;
    }

    private static int hsv(float hue, float saturation, float value) {
        // h is the hue in sixths of the circle, from 0 to under 6; its integer part picks the
        // sector in the switch below.
        float h = (hue % 360f) / 60f;
        float c = value * saturation;
        // x is the middle channel: 0 where h is even and c where h is odd. For hue 137.5, h is
        // about 2.29, so x is about 0.29 c.
        float x = c * (1 - Math.abs(h % 2 - 1));
        float[] rgb;
        switch ((int) h) {
            case 0: rgb = new float[]{c, x, 0}; break;
            case 1: rgb = new float[]{x, c, 0}; break;
            case 2: rgb = new float[]{0, c, x}; break;
            case 3: rgb = new float[]{0, x, c}; break;
            case 4: rgb = new float[]{x, 0, c}; break;
            default: rgb = new float[]{c, 0, x};
        }
        // m lifts every channel so that the largest reaches value. Each channel then becomes 0-255
        // and is packed as 0xRRGGBB without alpha, which the constructor adds.
        float m = value - c;
        return (Math.round((rgb[0] + m) * 255) << 16) | (Math.round((rgb[1] + m) * 255) << 8) | Math.round((rgb[2] + m) * 255);
    }
}
