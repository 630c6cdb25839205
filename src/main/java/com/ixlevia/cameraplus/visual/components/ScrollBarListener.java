package com.ixlevia.cameraplus.visual.components;

/**
 * Receives the scroll bar whose state was updated.
 */
public interface ScrollBarListener {
    void onScrollBarUpdate(CustomScrollBar scrollBar);
}
