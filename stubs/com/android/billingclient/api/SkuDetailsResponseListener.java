package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's SkuDetailsResponseListener (stubs/, see README). */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
