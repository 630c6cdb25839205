package com.ixlevia.photostudio.data.cookies;

import java.io.Serializable;
import java.util.Vector;

/**
 * The cookie of operation 25: the stickers drawn into the photo, in drawing order. decor is set
 * for decorations (PNG frames) rather than stickers.
 */
public class StickerOperationCookie implements Serializable {

    private final Vector<SvgCookies> cookies;
    private final boolean decor;

    public StickerOperationCookie(Vector<SvgCookies> cookies, boolean decor) {
        this.cookies = cookies;
        this.decor = decor;
    }

    public Vector<SvgCookies> getCookies() {
        return cookies;
    }
}
