/*
 * Checks main menu navigation, the sound toggle and exit, the help pages, the high-score lists and
 * the crab customizing screen, each time driving a fresh GameDriver with taps and keys. Results
 * are read from the game's static state in GameUtil and CrabBallScreen. Each open call pairs a
 * label with the state number and the text the test expects next. Saved bytes are compared with
 * record 1 of the CrabVolley record store to confirm what exit or Back writes.
 */
package com.norlelix.crabball_2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.storage.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowGameSurface.class)
public class MenuTest {

    private GameDriver game;

    @After
    public void stop() throws Exception {
        game.finish();
    }

    @Test
    public void mainMenuOpensAndLeavesSectionsFlipsSoundAndExitSaves() throws Exception {
        game = new GameDriver();
        game.toMainMenu();
        game.open("Play", 4, "Tournament\nChallenge\nBluetooth");
        game.open("Back", 4, "Main menu");
        game.open("High scores", 4, "Tournament\nChallenge");
        game.open("Back", 4, "Main menu");
        game.open("Help", 4, "How to play\nControls\nAbout\nCredits");
        game.open("Back", 4, "Main menu");
        game.open("Sound: off", 4, "Sound: on");
        // Sound on stores 0 in save byte 0 and sound off stores 1.
        assertEquals(0, GameUtil.saveData[0]);
        game.open("Sound: on", 4, "Sound: off");
        assertEquals(1, GameUtil.saveData[0]);
        game.open("Exit", 14, "Exit the game?");
        // a finger that lands just below the rows and slides onto them focuses no row past them
        int bottom = GameUtil.frameY + GameUtil.frameHeight;
        game.hold();
        game.touch(MotionEvent.ACTION_DOWN, 160, bottom + 2);
        game.touch(MotionEvent.ACTION_MOVE, 160, bottom - 2);
        game.step();
        assertTrue(CrabBallScreen.focusIndex < CrabBallScreen.items.length);
        game.touch(MotionEvent.ACTION_UP, 160, bottom - 2);
        game.release();
        game.tap("Yes");
        // Yes finishes the activity, after which record 1 must hold the whole save array, byte for
        // byte.
        assertTrue(game.until(() -> MainActivity.instance.isFinishing(), 5000));
        assertArrayEquals(GameUtil.saveData, RecordStore.open("CrabVolley", false).getRecord(1));
    }

    @Test
    public void textPagesShowTheirTextAndTheirSoftKeysLeadBack() {
        game = new GameDriver();
        game.toMainMenu();
        game.open("Help", 4, "How to play");
        game.open("How to play", 7, "How to play\nKeep the ball off the sand on your side of\nthe net.");
        game.open("OK", 4, "How to play\nControls");
        game.open("Controls", 8, "Touch the screen to move your crab");
        game.open("OK", 4, "Controls");
        // Adding a qwerty keyboard with no d-pad switches the Controls page to key instructions.
        RuntimeEnvironment.setQualifiers("+qwerty-dpad");
        game.open("Controls", 8, "Left and right, or 4 and 6: move.");
        game.open("OK", 4, "About");
        assertTrue(game.show(4, "About").contains("About"));
        game.open("About", 10, "Version 1.02");
        game.open("OK", 4, "Credits");
        game.open("Credits", 11, "Thanks for playing!");
        game.open("OK", 4, "Credits");
    }

    private static int pixels(Bitmap screen, int color) {
        int count = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                // Masking off alpha compares only RGB, so a colour counts whatever its opacity.
                if ((screen.getPixel(x, y) & 0xFFFFFF) == color) count++;
            }
        }
        return count;
    }

    @Test
    public void highScoreListsShowTheSavedScoresAndTournamentBadges() {
        game = new GameDriver();
        game.toMainMenu();
        // Tournament scores are ints from offset 32 in steps of 4, with badge bytes from 52.
        // Challenge scores start at 12. Only two tournament scores and one challenge score are
        // set, so the other rows show -----.
        GameUtil.writeSaveInt(9100, 32);
        GameUtil.writeSaveInt(4200, 36);
        GameUtil.saveData[52] = 2;
        GameUtil.saveData[53] = 0;
        GameUtil.writeSaveInt(730, 12);
        game.open("High scores", 4, "Tournament\nChallenge");
        game.tap("Tournament");
        String text = game.show(17, "9100");
        assertTrue(text, text.contains("High scores\n9100\n4200\n-----\n-----\n-----"));
        // More than 20 pixels of each colour shows both badge kinds are drawn; the challenge list
        // must show none of the first.
        assertTrue(pixels(game.screen(), 0xF0C020) > 20);
        assertTrue(pixels(game.screen(), 0x40B040) > 20);
        game.open("OK", 4, "Tournament");
        game.tap("Challenge");
        text = game.show(16, "730");
        assertTrue(text, text.contains("High scores\n730\n-----\n-----\n-----\n-----"));
        assertEquals(0, pixels(game.screen(), 0xF0C020));
    }

    @Test
    public void customizeCyclesOneDigitOfTheCrabEachWayAndKeepsItOnBack() throws Exception {
        game = new GameDriver();
        game.toMainMenu();
        // The crab's look is save int 1, one digit per feature: colour weighs 1, mask 28 (three
        // values, so 0, 28, 56, then back to 0), and pose 28 * 3 * 4 = 336.
        game.open("Customize", 39, "Colour\nMask\nEyes\nPose");
        int[] mask = game.surfaceWhere("Mask");
        for (int expected : new int[] {28, 56, 0}) {
            game.tap("Mask");
            assertTrue(game.until(() -> GameUtil.readSaveInt(1) == expected, 3000));
        }
        game.tap("Pose");
        assertTrue(game.until(() -> GameUtil.readSaveInt(1) == 28 * 3 * 4, 3000));
        game.tap("Colour");
        assertTrue(game.until(() -> GameUtil.readSaveInt(1) == 28 * 3 * 4 + 1, 3000));

        // a row chosen with the left key held steps back: mask 0 becomes 2
        game.hold();
        // The key goes down while the game is held, so the tap and the key are handled in the same
        // step.
        game.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        game.tap(mask[0], mask[1]);
        game.step();
        assertEquals(28 * 3 * 4 + 1 + 56, GameUtil.readSaveInt(1));
        game.release();

        game.tap("Back");
        assertTrue(game.until(() -> GameUtil.state == 4, 3000));
        byte[] saved = RecordStore.open("CrabVolley", false).getRecord(1);
        // Only bytes 1 to 4, the int holding the look, are compared, proving Back saved it.
        assertArrayEquals(Arrays.copyOfRange(GameUtil.saveData, 1, 5), Arrays.copyOfRange(saved, 1, 5));
    }
}
