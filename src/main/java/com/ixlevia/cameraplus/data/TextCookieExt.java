package com.ixlevia.cameraplus.data;

import java.util.UUID;

/**
 * A date text stamp: today's date in the font at the given asset path (null for the default).
 */
public class TextCookieExt implements TemplateCookie {
    private final int templateId;
    private final UUID uniqueId;
    private final String path;

    public TextCookieExt(int templateId, UUID uniqueId, String path) {
        this.templateId = templateId;
        this.uniqueId = uniqueId;
        this.path = path;
    }

    @Override
    public Type getType() {
        return Type.TEXT;
    }

    @Override
    public int getTemplateId() {
        return templateId;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getPath() {
        return path;
    }
}
