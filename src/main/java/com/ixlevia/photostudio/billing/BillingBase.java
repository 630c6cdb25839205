package com.ixlevia.photostudio.billing;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.billing.common.BillingInventory;
import com.ixlevia.photostudio.billing.iab.BillingHelper;
import com.ixlevia.photostudio.billing.iab.IABPurchaser;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.packs.PackDownloadManager;
import com.ixlevia.photostudio.visual.components.BaseKeyFragment;
import com.ixlevia.photostudio.visual.components.PackOptions;

import java.util.List;

/**
 * The app's billing manager. The first one created becomes the instance the screens use.
 */
public abstract class BillingBase {

    protected static BillingBase instance;

    protected final Context context;
    /** The screen that purchases are started from. */
    protected Activity activity;

    public BillingBase(Context context) {
        this.context = context;
        instance = this;
    }

    /** The billing manager, now bound to the given screen. */
    public static BillingBase getInstance(Activity activity) {
        if (instance != null) {
            instance.activity = activity;
        }
        return instance;
    }

    public static BillingBase with(Activity activity) {
        return getInstance(activity);
    }

    public void purchase(PackOptions packOptions) {
        purchase(packOptions, new PurchaseListener(), 0, false, true);
    }

    /**
     * A pack that checkPack finds available is handed to handlePack at once. Otherwise the key
     * fragment offers it, and without one a free pack is downloaded and a locked one's SKU bought
     * through the screen's billing helper; a bought SKU unlocks the pack, which is then downloaded.
     */
    public void purchase(final PackOptions packOptions, final PurchaseListener listener, int stringId, boolean bNote,
                         boolean shouldBuy) {
        final Pack pack = packOptions.getPack();
        if (checkPack(packOptions)) {
            handlePack(pack.getId());
            listener.onPurchased(pack.getId());
            return;
        }

        BaseKeyFragment fragment = createKeyFragment(packOptions, new Flags(), stringId, bNote, shouldBuy, false);
        if (fragment != null && activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment).commitAllowingStateLoss();
            return;
        }

        if (!shouldBuy || !(activity instanceof IABPurchaser)) {
            return;
        }
        if (!pack.isLocked()) {
            // Nothing to pay: the pack is fetched.
            PackDownloadManager.getInstance().download(pack.getId());
            listener.onPurchased(pack.getId());
            return;
        }
        final BillingHelper helper = ((IABPurchaser) activity).getBillingHelper();
        helper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished() {
                helper.addPurchaseListener(new BillingHelper.PurchaseListener() {
                    @Override
                    public void onPurchaseUpdated(List<String> purchasedSkus, boolean updateAll) {
                        helper.removePurchaseListener(this);
                        if (purchasedSkus.contains(pack.getSku())
                                && AppContextProvider.getPackManager().markPurchased(pack.getSku())) {
                            AppContextProvider.getPackManager().refresh();
                            PackDownloadManager.getInstance().download(pack.getId());
                            handlePack(pack.getId());
                            listener.onPurchased(pack.getId());
                        }
                    }

                    @Override
                    public void onPurchaseError() {
                        helper.removePurchaseListener(this);
                    }
                });
                helper.purchase(activity, pack.getSku());
            }
        });
    }

    /** Offers the pack, with the message stringId, and tells the callback once it is available. */
    public void showPackDialog(PackOptions packOptions, final Callback callback, int stringId, boolean bNote) {
        purchase(packOptions, new PurchaseListener() {
            @Override
            public void onPurchased(int packId) {
                callback.onPackAvailable(packId);
            }
        }, stringId, bNote, true);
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

    /** Told when a pack passed to purchase became available. */
    public static class PurchaseListener {
        public void onPurchased(int packId) {
        }
    }

    /** Told when a pack offered by showPackDialog became available. */
    public static class Callback {
        public void onPackAvailable(int packId) {
        }
    }

    /** A screen that holds the inventory of bought packs. */
    public interface BillingCallback {
        BillingInventory getInventory();
    }
}
