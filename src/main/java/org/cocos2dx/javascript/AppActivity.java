/*
 * Creates Firebase Analytics and hands this activity to ImageManager and InAppPurchases as both
 * context and answer receiver when the activity is created. Each answer is turned into a script of
 * the form name(arg,...) and passed to Cocos2dxJavascriptJavaBridge.evalString. Strings are quoted
 * and escaped through InAppPurchases.escape; ints and booleans go in bare. Ad answers are
 * evaluated at once on the calling thread, while image and purchase answers are first posted with
 * runOnGLThread. The static app field, set in onCreate, is how the game's static initAD reaches
 * the activity.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * The app's start. The game's scripts call initAD and the static methods of AD, InAppPurchases and
 * ImageManager; each answer goes back to the game as a call of the global JavaScript function of
 * the same name, on the GL thread.
 */
public class AppActivity extends Cocos2dxActivity implements ImageManagerBack, InAppPurchasesBack {

    /**
     * Replaced on every onCreate; null until the first one.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The most recently created activity; initAD passes whatever it holds, which is null before
     * the first onCreate.
     */
    private static AppActivity app;
    /**
     * This instance is used here only for onDestroy; initAD goes through the static AD.init with
     * app, not through this field.
     */
    private final AD ad = new AD();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored first, so a later initAD call from the game reaches this activity; a newer
        // activity replaces it.
        app = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        ImageManager.init(this, this);
        InAppPurchases.init(this, this);
    }

    /**
     * Called by the game's script once it knows the player's age.
     */
    public static void initAD(int age) {
        AD.init(app, age);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is forwarded, whatever its requestCode; ImageManagerTest expects 10086 for
        // the storage request.
        ImageManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // ad is told before super.onDestroy tears the activity down.
        ad.onDestroy();
        super.onDestroy();
    }

    // AD's answers already arrive on the GL thread.
    public void hasAdCallBack(String placement, int status) {
        // For placement "menu" and status 0 this evaluates hasAdCallBack("menu",0).
        callGame("hasAdCallBack", quote(placement), status);
    }

    public void advertisingStart(boolean rewarded, String placement, String extraInfo, String extraData) {
        // rewarded goes in as a bare true or false, giving for example
        // advertisingStart(false,"revive","info","data").
        callGame("advertisingStart", rewarded, quote(placement), quote(extraInfo), quote(extraData));
    }

    public void advertisingBack(boolean rewarded, String placement, String extraInfo, String extraData) {
        callGame("advertisingBack", rewarded, quote(placement), quote(extraInfo), quote(extraData));
    }

    @Override
    public void saveLocalImageBack(String path, String type, int iResult) {
        postToGame("saveLocalImageBack", quote(path), quote(type), iResult);
    }

    @Override
    public void saveUrlImageBack(String path, String type, int iResult) {
        postToGame("saveUrlImageBack", quote(path), quote(type), iResult);
    }

    @Override
    public void purchaseOk(int state, String productID, String orderId) {
        postToGame("purchaseOk", state, quote(productID), quote(orderId));
    }

    @Override
    public void purchaseFailed(String productID, int code, String reason) {
        postToGame("purchaseFailed", quote(productID), code, quote(reason));
    }

    @Override
    public void purchaseAlreadyOwned(String productID) {
        postToGame("purchaseAlreadyOwned", quote(productID));
    }

    @Override
    public void allProductDetails(String escapedJson) {
        // escapedJson is wrapped in quotes without passing through escape, so the caller must hand
        // it already escaped; escaping it again would double every backslash.
        postToGame("allProductDetails", "\"" + escapedJson + "\"");
    }

    private static String quote(String s) {
        // Escaping keeps quotes, backslashes and control characters in s from ending or breaking
        // the JavaScript string literal; InAppPurchasesTest shows the mapping.
        return "\"" + InAppPurchases.escape(s) + "\"";
    }

    private static void callGame(String function, Object... args) {
        // TextUtils.join uses each argument's toString, so callGame("purchaseOk", 1, "\"x\"",
        // "\"y\"") evaluates purchaseOk(1,"x","y"), on whichever thread calls it.
        Cocos2dxJavascriptJavaBridge.evalString(function + "(" + TextUtils.join(",", args) + ")");
    }

    private void postToGame(final String function, final Object... args) {
        // Defers evalString to the GL thread instead of running it on the thread that reported the
        // answer.
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                callGame(function, args);
            }
        });
    }
}
