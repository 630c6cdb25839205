package com.ixlevia.photostudio.listeners;

import com.ixlevia.photostudio.visual.components.CustomScrollBar;

/**
 * Told when a value is set on a scroll bar and its thumb is placed (CustomScrollBar).
 */
public interface CustomScrollBarValueListener {
    void onValueChanged(CustomScrollBar scrollBar);
}
