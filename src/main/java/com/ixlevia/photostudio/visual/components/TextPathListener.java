package com.ixlevia.photostudio.visual.components;

/**
 * Callbacks that carry the PackOptions of the pack being selected, deselected, downloaded or
 * deleted.
 */
public interface TextPathListener {
    void onSelected(final PackOptions objectOptions);

    void onDeselected(final PackOptions objectOptions);

    /** A store card's download button, or "buy" in its menu. */
    void onPackDownload(PackOptions packOptions);

    void onPackDelete(PackOptions packOptions);
}
