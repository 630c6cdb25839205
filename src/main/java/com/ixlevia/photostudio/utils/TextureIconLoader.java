package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.visual.components.CustomElementView;

/**
 * Thumbnails of the text template list (content type 4), found by item id.
 */
public class TextureIconLoader extends MiniatureIconLoader {
    private static final TextureIconLoader instance = new TextureIconLoader();

    public static TextureIconLoader getInstance() {
        return instance;
    }

    public void bindIcon(int id, CustomElementView view) {
        bind(view, -1, id);
    }
}
