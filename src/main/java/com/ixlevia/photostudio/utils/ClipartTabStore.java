package com.ixlevia.photostudio.utils;

/**
 * The tab the old sticker chooser shows, kept while the app runs (the setting CLIPART_LAST_TAB_ID
 * keeps it across runs).
 */
public class ClipartTabStore {
    private static final ClipartTabStore instance = new ClipartTabStore();
    private int currentTab = -1;

    public static ClipartTabStore getInstance() {
        return instance;
    }

    public void setCurrentTab(int tab) {
        currentTab = tab;
    }
}
