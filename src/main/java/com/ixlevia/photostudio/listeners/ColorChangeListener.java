package com.ixlevia.photostudio.listeners;

/**
 * Told that a user slot of the palette was tapped a second time, to edit its colour; strip is the
 * hue strip colour stored with the slot (ColorPaletteView).
 */
public interface ColorChangeListener {
    void onEditColor(int color, int strip);
}
