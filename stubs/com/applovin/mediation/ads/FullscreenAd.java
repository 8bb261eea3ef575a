/*
 * Part of the stand-in for the AppLovin MAX ad SDK (see com.applovin.sdk.AppLovinSdk): one
 * full-screen ad unit. A load makes an ad ready at once; showing it plays as if the player watched
 * it to the end and closed it, and pays a fixed revenue.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

abstract class FullscreenAd {

    static final double REVENUE = 0.002;

    private final MaxAd ad;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;

    FullscreenAd(final String adUnitId, final MaxAdFormat format) {
        ad = new MaxAd() {
            public String getAdUnitId() {
                return adUnitId;
            }

            public String getNetworkName() {
                return "AppLovin";
            }

            public MaxAdFormat getFormat() {
                return format;
            }

            public double getRevenue() {
                return REVENUE;
            }
        };
    }

    void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        post(() -> {
            ready = true;
            listener.onAdLoaded(ad);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        ready = false;
        post(() -> {
            listener.onAdDisplayed(ad);
            play(ad);
            revenueListener.onAdRevenuePaid(ad);
            listener.onAdHidden(ad);
        });
    }

    /**
     * What happens between display and close.
     */
    void play(MaxAd ad) {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
