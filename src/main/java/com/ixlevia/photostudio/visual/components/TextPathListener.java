package com.ixlevia.photostudio.visual.components;

/**
 * Callbacks that carry the PackOptions of the item being selected or deselected.
 */
public interface TextPathListener {
    void onSelected(final PackOptions objectOptions);

    void onDeselected(final PackOptions objectOptions);
}
