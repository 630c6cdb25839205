package com.larvalabs.svgandroid.render;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class SVGLayer {
    private SVGElement a;
    private Paint c;
    private Paint b;
    private Paint d;
    // fill is drawn over the stroke
    private boolean e = true;
    // only the stroke is drawn, no fill
    private boolean f;
    private boolean g;

    public SVGLayer(SVGElement element, Paint basePaint) {
        this.a = element;
        this.b = basePaint;
    }

    public SVGElement a() {
        return a;
    }

    public void a(float glowSize, int glowAlpha, int glowColor) {
        if (glowSize <= 0.0f || glowAlpha <= 0) {
            d = null;
            return;
        }


        d = new Paint();
        d.setColor(glowColor);
        d.setStyle(Paint.Style.STROKE);
        d.setStrokeJoin(Paint.Join.ROUND);
        d.setStrokeWidth(glowSize);
        d.setAlpha(Math.round(glowAlpha));
        d.setMaskFilter(new BlurMaskFilter(glowSize / 4.0f, BlurMaskFilter.Blur.NORMAL));
    }

    public void a(int strokeColor, int strokeWidth, boolean drawFillAboveStroke, boolean strokeOnly) {
        g = strokeWidth > 0;
        c = new Paint(b);
        c.setStyle(Paint.Style.STROKE);
        c.setStrokeJoin(Paint.Join.ROUND);
        c.setStrokeWidth(strokeWidth);
        c.setColor(strokeColor);
        e = drawFillAboveStroke;
        f = strokeOnly;
    }

    public void a(Canvas canvas, float scaleX, float scaleY) {
        if (d != null)
            a.a(canvas, d, scaleX, scaleY);
    }

    public void a(Shader shader, Canvas canvas, int oldColor, int newColor, float scaleX, float scaleY) {
        Paint currPaint = new Paint(b);
        if (shader != null) {
            currPaint.setShader(shader);
        }
        if (oldColor != newColor) {
            currPaint.setColor(newColor);
        }

        if (!f && !e) {
            a.a(canvas, currPaint, scaleX, scaleY);
        }
        if (g && c != null)
            a.a(canvas, c, scaleX, scaleY);

        if (!f && e) {
            a.a(canvas, currPaint, scaleX, scaleY);
        }
    }

    public Paint b() {
        return b;
    }
}
