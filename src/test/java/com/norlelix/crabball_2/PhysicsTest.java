/*
 * Tests match physics, touch counting, scoring and the computer crab by calling CrabBallGame's
 * private methods and fields by reflection while the game thread is held, so no frame runs between
 * setup and check. start() opens a fresh level-0 match. reset() sets momentum and parks both crabs
 * far from play, ball() places the ball, and simulate() advances the physics by the given
 * milliseconds. Coordinates are integers; the net stands at x 5000 and a ball at rest lies at y
 * 500.
 */
package com.norlelix.crabball_2;

import static com.norlelix.crabball_2.GameDriver.call;
import static com.norlelix.crabball_2.GameDriver.get;
import static com.norlelix.crabball_2.GameDriver.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The match's rules, run on the match's own state while its thread is held. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowGameSurface.class)
public class PhysicsTest {

    private GameDriver game;

    @Before
    public void start() {
        game = new GameDriver();
        game.toMatch(0, 0);
        game.hold();
    }

    @After
    public void stop() throws Exception {
        game.finish();
    }

    private static void ball(int x, int y, int vx, int vy) {
        set(CrabBallGame.class, "ballX", x);
        set(CrabBallGame.class, "ballY", y);
        set(CrabBallGame.class, "ballVx", vx);
        set(CrabBallGame.class, "ballVy", vy);
    }

    private static int ball(String field) {
        return (int) get(CrabBallGame.class, "ball" + field);
    }

    private static int[][] crabs() {
        return (int[][]) get(CrabBallGame.class, "rivals");
    }

    /** Both crabs stand far from the ball, and no side has touched it. */
    private static void simulate(int ms) {
        call(CrabBallGame.class, "simulateStep", ms, null);
    }

    private static void reset(int momentum) {
        set(CrabBallGame.class, "momentum", momentum);
        // Each crab array starts with x and y; 525 is standing on the sand, and 700 and 9300 are
        // far from every test ball.
        crabs()[0] = new int[] {700, 525, 0, 0};
        crabs()[1] = new int[] {9300, 525, 0, 0};
    }

    @Test
    public void wallsNetFacesNetTopAndFloorTurnTheBall() {
        reset(0);
        // Moving left at 5000 for 100 ms would carry the ball from 600 to 100; the wall reverses
        // Vx and reflects the ball to 900.
        ball(600, 3000, -5000, 0);
        simulate(100);
        assertEquals(5000, ball("Vx"));
        assertEquals(900, ball("X"));

        // Low at y 1000, the ball would reach 4800 but meets the net face, so it turns back and
        // ends at 4200.
        ball(4300, 1000, 5000, 0);
        simulate(100);
        assertEquals(-5000, ball("Vx"));
        assertEquals(4200, ball("X"));

        // above the net top the faces let it pass
        ball(4300, 3000, 5000, 0);
        simulate(100);
        assertEquals(4800, ball("X"));

        // onto the net top: a tenth of the speed comes back, and the ball is nudged off the post
        ball(5000, 2800, 0, -2000);
        simulate(100);
        assertEquals(200, ball("Vy"));
        assertEquals(1, ball("Vx"));

        // a fast fall bounces with a third of its speed and decides the point for the other side
        ball(2500, 800, 3000, -9000);
        simulate(50);
        assertEquals(1000, ball("Vx"));
        assertEquals(3000, ball("Vy"));
        assertEquals(-4, (int) get(CrabBallGame.class, "momentum"));

        // a slow fall stops dead where it lands
        reset(0);
        // On the right, a fall of only 1000 stops the ball at y 500, and momentum 4 gives side 0
        // the point.
        ball(7000, 550, 3000, -1000);
        simulate(100);
        assertEquals(0, ball("Vx"));
        assertEquals(0, ball("Vy"));
        assertEquals(500, ball("Y"));
        assertEquals(4, (int) get(CrabBallGame.class, "momentum"));
    }

