/*
 * Part of the stand-in for the AppLovin MAX ad SDK (see com.applovin.sdk.AppLovinSdk).
 */
package com.applovin.mediation;

public class MaxAdFormat {

    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER");
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED");

    private final String label;

    private MaxAdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
