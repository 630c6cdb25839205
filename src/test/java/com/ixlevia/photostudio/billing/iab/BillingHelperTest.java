/*
 * Checks that BillingHelper reports an error, and no purchased SKUs, when a paid purchase comes
 * back with a signature that does not verify against the app's key, or with no signature at all.
 */
package com.ixlevia.photostudio.billing.iab;

import android.util.Base64;

import com.ixlevia.host.BillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    /** A purchase the store reports as paid counts only with a signature of the app's key. */
    @Test
    public void purchaseWhoseSignatureDoesNotVerifyIsRefused() {
        // The listener collects SKUs and an "error" marker in the order the helper calls it.
        BillingHelper helper = new BillingHelper(RuntimeEnvironment.getApplication());
        final List<String> answers = new ArrayList<>();
        helper.addPurchaseListener(new BillingHelper.PurchaseListener() {
            @Override
            public void onPurchaseUpdated(List<String> purchasedSkus, boolean updateAll) {
                answers.addAll(purchasedSkus);
            }

            @Override
            public void onPurchaseError() {
                answers.add("error");
            }
        });
        String purchase = "{\"productId\":\"stickers_stars\",\"purchaseState\":0}";
        // A well-formed Base64 signature of 256 bytes that was not made with the app's key.
        helper.onPurchaseResult(BillingService.RESULT_OK, purchase, Base64.encodeToString(new byte[256], Base64.NO_WRAP));
        // A missing signature must be refused as well, not skipped over.
        helper.onPurchaseResult(BillingService.RESULT_OK, purchase, null);
        // Exactly one callback per result, and both are errors, so no SKU is ever passed on.
        assertEquals(2, answers.size());
        assertEquals("error", answers.get(0));
        assertEquals("error", answers.get(1));
    }
}
