package com.ixlevia.photostudio.listeners;

/**
 * Told the text's scale, in percent, when it changes (TextComponent).
 */
public interface AlphaChangeListener {
    void onScaleChanged(int scalePercent);
}
