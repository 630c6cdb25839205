package com.ixlevia.photostudio.billing.common;

import android.app.Activity;

import com.ixlevia.photostudio.app.AppContextProvider;

/**
 * The packs a screen knows to be bought. It is read when the screen first resumes, and again after
 * release, so purchases made elsewhere show.
 */
public class BillingInventory {
    private boolean loaded;

    public BillingInventory(Activity activity) {
    }

    public boolean needsRefresh() {
        return !loaded;
    }

    /** Reloads the purchase state of the packs. */
    public void refresh() {
        AppContextProvider.getPackManager().refresh();
        loaded = true;
    }

    public void release() {
        loaded = false;
    }
}
