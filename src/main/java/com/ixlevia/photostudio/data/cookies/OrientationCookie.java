package com.ixlevia.photostudio.data.cookies;

import java.io.Serializable;
import java.util.Vector;

/**
 * The steps of an orientation operation (see OrientationTask). auto is set when the step comes
 * from the photo's EXIF orientation rather than from the user.
 */
public class OrientationCookie implements Serializable {

    private final Vector<Integer> values;
    private final boolean auto;

    public OrientationCookie(Vector<Integer> values, boolean auto) {
        this.values = values;
        this.auto = auto;
    }

    public Vector<Integer> getValues() {
        return values;
    }
}
