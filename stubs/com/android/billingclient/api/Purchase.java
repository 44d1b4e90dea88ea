package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's Purchase (stubs/, see README). The app only receives
 * purchases; tests make them from a small JSON object with the optional keys "purchaseToken"
 * (string, default ""), "purchaseState" (a PurchaseState value, default PURCHASED) and
 * "acknowledged" (boolean, default false), e.g.
 * {@code new Purchase("{\"purchaseToken\":\"t1\",\"acknowledged\":true}", "")}.
 */
public final class Purchase {
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        purchaseToken = json.optString("purchaseToken", "");
        purchaseState = json.optInt("purchaseState", PurchaseState.PURCHASED);
        acknowledged = json.optBoolean("acknowledged", false);
    }

    /** One of PurchaseState. */
    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** Purchase states. */
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
