package com.ixlevia.photostudio.listeners;

import com.ixlevia.photostudio.visual.components.CustomScrollBar;

/**
 * Told on each frame of a drag that moved a scroll bar's progress (CustomScrollBar).
 */
public interface GlowListener {
    void onProgressChanged(CustomScrollBar scrollBar);
}
