package com.ixlevia.photostudio.billing.iab;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.ixlevia.host.BillingService;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.Pack;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-app billing through the app store for one screen: it connects to the store, buys a SKU and
 * tells its listeners. A purchase counts only when the store's signature of it verifies with the
 * app's public key.
 */
public class BillingHelper {

    public interface SetupListener {
        void onSetupFinished();
    }

    public interface PurchaseListener {
        void onPurchaseUpdated(List<String> purchasedSkus, boolean updateAll);

        void onPurchaseError();
    }

    private final Context context;
    private final List<PurchaseListener> listeners = new ArrayList<>();
    private BillingService service;

    public BillingHelper(Context context) {
        this.context = context;
    }

    /** Connects once; the store's subscription support and the packs' prices are noted. */
    public void startSetup(SetupListener listener) {
        if (service == null) {
            service = BillingService.connect(context);
            AppContextProvider.getSettings().putBoolean("BILLING_SUB_SUPPORTED", service.isSubscriptionSupported());
            List<String> skus = new ArrayList<>();
            for (Object pack : AppContextProvider.getPackStore().getPacks(AppContextProvider.getPackStore().getAllPackIds())) {
                skus.add(((Pack) pack).getSku());
            }
            PriceProvider.setPrices(service.getPrices(skus));
        }
        listener.onSetupFinished();
    }

    public void addPurchaseListener(PurchaseListener listener) {
        listeners.add(listener);
    }

    public void removePurchaseListener(PurchaseListener listener) {
        listeners.remove(listener);
    }

    /** Opens the store's purchase of the SKU; the listeners get the answer. */
    public void purchase(Activity activity, String sku) {
        service.launchPurchaseFlow(activity, sku, new BillingService.PurchaseCallback() {
            @Override
            public void onPurchaseResult(int result, String purchaseData, String signature) {
                BillingHelper.this.onPurchaseResult(result, purchaseData, signature);
            }
        });
    }

    void onPurchaseResult(int result, String purchaseData, String signature) {
        String sku = result == BillingService.RESULT_OK ? verifiedSku(purchaseData, signature) : null;
        for (PurchaseListener listener : new ArrayList<>(listeners)) {
            if (sku != null) {
                listener.onPurchaseUpdated(Collections.singletonList(sku), true);
            } else {
                listener.onPurchaseError();
            }
        }
    }

    /** The SKU of a purchase whose signature verifies with the app's public key, else null. */
    private static String verifiedSku(String purchaseData, String signature) {
        try {
            byte[] key = Base64.decode(AppContextProvider.getPublicKey(), Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(purchaseData.getBytes("UTF-8"));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return null;
            }
            return new JSONObject(purchaseData).getString("productId");
        } catch (Exception e) {
            return null;
        }
    }
}
