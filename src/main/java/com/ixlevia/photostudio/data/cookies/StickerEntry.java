package com.ixlevia.photostudio.data.cookies;

/**
 * A sticker placed in the sticker editor: its source (a file or a resource), its cookies and the
 * defaults they reset to, the parsed SVG (null for a PNG), and its size relative to the surface.
 * ratioX/ratioY scale the drawn picture to the SVG's limits.
 */
public class StickerEntry {

    public int id;
    public String filePath;
    public int resId;
    public SvgCookies cookies;
    public SvgCookies defaultCookies;
    public com.larvalabs.svgandroid.SVG svg;
    public float ratioX = 1;
    public float ratioY = 1;
    public float relativeWidth;
    public float relativeHeight;

    public StickerEntry(int id, String filePath) {
        this.id = id;
        this.filePath = filePath;
    }

    public StickerEntry(int id, int resId) {
        this.id = id;
        this.resId = resId;
    }
}
