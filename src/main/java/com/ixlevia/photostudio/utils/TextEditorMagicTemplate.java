/*
 * Holds one preset text style (fill, gradient, texture, border, shadow, glow, font, background
 * shape and multicolor mode) built through the nested Builder. The constructor copies every
 * builder field once, getters expose them, and applyMultiColor turns multiColorType and a caller's
 * palette into a per-character color map on a TextComponent.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.visual.components.TextComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

public class TextEditorMagicTemplate {
    /**
     * NONE leaves a component untouched; the other modes differ only in how applyMultiColor picks
     * a palette index for each character.
     */
    public enum MultiColorType {
        NONE, LEFT_TO_RIGHT, RANDOM, POPULARITY
    }

    private int color;
    private int lineHeight;
    private int fillAlphaProgress;
    private int gradientId;
    private int textureId;
    private float borderSizeProgress;
    private int shadowAngle;
    private int shadowDistance;
    private int glowColor;
    private int glowAlpha;
    private int glowSize;
    private int fontId;
    private int packId;
    private int substrateAlpha;
    private int borderColor;
    private int borderAlphaProgress;
    private int substrateColor;
    private float shadowRadius;
    private float shadowAlphaProgress;

    private DrawFigureBgHelper.ShapeType shapeType;
    private DrawFigureBgHelper.DrawType drawType;

    /**
     * The initializer is always replaced by the constructor's copy of the builder value.
     */
    private MultiColorType multiColorType = MultiColorType.NONE;


    /**
     * Values are copied, so changing the builder afterwards does not affect a template already
     * built from it.
     */
    public TextEditorMagicTemplate(Builder builder) {
        lineHeight = builder.lineHeight;
        color = builder.color;
        fillAlphaProgress = builder.fillAlphaProgress;
        gradientId = builder.gradientId;
        textureId = builder.textureId;
        borderSizeProgress = builder.borderSizeProgress;
        shadowAngle = builder.shadowAngle;
        shadowDistance = builder.shadowDistance;
        glowColor = builder.glowColor;
        glowAlpha = builder.glowAlpha;
        glowSize = builder.glowSize;
        borderColor = builder.borderColor;
        borderAlphaProgress = builder.borderAlphaProgress;
        fontId = builder.fontId;
        packId = builder.packId;
        substrateColor = builder.substrateColor;
        substrateAlpha = builder.substrateAlpha;
        shapeType = builder.shapeType;
        drawType = builder.drawType;
        multiColorType = builder.multiColorType;
        shadowRadius = builder.shadowRadius;
        shadowAlphaProgress = builder.shadowAlphaProgress;
    }

    public int getColor() {
        return color;
    }

    /**
     * An empty palette or NONE returns before setCharColors, so existing character colors stay;
     * otherwise every character index from 0 to text length minus one gets a color in the map
     * passed to the component.
     */
    public void applyMultiColor(TextComponent component, ArrayList<Integer> colors) {
        if (colors.isEmpty()) return;

        HashMap<Integer, Integer> multiColorMap = new HashMap<>();
        // Seeded from the clock, so RANDOM gives a different pattern on each call, except for two
        // calls in the same millisecond.
        Random rnd = new Random(System.currentTimeMillis());
        switch (multiColorType) {
            case NONE: return;
            case RANDOM:
                // Each character's color is picked independently, so neighbouring characters can
                // share a color.
                for (int i = 0; i < component.getText().length(); i++) {
                    multiColorMap.put(i, colors.get(rnd.nextInt(colors.size())));
                }
            break;
            case LEFT_TO_RIGHT:
                // This shuffles the caller's list in place, so its order changes after the call.
                Collections.shuffle(colors);
                for (int i = 0; i < component.getText().length(); i++) {
                    // progress stays below 1, so the index stays below the palette size and the
                    // text splits into contiguous bands; e.g. 5 characters and 3 colors give
                    // progress 0, 0.2, 0.4, 0.6, 0.8 and indices 0, 0, 1, 1, 2.
                    float progress = (float) i / component.getText().length();
                    multiColorMap.put(i, colors.get((int) (progress * colors.size())));
                }
            break;
            case POPULARITY:
                for (int i = 0; i < component.getText().length(); i++) {
                    // Colors repeat in palette order, e.g. 4 characters with 3 colors use indices
                    // 0, 1, 2, 0.
                    multiColorMap.put(i, colors.get(i % colors.size()));
                }
        }
        component.setCharColors(multiColorMap);
    }

    public int getFillAlphaProgress() {
        return fillAlphaProgress;
    }

    public int getGradientId() {
        return gradientId;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getGlowSize() {
        return glowSize;
    }

    public int getGlowColor() {
        return glowColor;
    }

    public int getGlowAlpha() {
        return glowAlpha;
    }

    public int getShadowAngle() {
        return shadowAngle;
    }

    public int getShadowDistance() {
        return shadowDistance;
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public float getShadowAlphaProgress() {
        return shadowAlphaProgress;
    }

    public float getBorderSizeProgress() {
        return borderSizeProgress;
    }

    public DrawFigureBgHelper.ShapeType getShapeType() {
        return shapeType;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderAlphaProgress() {
        return borderAlphaProgress;
    }

    public DrawFigureBgHelper.DrawType getDrawType() {
        return drawType;
    }

    public int getSubstrateColor() {
        return substrateColor;
    }

    public int getSubstrateAlpha() {
        return substrateAlpha;
    }

    public int getFontId() {
        return fontId;
    }

    public int getPackId() {
        return packId;
    }

    public MultiColorType getMultiColorType() {
        return multiColorType;
    }

    /**
     * Defaults: gradientId, textureId and packId start at -1, shapeType and multiColorType
     * at NONE, and drawType at null. Every other field starts at zero.
     */
    public static class Builder {

        private int lineHeight;
        private int color;
        private int fillAlphaProgress;
        private int gradientId = -1;
        private int textureId = -1;
        private int shadowAngle;
        public int glowColor;
        public int glowAlpha;
        private int glowSize;
        private int fontId;
        private int substrateAlpha;
        private int borderColor;
        private int borderAlphaProgress;
        private int substrateColor;
        private int packId = -1;
        private float borderSizeProgress;
        private int shadowDistance;
        private float shadowRadius;
        private float shadowAlphaProgress;
        private DrawFigureBgHelper.ShapeType shapeType = DrawFigureBgHelper.ShapeType.NONE;
        private DrawFigureBgHelper.DrawType drawType;
        private MultiColorType multiColorType = MultiColorType.NONE;

        public Builder setLineHeight(int lineHeight) {
            this.lineHeight = lineHeight;
            return this;
        }

        public Builder setColors(int color, int fillAlphaProgress) {
            this.fillAlphaProgress = fillAlphaProgress;
            this.color = color;
            return this;
        }

        public Builder setFont(int fontId, int packId) {
            this.fontId = fontId;
            this.packId = packId;
            return this;
        }

        /**
         * Same as setShadow with shadowRadius and shadowAlphaProgress set to 0.
         */
        public Builder setShadowOffset(int shadowAngle, int shadowDistance) {
            return setShadow(shadowAngle, shadowDistance, 0.0f, 0.0f);
        }

        /**
         * All four shadow values are replaced, so a later call discards the previous radius and
         * alpha.
         */
        public Builder setShadow(int shadowAngle, int shadowDistance, float shadowRadius, float shadowAlphaProgress) {
            this.shadowAngle = shadowAngle;
            this.shadowDistance = shadowDistance;
            this.shadowRadius = shadowRadius;
            this.shadowAlphaProgress = shadowAlphaProgress;
            return this;
        }

        /**
         * Sets borderSizeProgress, borderColor and borderAlphaProgress together.
         */
        public Builder setBorder(float borderSizeProgress, int borderColor, int borderAlphaProgress) {
            this.borderSizeProgress = borderSizeProgress;
            this.borderColor = borderColor;
            this.borderAlphaProgress = borderAlphaProgress;
            return this;
        }

        /**
         * glowColor and glowAlpha are also public fields, so they can be set directly without this
         * method.
         */
        public Builder setGlowParams(int glowColor, int glowAlpha, int glowSize) {
            this.glowColor = glowColor;
            this.glowAlpha = glowAlpha;
            this.glowSize = glowSize;
            return this;
        }

        public Builder setGradientId(int gradientId) {
            this.gradientId = gradientId;
            return this;
        }

        public Builder setTextureId(int textureId) {
            this.textureId = textureId;
            return this;
        }

        /**
         * Replaces the shape, its draw mode and the substrate color and alpha together; drawType
         * stays null until set here.
         */
        public Builder setShape(DrawFigureBgHelper.ShapeType shapeType, DrawFigureBgHelper.DrawType drawType, int substrateColor, int substrateAlpha) {
            this.shapeType = shapeType;
            this.drawType = drawType;
            this.substrateColor = substrateColor;
            this.substrateAlpha = substrateAlpha;
            return this;
        }

        /**
         * Anything other than NONE makes applyMultiColor write per-character colors.
         */
        public Builder setMultiColor(MultiColorType multiColorType) {
            this.multiColorType = multiColorType;
            return this;
        }

        /**
         * Each call builds a new template from the current builder state, so one builder can
         * produce several variants by changing setters between calls.
         */
        public TextEditorMagicTemplate build() {
            return new TextEditorMagicTemplate(this);
        }
    }
}
