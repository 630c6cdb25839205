/*
 * Single-method callback that receives a CustomScrollBar when it is attached.
 */
package com.ixlevia.cameraplus.visual.components;

import com.ixlevia.photostudio.visual.components.CustomScrollBar;

public interface ScrollBarObserver {
    void onScrollBarAttach(CustomScrollBar scrollBar);
}
