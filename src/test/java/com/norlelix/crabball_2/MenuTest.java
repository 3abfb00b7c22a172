package com.norlelix.crabball_2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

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

    private void open(String row, int state, String shown) {
        game.tap(row);
        game.show(state, shown);
    }

    @Test
    public void mainMenuOpensAndLeavesSectionsFlipsSoundAndExitSaves() throws Exception {
        game = new GameDriver();
        game.toMainMenu();
        open("Play", 4, "Tournament\nChallenge\nBluetooth");
        open("Back", 4, "Main menu");
        open("High scores", 4, "Tournament\nChallenge");
        open("Back", 4, "Main menu");
        open("Help", 4, "How to play\nControls\nAbout\nCredits");
        open("Back", 4, "Main menu");
        open("Sound: off", 4, "Sound: on");
        assertEquals(0, GameUtil.saveData[0]);
        open("Sound: on", 4, "Sound: off");
        assertEquals(1, GameUtil.saveData[0]);
        open("Exit", 14, "Exit the game?");
        game.tap("Yes");
        assertTrue(game.until(() -> MainActivity.instance.isFinishing(), 5000));
        assertArrayEquals(GameUtil.saveData, RecordStore.open("CrabVolley", false).getRecord(1));
    }

    @Test
    public void textPagesShowTheirTextAndTheirSoftKeysLeadBack() {
        game = new GameDriver();
        game.toMainMenu();
        open("Help", 4, "How to play");
        open("How to play", 7, "Keep the ball off the sand on your side of the net.");
        open("OK", 4, "How to play\nControls");
        open("Controls", 8, "Touch the screen to move your crab");
        open("OK", 4, "Controls");
        RuntimeEnvironment.setQualifiers("+qwerty-dpad");
        open("Controls", 8, "Left and right, or 4 and 6: move.");
        open("OK", 4, "About");
        assertTrue(game.show(4, "About").contains("About"));
        open("About", 10, "Version 1.02");
        open("OK", 4, "Credits");
        open("Credits", 11, "Thanks for playing!");
        open("OK", 4, "Credits");
    }

    private static int pixels(Bitmap screen, int color) {
        int count = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if ((screen.getPixel(x, y) & 0xFFFFFF) == color) count++;
            }
        }
        return count;
    }

    @Test
    public void highScoreListsShowTheSavedScoresAndTournamentBadges() {
        game = new GameDriver();
        game.toMainMenu();
        GameUtil.writeSaveInt(9100, 32);
        GameUtil.writeSaveInt(4200, 36);
        GameUtil.saveData[52] = 2;
        GameUtil.saveData[53] = 0;
        GameUtil.writeSaveInt(730, 12);
        open("High scores", 4, "Tournament\nChallenge");
        game.tap("Tournament");
        String text = game.show(17, "9100");
        assertTrue(text, text.contains("High scores\n9100\n4200\n-----\n-----\n-----"));
        assertTrue(pixels(game.screen(), 0xF0C020) > 20);
        assertTrue(pixels(game.screen(), 0x40B040) > 20);
        open("OK", 4, "Tournament");
        game.tap("Challenge");
        text = game.show(16, "730");
        assertTrue(text, text.contains("High scores\n730\n-----\n-----\n-----\n-----"));
        assertEquals(0, pixels(game.screen(), 0xF0C020));
    }

    @Test
    public void customizeCyclesOneDigitOfTheCrabEachWayAndKeepsItOnBack() throws Exception {
        game = new GameDriver();
        game.toMainMenu();
        open("Customize", 39, "Colour\nMask\nEyes\nPose");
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
        game.view.onKey(game.view, KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        game.tap(mask[0], mask[1]);
        game.step();
        assertEquals(28 * 3 * 4 + 1 + 56, GameUtil.readSaveInt(1));
        game.release();

        game.key(KeyEvent.KEYCODE_BACK, 60);
        assertTrue(game.until(() -> GameUtil.frameCounter == 4, 3000));
        byte[] saved = RecordStore.open("CrabVolley", false).getRecord(1);
        assertArrayEquals(Arrays.copyOfRange(GameUtil.saveData, 1, 5), Arrays.copyOfRange(saved, 1, 5));
    }
}
