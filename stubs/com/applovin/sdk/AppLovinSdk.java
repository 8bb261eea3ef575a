/*
 * Stand-in for the AppLovin MAX ad SDK, an ad service that is not served here and not rebuilt: it
 * starts at once, its ads load at once and play as if watched to the end (see
 * com.applovin.mediation.ads), every answer posted to the main looper as the SDK answers later.
 * Only what the app calls; what it is told is logged.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {

    static final String TAG = "AppLovinSdk";

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        Log.i(TAG, "initializeSdk()");
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration() {
        }));
    }

    public void setMediationProvider(String provider) {
        Log.i(TAG, "setMediationProvider(" + provider + ")");
    }

    public void showMediationDebugger() {
        Log.i(TAG, "showMediationDebugger(): the mediation debugger opened");
    }
}
