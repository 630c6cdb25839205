/*
 * Adapts a Pack to PackOptions, passing the pack through unchanged and always reporting zero
 * options.
 */
package com.ixlevia.photostudio.data;

import com.ixlevia.photostudio.visual.components.PackOptions;

public class PackWrapper implements PackOptions {
    private Pack pack;

    public PackWrapper(Pack pack) {
        this.pack = pack;
    }

    @Override
    public int getOptions() {
        return 0;
    }

    @Override
    public Pack getPack() {
        return pack;
    }
}
