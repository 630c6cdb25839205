/*
 * One shared loader with its own worker thread, so its release() leaves other loaders' loads
 * pending.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.visual.components.CustomElementView;

/**
 * Thumbnails of the texture, background and gradient lists.
 */
public class ImageSpecLoader extends MiniatureIconLoader {
    private static final ImageSpecLoader instance = new ImageSpecLoader();

    public static ImageSpecLoader getInstance() {
        return instance;
    }

    /**
     * Tries the adapter item at position first, then any item with the view's id.
     */
    public void bindIcon(CustomElementView view, int position) {
        bind(view, position, view.getId());
    }
}
