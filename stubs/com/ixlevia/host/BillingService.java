/*
 * Stand-in for the app store's billing service (Google Play in-app billing), which can't be had
 * here. It answers like a store where nothing is paid: the purchase flow runs and comes back not
 * purchased (the buyer left the store's page), no SKU has a price, and subscriptions are offered.
 */
package com.ixlevia.host;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    /** The store's answer to a purchase: the purchase's data and signature come with RESULT_OK. */
    public interface PurchaseCallback {
        void onPurchaseResult(int result, String purchaseData, String signature);
    }

    public static BillingService connect(Context context) {
        return new BillingService();
    }

    public boolean isSubscriptionSupported() {
        return true;
    }

    /** Prices by SKU: none is known. */
    public Map<String, String> getPrices(List<String> skus) {
        return new HashMap<>();
    }

    /** The store's purchase page is left unpaid; the answer comes on the main thread. */
    public void launchPurchaseFlow(Activity activity, String sku, final PurchaseCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onPurchaseResult(RESULT_USER_CANCELED, null, null);
            }
        });
    }
}
