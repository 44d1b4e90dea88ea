package com.yandex.mobile.ads.common;

/** Stand-in for Yandex Mobile Ads' AdError: why an ad could not be shown (stubs/, see README). */
public final class AdError {
    private final String description;

    public AdError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
