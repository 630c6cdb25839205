/*
 * Contract for a collection of pack-keyed elements: selection, position lookup by pack id, removal
 * and applying an operation at a position.
 */
package com.ixlevia.photostudio.visual.adapters;

public interface ElementController {

    void remove(int packId);

    void applyOperation(int packId, int position, int state, boolean resetPosition);

    void setSelected(int packId, boolean needScroll);

    boolean isSelected(int packId);

    int getPosition(int packId);

    void setSelectionMode(boolean needScroll);
}
