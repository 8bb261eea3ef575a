/*
 * Stand-in for the Cocos2d-x engine's Java to JavaScript bridge. The engine evaluates the script in
 * the game; with no JavaScript engine here the script is logged, where the game's side would get it.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String value) {
        Log.i("Cocos2dxJavascriptJavaBridge", value);
    }
}
