package com.admarvel.android.ads;

/**
 * Stand-in for the ad service's network names, which can't be had here: the two that
 * AdBannerTask uses as keys.
 */
public enum bf {
    ADMOB, MILLENNIAL
}
