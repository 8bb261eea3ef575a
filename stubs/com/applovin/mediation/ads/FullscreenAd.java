/*
 * Part of the stand-in for the AppLovin MAX ad SDK (see com.applovin.sdk.AppLovinSdk): one
 * full-screen ad unit. A load makes an ad ready at once; showing it pays a fixed revenue on display
 * and plays as if the player watched it to the end and closed it, unless a test's own call set
 * failNextDisplay or closeNextEarly for the next show.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

abstract class FullscreenAd {

    static final double REVENUE = 0.002;

    private final MaxAd ad;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;

    public static boolean failNextDisplay;
    public static boolean closeNextEarly;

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
        final boolean fail = failNextDisplay, toTheEnd = !closeNextEarly;
        failNextDisplay = closeNextEarly = false;
        post(() -> {
            if (fail) {
                listener.onAdDisplayFailed(ad, new MaxError() {
                });
                return;
            }
            listener.onAdDisplayed(ad);
            revenueListener.onAdRevenuePaid(ad);
            play(ad, toTheEnd);
            listener.onAdHidden(ad);
        });
    }

    /**
     * What happens between display and close.
     */
    void play(MaxAd ad, boolean toTheEnd) {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
