package com.larvalabs.svgandroid.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;

public class SVGRenderer {
    private List<SVGLayer> h = new ArrayList<>();
    private int k;
    private int l;
    public RectF a;
    private int i;
    private int j;
    private int n = 255;
    private float t;
    public float b;
    public float c;
    public float d;
    public float e;
    private int s;
    private int u;
    private Shader m;
    private int o;
    private boolean w;
    private int p;
    private boolean v = true;
    // each layer keeps its own color instead of being painted with j
    public boolean f;
    // with f set, layers of color i are still painted with j
    public boolean g;

    private float q = 1.0f;
    private float r = 1.0f;

    public List<SVGLayer> a() {
        return h;
    }

    public void a(SVGElement svgElement, Paint fillPaint) {
        h.add(new SVGLayer(svgElement, fillPaint));
    }

    public void a(float factor) {
        t = ((Math.min(k, l) * factor) / 4.0f);
    }

    public void a(int color) {
        i = color;
    }


    public void a(int width, int height) {
        this.k = width;
        this.l = height;
    }

    public void a(int strokeColor, int strokeWidth, boolean drawFillAboveStroke, boolean strokeOnly) {
        o = strokeColor;
        p = strokeWidth;
        this.v = drawFillAboveStroke;
        this.w = strokeOnly;
    }

    public Picture b() {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(k, l);

        float sw = Math.max(t, p);
        canvas.saveLayerAlpha(-sw, -sw, canvas.getWidth() + sw, canvas.getHeight() + sw, n, 4);

        for (SVGLayer layer : h) {
            layer.a(o, p, v, w);
            layer.a(t, s, u);
            layer.a(canvas, q, r);

            int oldColor = 0;
            int newColor = 0;
            if (f) {
                int paintColor = layer.b().getColor();
                if (paintColor == i && g) paintColor = j;
                oldColor = i;
                newColor = paintColor;
            } else {
                oldColor = i;
                newColor = j;
            }
            layer.a(m, canvas, oldColor, newColor, q, r);
        }
        canvas.restore();
        picture.endRecording();
        return picture;
    }

    public void b(int color) {
        j = color;
    }

    public void c(int alpha) {
        this.n = alpha;
    }

    public void d(int glowAlpha) {
        this.s = Math.round(glowAlpha * 0.8f);
    }

    public void e(int glowColor) {
        this.u = glowColor;
    }

    public Picture f(int strokeColor) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(k, l);

        for (SVGLayer layer : h) {
            int prevColor = layer.b().getColor();
            Paint.Style prevStyle = layer.b().getStyle();
            if (layer.b().getStyle() != Paint.Style.STROKE) {
                layer.b().setStyle(Paint.Style.STROKE);
            }
            layer.b().setColor(strokeColor);
            layer.a(m, canvas, prevColor, strokeColor, q, r);
            layer.b().setStyle(prevStyle);
            layer.b().setColor(prevColor);
        }

        picture.endRecording();
        return picture;
    }

    public Picture a(int alpha, int borderSize, int color) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(k, l);
        float sw = Math.max(t, borderSize);
        canvas.saveLayerAlpha(-sw, -sw, canvas.getWidth() + sw, canvas.getHeight() + sw, alpha, 4);

        for (SVGLayer layer : h) {
            layer.a(color, borderSize, v, w);
            layer.a(t, s, u);
            layer.a(canvas, q, r);

            int oldColor = 0;
            int newColor = 0;
            if (f) {
                int paintColor = layer.b().getColor();
                if (paintColor == i && g) paintColor = j;
                oldColor = i;
                newColor = paintColor;
            } else {
                oldColor = i;
                newColor = j;
            }
            layer.a(m, canvas, oldColor, newColor, q, r);
        }

        canvas.restore();
        picture.endRecording();
        return picture;
    }
}
