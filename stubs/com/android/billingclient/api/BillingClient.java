package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing's BillingClient (stubs/, see README). Nothing is ever paid:
 * the connection comes up OK, no purchase is owned, each requested sku gets a plain SkuDetails
 * (and each requested product a plain ProductDetails),
 * and the billing flow reports USER_CANCELED. Every callback is posted to the main looper.
 */
public abstract class BillingClient {

    /** Purchases reported while set; null or empty means none. See setTestPurchases. */
    private static List<Purchase> testPurchases;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only; the app never calls it. While a non-empty list is set, queryPurchasesAsync
     * reports these purchases and launchBillingFlow reports them as bought (OK) to the
     * PurchasesUpdatedListener. Pass null to go back to "no purchase" (do it after each test).
     */
    public static void setTestPurchases(List<Purchase> purchases) {
        testPurchases = purchases == null ? null : new ArrayList<>(purchases);
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract boolean isReady();

    public abstract void queryPurchasesAsync(String skuType, PurchasesResponseListener listener);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params,
                                                  ProductDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params,
                                             AcknowledgePurchaseResponseListener listener);

    /** Response codes, compile-time constants so they can stand in switch cases. */
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    /** Product types. */
    public static final class SkuType {
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    /** Product types of the newer product details queries. */
    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new StandInClient(listener);
        }
    }

    /** The only implementation: answers from the stand-in state above. */
    private static final class StandInClient extends BillingClient {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final PurchasesUpdatedListener purchasesUpdatedListener;
        private boolean ready;

        StandInClient(PurchasesUpdatedListener purchasesUpdatedListener) {
            this.purchasesUpdatedListener = purchasesUpdatedListener;
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            mainHandler.post(() -> {
                ready = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            });
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
            List<Purchase> owned = currentTestPurchases();
            mainHandler.post(() -> listener.onQueryPurchasesResponse(
                    new BillingResult(BillingResponseCode.OK),
                    owned == null ? new ArrayList<>() : owned));
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            List<SkuDetails> details = new ArrayList<>();
            for (String sku : params.skusList) {
                details.add(new SkuDetails(sku));
            }
            mainHandler.post(() -> listener.onSkuDetailsResponse(
                    new BillingResult(BillingResponseCode.OK), details));
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                             ProductDetailsResponseListener listener) {
            List<ProductDetails> details = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.productList) {
                details.add(new ProductDetails(product.productId, product.productType));
            }
            mainHandler.post(() -> listener.onProductDetailsResponse(
                    new BillingResult(BillingResponseCode.OK), details));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            List<Purchase> bought = currentTestPurchases();
            if (purchasesUpdatedListener != null) {
                mainHandler.post(() -> {
                    if (bought == null) {
                        purchasesUpdatedListener.onPurchasesUpdated(
                                new BillingResult(BillingResponseCode.USER_CANCELED), null);
                    } else {
                        purchasesUpdatedListener.onPurchasesUpdated(
                                new BillingResult(BillingResponseCode.OK), bought);
                    }
                });
            }
            return new BillingResult(BillingResponseCode.OK);
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                        AcknowledgePurchaseResponseListener listener) {
            mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(
                    new BillingResult(BillingResponseCode.OK)));
        }

        /** A copy of the test purchases, or null when there are none. */
        private static List<Purchase> currentTestPurchases() {
            List<Purchase> purchases = testPurchases;
            return purchases == null || purchases.isEmpty() ? null : new ArrayList<>(purchases);
        }
    }
}
