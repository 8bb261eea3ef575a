/*
 * Checks the start-up order: creating the activity connects billing with response code 0, and the
 * game's initAD call, once the looper idles, creates the rewarded and interstitial listeners and
 * loads both ads.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startConnectsBillingAndTheGamesInitAdCreatesBothAdListeners() {
        Game.start();
        assertTrue(Game.logs("InAppPurchases").contains("onBillingSetupFinished() ResponseCode:0"));

        AppActivity.initAD(20);
        Game.idle();
        assertTrue(Game.logs("cocos2d-x:AD-Reward").contains("onCreate() - loadAd(\"REWARDED_AD_UNIT_ID\")"));
        assertTrue(Game.logs("cocos2d-x:AD-Interstitial").contains("onCreate() - loadAd(\"INTERSTITIAL_AD_UNIT_ID\")"));
    }
}
