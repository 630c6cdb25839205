/*
 * Fixed PackOptions value: looks the Pack up by id in the app's pack store once, at construction,
 * and stores the options number, 0 when omitted.
 */
package com.ixlevia.photostudio.visual.components;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Pack;

public class SimplePackOptions implements PackOptions {

    private Pack pack;
    private int options;

    public SimplePackOptions(int packId) {
        this(packId, 0);
    }

    public SimplePackOptions(int packId, int options) {
        pack = AppContextProvider.getPackStore().getPack(packId);
        this.options = options;
    }

    public int getOptions() {
        return options;
    }

    @Override
    public Pack getPack() {
        return pack;
    }
}
