package com.google.android.gms.ads.initialization;

/** Stand-in for Google Mobile Ads' InitializationStatus: the app reads nothing from it (stubs/, see README). */
public interface InitializationStatus {
}
