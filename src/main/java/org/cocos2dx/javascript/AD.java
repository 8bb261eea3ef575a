package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dravorio.kids.free.puzzle.R;

import java.util.concurrent.TimeUnit;

/**
 * Bridge between the game's GL thread and AppLovin MAX. All state is static, and init must run
 * first because advertising and hasAd use instance without a null check.
 */
public class AD {
    private static String TAG = "cocos2d-x:AD";
    protected static AppActivity instance;
    protected static RewardedAdListener rewardedAdListener;
    protected static InterstitialAdListener interstitialAdListener;
    /**
     * The request being shown. Each advertising call replaces it on the UI thread, and the
     * listener callbacks write completed on whichever request is current when they fire.
     */
    protected static AdData dataAD;


    /**
     * Always returns 1 at once, and the outcome reaches the game later on the GL thread. adType 1
     * selects the rewarded ad and any other value the interstitial.
     */
    public static int advertising(final String placement, final int adType, final String extraInfo, final String extraData) {
        Log.i(TAG, String.format("AD.advertising(%s,%d,%s,%s)", placement, adType, extraInfo, extraData));
        final AdData data = new AdData(placement, extraInfo, extraData, adType);
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reset on the UI thread before showing. showAd returns true only when an ad was
                // ready and its display was requested; only the ad's callbacks set completed.
                dataAD = data;
                dataAD.completed = false;
                boolean shown = false;

                if (adType == 1) {
                    if( rewardedAdListener!=null )
                        shown = rewardedAdListener.showAd();
                } else {
                    if(interstitialAdListener!=null)
                        shown = interstitialAdListener.showAd();
                }
                // Covers two cases: no ad was ready, or the listener does not exist yet because
                // the SDK is still initializing. Then advertisingStart is sent, carrying false, as
                // it is when a display fails, and this path posts no advertisingBack.
                if (!shown) {
                    Log.i(TAG, String.format("AD.advertising(%s,%d,%s,%s) - not cache ad", placement, adType, extraInfo, extraData));
                    AdvertisingStartRunnable rb = new AdvertisingStartRunnable(dataAD);
                    instance.runOnGLThread(rb);
                }
            }
        });
        return 1;
    }

    /**
     * Always returns 1; the real status goes to hasAdCallBack on the GL thread, tagged with
     * placement. Status 0 means ready. Status 1 means not ready or no listener yet.
     */
    public static int hasAd(final String placement, final int adType) {
        Log.i(TAG, String.format("AD.hasAd(%s,%d)", placement, adType));
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int status = 1;
                if (adType == 1) {
                    if (rewardedAdListener != null)
                        status = rewardedAdListener.getAdStatus();
                } else {
                    if (interstitialAdListener != null)
                        status = interstitialAdListener.getAdStatus();
                }

                HasAdBackRunnable rb = new HasAdBackRunnable(placement, status);
                instance.runOnGLThread(rb);
            }
        });
        return 1;
    }

    public static void init(AppActivity app, int age) {
        Log.i(TAG,"init()");
        instance = app;

        // Set before initializeSdk is called further down.
        AppLovinSdk.getInstance(app).setMediationProvider("max");

        // 13 岁及以下的用户：不同意数据收集、标记为年龄受限、不出售数据
        if(age<=13){
            // Ages 13 and under get these settings before initializeSdk, so they apply from the
            // first load. Older users keep the SDK defaults.
            AppLovinPrivacySettings.setHasUserConsent( false, app );
            AppLovinPrivacySettings.setIsAgeRestrictedUser( true, app );
            AppLovinPrivacySettings.setDoNotSell( true, app );
        }
        // Initialize the SDK, then start loading ads
        AppLovinSdk.initializeSdk(instance, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
               Log.d(TAG, "initializeSdk()");

                //开启广告
                rewardedAdListener = new RewardedAdListener(app);
              // The listeners exist only after SDK initialization, and each constructor starts the
              // first load. Until then advertising reports no ad and hasAd reports status 1.
              interstitialAdListener = new InterstitialAdListener(app);
            }
        } );
    }


    public void onDestroy(){
        Log.i(TAG,"AD.onDestroy()");
    }

    //显示调试 
    public void showMediationDebugger(long delay) {
        // Any positive delay posts the call to the main thread delay ms later. Zero or a negative
        // delay runs it at once on the calling thread.
        if (delay > 0) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLovinSdk.getInstance(instance).showMediationDebugger();
                }
            }, delay);
        } else {
            AppLovinSdk.getInstance(instance).showMediationDebugger();
        }
    }


    /**
     * One advertising request. completed becomes true when the rewarded video completes, or when
     * an interstitial's revenue is paid.
     */
    static class AdData {
        public String placement = "";
        public String extraInfo = "";
        public String extraData = "";
        public int adType = -1;
        public boolean completed = false; //广告被执行了

        public AdData( String placement, String extraInfo, String extraData,int adType ){
            this.placement = placement;
            this.extraInfo = extraInfo;
            this.extraData = extraData;
            this.adType = adType;
        }

    }
    /**
     * Carries a hasAd result to the GL thread.
     */
    static class HasAdBackRunnable implements Runnable {
        private String placement = "";
        private int status = 1;

        public HasAdBackRunnable(String placement, int status) {
            this.placement = placement;
            this.status = status;
        }

        public void run() {
            Log.i(TAG, String.format("hasADBackRunnable(%s,%d)", placement, status));
            instance.hasAdCallBack(placement,status);
        }
    }

