/*
 * Holds a matrix, a rotation and a mirror flag. rotated90 is true when rotation is not a multiple
 * of 180, so 90 or -90 set it and 180 does not.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Matrix;

public class TransformState {
    private Matrix matrix;
    private int rotation;
    private boolean mirrored;
    private boolean rotated90;

    public TransformState(Matrix matrix, int rotation, boolean mirrored) {
        this.matrix = matrix;
        this.rotation = rotation;
        this.mirrored = mirrored;
        this.rotated90 = rotation % 180 != 0;
    }

    public int getRotation() {
        return rotation;
    }

}
