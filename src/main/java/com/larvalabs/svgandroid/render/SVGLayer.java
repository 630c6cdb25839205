/*
 * Draws one element in up to three passes: a blurred glow, then fill and stroke in the order the
 * flags pick. The layer holds a base fill paint and builds its stroke and glow paints in setStroke
 * and setGlow. Those calls must come before drawGlow and draw: until setStroke runs, no stroke is
 * drawn, and until setGlow builds its paint, no glow is drawn.
 */
package com.larvalabs.svgandroid.render;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class SVGLayer {
    private SVGElement element;
    private Paint strokePaint;
    private Paint paint;
    private Paint glowPaint;
    // fill is drawn over the stroke
    private boolean drawFillAboveStroke = true;
    // only the stroke is drawn, no fill
    private boolean strokeOnly;
    private boolean hasStroke;

    public SVGLayer(SVGElement element, Paint basePaint) {
        this.element = element;
        this.paint = basePaint;
    }

    public SVGElement getElement() {
        return element;
    }

    public void setGlow(float glowSize, int glowAlpha, int glowColor) {
        // A size or alpha of zero or less clears the glow, so drawGlow then draws nothing.
        if (glowSize <= 0.0f || glowAlpha <= 0) {
            glowPaint = null;
            return;
        }


        glowPaint = new Paint();
        glowPaint.setColor(glowColor);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeJoin(Paint.Join.ROUND);
        glowPaint.setStrokeWidth(glowSize);
        glowPaint.setAlpha(Math.round(glowAlpha));
        // The blur radius is a quarter of the glow width: a glow of 8 blurs by 2.
        glowPaint.setMaskFilter(new BlurMaskFilter(glowSize / 4.0f, BlurMaskFilter.Blur.NORMAL));
    }

    public void setStroke(int strokeColor, int strokeWidth, boolean drawFillAboveStroke, boolean strokeOnly) {
        // A width of zero still builds the paint, but draw then skips the stroke pass.
        hasStroke = strokeWidth > 0;
        // Copying the base paint keeps these stroke settings off the fill paint.
        strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
        this.drawFillAboveStroke = drawFillAboveStroke;
        this.strokeOnly = strokeOnly;
    }

    public void drawGlow(Canvas canvas, float scaleX, float scaleY) {
        if (glowPaint != null)
            element.draw(canvas, glowPaint, scaleX, scaleY);
    }

    public void draw(Shader shader, Canvas canvas, int oldColor, int newColor, float scaleX, float scaleY) {
        // The shader and color apply to a copy, so they last only for this call.
        Paint currPaint = new Paint(paint);
        if (shader != null) {
            currPaint.setShader(shader);
        }
        // Equal colors leave the base paint's own color in place.
        if (oldColor != newColor) {
            currPaint.setColor(newColor);
        }

        // Fill goes under the stroke when drawFillAboveStroke is false; strokeOnly skips both fill
        // passes.
        if (!strokeOnly && !drawFillAboveStroke) {
            element.draw(canvas, currPaint, scaleX, scaleY);
        }
        if (hasStroke && strokePaint != null)
            element.draw(canvas, strokePaint, scaleX, scaleY);

        if (!strokeOnly && drawFillAboveStroke) {
            element.draw(canvas, currPaint, scaleX, scaleY);
        }
    }

    public Paint getPaint() {
        return paint;
    }
}
