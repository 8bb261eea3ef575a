/*
 * Test helper that builds AppActivity through its full launch cycle, drains the main looper, and
 * reads back Robolectric's captured log lines by tag. scripts() reads the tag under which the
 * JavaScript bridge logs each evaluated script, which makes the logged scripts the record of what
 * the game received.
 */
package org.cocos2dx.javascript;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's side for the tests: starts the app as Android does, and reads what the app hands to
 * the game's JavaScript and what it logs.
 */
final class Game {

    static AppActivity start() {
        // setup() runs create, start, post-create, resume and visible; idling then runs what
        // onCreate posted, such as the billing connection's answer.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs what is posted to the main looper, which stands in for the GL thread too. */
    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** The scripts handed to the game, in order. */
    static List<String> scripts() {
        return logs("Cocos2dxJavascriptJavaBridge");
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
