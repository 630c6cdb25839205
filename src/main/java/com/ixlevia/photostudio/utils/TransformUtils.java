/*
 * Turns a picture file's EXIF orientation tag into a rotation in degrees, a mirror flag and a
 * Matrix that applies both, and returns them together as a TransformState. A null path, an
 * unreadable file, a missing tag or an unknown tag value all fall back to no rotation and no
 * mirroring.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Matrix;
import android.media.ExifInterface;

import com.ixlevia.photostudio.data.TransformState;

import java.io.IOException;

/**
 * Reads the stored orientation of a picture file (its EXIF rotation and mirroring), so that user
 * textures are drawn upright.
 */
public class TransformUtils {

    /** No rotation when the file cannot be read or stores no orientation. */
    public static TransformState getTransform(String path) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        if (path != null) {
            try {
                orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException ignored) {
            }
        }
        int rotation = 0;
        boolean mirrored = false;
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                mirrored = true;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            // A vertical flip is expressed as a horizontal mirror turned 180 degrees, which gives
            // the same picture.
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                rotation = 180;
                mirrored = true;
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                rotation = 90;
                mirrored = true;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                rotation = 270;
                mirrored = true;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            default:
                break;
        }
        // postScale comes before postRotate, so the mirror is applied first. For TRANSPOSE, the
        // picture is flipped left to right and then turned 90 degrees.
        Matrix matrix = new Matrix();
        if (mirrored) {
            matrix.postScale(-1, 1);
        }
        matrix.postRotate(rotation);
        return new TransformState(matrix, rotation, mirrored);
    }
}
