package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.visual.components.TextComponent;

/**
 * Keeps a text that is about to be replaced in the recent texts (TextCookieManager).
 */
public class TextComponentSaver {

    /** An empty text is not kept. */
    public void save(TextComponent component) {
        if (component.getText().length() > 0) {
            TextCookieManager.getInstance().saveCookie((TextCookie) component.getCookie());
        }
    }
}
