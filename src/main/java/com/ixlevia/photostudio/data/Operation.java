package com.ixlevia.photostudio.data;

import java.io.Serializable;

/**
 * One edit applied to the photo: its type (7 resize, 8 orientation, 16 text, 25 stickers) and
 * the cookie that describes it. Operations with a higher priority are replayed first.
 */
public class Operation implements Serializable {

    private final int type;
    private final Object cookie;

    public Operation(int type, Object cookie) {
        this.type = type;
        this.cookie = cookie;
    }

    public int getType() {
        return type;
    }

    public Object getCookie() {
        return cookie;
    }

    /** Geometry first: resize, then orientation, then what is drawn on the photo. */
    public int getPriority() {
        switch (type) {
            case 7:
                return 2;
            case 8:
                return 1;
            default:
                return 0;
        }
    }
}
