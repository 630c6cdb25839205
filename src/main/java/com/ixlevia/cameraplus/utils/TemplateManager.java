package com.ixlevia.cameraplus.utils;

import java.util.Observable;

/**
 * The photo stamp templates (date texts and stickers). Observers are told once they are loaded.
 */
public class TemplateManager extends Observable {

    private static final TemplateManager instance = new TemplateManager();

    public static TemplateManager getInstance() {
        return instance;
    }

    public void load() {
        setChanged();
        notifyObservers();
    }
}
