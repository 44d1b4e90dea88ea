package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing's ProductDetails (stubs/, see README): made from a requested
 * product id; a subscription has three base-plan offers (a month, six months, a year), all free
 * of charge.
 */
public final class ProductDetails {
    private final String productId;
    private final List<SubscriptionOfferDetails> offers = new ArrayList<>();

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            for (String period : new String[]{"P1M", "P6M", "P1Y"}) {
                offers.add(new SubscriptionOfferDetails(productId + ":" + period, period));
            }
        }
    }

    public String getProductId() {
        return productId;
    }

    /** The subscription's offers, or null for a product that is not a subscription. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers.isEmpty() ? null : offers;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, String billingPeriod) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(billingPeriod);
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

        PricingPhases(String billingPeriod) {
            pricingPhaseList.add(new PricingPhase(billingPeriod));
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String billingPeriod;

        PricingPhase(String billingPeriod) {
            this.billingPeriod = billingPeriod;
        }

        public String getFormattedPrice() {
            return "0.00";
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }
    }
}
