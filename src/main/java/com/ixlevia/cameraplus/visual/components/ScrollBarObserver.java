package com.ixlevia.cameraplus.visual.components;

/**
 * Receives each scroll bar as it is attached.
 */
public interface ScrollBarObserver {
    void onScrollBarAttach(CustomScrollBar scrollBar);
}
