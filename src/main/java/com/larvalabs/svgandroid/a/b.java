package com.larvalabs.svgandroid.a;

import android.graphics.Canvas;
import android.graphics.Paint;

/** One drawable element of an SVG layer (a.e is the path element). */
public interface b {
    void a(Canvas canvas, Paint paint, float scaleX, float scaleY);
}
