package com.ixlevia.photostudio.listeners;

/**
 * Told which palette colour was tapped (ColorPaletteView).
 */
public interface ColorListener {
    void onColorSelected(int color);
}
