package com.ixlevia.photostudio.billing.iab;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app-store billing service (Google Play in-app billing), which cannot be had
 * here. Setup finishes at once; every purchase fails, so nothing is ever bought through it.
 */
public class BillingHelper {

    public interface SetupListener {
        void onSetupFinished();
    }

    public interface PurchaseListener {
        void onPurchaseUpdated(List<String> purchasedSkus, boolean updateAll);

        void onPurchaseError();
    }

    private final List<PurchaseListener> listeners = new ArrayList<>();

    public BillingHelper(Context context) {
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished();
    }

    public void addPurchaseListener(PurchaseListener listener) {
        listeners.add(listener);
    }

    public void removePurchaseListener(PurchaseListener listener) {
        listeners.remove(listener);
    }

    /** No store answers: the purchase of the SKU fails. */
    public void purchase(Activity activity, String sku) {
        for (PurchaseListener listener : new ArrayList<>(listeners)) {
            listener.onPurchaseError();
        }
    }
}
