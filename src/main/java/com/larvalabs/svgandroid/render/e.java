package com.larvalabs.svgandroid.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public class e implements b {
    private Path a;

    public e(Path shape) {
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
