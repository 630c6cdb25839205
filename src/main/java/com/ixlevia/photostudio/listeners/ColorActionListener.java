package com.ixlevia.photostudio.listeners;

/**
 * Told that the selected palette colour was tapped again to confirm it (ColorPaletteView).
 */
public interface ColorActionListener {
    void onColorConfirmed();
}
