/*
 * Robolectric tests of AD, driven the way the game drives it: AppActivity.initAD and AD's static
 * methods go in, and the tests check the scripts handed back through Game.scripts and the lines
 * logged under the AppLovin and AD tags. Each test clears the two static listeners and starts a
 * fresh activity. Game.idle runs posted work, and idleFor advances the main looper's clock to
 * reach delayed retries. MaxRewardedAd and MaxInterstitialAd flags such as closeNextEarly and
 * failNextDisplay steer the next show.
 */
package org.cocos2dx.javascript;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ADTest {

    /**
     * Logged for age 13 and absent for age 14, so the boundary lies between those two ages.
     */
    private static final List<String> CHILD_PRIVACY = Arrays.asList(
            "setHasUserConsent(false)", "setIsAgeRestrictedUser(true)", "setDoNotSell(true)");

    @Before
    public void startAppWithoutAds() {
        // Static fields outlive a test, so they are cleared before the new activity starts.
        AD.rewardedAdListener = null;
        AD.interstitialAdListener = null;
        Game.start();
    }

    private static void initAdAndLoad(int age) {
        AppActivity.initAD(age);
        // Idling lets the work started by initAD run, so both ads have loaded before the test goes
        // on.
        Game.idle();
    }

    private static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int loads(String tag) {
        int loads = 0;
        for (String message : Game.logs(tag)) {
            // Each successful load of that tag's ad logs one message starting with onAdLoaded(.
            if (message.startsWith("onAdLoaded(")) loads++;
        }
        return loads;
    }

    @Test
    public void childPrivacyIsSetBeforeTheSdkStartsAndBothAdsLoad() {
        initAdAndLoad(13);
        // The order is checked, so the three privacy calls must come after setMediationProvider
        // and before initializeSdk().
        assertEquals(Arrays.asList("setMediationProvider(max)", "setHasUserConsent(false)",
                        "setIsAgeRestrictedUser(true)", "setDoNotSell(true)", "initializeSdk()"),
                Game.logs("AppLovinSdk"));
        assertEquals(1, loads("cocos2d-x:AD-Reward"));
        assertEquals(1, loads("cocos2d-x:AD-Interstitial"));
    }

    @Test
    public void olderPlayersKeepTheSdkDefaults() {
        initAdAndLoad(14);
        // None of the three privacy calls may appear among the AppLovinSdk lines for a
        // 14-year-old.
        assertTrue(Collections.disjoint(CHILD_PRIVACY, Game.logs("AppLovinSdk")));
    }

    @Test
    public void hasAdAnswersNotReadyUntilTheAdsHaveLoaded() {
        // Without idling, no ad has loaded, so the first hasAd answers 1; after idling, both
        // placements answer 0, whatever type is asked for.
        AppActivity.initAD(20);
        AD.hasAd("level_end", 1);
        Game.idle();
        AD.hasAd("level_end", 1);
        AD.hasAd("menu", 0);
        Game.idle();
        assertEquals(Arrays.asList("hasAdCallBack(\"level_end\",1)", "hasAdCallBack(\"level_end\",0)",
                "hasAdCallBack(\"menu\",0)"), Game.scripts());
    }

    @Test
    public void rewardedAdAnswersAdvertisingBackWhenClosedAndLogsItsRevenue() {
        initAdAndLoad(20);
        AD.advertising("revive", 1, "info", "data");
        Game.idle();
        assertEquals(Collections.singletonList("advertisingBack(true,\"revive\",\"info\",\"data\")"), Game.scripts());
        // The rewarded line ends with a space and contains must match it exactly, unlike the
        // interstitial line.
        assertTrue(Game.logs("cocos2d-x:AD-Reward").contains("onAdHidden(\"REWARDED_AD_UNIT_ID\") "));
        // One ad_impression event per shown rewarded ad, carrying format, network, unit and
        // revenue 0.002 in USD.
        assertEquals(Collections.singletonList("ad_impression ad_format=REWARDED ad_platform=appLovin "
                        + "ad_source=AppLovin ad_unit_name=REWARDED_AD_UNIT_ID currency=USD value=0.002"),
                Game.logs("FirebaseAnalytics"));
    }

    @Test
    public void anyOtherAdTypeShowsTheInterstitial() {
        initAdAndLoad(20);
        AD.advertising("level_end", 2, "info", "data");
        Game.idle();
        assertEquals(Collections.singletonList("advertisingBack(true,\"level_end\",\"info\",\"data\")"), Game.scripts());
        assertTrue(Game.logs("cocos2d-x:AD-Interstitial").contains("onAdHidden(\"INTERSTITIAL_AD_UNIT_ID\")"));
    }

    @Test
    public void aRewardedAdClosedBeforeItsEndComesBackUnrewarded() {
        initAdAndLoad(20);
        // A rewarded ad closed early answers advertisingBack with false instead of true.
        MaxRewardedAd.closeNextEarly = true;
        AD.advertising("revive", 1, "info", "data");
        Game.idle();
        assertEquals(Collections.singletonList("advertisingBack(false,\"revive\",\"info\",\"data\")"), Game.scripts());
    }

    @Test
    public void anAdThatFailsToDisplayStartsWithFalse() {
        initAdAndLoad(20);
        // A failed display answers only advertisingStart(false,...), with no advertisingBack, for
        // each ad type.
        MaxRewardedAd.failNextDisplay = true;
        AD.advertising("revive", 1, "info", "data");
        Game.idle();
        MaxInterstitialAd.failNextDisplay = true;
        AD.advertising("level_end", 2, "info", "data");
        Game.idle();
        assertEquals(Arrays.asList("advertisingStart(false,\"revive\",\"info\",\"data\")",
                "advertisingStart(false,\"level_end\",\"info\",\"data\")"), Game.scripts());
    }

    @Test
    public void withNoAdReadyAdvertisingStartsWithFalseAndNeverComesBack() {
        // initAD without idling leaves nothing loaded, so the only answer is
        // advertisingStart(false,...).
        AppActivity.initAD(20);
        AD.advertising("revive", 1, "info", "data");
        Game.idle();
        assertEquals(Collections.singletonList("advertisingStart(false,\"revive\",\"info\",\"data\")"), Game.scripts());
    }

    @Test
    public void aFailedLoadIsRetriedTwoSecondsLater() {
        initAdAndLoad(20);
        // A null error is passed, so the retry must not depend on the error's details.
        AD.interstitialAdListener.onAdLoadFailed("INTERSTITIAL_AD_UNIT_ID", null);
        // At 1999 ms the retry has not fired; the extra 1 ms reaches 2000 and the second load.
        idleFor(1999);
        assertEquals(1, loads("cocos2d-x:AD-Interstitial"));
        idleFor(1);
        assertEquals(2, loads("cocos2d-x:AD-Interstitial"));
    }

    @Test
    public void retriesWaitTwiceAsLongUpTo64SecondsAndALoadStartsTheCountAgain() {
        initAdAndLoad(20);
        // Seven failures in a row schedule delays of 2000 times 2^(n-1), capped at 64000: 2000,
        // 4000, 8000, 16000, 32000, 64000 and 64000. Idling 64 s lets the retries load, and that
        // success resets the count, so the next failure waits 2000 again.
        for (int i = 0; i < 7; i++) {
            AD.rewardedAdListener.onAdLoadFailed("REWARDED_AD_UNIT_ID", null);
        }
        idleFor(64000);
        AD.rewardedAdListener.onAdLoadFailed("REWARDED_AD_UNIT_ID", null);
        StringBuilder delays = new StringBuilder();
        for (String message : Game.logs("cocos2d-x:AD-Reward")) {
            // Keeps only the number after delayMillis:, with a leading space, to build the
            // expected string.
            if (message.contains("delayMillis:")) delays.append(message.replaceAll(".*delayMillis:", " "));
        }
        assertEquals(" 2000 4000 8000 16000 32000 64000 64000 2000", delays.toString());
    }

    @Test
    public void aClickIsLoggedAsAddToWishlist() {
        initAdAndLoad(20);
        // A rewarded ad's click logs add_to_wishlist and no other Firebase event.
        AD.rewardedAdListener.onAdClicked(new MaxAd() {
            public String getAdUnitId() { return "REWARDED_AD_UNIT_ID"; }
            public String getNetworkName() { return "AppLovin"; }
            public MaxAdFormat getFormat() { return MaxAdFormat.REWARDED; }
            public double getRevenue() { return 0; }
        });
        assertEquals(Collections.singletonList("add_to_wishlist"), Game.logs("FirebaseAnalytics"));
    }

    @Test
    public void mediationDebuggerOpensAtOnceOrAfterItsDelay() {
        String opened = "showMediationDebugger(): the mediation debugger opened";
        // A delay of 0 opens the debugger without idling; 500 opens it only once the clock reaches
        // exactly 500 ms.
        new AD().showMediationDebugger(0);
        assertEquals(1, Collections.frequency(Game.logs("AppLovinSdk"), opened));
        new AD().showMediationDebugger(500);
        idleFor(499);
        assertEquals(1, Collections.frequency(Game.logs("AppLovinSdk"), opened));
        idleFor(1);
        assertEquals(2, Collections.frequency(Game.logs("AppLovinSdk"), opened));
    }
}
