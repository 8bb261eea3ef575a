/*
 * Part of the stand-in for the AppLovin MAX ad SDK (see AppLovinSdk).
 */
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {
}
