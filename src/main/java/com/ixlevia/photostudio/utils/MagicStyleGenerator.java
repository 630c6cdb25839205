/*
 * Produces random sticker styling as a map from string keys to integers: a fill colour, a border
 * colour with its channels inverted, a border width, and an optional glow. Colours come from
 * ColorPaletteView.pickRandomColor, fed with a static seed that each pick overwrites, so calls on
 * every instance share one chain. Sizes and alpha use fresh Random objects.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.MagicTemplate;
import com.ixlevia.photostudio.visual.components.ColorPaletteView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public abstract class MagicStyleGenerator {
    protected static int defaultSeed = -2;
    protected static int seed = 0;
    protected final ArrayList<MagicTemplate> templates = new ArrayList<>();

    protected MagicStyleGenerator() {
    }


    private int nextSeed() {
        return mixSeed(0);
    }

    private int mixSeed(int color) {
        int newSeed = ColorPaletteView.pickRandomColor(seed, color);
        seed = newSeed;
        return newSeed;
    }

    private int randomAlpha() {
        int alpha = (new Random().nextInt(10) + 50);

        // The percentage runs from 50 to 59, so the result spans 128 (127.5 rounded) to 150.
        return Math.round(255 * alpha / 100f);
    }

    private int invertColor(int color) {
        int a = (color >> 24) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;

        // Alpha is kept and each colour channel is flipped, so 0xFF336699 becomes 0xFFCC9966.
        int newR = 255 - r;
        int newG = 255 - g;
        int newB = 255 - b;

        return (a << 24) | (newR << 16) | (newG << 8) | newB;
    }

    private int randomGlowSize() {
        Random random = new Random();
        // nextInt(100) > 50 holds for 51..99, 49 of 100 draws, giving a size of 0..69; otherwise
        // -100 marks no glow.
        boolean shouldGenerate = random.nextInt(100) > 50;

        if (shouldGenerate) {
            return random.nextInt(70);
        }
        return -100;
    }

    private int randomBorderSize() {
        Random random = new Random();
        boolean shouldGenerate = random.nextInt(100) > 30;

        // 69 of 100 draws (31..99) give a border of 10, the rest give 0.
        return shouldGenerate ? 10 : 0;
    }

    public Map<String, Integer> generateParams() {
        return generateParams(0);
    }

    public Map<String, Integer> generateParams(int seed) {
        final Map<String, Integer> styledParams = new HashMap<>();

        // The caller's value goes to pickRandomColor with the stored seed, and the result becomes
        // both the fill colour and the new stored seed.
        int newSeed = mixSeed(seed);

        styledParams.put("BORDER_COLOR", invertColor(newSeed));
        styledParams.put("BORDER_SIZE", randomBorderSize());
        styledParams.put("STICKER_BACKGROND_COLOR", newSeed);
        int glowSize = randomGlowSize();
        styledParams.put("STICKER_GLOW_SIZE_PROGRESS", glowSize);
        // Glow colour and alpha are added only when a size was drawn, so with -100 the map lacks
        // both keys. The glow colour advances the shared seed a second time.
        if (glowSize != -100) {
            styledParams.put("STICKER_GLOW_COLOR", nextSeed());
            styledParams.put("STICKER_GLOW_ALPHA", randomAlpha());
        }

        return styledParams;
    }

}
