package com.ixlevia.photostudio.billing;

import android.content.Context;

import com.ixlevia.photostudio.visual.components.BaseKeyFragment;
import com.ixlevia.photostudio.visual.components.PackOptions;

/**
 * The app's billing manager. The first one created becomes the instance the screens use.
 */
public abstract class BillingBase {

    protected static BillingBase instance;

    protected final Context context;

    public BillingBase(Context context) {
        this.context = context;
        instance = this;
    }

    /** True when the pack is already available to the user. */
    public abstract boolean checkPack(PackOptions packOptions);

    /** Called once the pack has been bought. */
    public abstract void handlePack(int packId);

    public abstract BaseKeyFragment createKeyFragment(PackOptions packOptions, Flags flags, int stringId, boolean bNote,
                                                      boolean shouldBuy, boolean systemActionBar);

    /** Options of a key fragment. */
    public static class Flags {
    }
}
