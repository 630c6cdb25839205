package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.MainMenuItem;

import java.util.List;

/**
 * The items of an editor's bottom menu.
 */
public interface MenuContent {
    List<MainMenuItem> getItems();

    void removeItems(int... ids);
}
