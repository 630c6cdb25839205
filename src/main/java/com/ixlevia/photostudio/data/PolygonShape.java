/*
 * Holds a polygon as a flat x,y vertex array, keeps its axis-aligned bounds in the public fields,
 * and tests points against it. setRect or setFromRectF must run first to create the vertices.
 * rotate then turns them in place about the pivot from setPivot, which is (0,0) until set. Each of
 * these three methods refreshes the bounds through recomputeBounds.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Matrix;
import android.graphics.RectF;

public class PolygonShape {
    /**
     * Shared by every instance; setRotate resets it on each call, so no earlier rotation carries
     * over.
     */
    private  static Matrix rotationMatrix = new Matrix();

    public float minX;
    public float minY;
    public float maxX;
    public float maxY;
    public float width;
    public float height;

    private float pivotX;
    private float pivotY;

    private float[] vertices;

    private void recomputeBounds() {
        minX = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE;
        minY = Float.MAX_VALUE;
        maxY = -Float.MAX_VALUE;

        // Even indices are x and odd indices are y. Example: setRect(0, 0, 10, 5) gives width 10
        // and height 5.
        for (int i = vertices.length - 1; i >= 0; i--) {
            if (i % 2 == 0) {
                if (minX > vertices[i])
                    minX = vertices[i];
                if (maxX < vertices[i])
                    maxX = vertices[i];
            } else {
                if (minY > vertices[i])
                    minY = vertices[i];
                if (maxY < vertices[i])
                    maxY = vertices[i];
            }
        }

        width = maxX - minX;
        height = maxY - minY;
    }

    public void rotate(float degrees) {
        rotationMatrix.setRotate(degrees, pivotX, pivotY);
        // Example: rotating that rectangle 90 degrees about (0,0) maps (10,5) to (-5,10), giving
        // minX -5, maxX 0, width 5 and height 10.
        rotationMatrix.mapPoints(vertices);
        recomputeBounds();
    }

    public void setPivot(float x, float y) {
        pivotX = x;
        pivotY = y;
    }

    public void setRect(float left, float top, float right, float bottom) {
        vertices = new float[]{left,top,  right,top,  right,bottom,  left,bottom};
        recomputeBounds();
    }

    public void setFromRectF(RectF rect) {
        vertices = new float[]{rect.left,rect.top,  rect.right,rect.top,  rect.right,rect.bottom,  rect.left,rect.bottom};
        recomputeBounds();
    }

    public float[] getVertices() {
        // Returns the live array; writing to it does not update the bounds.
        return vertices;
    }

    // Even-odd ray casting test against the polygon edges
    public boolean contains(float x, float y) {
        boolean result = false;
        
        if (vertices != null) {
            for (int i = 0, j = vertices.length / 2 - 1; i < vertices.length / 2; j = i++) {
                // The half-open y test counts a vertex on the ray only once and skips horizontal
                // edges, so the division never meets a zero. For (5,2) in the 0,0,10,5 rectangle,
                // only the right edge at x = 10 lies to the right, so the result is true.
                if ((vertices[i*2+1] <= y && y < vertices[j*2+1] || vertices[j*2+1] <= y && y < vertices[i*2+1]) && (x < (vertices[j*2] - vertices[i*2]) * (y - vertices[i*2+1]) / (vertices[j*2+1] - vertices[i*2+1]) + vertices[i*2])) {
                    result = !result;
                }
            }
        }
        
        return result;
    }
}
