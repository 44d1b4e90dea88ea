package com.yandex.mobile.ads.interstitial;

import android.app.Activity;

/**
 * Stand-in for Yandex Mobile Ads' InterstitialAd (stubs/, see README). An ad never loads, so no
 * instance is ever made here.
 */
public interface InterstitialAd {
    /** Null removes the listener. */
    void setAdEventListener(InterstitialAdEventListener listener);

    void show(Activity activity);
}
