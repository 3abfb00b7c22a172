/*
 * Replays a script of input steps, taken from the system property steps, against the running game
 * for manual trials and screenshots. Each step is split on whitespace and sent to the matching
 * GameDriver call. 100 ms pass after every step so the game can react before the next.
 */
package com.norlelix.crabball_2;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs MainActivity as the Android host would and plays the steps given in
 * -Dsteps="step; step; ...". Steps: wait MS | tap X Y | drag X1 Y1 X2 Y2 [MS] | key CODE [MS] |
 * pause | resume | shot NAME. Coordinates are view pixels; CODE is an Android key code, by its name
 * without KEYCODE_ (DPAD_CENTER, BACK, 5 for the keypad's 5, ...) or else by number. Runs only
 * when asked: mvn -q test
 * -Dtest=Play -Dsteps="...".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowGameSurface.class)
public class Play {

    @Test
    public void play() throws Exception {
        GameDriver game = new GameDriver();
        game.waitMs(300);
        // With no property, the split yields one empty step; blank steps such as one after a
        // trailing semicolon reach the empty case and do nothing.
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] w = step.trim().split("\\s+");
            switch (w[0]) {
                case "wait":
                    game.waitMs(Long.parseLong(w[1]));
                    break;
                case "tap":
                    game.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    break;
                case "drag":
                    // A drag lasts 300 ms unless a fifth number gives its length.
                    game.drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                            Integer.parseInt(w[4]), w.length > 5 ? Long.parseLong(w[5]) : 300);
                    break;
                case "key":
                    // A key is held 60 ms unless a second value gives the time.
                    game.key(keyCode(w[1]), w.length > 2 ? Long.parseLong(w[2]) : 60);
                    break;
                case "pause":
                    game.controller.pause();
                    break;
                case "resume":
                    game.controller.resume();
                    break;
                case "shot":
                    System.out.println("saved " + game.shot(w[1]));
                    break;
                case "":
                    break;
                default:
                    // An unknown word stops the run instead of being skipped.
                    throw new IllegalArgumentException("unknown step: " + step);
            }
            game.waitMs(100);
        }
        game.finish();
    }

    private static int keyCode(String name) {
        try {
            // KEYCODE_ plus the name is looked up as a public static field, so DPAD_CENTER and 5
            // both resolve. Only a name with no such field, e.g. 66, is read as a number, and one
            // that is neither throws NumberFormatException.
            return KeyEvent.class.getField("KEYCODE_" + name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return Integer.parseInt(name);
        }
    }
}
