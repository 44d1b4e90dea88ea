package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' FullScreenContentCallback: every event is a no-op (stubs/, see README). */
public class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