    @Test
    public void crabHitsLaunchTheBallAndTheFourthTouchOfASideKillsIt() {
        // thrustPower is read from the game, so the checks hold for whatever value it has.
        int thrust = (int) get(CrabBallGame.class, "thrustPower");
        reset(0);
        crabs()[1] = new int[] {7500, 525, 0, 0};
        ball(7500, 1500, 0, -3000);
        // Crab 1 stands under the ball: one touch sets momentum to 1, and the ball leaves at about
        // thrust upward, within 2%.
        simulate(100);
        assertEquals(1, (int) get(CrabBallGame.class, "momentum"));
        assertTrue(ball("Vy") + " " + thrust, Math.abs(ball("Vy") - thrust) < thrust / 50);

        // Momentum 3 makes this the fourth touch: momentum becomes 4, a decided point, and the
        // ball gets only a fifth of the thrust.
        reset(3);
        crabs()[1] = new int[] {7500, 525, 0, 0};
        ball(7500, 1500, 0, -3000);
        simulate(100);
        assertEquals(4, (int) get(CrabBallGame.class, "momentum"));
        assertTrue(Math.abs(ball("Vy") - thrust / 5) < thrust / 100);

        // once a point is decided, the crabs no longer touch the ball
        ball(7500, 1500, 0, -3000);
        simulate(100);
        assertEquals(-3000, ball("Vy"));
    }

    @Test
    public void scoresAndHighScoreInsertion() {
        int[] scores = (int[]) get(CrabBallGame.class, "scores");
        // Challenge mode: 5 points for side 1 after 60 s with 2 extras scores 4600.
        CrabBallGame.gameMode = 1;
        scores[1] = 5;
        set(CrabBallGame.class, "elapsedTime", 60000L);
        set(CrabBallGame.class, "extraCount", 2);
        assertEquals(4600, (int) call(CrabBallGame.class, "computeScore"));

        CrabBallGame.gameMode = 0;
        GameUtil.saveData[7] = 1;
        GameUtil.writeSaveInt(10000, 8);
        scores[0] = 2;
        // The expected value is written as its terms: 10000 + 6000 - 600 + 200 = 15600.
        assertEquals(10000 + 3 * 1000 * 2 - 600 + 200, (int) call(CrabBallGame.class, "computeScore"));

        // The table 20000, 16000, 12000, 0, 0 has badges 2, 0, 2. 15600 must go in at index 2 and
        // push 12000 and its badge down one place. Byte 54 takes the new badge 1, the value set in
        // byte 7, and byte 55 the old 2.
        for (int i = 0; i < 5; i++) GameUtil.writeSaveInt(new int[] {20000, 16000, 12000, 0, 0}[i], 32 + i * 4);
        GameUtil.saveData[52] = 2;
        GameUtil.saveData[53] = 0;
        GameUtil.saveData[54] = 2;
        assertEquals(2, (int) call(CrabBallGame.class, "recordHighScore"));
        int[] expected = {20000, 16000, 15600, 12000, 0};
        for (int i = 0; i < 5; i++) assertEquals(expected[i], GameUtil.readSaveInt(32 + i * 4));
        assertEquals(1, GameUtil.saveData[54]);
        assertEquals(2, GameUtil.saveData[55]);

        GameUtil.writeSaveInt(0, 8);
        // With the carried total at 0 and every slot at 90000, the score ranks nowhere: -1 comes
        // back and the last slot, at 48, is unchanged.
        for (int i = 0; i < 5; i++) GameUtil.writeSaveInt(90000, 32 + i * 4);
        assertEquals(-1, (int) call(CrabBallGame.class, "recordHighScore"));
        assertEquals(90000, GameUtil.readSaveInt(48));
    }

    /** The highest the computer's crab gets while a ball falls straight onto it. */
    private int aiJumpHeight(int level) {
        // Drops the ball from 3500 at x 2600 toward crab 0 at 1200, stepping real frames until the
        // ball falls below 1200 or 200 frames pass. A result of 525 means the crab never left the
        // sand.
        CrabBallGame.level = level;
        reset(0);
        crabs()[0] = new int[] {1200, 525, 0, 0};
        ball(2600, 3500, 0, 0);
        int highest = 525;
        for (int frame = 0; frame < 200 && ball("Y") > 1200; frame++) {
            game.step();
            highest = Math.max(highest, crabs()[0][1]);
        }
        return highest;
    }

    @Test
    public void computerCrabHitsFromTheGroundAtLevelZeroAndJumpsAtItFromLevelTwo() {
        // At level 0 the crab stays on the ground but walks to within 1000 of the ball; at level 6
        // it jumps above 700.
        assertEquals(525, aiJumpHeight(0));
        int x = crabs()[0][0];
        assertTrue(x + " under the ball", Math.abs(x - 2600) < 1000);
        assertTrue(aiJumpHeight(6) > 700);
    }
}
