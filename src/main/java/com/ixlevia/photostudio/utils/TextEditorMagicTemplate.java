package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.visual.components.TextComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

/**
 * Text-style values fixed at construction by Builder. No setters exist; only applyMultiColor acts
 * on a component.
 */
public class TextEditorMagicTemplate {
    public enum MultiColorType {
        NONE, LEFT_TO_RIGHT, RANDOM, POPULARITY
    }

    private int color;
    private int lineHeight;
    private int glowColor;
    private int borderColor;
    private int borderWidth;
    private float shadowRadius;
    private int outlineWidth;
    private int shadowDy;
    private int glowRadius;
    private int glowStrength;
    private int opacity;
    private int shadowBlur;
    private int alignment;
    private int fontId;
    private int maskId;
    private int textureId;
    private int pathId;
    private float scaleX;
    private float scaleY;

    private DrawFigureBgHelper.ShapeType shapeType;
    private DrawFigureBgHelper.DrawType drawType;

    private MultiColorType multiColorType = MultiColorType.NONE;


    public TextEditorMagicTemplate(Builder builder) {
        lineHeight = builder.lineHeight;
        color = builder.color;
        glowColor = builder.glowColor;
        borderColor = builder.borderColor;
        borderWidth = builder.borderWidth;
        shadowRadius = builder.shadowRadius;
        outlineWidth = builder.outlineWidth;
        shadowDy = builder.shadowDy;
        glowRadius = builder.glowRadius;
        glowStrength = builder.glowStrength;
        opacity = builder.opacity;
        maskId = builder.maskId;
        textureId = builder.textureId;
        shadowBlur = builder.shadowBlur;
        alignment = builder.alignment;
        pathId = builder.pathId;
        fontId = builder.fontId;
        shapeType = builder.shapeType;
        drawType = builder.drawType;
        multiColorType = builder.multiColorType;
        scaleX = builder.scaleX;
        scaleY = builder.scaleY;
    }

    public int getColor() {
        return color;
    }

    /**
     * Fills a per-character color map keyed by character index and hands it to the component.
     * Returns early for NONE, leaving the component's char colors unchanged.
     */
    public void applyMultiColor(TextComponent component, ArrayList<Integer> colors) {
        // Guards the index math below: nextInt(0) throws, and so does i % 0.
        if (colors.isEmpty()) return;

        HashMap<Integer, Integer> multiColorMap = new HashMap<>();
        // Seeded from the clock, so RANDOM gives a different pattern on each call.
        Random rnd = new Random(System.currentTimeMillis());
        switch (multiColorType) {
            case NONE: return;
            case RANDOM:
                for (int i = 0; i < component.getText().length(); i++) {
                    multiColorMap.put(i, colors.get(rnd.nextInt(colors.size())));
                }
            break;
            case LEFT_TO_RIGHT:
                // Shuffles the caller's list in place, so the caller sees the new order too.
                Collections.shuffle(colors);
                for (int i = 0; i < component.getText().length(); i++) {
                    // progress runs from 0 up to just below 1, so the index stays within size - 1.
                    // With 10 characters and 3 colors the indices are 0,0,0,0,1,1,1,2,2,2.
                    float progress = (float) i / (float) component.getText().length();
                    multiColorMap.put(i, colors.get((int) (progress * (float) colors.size())));
                }
            break;
            case POPULARITY:
                for (int i = 0; i < component.getText().length(); i++) {
                    // Cycles through colors in list order: with 3 colors the characters get
                    // 0,1,2,0,1,2 and so on.
                    multiColorMap.put(i, colors.get((int) (i % colors.size())));
                }
        }
        component.setCharColors(multiColorMap);
    }

    public int getGlowColor() {
        return glowColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public int getOpacity() {
        return opacity;
    }

    public int getGlowRadius() {
        return glowRadius;
    }

    public int getGlowStrength() {
        return glowStrength;
    }

    public int getOutlineWidth() {
        return outlineWidth;
    }

    public int getShadowDy() {
        return shadowDy;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public DrawFigureBgHelper.ShapeType getShapeType() {
        return shapeType;
    }

    public int getMaskId() {
        return maskId;
    }

    public int getTextureId() {
        return textureId;
    }

    public DrawFigureBgHelper.DrawType getDrawType() {
        return drawType;
    }

    public int getPathId() {
        return pathId;
    }

    public int getFontId() {
        return fontId;
    }

    public int getShadowBlur() {
        return shadowBlur;
    }

    public int getAlignment() {
        return alignment;
    }

    public MultiColorType getMultiColorType() {
        return multiColorType;
    }

    /**
     * Defaults: borderColor, borderWidth and alignment start at -1, shapeType and multiColorType
     * at NONE, and drawType at null. Every other field starts at zero.
     */
    public static class Builder {

        private int lineHeight;
        private int color;
        private int glowColor;
        private int borderColor = -1;
        private int borderWidth = -1;
        private int outlineWidth;
        public int glowRadius;
        public int glowStrength;
        private int opacity;
        private int shadowBlur;
        private int fontId;
        private int maskId;
        private int textureId;
        private int pathId;
        private int alignment = -1;
        private float shadowRadius;
        private int shadowDy;
        private float scaleX;
        private float scaleY;
        private DrawFigureBgHelper.ShapeType shapeType = DrawFigureBgHelper.ShapeType.NONE;
        private DrawFigureBgHelper.DrawType drawType;
        private MultiColorType multiColorType = MultiColorType.NONE;

        public Builder setLineHeight(int lineHeight) {
            this.lineHeight = lineHeight;
            return this;
        }

        public Builder setColors(int color, int glowColor) {
            this.glowColor = glowColor;
            this.color = color;
            return this;
        }

        public Builder setBlurAlignment(int blur, int alignment) {
            this.shadowBlur = blur;
            this.alignment = alignment;
            return this;
        }

        /**
         * Same as setShadow with both scales set to 0.
         */
        public Builder setShadowOffset(int outlineWidth, int shadowDy) {
            return setShadow(outlineWidth, shadowDy, 0.0f, 0.0f);
        }

        public Builder setShadow(int outlineWidth, int shadowDy, float scaleX, float scaleY) {
            this.outlineWidth = outlineWidth;
            this.shadowDy = shadowDy;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            return this;
        }

        /**
         * Sets shadowRadius, maskId and textureId together.
         */
        public Builder setGlow(float shadowRadius, int maskId, int textureId) {
            this.shadowRadius = shadowRadius;
            this.maskId = maskId;
            this.textureId = textureId;
            return this;
        }

        public Builder setGlowParams(int glowRadius, int glowStrength, int opacity) {
            this.glowRadius = glowRadius;
            this.glowStrength = glowStrength;
            this.opacity = opacity;
            return this;
        }

        public Builder setMaskId(int maskId) {
            this.borderColor = maskId;
            return this;
        }

        public Builder setBorderWidth(int borderWidth) {
            this.borderWidth = borderWidth;
            return this;
        }

        public Builder setShape(DrawFigureBgHelper.ShapeType shapeType, DrawFigureBgHelper.DrawType drawType, int pathId, int fontId) {
            this.shapeType = shapeType;
            this.drawType = drawType;
            this.pathId = pathId;
            this.fontId = fontId;
            return this;
        }

        public Builder setMultiColor(MultiColorType multiColorType) {
            this.multiColorType = multiColorType;
            return this;
        }

        /**
         * Each call makes a new template from the builder's current values, so one builder can
         * produce several templates.
         */
        public TextEditorMagicTemplate build() {
            return new TextEditorMagicTemplate(this);
        }
    }
}
