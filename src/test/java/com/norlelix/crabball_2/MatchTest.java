/*
 * Drives the crab volleyball game end to end through GameDriver, checking the tournament flow,
 * steering and scoring, the win and loss screens, the in-game menu and challenge ranking. The
 * helpers read CrabBallGame's private static fields by reflection, so the tests see the same
 * static state the game thread writes. point() settles a rally at once: it holds the game, seeds
 * scores and momentum, runs one step and releases, so it must be called while a match is on
 * screen. Each test builds its own driver, and stop() finishes it afterwards.
 */
package com.norlelix.crabball_2;

import static com.norlelix.crabball_2.GameDriver.get;
import static com.norlelix.crabball_2.GameDriver.set;
import static org.junit.Assert.assertArrayEquals;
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
public class MatchTest {

    private GameDriver game;

    @After
    public void stop() throws Exception {
        game.finish();
    }

    private static int[] scores() {
        return (int[]) get(CrabBallGame.class, "scores");
    }

    private static int[] ownCrab() {
        // Index 1 of rivals is the crab that keys and touches steer, as the steering test shows.
        return ((int[][]) get(CrabBallGame.class, "rivals"))[1];
    }

    private static int state() {
        // matchScreen is 0 while a rally plays, 1 when the in-game menu is open, and takes other
        // values (11, 9) on the end-of-match screens the tests wait for.
        return (int) get(CrabBallGame.class, "matchScreen");
    }

    /** Holds the game and gives the point to side 0 or 1 with these scores before it. */
    private void point(int side, int score0, int score1) {
        // Writing while the game is held lets the single step see the scores and momentum
        // together. PhysicsTest shows a landing setting momentum to 4 or -4 for the winning side,
        // so the step awards the point; e.g. point(1, 3, 10) leaves {3, 11}.
        game.hold();
        scores()[0] = score0;
        scores()[1] = score1;
        set(CrabBallGame.class, "momentum", side == 0 ? 4 : -4);
        set(CrabBallGame.class, "roundTimer", 2000);
        game.step();
        game.release();
    }

    @Test
    public void tournamentGoesFromDifficultyThroughIntroAndMapToTheMatchAndNewGameClearsProgress() {
        game = new GameDriver();
        game.toMainMenu();
        game.open("Play", 4, "Tournament");
        game.open("Tournament", 4, "Easy\nNormal\nHard");
        game.open("Hard", 45, "Beat seven rivals");
        game.open("OK", 40, "Sandy Cove");
        // Choosing Hard, the third of the three difficulties, is expected to store 2 in save byte
        // 7.
        assertEquals(2, GameUtil.saveData[7]);
        game.key(KeyEvent.KEYCODE_DPAD_CENTER, 60);
        // The centre key leaves the map; the level-0 match then runs in state 5.
        assertTrue(game.until(() -> GameUtil.state == 5, 3000));
        assertEquals(0, CrabBallGame.level);
        assertTrue(game.show(5, "Move your crab under the ball").contains("OK"));

        // Seeds tournament progress 3 and jumps straight to the main menu by setting nextState and
        // menuSection, so Continue opens the map at Kelp Forest with focus 3.
        GameUtil.saveData[6] = 3;
        GameUtil.nextState = 4;
        CrabBallScreen.menuSection = 0;
        game.show(4, "Main menu");
        game.open("Play", 4, "Tournament");
        game.open("Tournament", 4, "Continue\nNew game");
        game.open("Continue", 40, "Kelp Forest");
        assertEquals(3, CrabBallScreen.focusIndex);
        game.tap("Back");
        game.show(4, "Main menu");
        game.open("Play", 4, "Tournament");
        game.open("Tournament", 4, "Continue\nNew game");
        // New game asks first; Yes resets progress byte 6 to 0 and returns to the difficulty
        // choice.
        game.open("New game", 15, "Start a new tournament?");
        game.open("Yes", 4, "Easy\nNormal\nHard");
        assertEquals(0, GameUtil.saveData[6]);
    }

    @Test
    public void ownCrabSteersAndJumpsByKeysAndTouchAndTheServedBallFallsToOnePoint() {
        game = new GameDriver();
        game.toMatch(0, 0);
        // The serve starts at x 7500, so the crab is steered left below 6000 to stay clear and let
        // the ball fall untouched.
        assertEquals(7500, (int) get(CrabBallGame.class, "ballX"));
        // out of the ball's way, to the net
        game.key(KeyEvent.KEYCODE_DPAD_LEFT, 800);
        int x = ownCrab()[0];
        assertTrue(x + " after steering left", x < 6000);
        game.key(KeyEvent.KEYCODE_DPAD_UP, 60);
        assertTrue(game.until(() -> ownCrab()[1] > 700, 1000));
        // 525 is the crab's standing height: the jump must rise above 700 and then land back on
        // the sand.
        assertTrue(game.until(() -> ownCrab()[1] == 525, 2000));

        // the ball lands on the own side, untouched: side 0 wins one point, once
        assertTrue(game.until(() -> scores()[0] + scores()[1] > 0, 5000));
        // The extra second proves the point is counted once, not on every frame the ball lies on
        // the sand.
        game.waitMs(1000);
        assertArrayEquals(new int[] {1, 0}, scores());

        // a finger held at the right, on the sand: the crab walks there and does not jump
        game.drag(300, 220, 300, 220, 300);
        assertTrue(ownCrab()[0] > x);
        assertEquals(525, ownCrab()[1]);
        game.show(5, "1 : 0");
    }

