/*
 * Single-method callback that receives the CustomScrollBar whose change is being reported.
 */
package com.ixlevia.cameraplus.visual.components;

import com.ixlevia.photostudio.visual.components.CustomScrollBar;

public interface ScrollBarListener {
    void onScrollBarUpdate(CustomScrollBar scrollBar);
}
