/*
 * Part of the stand-in for the AppLovin MAX ad SDK (see AppLovinSdk): each setting is logged.
 */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        Log.i(AppLovinSdk.TAG, "setHasUserConsent(" + hasUserConsent + ")");
    }

    public static void setIsAgeRestrictedUser(boolean isAgeRestrictedUser, Context context) {
        Log.i(AppLovinSdk.TAG, "setIsAgeRestrictedUser(" + isAgeRestrictedUser + ")");
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
        Log.i(AppLovinSdk.TAG, "setDoNotSell(" + doNotSell + ")");
    }
}
