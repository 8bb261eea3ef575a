/*
 * Part of the stand-in for the AppLovin MAX ad SDK (see com.applovin.sdk.AppLovinSdk).
 */
package com.applovin.mediation;

public interface MaxError {
}
