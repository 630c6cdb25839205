package com.ixlevia.photostudio.data;

/**
 * A text style preset: a fill gradient and an outline gradient, with the fill opacity (percent)
 * and an optional shadow (alpha 0-255, radius, and the light's angle and distance as
 * TextComponent.setShadowOffset takes them).
 */
public class StyleItem {
    private final int id;
    private final int gradientId;
    private final int borderGradientId;
    private final int gradientAlpha;
    private final int shadowAlpha;
    private final int shadowRadius;
    private final int shadowAngle;
    private final int shadowDistance;

    /** An opaque fill without a shadow. */
    public StyleItem(int id, int gradientId, int borderGradientId) {
        this(id, gradientId, borderGradientId, 100, 0, 0, 0, 0);
    }

    public StyleItem(int id, int gradientId, int borderGradientId, int gradientAlpha, int shadowAlpha,
                     int shadowRadius, int shadowAngle, int shadowDistance) {
        this.id = id;
        this.gradientId = gradientId;
        this.borderGradientId = borderGradientId;
        this.gradientAlpha = gradientAlpha;
        this.shadowAlpha = shadowAlpha;
        this.shadowRadius = shadowRadius;
        this.shadowAngle = shadowAngle;
        this.shadowDistance = shadowDistance;
    }

    public int getId() {
        return id;
    }

    public int getGradientId() {
        return gradientId;
    }

    public int getBorderGradientId() {
        return borderGradientId;
    }

    public int getGradientAlpha() {
        return gradientAlpha;
    }

    public boolean hasShadow() {
        return shadowAlpha > 0;
    }

    public int getShadowAlpha() {
        return shadowAlpha;
    }

    public int getShadowRadius() {
        return shadowRadius;
    }

    /** The light's angle in degrees. */
    public int getShadowAngle() {
        return shadowAngle;
    }

    /** The light's distance in percent of the text height. */
    public int getShadowDistance() {
        return shadowDistance;
    }
}
