package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;

/**
 * Stand-in for Yandex Mobile Ads' InterstitialAdLoader (stubs/, see README): every load fails,
 * reported on the main looper to the listener set at that time (none if it was set to null).
 */
public final class InterstitialAdLoader {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdLoadListener listener;

    public InterstitialAdLoader(Context context) {
    }

    public void setAdLoadListener(InterstitialAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestConfiguration adRequestConfiguration) {
        AdRequestError error = new AdRequestError(4, "No ad to show (ads stand-in).");
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onAdFailedToLoad(error);
            }
        });
    }
}
