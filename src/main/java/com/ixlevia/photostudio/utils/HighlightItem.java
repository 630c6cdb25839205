/*
 * Describes one highlight: the ids of its parent layout, container and target view, the id of its
 * badge view, highlighted and enabled flags, an index and a settings key. equals and hashCode use
 * only the three layout ids and the two flags, so an item stays matchable while HighlightManager
 * changes its badge id.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.app.AppContextProvider;

public class HighlightItem {
    private int viewId;
    private int parentId;
    private int containerId;
    private int targetId;

    protected boolean highlighted;
    private boolean enabled;
    private int index;
    private String tagName;

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    int getParentId() {
        return parentId;
    }

    int getContainerId() {
        return containerId;
    }

    int getTargetId() {
        return targetId;
    }

    boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HighlightItem item = (HighlightItem) o;

        if (parentId != item.parentId) return false;
        if (containerId != item.containerId) return false;
        if (targetId != item.targetId) return false;
        if (highlighted != item.highlighted) return false;
        return enabled == item.enabled;

    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, so equal items land in the same hash
        // bucket.
        int result = parentId;
        result = 31 * result + containerId;
        result = 31 * result + targetId;
        result = 31 * result + (highlighted ? 1 : 0);
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Only an enabled item writes to settings, so repeated dismiss calls store false once.
     */
    void dismiss() {
        if (enabled) {
            enabled = false;
            AppContextProvider.getSettings().setBoolean(tagName, false);
        }
    }

    boolean isHighlighted() {
        return highlighted;
    }
}
