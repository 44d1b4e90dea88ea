package com.yandex.mobile.ads.common;

/** Stand-in for Yandex Mobile Ads' ImpressionData (stubs/, see README). */
public interface ImpressionData {
    String getRawData();
}