    @Test
    public void matchWonAtElevenLeadsThroughInfoPanelAndTrophyToTheNextLevelAndALostOneOffersRetry() {
        game = new GameDriver();
        game.toMatch(0, 0);
        // Side 1 going from 10 to 11 ends the match as a win over the first rival.
        point(1, 3, 10);
        assertArrayEquals(new int[] {3, 11}, scores());
        String text = game.show(5, "Pinchy");
        assertTrue(text, text.contains("You beat\nPinchy"));
        game.key(KeyEvent.KEYCODE_DPAD_CENTER, 60);
        // After the win text, one key press reaches state 11, and the next opens the map at Palm
        // Beach with progress 1 saved.
        assertTrue(game.until(() -> state() == 11, 2000));
        game.key(KeyEvent.KEYCODE_DPAD_CENTER, 60);
        game.show(40, "Palm Beach");
        assertEquals(1, GameUtil.saveData[6]);

        // Setting nextState 5 starts the next level's match without going through the map's
        // controls.
        GameUtil.nextState = 5;
        assertTrue(game.until(() -> GameUtil.state == 5 && state() == 0, 3000));
        // Side 0 reaching 11 is a loss, 3:11; OK restarts the match from 0:0.
        point(0, 10, 3);
        text = game.show(5, "Play again?");
        assertTrue(text, text.contains("You lose 3:11\nPlay again?\nOK\nQuit"));
        game.tap("OK");
        assertTrue(game.until(() -> state() == 0 && scores()[0] == 0, 2000));

        // the last level's win adds its points to the tournament's total once, as the score shows it
        CrabBallGame.level = 6;
        GameUtil.writeSaveInt(10000, 8);
        point(1, 3, 10);
        game.show(5, "You beat");
        // Three presses step through the end screens until matchScreen reaches 9.
        for (int i = 0; i < 3; i++) game.key(KeyEvent.KEYCODE_DPAD_CENTER, 60);
        assertTrue(game.until(() -> state() == 9, 2000));
        int total = GameUtil.readSaveInt(32);
        assertTrue(total + "", total > 17000 && total <= 18000);
        game.show(5, "" + total);
    }

    @Test
    public void inGameMenuResumesTogglesSoundQuitsAndOpensWhenTheActivityPauses() {
        game = new GameDriver();
        game.toMatch(0, 0);
        game.tap(300, 8); // the Menu button
        assertTrue(game.show(5, "Continue").contains("Continue\nSound: off\nQuit match"));
        game.tap("Sound: off");
        game.show(5, "Sound: on");
        assertEquals(0, GameUtil.saveData[0]);
        game.tap("Continue");
        assertTrue(game.until(() -> state() == 0, 2000));

        // Pausing the activity sets force_pause and opens the in-game menu (matchScreen 1), so
        // after resume the menu is shown, not live play.
        game.controller.pause();
        assertTrue(GameLoop.force_pause);
        assertEquals(1, state());
        game.controller.resume();
        game.show(5, "Quit match");
        game.tap("Quit match");
        game.show(5, "Quit this match?");
        game.tap("Yes");
        game.show(4, "Main menu");
    }

    @Test
    public void challengeEndsWhenSideZeroReachesSixAndItsScoreTakesItsRank() {
        game = new GameDriver();
        game.toMainMenu();
        // Challenge scores 9000 at 12 and 100 at 16; a result between them must go in at rank 2,
        // shifting 100 to 20 and leaving 9000 in place.
        GameUtil.writeSaveInt(9000, 12);
        GameUtil.writeSaveInt(100, 16);
        game.open("Play", 4, "Challenge");
        game.tap("Challenge");
        assertTrue(game.until(() -> GameUtil.state == 5 && CrabBallGame.gameMode == 1, 3000));
        point(0, 4, 4);
        // 5 points for side 0 does not end the challenge; the next point, to 6, does.
        assertTrue(state() == 0);
        point(0, 5, 4);
        String text = game.show(5, "Play again?");
        assertTrue(text, text.contains("High score rank 2!"));
        int score = GameUtil.readSaveInt(16);
        assertTrue(score > 3000 && score <= 4000);
        assertEquals(9000, GameUtil.readSaveInt(12));
        assertEquals(100, GameUtil.readSaveInt(20));
    }
}
