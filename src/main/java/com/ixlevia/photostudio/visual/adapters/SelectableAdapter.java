package com.ixlevia.photostudio.visual.adapters;

/**
 * An adapter that marks one of its items as selected.
 */
public interface SelectableAdapter {
    int getSelectedPosition();

    void setSelectedPosition(int position);
}
