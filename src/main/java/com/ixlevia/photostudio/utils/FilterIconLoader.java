package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.visual.components.CustomElementView;

/**
 * Thumbnails of the speech bubble list (content type 13), found by the view's id.
 */
public class FilterIconLoader extends MiniatureIconLoader {
    private static final FilterIconLoader instance = new FilterIconLoader();

    public static FilterIconLoader getInstance() {
        return instance;
    }

    public void bindIcon(CustomElementView view) {
        bind(view, -1, view.getId());
    }
}
