package com.ixlevia.cameraplus.pack;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.packs.BasePackagesStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the purchase and install state of the packs across restarts. A pack becomes unlocked only
 * through markPurchased, which the billing flow calls with a purchased SKU.
 */
public class FilterPackManager {

    private static FilterPackManager instance;

    private final SharedPreferences prefs;

    public FilterPackManager(Context context) {
        prefs = context.getSharedPreferences("FILTER_PACK_STATE", Context.MODE_PRIVATE);
        instance = this;
    }

    public static FilterPackManager getInstance() {
        return instance;
    }

    /** The saved packs, with the install and lock state they were saved with. */
    public List<Pack> getPacks() {
        List<Pack> result = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String[] state = String.valueOf(entry.getValue()).split("\\|", -1);
            PackItem pack = new PackItem(Integer.parseInt(entry.getKey()), "", state[0], 0);
            pack.setExpanded(Boolean.parseBoolean(state[1]));
            pack.setSelected(Boolean.parseBoolean(state[2]));
            result.add(pack);
        }
        return result;
    }

    public void savePack(Pack pack) {
        prefs.edit().putString(String.valueOf(pack.getVersion()),
                pack.getName() + "|" + pack.isPurchased() + "|" + pack.isNew()).apply();
    }

    private static BasePackagesStore store() {
        return AppContextProvider.getPackStore();
    }

    public Pack getPack(int packId) {
        return store().getPack(packId);
    }

    public String getPackName(int packId) {
        return store().getPackName(packId);
    }

    /** What the pack's banner is loaded from. */
    public Object getPackBanner(int packId) {
        return store().getPackPreview(packId);
    }

    /** True while the pack sold under the SKU is still locked. */
    public boolean isPurchasable(String sku) {
        Pack pack = store().findPackBySku(sku);
        return pack != null && pack.isNew();
    }

    /** Unlocks the pack sold under the SKU; false when no locked pack has that SKU. */
    public boolean markPurchased(String sku) {
        Pack pack = store().findPackBySku(sku);
        if (pack == null || !pack.isNew()) {
            return false;
        }
        pack.setSelected(false);
        savePack(pack);
        return true;
    }

    public void refresh() {
        store().load();
    }

    /** True when the pack exists and has been bought. */
    public boolean isUnlocked(int packId) {
        Pack pack = getPack(packId);
        return pack != null && !pack.isNew();
    }
}
