package com.ixlevia.cameraplus.data;

import com.ixlevia.photostudio.data.cookies.SvgCookies;

import java.util.UUID;

/**
 * A sticker stamp: a PNG or SVG picture (a resource, or a file when there is no resource id), with
 * the sticker look of its SvgCookies and optional flips.
 */
public class StickerCookieExt extends SvgCookies implements TemplateCookie {
    public boolean isPng;
    private final int templateId;
    private final UUID uniqueId;
    private final int resId;
    private final String filePath;
    private boolean flipHorizontal;
    private boolean flipVertical;

    public StickerCookieExt(int templateId, UUID uniqueId, int resId, String filePath, boolean isPng) {
        super(String.valueOf(resId));
        this.templateId = templateId;
        this.uniqueId = uniqueId;
        this.resId = resId;
        this.filePath = filePath;
        this.isPng = isPng;
    }

    @Override
    public Type getType() {
        return Type.STICKER;
    }

    @Override
    public int getTemplateId() {
        return templateId;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    public int getResId() {
        return resId;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    public void setFlips(boolean horizontal, boolean vertical) {
        flipHorizontal = horizontal;
        flipVertical = vertical;
    }
}