//广告关闭后的 cocos2dx 处理函数
    static class AdvertisingBackRunnable implements Runnable {

        private boolean rewarded =false;
        private String placement ="";
        private String extraInfo ="";
        private String extraData ="";

        /**
         * Fields are copied when the runnable is built, so a later advertising call replacing
         * dataAD does not change what this callback sends.
         */
        public AdvertisingBackRunnable(AdData ob){
            rewarded = ob.completed ;
            placement = ob.placement;
            extraInfo = ob.extraInfo;
            extraData = ob.extraData;
        }
        @Override
        public void run() {
            // The flag goes into the log as "1" or "0".
            String info = rewarded?"1":"0";
            Log.i(TAG, String.format("advertisingBack(%s,%s,%s,%s)", info,placement,extraInfo,extraData));

            instance.advertisingBack( rewarded, placement, extraInfo, extraData );

        }
    }
    static class AdvertisingStartRunnable implements Runnable {

        private boolean rewarded =false;
        private String placement ="";
        private String extraInfo ="";
        private String extraData ="";

        /**
         * Built when no ad was shown or its display failed, so rewarded is false here.
         */
        public AdvertisingStartRunnable(AdData ob){
            rewarded = ob.completed ;
            placement = ob.placement;
            extraInfo = ob.extraInfo;
            extraData = ob.extraData;
        }
        @Override
        public void run() {
           Log.i(TAG, String.format("advertisingStart(%s,%s,%s,%s)", String.valueOf(rewarded),placement,extraInfo,extraData));
            instance.advertisingStart( rewarded, placement, extraInfo, extraData );

        }
    }


    //激励视频广告
    static class RewardedAdListener implements MaxRewardedAdListener, MaxAdRevenueListener {

        /**
         * Gives the tag "cocos2d-x:AD-Reward".
         */
        protected static String logTag = String.format("%s-Reward", TAG);

        private String adUnitId = null;
        private MaxRewardedAd rewardedAd;
        private int retryCount;

        public RewardedAdListener(Activity activity) {
            adUnitId = activity.getString(R.string.max_reward_id);
            rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity);
            rewardedAd.setListener(this);
            rewardedAd.setRevenueListener(this);

            // Load the first rewarded ad
            rewardedAd.loadAd();
            Log.d(logTag, String.format("onCreate() - loadAd(\"%s\")", adUnitId));

        }

        /**
         * Returns false without showing anything when no ad is loaded.
         */
        public boolean showAd() {
            if (!rewardedAd.isReady()) {
                return false;
            }
            rewardedAd.showAd();
            return true;
        }
        /**
         * 0 means loaded and 1 means not loaded, the same codes hasAd uses.
         */
        public int getAdStatus() {
            if (!rewardedAd.isReady()) {
                return 1;
            }
            return 0;
        }


        //
        // MAX Ad Listener
        //

        @Override
        public void onAdLoaded(final MaxAd ad)
        {
            // A successful load restarts the backoff, so the next failure waits 2 s again.
            Log.d(logTag, String.format("onAdLoaded(\"%s\") Network:\"%s\"", ad.getAdUnitId(), ad.getNetworkName()));

            // Reset retry attempt
            retryCount = 0;
        }

        @Override
        public void onAdDisplayed(final MaxAd ad)
        {
            Log.d(logTag, String.format("onAdDisplayed(\"%s\") ", ad.getAdUnitId()));

        }

        @Override
        public void onAdHidden(final MaxAd ad)
        {
            Log.d(logTag, String.format("onAdHidden(\"%s\") ", ad.getAdUnitId()));

            // rewarded ad is hidden. Pre-load the next ad
            rewardedAd.loadAd();
            // The next load starts before the game is notified. rewarded reaches the game as true
            // only when the video completed.
            AdvertisingBackRunnable rb = new AdvertisingBackRunnable(dataAD);
            instance.runOnGLThread(rb);


        }

        @Override
        public void onAdClicked(final MaxAd ad)
        {
            Log.d(logTag, String.format("onAdClicked(\"%s\") ", ad.getAdUnitId()));

            Bundle bundle = new Bundle();
            // Clicks go to Firebase under the ADD_TO_WISHLIST event with an empty bundle.
            AppActivity.mFirebaseAnalytics.logEvent ( FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundle );
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error)
        {
            Log.d(logTag, String.format("onAdLoadFailed(\"%s\") Error:\"%s\"", adUnitId, error ));

            // Rewarded ad failed to load. Retry with exponential backoff (up to 64 seconds).
            retryCount++;
            // The exponent is capped at 6: retry 1 waits 2 s, retry 2 waits 4 s, retry 3 waits 8
            // s, and retry 6 or later waits 64 s. retryCount keeps rising, but only the delay is
            // capped.
            int delayInSec = (int) Math.pow(2, Math.min(6, retryCount));
            long delayMillis = TimeUnit.SECONDS.toMillis(delayInSec);

            // Handler() binds to the looper of the thread running this callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rewardedAd.loadAd();
                }
            }, delayMillis);

            Log.d(logTag, String.format("onAdLoadFailed(\"%s\") Attempt:%d delayMillis:%d", adUnitId, retryCount, delayMillis ));
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error)
        {
            // Reloads, then sends advertisingStart with false, as when no ad was ready.
            Log.d(logTag, String.format("onAdDisplayFailed(\"%s\") Error:%s", ad.getAdUnitId(), error));

            // Rewarded ad failed to display. Load the next ad
            rewardedAd.loadAd();
            AdvertisingStartRunnable rb = new AdvertisingStartRunnable(dataAD);
            instance.runOnGLThread(rb);
        }

        //
        // MAX Reward Ad Listener
        //

        @Override
        public void onUserRewarded(final MaxAd ad, final MaxReward reward)
        {
            Log.d(logTag, String.format("onUserRewarded(\"%s\") Reward:%s", ad.getAdUnitId(), reward ));

            // Rewarded ad was displayed and user should receive the reward
        }

        @Override
        public void onRewardedVideoStarted(final MaxAd ad)
        {
            Log.d(logTag, String.format("onRewardedVideoStarted(\"%s\")", ad.getAdUnitId()));
        }

        @Override
        public void onRewardedVideoCompleted(final MaxAd ad)
        {
            Log.d(logTag, String.format("onRewardedVideoCompleted(\"%s\") ", ad.getAdUnitId() ));
            // Marks the current request completed for the close callback.
            dataAD.completed = true;
        }


        //
        // MAX Ad Revenue Listener
        //
        @Override
        public void onAdRevenuePaid(final MaxAd ad)
        {
            Log.d(logTag, String.format("onAdRevenuePaid(\"%s\") ", ad.getAdUnitId() ));
            // Each paid impression is logged to Firebase as ad_impression, with the value in USD.
            double revenue = ad.getRevenue();
            //revenue
            Bundle params = new Bundle();
            //The ad network or mediation partner's name.
            params.putString("ad_platform", "appLovin");
            //The ad source or sub-network.
            params.putString("ad_source", ad.getNetworkName());
            // The type of ad. e.g., "banner", "interstitial", "rewarded", "native", or "mrec".
            params.putString("ad_format", ad.getFormat().getLabel() );
            //The ad unit ID.
            params.putString("ad_unit_name", ad.getAdUnitId() );
            //revenue
            params.putDouble("value", revenue);
            //currency
            params.putString("currency", "USD");
            // log
            AppActivity.mFirebaseAnalytics.logEvent( "ad_impression", params);
        }

    }

    //插屏视频广告
    static class InterstitialAdListener implements MaxAdListener, MaxAdRevenueListener {

        /**
         * Gives the tag "cocos2d-x:AD-Interstitial".
         */
        protected static String logTag = String.format("%s-Interstitial", TAG );

        private String adUnitId = null;
        private MaxInterstitialAd interstitialAd;
        private int retryCount;

        public InterstitialAdListener(Activity activity) {
            adUnitId = activity.getString(R.string.max_interstitial_id);

            // A new interstitial object per listener, whereas the rewarded ad is obtained through
            // getInstance.
            interstitialAd = new MaxInterstitialAd(adUnitId, activity);
            interstitialAd.setListener(this);
            interstitialAd.setRevenueListener(this);

            // Load the first interstitial ad
            interstitialAd.loadAd();
            Log.d(logTag, String.format("onCreate() - loadAd(\"%s\")", adUnitId));
        }

        public boolean showAd() {
            if (!interstitialAd.isReady()) {
                return false;
            }
            interstitialAd.showAd();
            return true;
        }

        public int getAdStatus() {
            if (!interstitialAd.isReady()) {
                return 1;
            }
            return 0;
        }


        //
        // MAX Ad Listener
        //

        @Override
        public void onAdLoaded(final MaxAd ad)
        {
            Log.d(logTag, String.format("onAdLoaded(\"%s\") Network: \"%s\"", ad.getAdUnitId(), ad.getNetworkName()));
            // Reset retry attempt
            retryCount = 0;
        }

        @Override
        public void onAdDisplayed(final MaxAd ad)
        {
            Log.d(logTag, String.format("onAdDisplayed(\"%s\")", ad.getAdUnitId() ));
        }

        @Override
        public void onAdHidden(final MaxAd ad)
        {
            Log.d(logTag, String.format("onAdHidden(\"%s\")", ad.getAdUnitId() ));

            // Interstitial ad is hidden. Pre-load the next ad
            interstitialAd.loadAd();

            // Same order as the rewarded ad: reload first, then report the close with the
            // completed state as it is now.
            AdvertisingBackRunnable rb = new AdvertisingBackRunnable(dataAD);
            instance.runOnGLThread(rb);
        }

        @Override
        public void onAdClicked(final MaxAd ad)
        {
            Log.d(logTag, String.format("onAdClicked(\"%s\")", ad.getAdUnitId() ));

            Bundle bundle = new Bundle();
            AppActivity.mFirebaseAnalytics.logEvent ( FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundle );
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error)
        {
            Log.d(logTag, String.format("onAdLoadFailed(\"%s\") Error:\"%s\"", adUnitId, error));

            // Interstitial ad failed to load. Retry with exponential backoff (up to 64 seconds).
            retryCount++;
            // Same backoff as the rewarded ad, from 2 s up to a 64 s cap, but this path does not
            // log the delay.
            int delayInSec = (int) Math.pow(2, Math.min(6, retryCount));
            long delayMillis = TimeUnit.SECONDS.toMillis(delayInSec);


            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    interstitialAd.loadAd();
                }
            }, delayMillis);
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error)
        {
            // Reloads, then sends advertisingStart with false, as the rewarded listener does.
            Log.d(logTag, String.format("onAdDisplayFailed(\"%s\") Error:\"%s\"", ad.getAdUnitId(), error));

            // Interstitial ad failed to display. Load the next ad
            interstitialAd.loadAd();
            AdvertisingStartRunnable rb = new AdvertisingStartRunnable(dataAD);
            instance.runOnGLThread(rb);
        }

        //
        // MAX Ad Revenue Listener
        //
        @Override
        public void onAdRevenuePaid(final MaxAd ad)
        {
            Log.d(logTag, String.format("onAdRevenuePaid(\"%s\")", ad.getAdUnitId() ));
            // Sets completed, then logs ad_impression in the same way as the rewarded listener.
            dataAD.completed = true;
            double revenue = ad.getRevenue();
            //revenue
            Bundle params = new Bundle();
            //The ad network or mediation partner's name.
            params.putString("ad_platform", "appLovin");
            //The ad source or sub-network.
            params.putString("ad_source", ad.getNetworkName());
            // The type of ad. e.g., "banner", "interstitial", "rewarded", "native", or "mrec".
            params.putString("ad_format", ad.getFormat().getLabel() );
            //The ad unit ID.
            params.putString("ad_unit_name", ad.getAdUnitId() );
            //revenue
            params.putDouble("value", revenue);
            //currency
            params.putString("currency", "USD");
            // log
            AppActivity.mFirebaseAnalytics.logEvent( "ad_impression", params);
        }
    }

}
