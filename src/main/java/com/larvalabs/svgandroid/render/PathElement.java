/*
 * Wraps an Android Path as an SVG element and draws it scaled through a matrix, leaving the stored
 * path unchanged.
 */
package com.larvalabs.svgandroid.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public class PathElement implements SVGElement {
    private Path path;

    public PathElement(Path shape) {
        this.path = shape;
    }

    public Path getPath() {
        return path;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, float scaleX, float scaleY) {
        // A fresh path per call keeps the scaling from building up on the stored shape.
        Path scaledPath = new Path();
        Matrix matrix = new Matrix();
        matrix.preScale(scaleX, scaleY);
        scaledPath.addPath(path, matrix);
        canvas.drawPath(scaledPath, paint);
    }
}
