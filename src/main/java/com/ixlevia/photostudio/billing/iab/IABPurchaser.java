package com.ixlevia.photostudio.billing.iab;

/**
 * A screen that in-app purchases are made from.
 */
public interface IABPurchaser {
    BillingHelper getBillingHelper();
}
