/*
 * Binds list thumbnails through one shared MiniatureIconLoader by passing the view, its list
 * position and the view's own id to the inherited bind.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.visual.components.CustomElementView;

/**
 * Thumbnails of the text path list (content type 21).
 */
public class ShopIconLoader extends MiniatureIconLoader {
    private static final ShopIconLoader instance = new ShopIconLoader();

    public static ShopIconLoader getInstance() {
        return instance;
    }

    public void bindIcon(CustomElementView view, int position) {
        bind(view, position, view.getId());
    }
}
