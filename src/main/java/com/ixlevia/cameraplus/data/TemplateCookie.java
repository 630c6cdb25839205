package com.ixlevia.cameraplus.data;

import java.util.UUID;

/**
 * A stamp template for photos: a sticker or a date text.
 */
public interface TemplateCookie {
    enum Type {
        STICKER, TEXT
    }

    Type getType();

    int getTemplateId();

    UUID getUniqueId();
}
