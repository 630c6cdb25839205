package com.ixlevia.photostudio.billing.iab;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The packs' prices as the app store last gave them, by SKU.
 */
public class PriceProvider {
    private static final Map<String, String> prices = new HashMap<>();

    static synchronized void setPrices(Map<String, String> skuPrices) {
        prices.putAll(skuPrices);
    }

    /** The store's price of the SKU, or the fallback text when the store gave none. */
    public static synchronized String getPrice(Context context, String sku, String fallback) {
        String price = prices.get(sku);
        return price != null ? price : fallback;
    }
}
