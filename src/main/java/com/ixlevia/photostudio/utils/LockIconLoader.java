/*
 * Its one instance keeps a worker thread and generation count separate from the other loaders.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.visual.components.CustomElementView;

/**
 * Thumbnails of the text mask list (content type 19).
 */
public class LockIconLoader extends MiniatureIconLoader {
    private static final LockIconLoader instance = new LockIconLoader();

    public static LockIconLoader getInstance() {
        return instance;
    }

    /**
     * The item at position is used if its id matches the view's, else the first matching item.
     */
    public void bindIcon(CustomElementView view, int position) {
        bind(view, position, view.getId());
    }
}
