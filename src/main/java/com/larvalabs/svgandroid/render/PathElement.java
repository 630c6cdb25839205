package com.larvalabs.svgandroid.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public class PathElement implements SVGElement {
    private Path a;

    public PathElement(Path shape) {
        this.a = shape;
    }

    public Path a() {
        return a;
    }

    @Override
    public void a(Canvas canvas, Paint paint, float scaleX, float scaleY) {
        Path scaledPath = new Path();
        Matrix matrix = new Matrix();
        matrix.preScale(scaleX, scaleY);
        scaledPath.addPath(a, matrix);
        canvas.drawPath(scaledPath, paint);
    }
}
