package com.ixlevia.photostudio.data;

/**
 * One item of an editor's bottom menu: its view id, title and icon.
 */
public class MainMenuItem {
    private final int id;
    private final int titleId;
    private final int iconId;

    public MainMenuItem(int id, int titleId, int iconId) {
        this.id = id;
        this.titleId = titleId;
        this.iconId = iconId;
    }

    public int getId() {
        return id;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getIconId() {
        return iconId;
    }
}
