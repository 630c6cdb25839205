package com.ixlevia.cameraplus.data;

import com.ixlevia.photostudio.data.cookies.SvgCookies;

import java.util.UUID;

/**
 * A sticker stamp: the sticker of its SvgCookies (PNG or SVG, resource or file, flips, glow and
 * border) under a template id.
 */
public class StickerCookieExt extends SvgCookies implements TemplateCookie {
    private final int templateId;
    private final UUID uniqueId;

    public StickerCookieExt(int templateId, UUID uniqueId, SvgCookies sticker) {
        super(sticker);
        this.templateId = templateId;
        this.uniqueId = uniqueId;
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
}
