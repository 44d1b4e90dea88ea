package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's SkuDetails (stubs/, see README): made from a requested sku
 * id, whose id is also its title and description; free of charge and with no free trial.
 */
public final class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getTitle() {
        return sku;
    }

    public String getDescription() {
        return sku;
    }

    public String getPrice() {
        return "0.00";
    }

    /** An ISO 8601 period, or "" when there is no free trial (always, here). */
    public String getFreeTrialPeriod() {
        return "";
    }
}
