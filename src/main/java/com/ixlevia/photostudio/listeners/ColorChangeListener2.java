package com.ixlevia.photostudio.listeners;

import com.ixlevia.photostudio.visual.components.CustomScrollBar;

/**
 * Told when the finger leaves a scroll bar after a drag (CustomScrollBar).
 */
public interface ColorChangeListener2 {
    void onScrollEnded(CustomScrollBar scrollBar);
}
