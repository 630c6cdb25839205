package com.ixlevia.photostudio.billing.iab;

import android.content.Context;

/**
 * Stand-in for the app store's price list (Google Play SKU details), which cannot be had here: no
 * SKU has a known price, so the fallback text is shown.
 */
public class PriceProvider {

    public static String getPrice(Context context, String sku, String fallback) {
        return fallback;
    }
}
