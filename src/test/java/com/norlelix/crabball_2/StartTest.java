/*
 * Runs the game under the shadow surface with native graphics, so frames and their text are real.
 * It then walks the start: choose German, answer the sound question with keys, tap through the
 * states to the main menu. The game runs on its own thread, so each step waits for a state or for
 * text rather than checking at once.
 */
package com.norlelix.crabball_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowGameSurface.class)
public class StartTest {

    private GameDriver game;

    /**
     * Runs even after a failed assertion, so each test ends the game it started.
     */
    @After
    public void stop() throws Exception {
        game.finish();
    }

    @Test
    public void languageMenuLeadsThroughSoundQuestionAndSplashesToMainMenu() {
        game = new GameDriver();
        game.show(44, "Deutsch");
        game.tap("Deutsch");
        assertTrue(game.show(3, "Ton einschalten?").contains("Nein\nJa"));
        // keys as well as taps: the first key focuses "Nein", the centre key chooses it
        game.key(KeyEvent.KEYCODE_DPAD_DOWN, 60);
        game.key(KeyEvent.KEYCODE_DPAD_CENTER, 60);
        assertTrue(game.until(() -> GameUtil.state == 1, 3000));
        // The key answer must reach saveData before the menu later shows "Ton: aus".
        assertEquals(1, GameUtil.saveData[0]);
        // Taps go to a fixed point, not a label, because these screens are checked by state.
        game.tap(160, 120);
        assertTrue(game.until(() -> GameUtil.state == 0, 3000));
        game.tap(160, 120);
        assertTrue(game.until(() -> GameUtil.state == 2, 3000));
        game.show(2, "Verlassen");
        game.tap(160, 120);
        assertTrue(game.show(4, "Hauptmenü").contains("Spielen\nAnpassen\nBestenliste\nHilfe\nTon: aus\nVerlassen"));
    }
}
