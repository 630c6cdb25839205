package com.larvalabs.svgandroid.render;

import android.graphics.Canvas;
import android.graphics.Paint;

/** One drawable element of an SVG layer (PathElement is the path element). */
public interface SVGElement {
    void draw(Canvas canvas, Paint paint, float scaleX, float scaleY);
}
