package com.ixlevia.photostudio.billing.common;

import com.ixlevia.photostudio.visual.components.PackOptions;

/**
 * Told when a pack is removed from the device or its purchase is cancelled.
 */
public interface PackListener {
    void onPackRemoved(PackOptions packOptions);

    void onPackCancelled(PackOptions packOptions);
}
