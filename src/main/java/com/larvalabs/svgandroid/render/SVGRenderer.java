/*
 * Holds an ordered list of layers and records them into a Picture with shared stroke, glow and
 * color-replacement settings. Both createPicture methods push the stroke and glow into every layer
 * before drawing it, then pick the colors that decide each layer's fill. setSize must come before
 * setGlowSize, which reads width and height, and before any recording, which sizes the picture.
 * The outline picture instead turns each layer's own paint into one color and stroke style, and
 * restores it afterwards.
 */
package com.larvalabs.svgandroid.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;

public class SVGRenderer {
    private List<SVGLayer> layers = new ArrayList<>();
    private int width;
    private int height;
    public RectF a;
    private int replacedColor;
    private int replacementColor;
    private int alpha = 255;
    private float glowSize;
    public float b;
    public float c;
    public float d;
    public float e;
    private int glowAlpha;
    private int glowColor;
    private Shader shader;
    private int strokeColor;
    private boolean strokeOnly;
    private int strokeWidth;
    private boolean drawFillAboveStroke = true;
    // each layer keeps its own color instead of being painted with replacementColor
    public boolean f;
    // with f set, layers of replacedColor are still painted with replacementColor
    public boolean g;

    private float scaleX = 1.0f;
    private float scaleY = 1.0f;

    public List<SVGLayer> getLayers() {
        return layers;
    }

    public void addLayer(SVGElement svgElement, Paint fillPaint) {
        layers.add(new SVGLayer(svgElement, fillPaint));
    }

    public void setGlowSize(float factor) {
        // The glow width is a quarter of the smaller side times the factor: 360x640 with factor
        // 0.5 gives 360 * 0.5 / 4 = 45.
        glowSize = ((Math.min(width, height) * factor) / 4.0f);
    }

    public void setReplacedColor(int color) {
        replacedColor = color;
    }


    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setStroke(int strokeColor, int strokeWidth, boolean drawFillAboveStroke, boolean strokeOnly) {
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.drawFillAboveStroke = drawFillAboveStroke;
        this.strokeOnly = strokeOnly;
    }

    public Picture createPicture() {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(width, height);

        // The layer bounds reach past the canvas by the larger of the glow and stroke widths.
        float sw = Math.max(glowSize, strokeWidth);
        // The alpha applies to the whole group of layers drawn before restore, not to each layer
        // on its own.
        canvas.saveLayerAlpha(-sw, -sw, canvas.getWidth() + sw, canvas.getHeight() + sw, alpha, 4);

        for (SVGLayer layer : layers) {
            // Each layer's own stroke and glow settings are overwritten by the renderer's.
            layer.setStroke(strokeColor, strokeWidth, drawFillAboveStroke, strokeOnly);
            layer.setGlow(glowSize, glowAlpha, glowColor);
            layer.drawGlow(canvas, scaleX, scaleY);

            int oldColor = 0;
            int newColor = 0;
            // The new color is the layer's own color, so draw keeps it unless it differs from
            // replacedColor. For example, a red layer with replacedColor red and g false gives old
            // equal to new, and the paint stays red.
            if (f) {
                int paintColor = layer.getPaint().getColor();
                if (paintColor == replacedColor && g) paintColor = replacementColor;
                oldColor = replacedColor;
                newColor = paintColor;
            } else {
                // Every layer is painted replacementColor, unless that equals replacedColor; then
                // each layer keeps its own color.
                oldColor = replacedColor;
                newColor = replacementColor;
            }
            layer.draw(shader, canvas, oldColor, newColor, scaleX, scaleY);
        }
        // Restore composites the alpha layer into the recording, so it has to come before
        // endRecording.
        canvas.restore();
        picture.endRecording();
        return picture;
    }

    public void setReplacementColor(int color) {
        replacementColor = color;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setGlowAlpha(int glowAlpha) {
        // The stored value is 80% of the given one: 255 becomes 204.
        this.glowAlpha = Math.round(glowAlpha * 0.8f);
    }

    public void setGlowColor(int glowColor) {
        this.glowColor = glowColor;
    }

    public Picture createOutlinePicture(int strokeColor) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(width, height);

        for (SVGLayer layer : layers) {
            int prevColor = layer.getPaint().getColor();
            Paint.Style prevStyle = layer.getPaint().getStyle();
            // The shared paint is changed, not a copy, because draw copies this paint for its fill
            // passes; the saved style and color are put back after drawing.
            if (layer.getPaint().getStyle() != Paint.Style.STROKE) {
                layer.getPaint().setStyle(Paint.Style.STROKE);
            }
            layer.getPaint().setColor(strokeColor);
            // Draw also runs the stroke pass from the layer's last setStroke, and the fill passes
            // follow that call's strokeOnly.
            layer.draw(shader, canvas, prevColor, strokeColor, scaleX, scaleY);
            layer.getPaint().setStyle(prevStyle);
            layer.getPaint().setColor(prevColor);
        }

        picture.endRecording();
        return picture;
    }

    /**
     * Works like createPicture, but the alpha, stroke width and stroke color come from the
     * arguments; the stored alpha, stroke color and width are not used here.
     */
    public Picture createPicture(int alpha, int borderSize, int color) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(width, height);
        // Bounds grow by the larger of glow and borderSize, as in createPicture.
        float sw = Math.max(glowSize, borderSize);
        canvas.saveLayerAlpha(-sw, -sw, canvas.getWidth() + sw, canvas.getHeight() + sw, alpha, 4);

        for (SVGLayer layer : layers) {
            layer.setStroke(color, borderSize, drawFillAboveStroke, strokeOnly);
            layer.setGlow(glowSize, glowAlpha, glowColor);
            layer.drawGlow(canvas, scaleX, scaleY);

            int oldColor = 0;
            int newColor = 0;
            if (f) {
                int paintColor = layer.getPaint().getColor();
                if (paintColor == replacedColor && g) paintColor = replacementColor;
                oldColor = replacedColor;
                newColor = paintColor;
            } else {
                oldColor = replacedColor;
                newColor = replacementColor;
            }
            layer.draw(shader, canvas, oldColor, newColor, scaleX, scaleY);
        }

        canvas.restore();
        picture.endRecording();
        return picture;
    }
}
