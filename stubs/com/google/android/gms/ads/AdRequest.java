package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' AdRequest: carries nothing (stubs/, see README). */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
