/*
 * Runs one crab-ball match: two crabs on a track 10000 world units wide with a net at x 5000, a
 * ball under gravity, point counting, overlay menus, drawing, and an optional peer link through
 * BTLink. update() reads input and counts a point once the ball lands or one side touches it four
 * times running. It steers the computer crab, then calls simulateStep, which moves ball and crabs
 * from one collision to the next using findCrossing and resolveCollision and writes the results
 * back into the shared static fields. Online, receivePackets merges the peer's ball and crab state
 * and re-simulates the gap between its timestamp and this frame; update() sends this side's state
 * every 100 ms or whenever needsSync is set. draw() only reads that state, mapping world units to
 * pixels by trackWidth / worldScale with height measured upward from trackBottom.
 */
package com.norlelix.crabball_2;

import android.view.KeyEvent;

import app.render.Painter;
import app.render.Sprite;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class CrabBallGame extends GameUtil {
    /**
     * Pixel width of the whole track, capped at twice the screen width; a world x maps to x *
     * trackWidth / worldScale pixels.
     */
    private static int trackWidth;
    private static int worldScale;
    /**
     * Screen y of world height 0; world heights are drawn upward from here using the same scale as
     * x.
     */
    private static int trackBottom;
    private static int ballX;
    private static int ballY;
    public static int level;
    private static byte[] trophyOffsets;
    private static int menuIndex;
    private static long frameTime;
    private static long elapsedTime;
    /**
     * Overlay state read by update, draw and refreshButtons: 0 is live play, 4 is shown online
     * until the start exchange completes, and 5 means the link has been closed.
     */
    private static int matchScreen;
    private static int streak;
    private static int bonusCount;
    /**
     * Touch tally since the serve: +1 for each touch by this side's crab and +2 for each by the
     * other, so a value of exactly 1 when a point is won means a single own touch.
     */
    private static int comboCount;
    private static String hintText;
    /**
     * Estimated peer clock minus local clock, kept as the largest timestamp-minus-arrival seen; it
     * sits below the true offset by the transit delay.
     */
    private static long timeOffset;
    /**
     * Forces a state packet on the next online update, regardless of the 100 ms send interval.
     */
    private static boolean needsSync;
    /**
     * Online, true while this side simulates the ball on its own; incoming ball state is then
     * skipped.
     */
    private static boolean ownsBall;
    private static long lastSendTime;
    private static long lastRecvTime;
    private static int spinAngle;
    private static int ballVx;
    private static int ballVy;
    /**
     * Spin rate added to spinAngle per second; each simulation pass replaces it with nextSpin.
     */
    private static int spinSpeed;
    private static int cameraX;
    /**
     * Two crab states, index 0 for the half below x 5000 and 1 for the other half: x, y, vx, vy,
     * with speeds in units per second.
     */
    private static int[][] rivals;
    private static int[] scores;
    private static int touchTotal;
    /**
     * Signed run of touches: crab 0 adds -1 and crab 1 adds +1, a touch by the other side first
     * resets it to 0, and a landing adds ±4. Any size above 3 decides the point; a negative value
     * means side 1 scored.
     */
    private static int momentum;
    private static int extraCount;
    /**
     * Milliseconds of pause after a point. It equals 2000 only until the point is counted, which
     * is how update counts each point once.
     */
    private static int roundTimer;
    private static int gameTime;
    /**
     * State at the earliest event found so far in the current simulateStep pass; findCrossing and
     * resolveCollision replace it whenever they find an earlier event.
     */
    private static int[][] nextStates;
    /**
     * Touch value of that earliest event: ±1 for a crab hit, ±4 for a landing, 0 for walls and the
     * net.
     */
    private static int stepTouch;
    private static int nextSpin;
    /**
     * Level shorts: entry 0 picks the background (image entry + 104), followed by five-value
     * decoration records of x, y, kind and two parameters.
     */
    private static int[] levelData;
    // three entries per bubble: x, y, image
    private static long[] bubbleData;
    private static byte[] effectDataA;
    private static int[] animIds;
    private static int[] animFrames;
    /**
     * Wandering animal: world x, world y, current image id and direction ±1; null while none is
     * crossing.
     */
    private static int[] effectA;
    /**
     * Hit effect in pixels: x, y, frame number, image base and direction.
     */
    private static int[] effectB;
    private static byte[] effectDataB;
    private static int winScore = 11;
    private static int arenaHeight = 4000;
    private static int edgeMargin = 500;
    private static int crabSpan = 1400;
    private static int crabHeight = 700;
    /**
     * Gravity in units per second squared, -16000 with these defaults.
     */
    private static int gravity = -arenaHeight * 2 * 2;
    private static int rivalAccel = gravity;
    /**
     * Crab jump speed from v² = 2·g·h with h = crabHeight, so a jump peaks 700 units above the
     * lane.
     */
    private static int boostSpeed = (int) longSqrt(-(long) crabHeight * 2L * rivalAccel);
    private static int steerSpeed = 2500;
    /**
     * Speed a crab gives the ball, just enough to rise arenaHeight - crabHeight = 3300 units
     * against gravity.
     */
    private static int thrustPower = (int) longSqrt(-((long) arenaHeight - crabHeight) * 2L * gravity);
    /**
     * Height of a standing crab's centre, 525 with the defaults.
     */
    private static int laneY = crabHeight * 3 / 4;
    /**
     * With 0, both net faces lie at x 5000 and the net top has no radius of its own.
     */
    private static int bias = 0;
    /**
     * Height of the net top: 2000 + (525 - 350) = 2175 with the defaults.
     */
    private static int targetHeight = arenaHeight / 2 + (laneY - crabHeight / 2);
    /**
     * Crab this device controls; 1 in every mode except gameMode 3.
     */
    private static int playerIndex = 1;
    /**
     * Crab looks passed to drawCrab as baseC; -1 hides that crab and its shadow.
     */
    private static int[] playerSprites = new int[2];
    private static int[] spriteIds = {237, 37, 479, 514, 1023, 592, 1654};
    /**
     * Four bytes per eye layout: left eye x, right eye x, eye y and eye size.
     */
    private static byte[] crabLayout = loadResource(25);
    /**
     * Six bytes per crab part; drawCrab reads bytes 2 and 3 as width and height and bytes 4 and 5
     * as x and y offsets.
     */
    public static byte[] spriteTable = loadResource(26);
    private static boolean wasOnline = false;
    public static int gameMode = 0;
    private static boolean firstRun = true;

    CrabBallGame() {
    }

    /**
     * Tests whether object index crosses a vertical line at offset, moved inward by its half-width
     * in field 4, before time best. A hit counts only if the object is at or below limit at that
     * moment. forward means moving toward higher x. On a hit it clamps x to the face, reverses the
     * ball's vx or stops a crab, and stores the result in nextStates. It returns the new earliest
     * time, or best unchanged.
     */
    private static int findCrossing(int[][] states, int index, int offset, int limit, boolean forward, int best) {
        if (states[index][2] != 0) {
            int edge = (forward ? -states[index][4] : states[index][4]) + offset;
            // Forward, x must go from at or left of the edge now to right of it in nextStates;
            // backward, the mirror image.
            if ((!forward || nextStates[index][0] > edge && states[index][0] <= edge)
                    && (forward || nextStates[index][0] < edge && states[index][0] >= edge)) {
                // Time in ms to reach the edge, e.g. x 4000 moving at 2000 units/s toward an edge
                // at 4500 gives 250.
                int t = (edge - states[index][0]) * 1000 / states[index][2];
                if (t >= 0 && t < best) {
                    int[][] virtState = advanceState(states, t);
                    if (virtState[index][1] <= limit) {
                        virtState[index][0] = edge;
                        // The ball bounces back at the same speed; a crab simply stops against the
                        // wall or net.
                        virtState[index][2] = index == 0 ? -virtState[index][2] : 0;
                        if (index == 0) {
                            // Spin comes from the vertical speed at contact: vy 4000 moving
                            // forward gives 4000·256/500/2 = 1024.
                            nextSpin = (forward ? 1 : -1) * (virtState[index][3] << 8) / edgeMargin / 2;
                        }
                        // A wall or net-side contact is not a touch, so it adds nothing to
                        // momentum.
                        stepTouch = 0;
                        nextStates = virtState;
                        best = t;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Finds the first time before maxT at which object index enters the ellipse whose semi-axes
     * are its radii plus other's (fields 4 and 5), with both moving in straight lines. side 0 or 1
     * means other is that crab and the ball is knocked away along the contact normal. A negative
     * side means other is the net top, and the ball is pushed out and reflected. Results go to
     * nextStates, stepTouch and nextSpin; it returns the event time, or maxT when nothing happens
     * sooner.
     */
    private static int resolveCollision(int[][] states, int index, int[] other, int maxT, int side) {
        long a = states[index][0] - other[0];
        long b = states[index][1] - other[1];
        long c = states[index][2] - other[2];
        long d = states[index][3] - other[3];
        // Radii are divided by 50 so the fourth-power terms below fit in a long; the factor 50 is
        // restored wherever the real radius is needed.
        long E = (states[index][4] + other[4]) / 50;
        long F = (states[index][5] + other[5]) / 50;
        // Quarter discriminant of (a + c·t)²F² + (b + d·t)²E² = (50EF)², divided through by
        // (50EF)²; it is negative when the paths never come within the ellipse.
        long discrim = F * F * c * c + E * E * d * d - (b * c - a * d) / 50L * (b * c - a * d) / 50L;
        // Without relative motion the distance never changes, so there is no entry time to find.
        if (discrim < 0L || (c == 0L && d == 0L)) {
            return maxT;
        }
        // sign -1 comes first and gives the earlier root, the moment the shapes start to touch.
        for (int sign = -1; sign < 2; sign += 2) {
            discrim = longSqrt(discrim) * 50L;
            // Root of that quadratic in ms; the square root was scaled by 50 to undo the division
            // in discrim.
            long t = (-F * F * a * c - E * E * b * d + sign * E * F * discrim) * 1000L
                    / (F * F * c * c + E * E * d * d);
            // Net case only: a ball already inside the net's ellipse with a past entry time is
            // handled now, at t 0, so it still gets pushed out.
            if (side < 0 && a * a + b * b < E * E * 50L * 50L && t < 0L) {
                t = 0L;
            }
            if (t >= 0L && t < maxT) {
                nextStates = advanceState(states, (int) t);
                // Angle of the centre offset at time t, with x weighted by F and y by E; nx and ny
                // derived from it are the push direction used below.
                int wallAngle = angleOf((int) ((c * t / 1000L + a) * F), (int) ((d * t / 1000L + b) * E));
                int nx = (int) F * cosFixed(wallAngle);
                int ny = (int) E * sinFixed(wallAngle);
                if (side >= 0) {
                    int wallLen = intSqrt(nx * nx + ny * ny);
                    // Crab hit: the ball leaves along the normal at thrustPower, plus the crab's
                    // own horizontal speed.
                    nextStates[index][2] = nx * thrustPower / wallLen + other[2];
                    nextStates[index][3] = thrustPower * ny / wallLen;
                    // A ball above the crab's centre never leaves rising more slowly than the crab
                    // itself.
                    if (nextStates[index][1] > other[1]) {
                        nextStates[index][3] = Math.max(nextStates[index][3], other[3]);
                    }
                    // Crab 1 counts +1 and crab 0 counts -1.
                    stepTouch = (side > 0 ? 1 : -1);
                    // The touch that makes a fourth in a row decides the point, and that hit sends
                    // the ball off at a fifth of the speed.
                    if (Math.abs(stepTouch + momentum) > 3) {
                        nextStates[index][2] /= 5;
                        nextStates[index][3] /= 5;
                    }
                } else {
                    stepTouch = 0;
                    boolean needsFix = false;
                    int dist = 100;
                    // push the ball out of the net until it no longer overlaps
                    while ((nextStates[index][0] - other[0]) * (nextStates[index][0] - other[0]) * F * F
                            + E * E * (nextStates[index][1] - other[1]) * (nextStates[index][1] - other[1])
                            < E * E * F * F * 50L * 50L) {
                        nextStates[index][0] = other[0] + (int) (dist * E * 50L / 100L * cosFixed(wallAngle) >> 8);
                        nextStates[index][1] = other[1] + (int) (dist * F * 50L / 100L * sinFixed(wallAngle) >> 8);
                        dist++;
                        needsFix = true;
                    }
                    // dot is the relative speed along the normal; only a ball moving into the net
                    // is reflected.
                    long dot = nx * c + ny * d;
                    if (dot <= 0L) {
                        long tx = c - nx * dot / (nx * nx + ny * ny);
                        long ty = d - ny * dot / (nx * nx + ny * ny);
                        // Reflection keeps 90% of the tangential part and sends the normal part
                        // back at 10% of its size; spin follows the tangential speed divided by
                        // the combined radius.
                        nextStates[index][2] = (int) (90L * tx - nx * dot / (nx * nx + ny * ny) * 10L) / 100;
                        nextStates[index][3] = (int) (90L * ty - dot * ny / (nx * nx + ny * ny) * 10L) / 100;
                        nextSpin = (int) ((tx * ny + nx * -ty) / longSqrt(E * E + F * F) / edgeMargin);
                        needsFix = true;
                    }
                    // A ball left with no horizontal speed is nudged toward the half it is on, x
                    // 5000 itself going to the higher half.
                    if (nextStates[index][2] == 0) {
                        nextStates[index][2] = nextStates[index][0] >= 5000 ? 1 : -1;
                        needsFix = true;
                    }
                    // The ball always leaves the net top moving upward by at least one unit per
                    // second.
                    if (nextStates[index][3] <= 0) {
                        needsFix = true;
                        nextStates[index][3] = 1;
                    }
                    // With nothing corrected, the contact is ignored and the pass runs on to maxT.
                    if (!needsFix) {
                        t = maxT;
                        nextStates = advanceState(states, (int) t);
                    }
                }
                maxT = (int) t;
                return maxT;
            }
        }
        return maxT;
    }

    /**
     * Horizontal pixels a sky bubble has drifted after delta ms. Speed is (300·(h − y)/h + 50)/100
     * px/s, from 0.5 at the strip's bottom to 3.5 at its top. With h 100 and y 50 that is (150 +
     * 50)/100 = 2 px per second.
     */
    private static long bubbleDrift(int index, long delta) {
        int hint = imageHeight(109);
        return ((hint - (int) bubbleData[index + 1]) * 300 / hint + 50) * delta / 1000L / 100L;
    }

    /**
     * Adds delta ms of gravity to each vertical speed chosen by mask: entry 0 is the ball, 1 and 2
     * the crabs, and null means all. A crab resting at laneY with no vertical speed is skipped, so
     * it stays on the lane. The ball stops being pulled once it is at or below edgeMargin after
     * the point is decided. Online, its spin is cleared whenever it is that low. For 20 ms,
     * 16000·20/1000 = 320 is taken off vy.
     */
    private static void applyGravity(int delta, boolean[] mask) {
        int i;
        for (i = 0; i < 2; i++) {
            if ((mask == null || mask[i + 1])
                    && (rivals[i][1] > laneY || rivals[i][3] != 0)) {
                rivals[i][3] += rivalAccel * delta / 1000;
            }
        }
        if ((mask == null || mask[0])
                && (ballY > edgeMargin || !pointDecided())) {
            ballVy += gravity * delta / 1000;
        }
        if ((mask == null || mask[0]) && isOnline()
                && ballY <= edgeMargin) {
            spinSpeed = 0;
        }
    }

    /**
     * Draws crab part index (image index + 189) at bytes 4 and 5 of its six-byte record, relative
     * to the corner x, y.
     */
    private static void drawPart(Painter canvas, int index, int x, int y) {
        int pos = index * 6;
        drawIcon(canvas, index + 189, (spriteTable[pos + 4] & 0xFF) + x,
                (spriteTable[pos + 5] & 0xFF) + y, 20);
    }

    /**
     * Draws a column of rising bubbles from x, y. One is emitted every speed ms, each rises
     * softKeyTop pixels per 2 s, and each sways up to about radius pixels. The loop walks back
     * from the newest emission time; older bubbles are higher, so it stops at the first that has
     * passed y -6. During play, frameTime is the clock; otherwise the wall clock is used.
     */
    public static void drawBubbles(Painter canvas, int x, int y, int speed, int radius) {
        long time = state == 5 ? frameTime : System.currentTimeMillis();
        long k = time - time % speed;
        while (true) {
            // Age of the bubble emitted at k, delayed by up to 3/7 of speed depending on k / speed
            // % 7 so the spacing is uneven. For speed 700 the delay is 0 to 300 ms; a negative age
            // means it has not appeared yet.
            long step = time - k - k / speed % 7L * speed / 7L / 2L;
            if (step >= 0L) {
                int wave = (int) (y - softKeyTop * step / 2000L);
                if (wave < -6) {
                    return;
                }
                int offset = (int) (1L + k % radius);
                long r = step / (17L + k % 23L);
                // Triangle wave between 0 and offset pixels, driven by the bubble's age; its
                // direction alternates between even and odd k.
                int sway = (int) Math.abs(offset - Math.abs((k % 2L == 0L ? 1 : -1) * r + offset) % (offset * 2));
                drawIcon(canvas, 126, x - sway, wave, 3);
            }
            k -= (long) speed;
        }
    }

    /**
     * baseC is a mixed-radix choice. The remainder by crabChoiceCounts[0] is the palette base, then
     * come the mask group and eye layout, and the body frame is last. bodyFrame -1 takes the body
     * frame from baseC.
     */
    public static void drawCrab(Painter canvas, int baseX, int baseY, int baseC, int lookX, int lookY, int bodyFrame) {
        // Leg part used outside play state.
        int head = 33;
        if (state == 5) {
            // In play, the leg part cycles with screen position, one part per pixel, through the
            // parts from 38 to the end of the table.
            head = (cameraX + baseX) % (spriteTable.length / 6 - 38) + 38;
            // Screen y at which a crab standing at laneY is drawn.
            int groundY = trackBottom - laneY * trackWidth / worldScale;
            if (baseY < groundY) {
                // Above the ground, feet is the lift plus the bottom edge of part 38. The loop
                // takes the first of parts 37 down to 34 whose bottom edge is no lower than feet,
                // or 33 if none is.
                int feet = groundY - baseY + (spriteTable[233] & 0xFF);
                feet += spriteTable[231] & 0xFF;
                for (head = 37; head > 33 && feet < (spriteTable[head * 6 + 5] & 0xFF)
                        + (spriteTable[head * 6 + 3] & 0xFF); head--) {
                }
            }
        }
        // Corner from which every part is placed: baseX is centred on part 0's width and baseY on
        // its height, after its offsets.
        int ox = baseX - (spriteTable[4] & 0xFF)
                - (spriteTable[2] & 0xFF) / 2;
        int oy = baseY - (spriteTable[5] & 0xFF)
                - (spriteTable[3] & 0xFF) / 2;
        // imageBase is set to the palette digit of baseC before any part is drawn.
        imageBase = baseC % crabChoiceCounts[0];
        drawPart(canvas, head, ox, oy);
        drawPart(canvas, 0, ox, oy);
        drawPart(canvas, 1, ox, oy);
        // Example: if the counts were 3, 2, 4 and 5, baseC 47 gives palette 2 and t1 15, then
        // group 1 and t1 7, then layout 3 (mask 7), then body frame 1.
        int t1 = baseC / crabChoiceCounts[0];
        int mask = t1 % crabChoiceCounts[1];
        t1 /= crabChoiceCounts[1];
        mask *= 4;
        mask += t1 % crabChoiceCounts[2];
        t1 /= crabChoiceCounts[2];
        // Body parts start at 26; a pose frame from draw() overrides the frame encoded in baseC.
        drawPart(canvas, (bodyFrame < 0 ? t1 % crabChoiceCounts[3] : bodyFrame) + 26, ox, oy);
        // Parts mask*2+2 and mask*2+3 bracket the pupils: the first is drawn under them and the
        // second over them.
        drawPart(canvas, mask * 2 + 2, ox, oy);
        // Angle from the midpoint between the two eyes to the look target.
        int dirAngle = angleOf(lookX - ((crabLayout[mask * 4] + crabLayout[mask * 4 + 1] + crabLayout[mask * 4 + 3]) / 2 + ox),
                lookY - (crabLayout[mask * 4 + 2] + oy + crabLayout[mask * 4 + 3] / 2));
        // both eyes: the pupil is shifted towards the look target
        for (int i = 0; i < 2; i++) {
            byte rad3 = crabLayout[mask * 4 + 3];
            int eyeX = ox + (crabLayout[mask * 4 + i] & 0xFF);
            int eyeY = crabLayout[mask * 4 + 2] + oy;
            int k = imageWidth(188);
            // Only an eye larger than the pupil lets it move. The pupil sits at (free +
            // free·cos)/2 across the free space rad3 − k, from one edge to the other as the angle
            // turns. dist2 just under 256 keeps the shift from rounding away.
            if (k < rad3) {
                int dist2 = Math.min(256, (rad3 - k) * 256 / (rad3 - k + 1) + 2);
                eyeX += ((rad3 - k) * cosFixed(dirAngle) / dist2 + rad3 - k) / 2;
                eyeY += (rad3 + (rad3 - k) * sinFixed(dirAngle) / dist2 - k) / 2;
            }
            drawIcon(canvas, 188, eyeX, eyeY, 20);
        }
        drawPart(canvas, mask * 2 + 2 + 1, ox, oy);
    }

    /**
     * Draws a whole Sprite with transform 2; draw() uses it for effects whose direction is
     * positive, after shifting x left by the frame width.
     */
    private static void drawMirrored(Painter canvas, Sprite image, int x, int y) {
        canvas.drawImageTransformed(image, image.bitmap.getWidth(),
                image.bitmap.getHeight(), 2, x, y, 20);
    }

    /**
     * Performs menu action 200 to 207 and returns false for any other number. 200 resumes play,
     * 201 opens the pause menu, 202 quits, 203 restarts or waits for the peer, 204 is what the
     * link code calls on a failure or timeout, and 205 to 207 step through the screens after a
     * level.
     */
    public static boolean runAction(int action) {
        switch (action) {
            case 200:
                MainActivity.hideAd();
                matchScreen = 0;
                refreshButtons();
                return true;
            case 201:
                MainActivity.setAdState(17);
                // The middle item reflects the sound flag saveData[0]; update() toggles the flag
                // and rewrites this label.
                CrabBallScreen.items = new String[]{
                        stringAt(25),
                        stringAt(saveData[0] != 1 ? 22 : 21),
                        stringAt(28)};
                CrabBallScreen.focusIndex = 0;
                CrabBallScreen.scrollTarget = 0;
                CrabBallScreen.scrollOffset = 0;
                matchScreen = 1;
                refreshButtons();
                return true;
            case 202:
                if (screenWidth < 480) {
                    MainActivity.hideAd();
                }
                stopAllSounds();
                if (isOnline()) {
                    try {
                        // Signal the peer that we quit the game
                        BTLink.send(new byte[]{-1, -1, -1, -1, -1, -1, -1, -2});
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                    BTLink.close();
                }
                nextState = (isDemo() ? 41 : 4);
                return true;
            case 203:
                MainActivity.hideAd();
                if (isOnline()) {
                    showMatchScreen(4);
                } else {
                    startMatch();
                }
                return true;
            case 204:
                // Screen 3 or a reached goal turns into the closed-link result screen 5. Otherwise
                // state 35 is requested, and a second call while screen 5 is up or a change is
                // pending does nothing.
                if (nextState < 0 && matchScreen != 5
                        && (matchScreen == 3 || hasReachedGoal())) {
                    showMatchScreen(5);
                } else if (!(nextState >= 0 || matchScreen == 5)) {
                    nextState = 35;
                }
                return true;
            case 205:
                showMatchScreen(8);
                return true;
            case 206:
                // saveData[6] counts levels cleared since it was last reset; past demoGameLimit()
                // play ends with state 41.
                ++saveData[6];
                int score = computeScore();
                // After the last level slot 8 keeps the earlier total: computeScore, and so
                // recordHighScore and the score shown, add this match to it.
                if (level < 6) {
                    writeSaveInt(score, 8);
                }
                if (level >= 6) {
                    saveData[6] = 0;
                    int position = recordHighScore();
                    CrabBallScreen.focusIndex = position;
                    showMatchScreen(9);
                } else if (saveData[6] > demoGameLimit()) {
                    saveData[6] = 0;
                    nextState = 41;
                } else {
                    nextState = 40;
                }
                return true;
            case 207:
                showMatchScreen(10);
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns new arrays with each object moved in a straight line for t ms. Velocities are copied
     * unchanged, but only four fields are kept, so radii must still be read from the original.
     * Division truncates, e.g. vx 30 over 20 ms moves 0.
     */
    private static int[][] advanceState(int[][] states, int t) {
        int[][] newStates = new int[states.length][];
        for (int i = 0; i < states.length; i++) {
            newStates[i] = new int[4];
            newStates[i][0] = states[i][0] + states[i][2] * t / 1000;
            // make sure a slow ball near the net still moves by at least one unit
            if (i == 0 && states[i][2] != 0 && t != 0
                    && states[i][2] * t / 1000 == 0
                    && Math.abs(states[0][0] - 5000) <= edgeMargin + bias / 2) {
                newStates[i][0] += (states[i][2] > 0 ? 1 : -1);
            }
            newStates[i][1] = states[i][1] + states[i][3] * t / 1000;
            newStates[i][2] = states[i][2];
            newStates[i][3] = states[i][3];
        }
        return newStates;
    }

    /**
     * Advances ball and crabs by remaining ms, limited by mask (entry 0 the ball, 1 and 2 the
     * crabs; null means all, and only then are ownsBall and needsSync changed). Each pass starts
     * from a straight-line move over all the remaining time. Every wall, net, ground and contact
     * test may cut it short at an earlier event, which is then applied. The pass repeats with the
     * time left, and final positions are written back to the static fields.
     */
    private static void simulateStep(int remaining, boolean[] mask) {
        // Working copy with collision radii in fields 4 and 5: the ball is a circle of edgeMargin,
        // each crab an ellipse half its span wide and half its height tall.
        int[][] virtState = {
                {ballX, ballY, ballVx, ballVy,
                        edgeMargin, edgeMargin},
                {rivals[0][0], rivals[0][1], rivals[0][2],
                        rivals[0][3], crabSpan / 2, crabHeight / 2},
                {rivals[1][0], rivals[1][1], rivals[1][2],
                        rivals[1][3], crabSpan / 2, crabHeight / 2}};
        boolean wasDecided = pointDecided();
        while (remaining > 0) {
            stepTouch = 0;
            // Defaults for a pass with no event: no touch and unchanged spin.
            nextSpin = spinSpeed;
            nextStates = advanceState(virtState, remaining);
            int i = 0;
            // low is the earliest event so far. tmp ends holding the ball's side-wall time, or its
            // crab-hit time when that came before the net, and is compared with low after the
            // loop.
            int tmp = remaining + 2;
            int low = remaining;
            while (i < virtState.length) {
                int next;
                if (mask == null || mask[i]) {
                    // Side walls: x 0 when moving backward and x 10000 when moving forward, at any
                    // height below 10000.
                    int low2 = findCrossing(virtState, i, 10000, 10000, true,
                            findCrossing(virtState, i, 0, 10000, false, low));
                    if (i == 0) {
                        tmp = low2;
                    }
                    // Net faces at x 5000 from either side, stopping the ball and crabs only while
                    // at or below the net top.
                    low2 = findCrossing(virtState, i, (bias + 10000) / 2, targetHeight, false, low2);
                    low = findCrossing(virtState, i, (10000 - bias) / 2, targetHeight, true, low2);
                    // Floor under the object's centre: 0 for the ball and the crab's lowest centre
                    // otherwise. Adding the vertical radius, a crab lands at laneY and the ball at
                    // edgeMargin.
                    int top = i == 0 ? 0 : laneY - crabHeight / 2;
                    if (virtState[i][3] != 0) {
                        int bound = top + virtState[i][5];
                        if (nextStates[i][1] < bound && virtState[i][1] >= bound) {
                            // E.g. a ball at y 900 falling at 2000 units/s reaches 500 in 200 ms.
                            int t = (bound - virtState[i][1]) * 1000 / virtState[i][3];
                            if (t >= 0 && t < low) {
                                int[][] virtState2 = advanceState(virtState, t);
                                virtState2[i][1] = bound;
                                if (i == 0) {
                                    // Only a hard fall, vy at or below gravity/5 (-3200 by
                                    // default), bounces, keeping a third of each speed; a slower
                                    // ball stops dead.
                                    if (virtState2[i][3] <= gravity / 5) {
                                        virtState2[i][2] /= 3;
                                        virtState2[i][3] = -virtState2[i][3] / 3;
                                        if (i == 0) {
                                            nextSpin = (virtState2[i][2] << 8) / edgeMargin;
                                        }
                                    } else {
                                        virtState2[i][2] = 0;
                                        virtState2[i][3] = 0;
                                        nextSpin = 0;
                                    }
                                } else {
                                    virtState2[i][3] = 0;
                                }
                                if (i == 0) {
                                    // Landing adds ±4 to momentum, which makes pointDecided true at
                                    // once: -4 on the half below x 5000 and +4 on the other half.
                                    // A landing after a point has already been scored adds
                                    // nothing.
                                    stepTouch = (virtState2[i][0] <= 5000 ? -1 : 1) * 4;
                                    if (Math.abs(momentum / stepTouch) > 0) {
                                        stepTouch = 0;
                                    }
                                } else {
                                    stepTouch = 0;
                                }
                                nextStates = virtState2;
                                low = t;
                            }
                        }
                    }
                    if (i == 0) {
                        // Net top as a contact object at (5000, targetHeight) with radius bias/2.
                        int t2 = resolveCollision(virtState, i,
                                new int[]{5000, targetHeight, 0, 0, bias / 2, bias / 2}, low, -1);
                        // Crabs can hit the ball only while the point is still open.
                        if (!pointDecided()) {
                            next = t2;
                            for (int j = 0; j < 2; j++) {
                                if ((mask == null || mask[j + 1]) && (j * 2 - 1) * momentum <= 3) {
                                    next = resolveCollision(virtState, i, virtState[j + 1], next, j);
                                }
                            }
                        } else {
                            next = t2;
                        }
                        if (next < t2) {
                            low = next;
                        } else {
                            low = next;
                            next = tmp;
                        }
                    } else {
                        next = tmp;
                    }
                } else {
                    next = tmp;
                }
                i++;
                tmp = next;
            }
            // Sound 8 plays when the event that ended this pass was the ball's wall or crab
            // contact.
            if (tmp == low && tmp < remaining) {
                playSound(8);
            }
            // Elapsed play time counts only while a point is open; computeScore subtracts it.
            if (!pointDecided()) {
                elapsedTime += (long) low;
            }
            spinAngle += spinSpeed * low / 1000;
            spinSpeed = nextSpin;
            remaining -= low;
            // The owner's ball met an event inside this frame, so the peer gets the new state
            // without waiting.
            if (ownsBall && remaining > 0 && mask == null) {
                needsSync = true;
            }
            if (stepTouch != 0) {
                touchTotal++;
            }
            // Own crab touch adds 1, the other crab's touch adds 2.
            if (stepTouch == playerIndex * 2 - 1) {
                comboCount++;
            } else if (stepTouch == 1 - playerIndex * 2) {
                comboCount += 2;
            }
            if (!pointDecided()) {
                // A touch by the other side restarts the run before adding its own ±1.
                if (stepTouch * momentum < 0) {
                    momentum = 0;
                }
                momentum += stepTouch;
            }
            // Masked-out objects keep their old state, so they do not move at all in this pass.
            for (int k = 0; k < virtState.length; k++) {
                if (mask == null || mask[k]) {
                    for (int i3 = 0; i3 < nextStates[k].length; i3++) {
                        virtState[k][i3] = nextStates[k][i3];
                    }
                }
            }
        }
        // Online, a side never awards itself a point. momentum is held at one touch until the
        // peer's packet carries the raised score (see receivePackets).
        if (isOnline() && !wasDecided && pointDecided() && momentum * (1 - playerIndex * 2) > 0) {
            momentum = 1 - playerIndex * 2;
        }
        if (mask == null || mask[0]) {
            ballX = virtState[0][0];
            ballY = virtState[0][1];
            ballVx = virtState[0][2];
            ballVy = virtState[0][3];
        }
        // Control of the ball passes to the peer once the ball is clearly on the peer's half.
        if (ownsBall && ballOnHalf(1 - playerIndex) && mask == null) {
            ownsBall = false;
            needsSync = true;
        }
        for (int x = 0; x < rivals.length; x++) {
            if (mask == null || mask[x + 1]) {
                for (int y = 0; y < rivals[x].length; y++) {
                    rivals[x][y] = virtState[x + 1][y];
                }
            }
        }
    }

    /**
     * Draws the screen 6 panel centred above the soft keys: the heading (string 60), level image
     * level+82, then the level text (string level+53). gap is one line height at most, otherwise a
     * sixth of the free height. With softKeyTop 300 and a panel 150 high, gap is min(line, 23).
     */
    private static void drawInfoPanel(Painter canvas) {
        String[] info = CrabBallScreen.wrapText(stringAt(60), screenWidth - 12, 1);
        int split = info.length;
        info = concatStrings(info, CrabBallScreen.wrapText(stringAt(level + 53), screenWidth - 12, 1));
        int panelH = lineHeightOf(1) * info.length + imageHeight(level + 82);
        int gap = Math.min(lineHeightOf(1), (softKeyTop - 12 - panelH) / 6);
        int compH = panelH + gap * 4;
        int w = 0;
        for (String t : info) {
            w = Math.max(w, measureText(t, 1));
        }
        w = Math.max(w, imageWidth(level + 82));
        // Side padding is a tenth of the screen at most, less when text is wide: w 200 on a 240
        // screen adds min(24, 7) = 7.
        w += Math.min(screenWidth / 10, (screenWidth - 12 - w) / 4);
        int x = (screenWidth - w) / 2;
        int y = (softKeyTop - compH) / 2;
        drawFrame(canvas, x, y, w, compH);
        y += gap;
        canvas.setColor(16777215);
        for (int j = 0; j < split; j++) {
            drawString(canvas, info[j], screenWidth / 2, y, 17, 1);
            y += lineHeightOf(1);
        }
        y += gap;
        drawIcon(canvas, level + 82, screenWidth / 2, y, 17);
        y += imageHeight(level + 82) + gap;
        for (int j = split; j < info.length; j++) {
            drawString(canvas, info[j], screenWidth / 2, y, 17, 1);
            y += lineHeightOf(1);
        }
    }

    /**
     * Byte 230 is field 2 of part 38's record (38·6 + 2), the width of the first leg frame drawn
     * in play.
     */
    public static int groundPartWidth() {
        return spriteTable[230] & 0xFF;
    }

    /**
     * Same layout as drawInfoPanel, for screen 10: heading string 52, icon 89 + saveData[7], and a
     * rank line when focusIndex holds a 0-based table position, shown plus one.
     */
    private static void drawScoreboard(Painter canvas) {
        int iconIndex = saveData[7] + 89;
        String[] lines = CrabBallScreen.wrapText(stringAt(52), screenWidth - 12, 1);
        int split = lines.length;
        if (CrabBallScreen.focusIndex >= 0) {
            lines = concatStrings(lines, CrabBallScreen.wrapText(
                    CrabBallScreen.replaceAll(stringAt(97), "<>", CrabBallScreen.focusIndex + 1),
                    screenWidth - 12, 1));
        }
        int panelH = lineHeightOf(1) * lines.length + imageHeight(iconIndex);
        int gap = Math.min(lineHeightOf(1), (softKeyTop - 12 - panelH) / 6);
        int compH = panelH + gap * 4;
        int w = 0;
        for (String t : lines) {
            w = Math.max(w, measureText(t, 1));
        }
        w = Math.max(w, imageWidth(iconIndex));
        w += Math.min(screenWidth / 10, (screenWidth - 12 - w) / 4);
        int x = (screenWidth - w) / 2;
        int y = (softKeyTop - compH) / 2;
        drawFrame(canvas, x, y, w, compH);
        y += gap;
        canvas.setColor(16777215);
        for (int j = 0; j < split; j++) {
            drawString(canvas, lines[j], screenWidth / 2, y, 17, 1);
            y += lineHeightOf(1);
        }
        y += gap;
        drawIcon(canvas, iconIndex, screenWidth / 2, y, 17);
        y += imageHeight(iconIndex) + gap;
        for (int j = split; j < lines.length; j++) {
            drawString(canvas, lines[j], screenWidth / 2, y, 17, 1);
            y += lineHeightOf(1);
        }
    }

    /**
     * Bytes 233 and 231 are part 38's y offset and height, its bottom edge, and byte 161 is part
     * 26's y offset (26·6 + 5), the first body frame.
     */
    public static int getTrackOffset() {
        return (spriteTable[233] & 0xFF) + (spriteTable[231] & 0xFF)
                - (spriteTable[161] & 0xFF);
    }

    /**
     * Draws screen 11. trophyOffsets holds an x, y byte pair per image from 95, and the frame is
     * sized to the furthest image edge. Image 95 is drawn first, replaced by 96 on level 6 after
     * 3500 ms. Images 97 to 97 + level follow, the last one blinking every 500 ms until 3000 ms
     * have passed.
     */
    private static void drawTrophies(Painter canvas) {
        int offset = 0;
        if (trophyOffsets == null) {
            trophyOffsets = loadResource(9);
        }
        int height = 0;
        int width = 0;
        for (int i = 0; i < trophyOffsets.length / 2; i++) {
            width = Math.max(
                    imageWidth(i + 95) + (trophyOffsets[i * 2] & 0xFF),
                    width);
            height = Math.max(
                    imageHeight(i + 95)
                            + (trophyOffsets[i * 2 + 1] & 0xFF), height);
        }
        int y = (softKeyTop - height) / 2;
        int x = (screenWidth - width) / 2;
        drawFrame(canvas, x, y, width, height);
        if (level == 6 && gameTime >= 3500) {
            offset = 1;
        }
        drawIcon(canvas, offset + 95, (trophyOffsets[offset * 2] & 0xFF) + x,
                (trophyOffsets[offset * 2 + 1] & 0xFF) + y, 20);
        for (int i = 2; i <= level + 2; i++) {
            if (i < level + 2 || gameTime >= 3000
                    || gameTime / 500 % 2 == 1) {
                drawIcon(canvas, i + 95, (trophyOffsets[i * 2] & 0xFF) + x,
                        (trophyOffsets[i * 2 + 1] & 0xFF) + y, 20);
            }
        }
    }

    /**
     * Opens the pause menu only offline and during live play.
     */
    public static void showMatchMenu() {
        if (!isOnline() && matchScreen == 0) {
            runAction(201);
        }
    }

    /**
     * Resets scores, ball, crabs, clock and effects, then serves to side 1. Campaign levels read
     * level shorts 10 + level; every other mode uses set 16.
     */
    private static void startMatch() {
        levelData = readShorts(10 + (gameMode == 0 ? level : 6));
        trackWidth = Math.min(imageWidth(levelData[0] + 104),
                screenWidth * 2);
        worldScale = 10000;
        trackBottom = softKeyTop - 10;
        scores = new int[2];
        playerIndex = (gameMode == 3 ? 0 : 1);
        serve(1);
        frameTime = System.currentTimeMillis();
        elapsedTime = 0L;
        touchTotal = 0;
        if (isOnline()) {
            needsSync = false;
            ownsBall = gameMode == 2;
            // Any real arrival estimate exceeds -frameTime, so the first state packet replaces
            // this.
            timeOffset = -frameTime;
            wasOnline = isOnline();
        } else {
            // Offline the computer crab gets this level's look; online the peer's look arrives in
            // its start record.
            playerSprites[0] = spriteIds[level];
        }
        matchScreen = 0;
        playerSprites[playerIndex] = readSaveInt(1);
        bonusCount = 0;
        streak = 0;
        extraCount = 0;
        effectA = null;
        effectB = null;
        refreshButtons();
        updateCamera();
    }

    private static boolean isOnline() {
        return gameMode > 1;
    }

    /**
     * Keeps the ball a quarter screen in from the left edge for side 1, or from the right edge for
     * side 0, clamped to the track. E.g. screen 240, track 480, ball x 7500: 360 − 60 = 300,
     * clamped to 240.
     */
    private static void updateCamera() {
        int ballScreenX = ballX * trackWidth / worldScale;
        int quarter = screenWidth / 4;
        if (playerIndex == 0) {
            cameraX = ballScreenX + quarter - screenWidth;
        } else {
            cameraX = ballScreenX - quarter;
        }
        cameraX = Math.max(0, cameraX);
        cameraX = Math.min(cameraX, trackWidth * 10000 / worldScale - screenWidth);
    }

    /**
     * Puts the ball over side playerIdx's half, x 2500 for side 0 or 7500 for side 1, halfway up.
     * It is thrown straight up, and both crabs are reset to their starting spots.
     */
    private static void serve(int playerIdx) {
        hintText = null;
        comboCount = 0;
        ballX = (playerIdx * 2 + 1) * 10000 / 4;
        ballY = arenaHeight / 2;
        // With the defaults the root's argument is 250,000. Rising 500 ms against 16000 gives
        // ballVy 8000, so the ball peaks at arenaHeight.
        ballVy = (int) longSqrt(-2L * (arenaHeight - ballY) * 1000L * 1000L / gravity)
                * -gravity / 1000;
        spinAngle = 0;
        momentum = 0;
        ballVx = 0;
        spinSpeed = 804;
        rivals = new int[][]{{2500, laneY, 0, 0},
                {7500, laneY, 0, 0}};
        roundTimer = 2000;
        cameraX = 0;
        playSound(6);
    }

    /**
     * Opens the text screen for id screen and records it in matchScreen; ids other than 2 to 5 and
     * 7 to 9 only change matchScreen.
     */
    private static void showMatchScreen(int screen) {
        if (screen == 2) {
            CrabBallScreen.openScreenById(-1, 72, 16, 201, 15, 202);
        }
        if (screen == 4) {
            CrabBallScreen.openScreenById(-1, 91, -1, -1, 11, 202);
        }
        if (screen == 7) {
            CrabBallScreen.openScreenById(-1, 94, 10, 205, -1, -1);
        }
        if (screen == 9) {
            CrabBallScreen.openScreenById(-1, 76, 10, 207, -1, -1);
        }
        if (screen == 8) {
            gameTime = 0;
            CrabBallScreen.openScreenById(-1, inputMode(), -1, 200, -1, -1);
        }
        if (screen == 3 || screen == 5) {
            MainActivity.setAdState(17);
            String msg = stringAt(26) + "\n\n";
            if (matchScreen != 4 && hasReachedGoal()) {
                // Offline, and in the campaign only when the player did not lose, the result
                // enters the high-score table. Otherwise the message is the win or loss text with
                // the score as own:other.
                if (gameMode <= 1
                        && (gameMode != 0 || scores[playerIndex] >= scores[1 - playerIndex])) {
                    int score = computeScore();
                    int position = recordHighScore();
                    if (position >= 0) {
                        msg += CrabBallScreen.replaceAll(stringAt(97), "<>", position + 1)
                                + "\n\n";
                    }
                    msg += CrabBallScreen.replaceAll(stringAt(87), "<>", score)
                            + "\n";
                } else {
                    msg = CrabBallScreen.replaceAll(
                            stringAt(scores[playerIndex] > scores[1 - playerIndex] ? 85 : 86),
                            "<>",
                            scores[playerIndex] + ":" + scores[1 - playerIndex])
                            + "\n";
                }
            }
            // Screen 3 offers replay (203) or quit; screen 5, shown after the link is gone, offers
            // only quit.
            if (screen != 5) {
                CrabBallScreen.openScreen(null, msg + stringAt(88), 10, 203, 11, 202);
            } else {
                BTLink.close();
                CrabBallScreen.openScreen(null, msg + stringAt(89), -1, -1, 8, 202);
            }
        }
        matchScreen = screen;
        if (screen == 6) {
            refreshButtons();
        }
    }

    private static boolean pointDecided() {
        return Math.abs(momentum) > 3;
    }

    /**
     * Mode 1 ends when side 0 has 6 points (draw shows the points still left as icons); every
     * other mode ends when either side reaches winScore.
     */
    private static boolean hasReachedGoal() {
        return gameMode == 1 ? scores[0] >= 6 : scores[0] >= winScore
                || scores[1] >= winScore;
    }

    /**
     * True when the ball is clearly on side playerIdx's half, more than 250 units from the net.
     * Side 0 is the half below 5000.
     */
    private static boolean ballOnHalf(int playerIdx) {
        if (playerIdx == 0 ? ballX >= 5000 - edgeMargin / 2 : ballX <= edgeMargin / 2 + 5000) {
            return false;
        }
        return true;
    }

    /**
     * Mode 1: own points ·1000 − tenths of seconds played + 100 per animal hit. Otherwise slot 8's
     * total is added and the lead over side 0 is scaled by saveData[7] + 1. E.g. total 3000, score
     * 5:11, saveData[7] 1, 90 s, 2 hits: 3000 + 12000 − 900 + 200 = 14300.
     */
    private static int computeScore() {
        int val = (gameMode == 1 ? scores[playerIndex] * 1000
                - (int) (elapsedTime / 100L) + extraCount * 100
                : readSaveInt(8)
                + (scores[playerIndex] - scores[0]) * 1000
                * (saveData[7] + 1) - (int) (elapsedTime / 100L)
                + extraCount * 100);
        return val;
    }

    /**
     * Reads what the peer sent and returns the ms of this frame left for the joint simulation. A
     * state record holds: timestamp, the peer's negated offset, two score bytes, ball x, y, vx,
     * vy, then the sender's crab x, y, vx, vy as shorts. A record starting with -1 instead carries
     * the peer's crab look, and -2 means the peer left. Records apply in order, and the last
     * timestamp drives the alignment at the end.
     */
    private static int receivePackets(int delta) {
        if (matchScreen != 5) {
            try {
                byte[] buf = BTLink.receive();
                if (buf != null && buf.length != 0) {
                    lastRecvTime = frameTime;
                    DataInputStream str = new DataInputStream(new ByteArrayInputStream(buf));
                    long firstTs = 0L;
                    long d2 = 0L;
                    boolean[] mask = null;
                    while (str.available() > 0) {
                        long ts = str.readLong();
                        int i;
                        // -1: the peer (re)starts a match, -2: the peer left
                        if (ts == -1L) {
                            // Side 1 restarts at once; side 0 answers with its own start record on
                            // the next send.
                            if (playerIndex == 1) {
                                startMatch();
                            } else {
                                needsSync = true;
                            }
                            playerSprites[1 - playerIndex] = str.readInt();
                            continue;
                        }
                        if (ts == -2L) {
                            showMatchScreen(5);
                            continue;
                        }
                        // ts − frameTime is the offset minus the transit delay, so the largest
                        // value seen is a lower bound.
                        timeOffset = Math.max(timeOffset, ts - frameTime);
                        // The peer's own estimate, negated, is the offset plus the delay, an upper
                        // bound. If it is not within 1 s above the lower bound, both are reset to
                        // this packet's value.
                        long t2 = -str.readLong();
                        if (t2 < timeOffset || t2 > timeOffset + 1000L) {
                            d2 = timeOffset = ts - frameTime;
                        } else {
                            d2 = t2;
                        }
                        int[] s2 = new int[2];
                        for (i = 0; i < 2; i++) {
                            s2[i] = str.readByte() - scores[i];
                        }
                        // On the waiting screen, a 0:0 state record shows the peer has started, so
                        // this side starts too.
                        if (matchScreen == 4 && scores[0] + s2[0] == 0
                                && scores[1] + s2[1] == 0) {
                            startMatch();
                        }
                        // The peer credits this side with a point: it is counted here, the ball is
                        // marked as scored in this side's favour, and the peer's own score
                        // difference is ignored.
                        if (s2[playerIndex] > 0) {
                            momentum = (1 - playerIndex * 2) * 4;
                            ownsBall = false;
                            s2[1 - playerIndex] = 0;
                            // Dropping roundTimer below 2000 keeps update() from adding the same
                            // point a second time.
                            roundTimer = Math.min(roundTimer, 1999);
                            scores[playerIndex] += s2[playerIndex];
                            stopAllSounds();
                            if (hasReachedGoal()) {
                                playSound(4);
                            } else {
                                playSound(2);
                            }
                        }
                        mask = new boolean[]{false, false, false};
                        // Ball fields are taken only while the peer controls the ball and its
                        // score is not behind ours; otherwise their eight bytes are skipped.
                        if (!ownsBall && s2[1 - playerIndex] >= 0) {
                            mask[0] = true;
                            ballX = str.readShort();
                            ballY = str.readShort();
                            ballVx = str.readShort();
                            ballVy = str.readShort();
                            // The ball has reached this half, so this side takes it over; if a
                            // point pause is running, the next serve starts here at once.
                            if (ballOnHalf(playerIndex)) {
                                ownsBall = true;
                                if (roundTimer < 2000) {
                                    serve(playerIndex);
                                }
                            }
                            // A ball deep in the peer's half and moving away from the net clears
                            // this side's touch run.
                            if (ballOnHalf(1 - playerIndex)
                                    && (1 - playerIndex * 2) * momentum < 0
                                    && (1 - playerIndex * 2) * ballVx > 0) {
                                momentum = 0;
                            }
                        } else {
                            str.read(new byte[8]);
                        }
                        for (i = 0; i < 4; i++) {
                            rivals[1 - playerIndex][i] = str.readShort();
                        }
                        // rivals[1 - playerIndex] is object 2 - playerIndex in simulateStep's
                        // numbering.
                        mask[2 - playerIndex] = true;
                        firstTs = ts;
                    }
                    if (firstTs > 0L) {
                        // Peer timestamp turned into local time using the midpoint of the two
                        // offset bounds, never later than now. E.g. ts 10000 with bounds 900 and
                        // 1100 gives 9000.
                        long remoteTime = Math.min(firstTs - (timeOffset + d2) / 2L, frameTime);
                        // Received state older than this frame's start is simulated forward to it,
                        // and the frame then moves everything together.
                        if (remoteTime < frameTime - delta) {
                            applyGravity((int) (frameTime - delta - remoteTime), mask);
                            simulateStep((int) (frameTime - delta - remoteTime), mask);
                        }
                        // Received state newer than the frame start: local objects (mask inverted)
                        // first catch up to it, and only the rest of the frame remains.
                        if (remoteTime > frameTime - delta) {
                            for (int i = 0; i < 3; i++) {
                                mask[i] = !mask[i];
                            }
                            applyGravity((int) (remoteTime - (frameTime - delta)), mask);
                            simulateStep((int) (remoteTime - (frameTime - delta)), mask);
                            delta = (int) (frameTime - remoteTime);
                        }
                    }
                } else if (frameTime > lastRecvTime + 1500L
                        && matchScreen != 4
                        && matchScreen != 3) {
                    runAction(204);
                }
            } catch (Exception e) {
                runAction(204);
            }
        }
        return delta;
    }

    private static void refreshButtons() {
        if (matchScreen == 0) {
            setSoftKeys(-1, -1);
        } else if (matchScreen == 1) {
            setSoftKeys(pointerMode || CrabBallScreen.focusIndex < 0 ? -1 : 9, 7);
        } else if (matchScreen == 6 || matchScreen == 10) {
            setSoftKeys(10, -1);
        }
    }

    /**
     * Inserts computeScore into five 4-byte slots from base 12 (mode 1) or 32, returning the
     * 0-based rank or -1. Ties rank below existing entries. E.g. 900, 700, 500, 300, 100 with 600
     * stops at index 2 and gives 900, 700, 600, 500, 300. The campaign table also shifts a
     * parallel byte of saveData[7] at 52 to 56.
     */
    private static int recordHighScore() {
        int score = computeScore();
        int base = gameMode == 1 ? 12 : 32;
        int index = 5;
        while (index > 0 && score > readSaveInt((index - 1) * 4 + base)) {
            --index;
        }
        if (index < 5) {
            int i = 3;
            while (i >= index) {
                writeSaveInt(readSaveInt(i * 4 + base), (i + 1) * 4 + base);
                --i;
            }
            writeSaveInt(score, base + index * 4);
            if (gameMode == 0) {
                i = 3;
                while (i >= index) {
                    saveData[i + 53] = saveData[i + 52];
                    --i;
                }
                saveData[index + 52] = saveData[7];
            }
            persistSave();
        } else {
            index = -1;
        }
        return index;
    }

    /**
     * Starts a fresh match whenever this state is entered. Offline, a JAD property set to on
     * lowers winScore to 2. Online, the other crab stays hidden until its start record arrives.
     * The first level-0 campaign entry of a run shows screen 7 once.
     */
    @Override
    public final void enter() {
        if (!isOnline() && GameLoop.readJadProperty("Glu-Cheat") != null
                && GameLoop.readJadProperty("Glu-Cheat").toLowerCase()
                .compareTo("on") == 0) {
            winScore = 2;
        }
        CrabBallScreen.menuSection = 0;
        CrabBallScreen.focusIndex = 0;
        bubbleData = null;
        stopAllSounds();
        startMatch();
        hintText = null;
        if (isOnline()) {
            playerSprites[1 - playerIndex] = -1;
            showMatchScreen(4);
        } else if (firstRun && level == 0) {
            firstRun = false;
            showMatchScreen(7);
            cameraX = 0;
        }
    }

    /**
     * Paints back to front: sky bubbles when levelData[0] is above 1, the scrolled background,
     * decorations, the animal and hit effect, scores, shadows, ball and crabs, the net, then any
     * overlay screen.
     */
    @Override
    public final void draw(Painter canvas) {
        if (levelData[0] > 1) {
            int h = imageHeight(109);
            for (int x2 = 0; x2 < screenWidth; x2 += imageWidth(109)) {
                drawIcon(canvas, 109, x2, 0, 20);
            }
            long time = System.currentTimeMillis();
            boolean relocated = false;
            if (bubbleData == null) {
                // Nine bubbles; each stored x subtracts the drift already reached at this time, so
                // it starts on screen.
                bubbleData = new long[27];
                for (int i = 0; i < bubbleData.length; i += 3) {
                    bubbleData[i + 2] = randomBelow(8);
                    bubbleData[i + 1] = randomBelow(h);
                    bubbleData[i] = randomBelow(screenWidth) - bubbleDrift(i, time);
                }
                relocated = true;
            }
            for (int i = 0; i < bubbleData.length; i += 3) {
                long x = bubbleData[i] + bubbleDrift(i, time);
                // A bubble half its width past the right edge restarts just off the left edge with
                // a new image and height.
                if (x >= screenWidth + imageWidth((int) bubbleData[i + 2] + 110) / 2) {
                    bubbleData[i + 2] = randomBelow(8);
                    bubbleData[i + 1] = randomBelow(h);
                    bubbleData[i] = -imageWidth((int) bubbleData[i + 2] + 110) / 2
                            - bubbleDrift(i, time) - 1L;
                    relocated = true;
                } else {
                    drawIcon(canvas, (int) bubbleData[i + 2] + 110, (int) x,
                            (int) bubbleData[i + 1], 33);
                }
            }
            // keep the bubbles sorted by depth
            while (relocated) {
                relocated = false;
                for (int i = 0; i < bubbleData.length - 3; i += 3) {
                    // Adjacent swaps put larger y first, so lower bubbles are drawn first on the
                    // next frame.
                    if (bubbleData[i + 1] < bubbleData[i + 4]) {
                        relocated = true;
                        for (int j = 0; j < 3; j++) {
                            long nt = bubbleData[i + j];
                            bubbleData[i + j] = bubbleData[i + j + 3];
                            bubbleData[i + j + 3] = nt;
                        }
                    }
                }
            }
        }
        drawIcon(canvas, levelData[0] + 104, -cameraX, screenHeight, 36);
        // The background is bottom-aligned; bh is how far it reaches above the screen, since
        // decoration y values are in background coordinates.
        int bh = imageHeight(levelData[0] + 104) - screenHeight;
        for (int i = 1; i < levelData.length; i += 5) {
            // A negative kind is a bubble column with speed and radius; otherwise levelData[i+3]
            // is the frame count and levelData[i+4] the ticks per frame.
            if (levelData[i + 2] < 0) {
                drawBubbles(canvas, levelData[i] - cameraX,
                        levelData[i + 1] - bh,
                        levelData[i + 3],
                        levelData[i + 4]);
            } else {
                int f2 = levelData[i + 2] + 127 + tick
                        / levelData[i + 4]
                        % levelData[i + 3];
                drawIcon(canvas, f2,
                        levelData[i] - cameraX,
                        levelData[i + 1] - bh, 33);
            }
        }
        if (effectA != null) {
            // Record index of the current image within the walking or fleeing frame set.
            int frame = effectA[2] - (effectA[2] >= animFrames[1] ? animFrames[1]
                    : animFrames[0]);
            int x = effectA[0] * trackWidth / worldScale
                    - effectA[3] * (effectDataA[frame * 6 + 4] & 0xFF)
                    - cameraX;
            int y = trackBottom
                    - effectA[1] * trackWidth / worldScale
                    + (effectDataA[frame * 6 + 5] & 0xFF);
            if (effectA[3] < 0) {
                drawIcon(canvas, effectA[2], x, y, 20);
            } else {
                drawMirrored(canvas, getImage(effectA[2]),
                        x - (effectDataA[frame * 6 + 2] & 0xFF), y);
            }
        }
        if (effectB != null) {
            int frame = effectB[2];
            int x = effectB[0]
                    - effectB[4] * (effectDataB[frame * 6 + 4] & 0xFF)
                    - cameraX;
            int y = effectB[1] + (effectDataB[frame * 6 + 5] & 0xFF);
            if (effectB[4] < 0) {
                drawIcon(canvas, effectB[2] + effectB[3], x, y, 20);
            } else {
                drawMirrored(canvas, getImage(effectB[2] + effectB[3]),
                        x - (effectDataB[frame * 6 + 2] & 0xFF), y);
            }
        }
        if (gameMode != 1) {
            canvas.setColor(16776960);
            // Score text uses style 3 during the first 500 ms after a point.
            int c = roundTimer < 2000 && roundTimer > 1500 ? 3 : 2;
            drawString(canvas, scores[0] + " : " + scores[1],
                    screenWidth / 2,
                    lineHeightOf(3) / 2 + 1, 3, c);
        }
        if (gameMode <= 1) {
            int h = gameMode == 1 ? 3 : lineHeightOf(3) + 2;
            canvas.setColor(16776960);
            drawString(canvas, "" + computeScore(), 1, h, 20, 2);
            h += lineHeightOf(3) + 5;
            if (gameMode == 1) {
                // Mode 1 shows one icon per point side 0 may still concede before the sixth.
                for (int i = 0; i < 6 - scores[0] - 1; i++) {
                    drawIcon(canvas, 81, (imageWidth(81) + 1) * i + 1, h, 20);
                }
            }
        }
        // Shadow set: 0 for backgrounds up to 1, 1 for 2, and 2 above 2.
        int biome = levelData[0] > 1 ? 1 : 0;
        if (levelData[0] > 2) {
            biome++;
        }
        drawIcon(canvas, biome + 121, ballX * trackWidth / worldScale - cameraX, trackBottom + 6, 3);
        for (int i = 0; i < rivals.length; i++) {
            if (playerSprites[i] != -1) {
                drawIcon(canvas, biome + 118, rivals[i][0] * trackWidth
                        / worldScale - cameraX, trackBottom + 6, 3);
            }
        }
        for (int i = 0; i < rivals.length; i++) {
            // The ball is drawn in the same pass as the crab on its half, just before that crab.
            if (ballX / 5000 == i) {
                int x = ballX * trackWidth / worldScale - cameraX;
                int y = trackBottom - ballY * trackWidth / worldScale;
                spinAngle %= 1608;
                if (spinAngle < 0) {
                    spinAngle += 1608;
                }
                // 12 images, each used under four transforms, give 48 steps over spinAngle's
                // 1608-unit cycle. E.g. 900 gives step 26: image 2 with transform 3.
                int frame = spinAngle * 48 / 1608;
                if (frame < 12) {
                    // Online games and levels from 3 on use the ball images from 312, others those
                    // from 264.
                    drawIcon(canvas, (isOnline() || level >= 3 ? 312 : 264)
                            + frame, x, y, 3);
                } else {
                    int xform = 0;
                    if (frame >= 36) {
                        xform = 6;
                    } else if (frame >= 24) {
                        xform = 3;
                    } else if (frame >= 12) {
                        xform = 5;
                    }
                    frame = frame % 12
                            + (isOnline() || level >= 3 ? 312 : 264);
                    canvas.drawImageTransformed(getImage(frame),
                            imageWidth(frame),
                            imageHeight(frame), xform, x, y, 3);
                }
            }
            if (playerSprites[i] != -1) {
                // Once the point is decided (online: once the ball is low), the crab on the ball's
                // half gets frame 3 or 6 and the other 0 or 1. The choice depends on whether the
                // score is at its last point; otherwise baseC's own frame is used.
                int pose = !isOnline() && pointDecided() || isOnline() && ballY <= edgeMargin * 3 / 2
                        ? ballX / 5000 == i
                        ? gameMode != 1 && scores[1 - i] < winScore - 1 || gameMode == 1 && scores[0] >= 5 ? 3 : 6
                        : gameMode != 1 && scores[i] >= winScore - 1 ? 0 : 1
                        : -1;
                drawCrab(canvas,
                        rivals[i][0] * trackWidth / worldScale - cameraX,
                        trackBottom - rivals[i][1] * trackWidth / worldScale,
                        playerSprites[i],
                        ballX * trackWidth / worldScale - cameraX,
                        trackBottom - ballY * trackWidth / worldScale, pose);
            }
            // Net images 124 and 125 are drawn after crab 0 and crab 1 respectively, at x 5000
            // with the top at the net height.
            drawIcon(canvas, i + 124, trackWidth * 5000
                    / worldScale - cameraX, trackBottom
                    - targetHeight * trackWidth / worldScale - 3, 17);
        }
        if (matchScreen == 8) {
            // Help animation on screen 8: every other 2 s icon 77 slides back and forth, otherwise
            // icons 78 and 79 sit in the bottom corners.
            if (gameTime / 2000 % 2 == 0) {
                drawIcon(canvas, 77, screenWidth * 3 / 4 - Math.abs(gameTime % 2000 * screenWidth / 2000
                                - screenWidth / 2),
                        screenHeight - 1, 33);
            } else {
                drawIcon(canvas, 78, 1, screenHeight - 1, 36);
                drawIcon(canvas, 79, screenWidth - 1, screenHeight - 1, 40);
            }
        }
        if (matchScreen == 1) {
            CrabBallScreen.drawMenu(canvas, null,
                    CrabBallScreen.items, CrabBallScreen.focusIndex);
        } else if (matchScreen == 6) {
            drawInfoPanel(canvas);
        } else if (matchScreen == 10) {
            drawScoreboard(canvas);
        } else if (matchScreen == 11) {
            drawTrophies(canvas);
        } else if (matchScreen != 0) {
            CrabBallScreen.drawTextPage(canvas);
        } else if (hintText != null) {
            canvas.setColor(16776960);
            drawString(canvas, hintText, screenWidth / 2,
                    softKeyTop / 2, 3, 1);
        }
        if (matchScreen == 0) {
            // The menu icon sits in the top-right corner; update treats a tap in that area as the
            // menu key.
            drawIcon(canvas, 76, screenWidth - 2, 2, 24);
        }
    }

    /**
     * Runs one frame: per-screen input, point counting and the post-point pause, link receive, the
     * computer crab, simulation, camera, and link send. Offline a frame covers at most 130 ms of
     * game time.
     */
    @Override
    public final void update() {
        long now = System.currentTimeMillis();
        int delta = (int) (now - frameTime);
        if (!isOnline()) {
            delta = Math.min(130, delta);
        }
        frameTime = now;
        if (tick > 1) {
            long cs2 = delta;
            int horizDir = rivals[playerIndex][2];
            // Horizontal speed is cleared every frame, so the crab moves only while a direction is
            // held; a change from last frame sends a state packet.
            rivals[playerIndex][2] = 0;
            switch (matchScreen) {
                case 0:
                    boolean touchLeft = false, touchRight = false, touchUp = false;
                    if (pointerMode) {
                        // Touch dead zone: the distance the crab covers this frame, so it does not
                        // jitter around the pointer.
                        int bound = (int) (cs2 * steerSpeed / 1000L);
                        // Pointer x in world units, taking side 1's view as the right end of the
                        // background.
                        int opp = (pointerX + playerIndex * (imageWidth(levelData[0] + 104) - screenWidth))
                                * worldScale / trackWidth;
                        touchRight = pointerDown && rivals[playerIndex][0] < opp - bound;
                        touchLeft = pointerDown && rivals[playerIndex][0] > bound + opp;
                        touchUp = pointerDown && pointerY < trackBottom;
                    }
                    // a touch on the menu icon in the corner does not steer the crab
                    if ((pointerDown || pointerReleased)
                            && pointerX >= screenWidth - 2 - imageWidth(76)
                            && pointerY <= imageHeight(76) + 2) {
                        if (pointerReleased) {
                            keyPressed = -7;
                        }
                        touchRight = false;
                        touchLeft = false;
                        touchUp = false;
                    }
                    // A held key wins over a single press.
                    int k = keyHeld == 0 ? keyPressed : keyHeld;
                    if (k == KeyEvent.KEYCODE_DPAD_LEFT || touchLeft) {
                        rivals[playerIndex][2] = -steerSpeed;
                    }
                    if (k == KeyEvent.KEYCODE_DPAD_RIGHT || touchRight) {
                        rivals[playerIndex][2] = steerSpeed;
                    }
                    // Jumping starts only from the lane, not in mid-air.
                    if ((k == KeyEvent.KEYCODE_DPAD_UP || touchUp) && rivals[playerIndex][1] <= laneY) {
                        rivals[playerIndex][3] = boostSpeed;
                        needsSync = true;
                    }
                    switch (keyPressed) {
                        case -7:
                            runAction(201);
                            break;
                        case KeyEvent.KEYCODE_STAR:
                            menuIndex = (menuIndex + 1) % 2;
                            break;
                        case KeyEvent.KEYCODE_POUND:
                            wasOnline = !wasOnline;
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    if (keyPressed == KeyEvent.KEYCODE_DPAD_CENTER) {
                        gameTime = 0;
                        showMatchScreen(11);
                    }
                    break;
                case 11:
                    if (keyPressed == KeyEvent.KEYCODE_DPAD_CENTER) {
                        // Before 3500 ms on level 6, the key skips the trophy animation instead of
                        // leaving.
                        if (level == 6 && gameTime < 3500) {
                            gameTime = 4000;
                        } else {
                            runAction(206);
                        }
                    }
                    break;
                case 1:
                    switch (CrabBallScreen.chosenItem()) {
                        case 0:
                            runAction(200);
                            break;
                        case 1:
                            // Toggles the sound flag, relabels the item and starts or stops the
                            // music to match.
                            saveData[0] = (byte) (saveData[0] == 1 ? 0 : 1);
                            CrabBallScreen.items[1] = stringAt(saveData[0] != 1 ? 22 : 21);
                            if (saveData[0] == 1) {
                                stopAllSounds();
                            } else {
                                playSound(6);
                            }
                            break;
                        case 2:
                            MainActivity.hideAd();
                            showMatchScreen(2);
                            break;
                        default:
                            break;
                    }
                    if (keyPressed == -7) {
                        runAction(200);
                    }
                    break;
                case 10:
                    if (keyPressed == KeyEvent.KEYCODE_DPAD_CENTER) {
                        nextState = 17;
                    }
                    break;
                case 8:
                    if (keyPressed == KeyEvent.KEYCODE_DPAD_CENTER || pointerPressed) {
                        runAction(200);
                    } else {
                        CrabBallScreen.updateMenu();
                    }
                    break;
                default:
                    CrabBallScreen.updateMenu();
                    break;
            }
            if (horizDir != rivals[playerIndex][2]) {
                needsSync = true;
            }
        }
        gameTime += delta;
        refreshButtons();
        if (matchScreen == 0 && !GameLoop.force_pause || isOnline()) {
            if (matchScreen != 5 && nextState <= 0) {
                if (pointDecided() && roundTimer > 0) {
                    int scorer = momentum < 0 ? 1 : 0;
                    // Offline, on the frame the point is counted: streak of own points and a bonus
                    // for a single-touch point; a point by the other side clears the streak.
                    if (!isOnline() && roundTimer == 2000) {
                        if (scorer == playerIndex) {
                            streak = Math.max(0, streak) + 1;
                            if (streak > 1) {
                                hintText = CrabBallScreen.replaceAll(stringAt(62), "<>", streak);
                            }
                            if (comboCount == 1) {
                                ++bonusCount;
                                hintText = stringAt(61);
                            }
                        } else {
                            streak = 0;
                        }
                    }
                    int scorer2 = momentum < 0 ? 1 : 0;
                    if (roundTimer == 2000) {
                        ++scores[scorer2];
                        stopAllSounds();
                        if (hasReachedGoal()) {
                            playSound(gameMode != 1 && scorer2 != playerIndex ? 5 : 4);
                        } else {
                            playSound(scorer2 == playerIndex ? 2 : 3);
                        }
                        // Ensures roundTimer drops below 2000 this frame, so the point is counted
                        // only once.
                        delta = Math.max(delta, 1);
                    }
                    roundTimer -= delta;
                    if (roundTimer <= 0) {
                        if (hasReachedGoal()) {
                            // Campaign goal with the player not behind goes to screen 6, and every
                            // other end to screen 3.
                            if (gameMode == 0 && scores[playerIndex] >= scores[0]) {
                                showMatchScreen(6);
                            } else {
                                showMatchScreen(3);
                            }
                        } else if (!isOnline() || scorer2 != playerIndex) {
                            serve(scorer2);
                        }
                        needsSync = true;
                    }
                }
                if (isOnline()) {
                    // After a newer peer state, only the rest of the frame is simulated below.
                    delta = receivePackets(delta);
                }
                applyGravity(delta, null);
                // computer-controlled crab: look for a hit angle that sends the ball over the net
                aiMove:
                {
                    if (!isOnline()) {
                        long a = delta;
                        if (pointDecided()) {
                            if (rivals[0][1] <= laneY) {
                                rivals[0][2] = 0;
                            }
                        } else if (ballY > edgeMargin) {
                            // cs is the ms until the ball falls to net height, or 0 if it never
                            // gets that high. E.g. y 4000 at rest: √(32000·1825) ≈ 7642, so
                            // 7642·1000/16000 ≈ 477 ms.
                            long yMid = targetHeight;
                            long cs = ballVy * ballVy - gravity * 2 * (ballY - yMid) < 0L ? 0L
                                    : (-ballVy - longSqrt(ballVy * ballVy - gravity * 2 * (ballY - yMid)))
                                    * 1000L / gravity;
                            long xLand = ballX + ballVx * cs / 1000L;
                            // The ball will come down on the player's side, so the computer crab
                            // just stops.
                            if (xLand > 5000L) {
                                if (rivals[0][1] <= laneY) {
                                    rivals[0][2] = 0;
                                }
                            } else {
                                if (xLand < edgeMargin) {
                                    // Heading for the left wall: ax is the time to reach the net
                                    // line mirrored in that wall at -4000. If the ball is then
                                    // above the net plus a margin, it bounces back over by itself.
                                    long ax = (edgeMargin * 2 - 5000 - ballX) * 1000 / ballVx;
                                    long bl = ballY + ballVy * ax / 1000L;
                                    if (ax * (gravity * ax / 1000L) / 1000L / 2L + bl >= targetHeight + edgeMargin) {
                                        if (rivals[0][1] <= laneY) {
                                            rivals[0][2] = 0;
                                        }
                                        break aiMove;
                                    }
                                }
                                // 5/6 of the time to the top of a jump, about 295·5/6 ≈ 246 ms
                                // with the defaults.
                                long jumpT = -boostSpeed * 1000 / rivalAccel * 5 / 6;
                                for (int i = 1; i >= 0; i--) {
                                    // i 1 tries a jump hit, only from level 2; i 0 a ground hit,
                                    // only while standing.
                                    if ((i == 1 || rivals[0][1] <= laneY) && (i == 0 || level >= 2)) {
                                        boolean ok = false;
                                        int dx = 0;
                                        for (int j = 0; j <= 10 && !ok; j++) {
                                            // Angles are multiples of 80.4 up to 723. Their order
                                            // depends on touchTotal, so shots vary between touches.
                                            // Only angles within level·67 + 160 of 402 are tried:
                                            // at level 0 that is 241 to 562.
                                            int angle = Math.abs(touchTotal * 7 + j) % 10 * 804 / 10;
                                            for (dx = level > 0 ? steerSpeed : 0; !ok && dx >= (level > 0 ? -steerSpeed : 0)
                                                    && Math.abs(angle - 402) <= level * 804 / 2 / 6 + 160;
                                                    dx = !ok ? dx - steerSpeed : dx) {
                                                // Velocity the ball would leave with: thrustPower
                                                // along angle plus the crab's speed dx.
                                                long xExit = (thrustPower * cosFixed(angle) >> 8) + dx;
                                                long yExit = thrustPower * sinFixed(angle) >> 8;
                                                int xGoal;
                                                // Below level 3, a shot going left aims at the
                                                // mirrored net, banking off the wall.
                                                if (xExit <= 0L && level < 3) {
                                                    xGoal = edgeMargin * 2 - 5000;
                                                } else {
                                                    xGoal = 5000;
                                                }
                                                if (xExit != 0L) {
                                                    int ang = angleOf(crabSpan * cosFixed(angle), crabHeight * sinFixed(angle));
                                                    // Height of the contact: ball and crab radii along
                                                    // the hit direction above the lane, plus jump height
                                                    // at jumpT for i 1 (roughly 680).
                                                    long yStart = (edgeMargin * sinFixed(angle) >> 8)
                                                            + (crabHeight / 2 * sinFixed(ang) >> 8)
                                                            + laneY
                                                            + i * (boostSpeed * jumpT / 1000L
                                                            + rivalAccel * jumpT / 1000L * jumpT / 1000L / 2L);
                                                    if (ballVy * ballVy - gravity * 2 * (ballY - yStart) >= 0L) {
                                                        cs = (-ballVy - longSqrt(ballVy * ballVy
                                                                - gravity * 2 * (ballY - yStart))) * 1000L / gravity;
                                                        long xHit = ballX + ballVx * cs / 1000L;
                                                        // A hit point beyond the left wall is reflected back
                                                        // into the court.
                                                        if (xHit < edgeMargin) {
                                                            xHit = edgeMargin * 2 - xHit;
                                                        }
                                                        long xBall = xHit - (edgeMargin * cosFixed(angle) >> 8);
                                                        int halfSpan = crabSpan / 2;
                                                        xLand = xBall - (cosFixed(ang) * halfSpan >> 8);
                                                        // Campaign error term: crab span ·10/12 scaled by
                                                        // saveData[7] and level, times a factor from -1 to 1
                                                        // taken from touchTotal.
                                                        if (gameMode == 0) {
                                                            xLand += (long) (crabSpan * 10 / 12
                                                                    * ((3 - saveData[7]) * 6 - level) / 3 / 6
                                                                    * (touchTotal * 8 % 21 - 10) / 10);
                                                        }
                                                        long dt2 = (xGoal - xLand) * 1000L / xExit;
                                                        long yLand = yExit * dt2 / 1000L + yStart;
                                                        long yArc = dt2 * (gravity * dt2 / 1000L) / 1000L / 2L + yLand;
                                                        // Up to level 3 any shot is accepted once the early
                                                        // check below passes. Higher levels also need the
                                                        // ball over the net with margin, the crab inside its
                                                        // half, and a future hit.
                                                        if (level <= 3
                                                                || yArc >= targetHeight + edgeMargin
                                                                && xLand > crabSpan / 2
                                                                && xLand < 5000 - crabSpan / 2
                                                                && cs >= 0L) {
                                                            long dt3 = (xGoal - edgeMargin - xLand) * 1000L / xExit;
                                                            long yEarly = yExit * dt3 / 1000L + yStart;
                                                            // The ball must already be above the net top
                                                            // edgeMargin before xGoal.
                                                            if (dt3 * (gravity * dt3 / 1000L) / 1000L / 2L + yEarly >= targetHeight) {
                                                                ok = true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // A failed search aims a quarter span to the left; the
                                        // crab's own run at dx up to the hit is subtracted.
                                        xLand = (!ok ? xLand - crabSpan / 4 : xLand) - dx * Math.min(cs - a, 500L) / 1000L;
                                        int mm = (int) (steerSpeed * a / 1000L);
                                        rivals[0][2] = 0;
                                        // Jumps only when the ball arrives within jumpT plus this
                                        // frame.
                                        if (ok && i == 1 && rivals[0][1] <= laneY && cs <= jumpT + a) {
                                            rivals[0][3] = boostSpeed;
                                        }
                                        // Full speed toward xLand, or the exact speed that reaches
                                        // it this frame.
                                        if (rivals[0][0] < xLand - mm) {
                                            rivals[0][2] = steerSpeed;
                                        } else if (rivals[0][0] > mm + xLand) {
                                            rivals[0][2] = -steerSpeed;
                                        } else if (a != 0L) {
                                            rivals[0][2] = (int) (1000L * (xLand - rivals[0][0]) / a);
                                        }
                                        // In the last 150 ms the crab moves at the speed the shot
                                        // was planned with.
                                        if (cs <= 150L) {
                                            rivals[0][2] = dx;
                                        }
                                        if (ok) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                effects:
                {
                    if (matchScreen != 4) {
                        simulateStep(delta, null);
                        long cs = delta;
                        if (effectB != null) {
                            // The hit effect advances one frame each time a 142 ms boundary
                            // passes, and ends after its last record.
                            if ((frameTime - cs) / 142L != frameTime / 142L) {
                                effectB[2]++;
                            }
                            if (effectB[2] * 6 >= effectDataB.length) {
                                effectB = null;
                            }
                        }
                        if (effectA == null) {
                            // A new animal may appear only on a frame that crosses a 15 s
                            // boundary.
                            if ((frameTime - cs) / 15000L == frameTime / 15000L) {
                                break effects;
                            }
                            if (levelData[0] <= 1) {
                                if (randomBelow(2) == 0) {
                                    animIds = new int[]{20, 21, 22};
                                    animFrames = new int[]{149, 157, 163};
                                } else {
                                    animIds = new int[]{23, 24};
                                    animFrames = new int[]{172, 180, 188};
                                }
                            } else {
                                animIds = new int[]{17, 18, 19};
                                animFrames = new int[]{130, 135, 140};
                            }
                            if ((effectDataA = loadResource(animIds[0])) == null || effectDataA.length == 0) {
                                break effects;
                            }
                            effectA = new int[4];
                            effectA[3] = 1 - randomBelow(2) * 2;
                            // It enters from x 0 moving right or from x 10000 moving left.
                            effectA[0] = effectA[3] > 0 ? 0 : 10000;
                            // Heights range from above the net plus a margin up to the height
                            // where the sprite would touch the top of the screen.
                            int top = (trackBottom + (effectDataA[5] & 0xFF)) * worldScale / trackWidth;
                            int bottom = targetHeight + edgeMargin
                                    + ((effectDataA[3] & 0xFF) + (effectDataA[5] & 0xFF)) * worldScale / trackWidth;
                            effectA[1] = randomBelow(top - bottom) + bottom;
                            effectA[2] = animFrames[0];
                        }
                        // Walking speed is 1000 units/s; fleeing is 6 or 3 times that at 28 frames
                        // per second instead of 7.
                        int dx = effectA[3] * 10000 / 10;
                        int fps = 7;
                        if (effectA[2] >= animFrames[1]) {
                            dx *= levelData[0] <= 1 ? 6 : 3;
                            fps = 28;
                        }
                        effectA[0] = (int) (effectA[0] + dx * cs / 1000L);
                        int firstFrame = effectA[2] >= animFrames[1] ? animFrames[1] : animFrames[0];
                        if ((frameTime - cs) / (1000 / fps) != frameTime / (1000 / fps)) {
                            // Cycles through the records of the current set, counted from its
                            // first frame.
                            effectA[2] = firstFrame + (effectA[2] - firstFrame + 1) % (effectDataA.length / 6);
                        }
                        if (effectA[2] < animFrames[1]) {
                            // Box shared by all frames (largest left and top offsets, smallest
                            // right and bottom edges); its centre, inflated by edgeMargin, is
                            // tested against the ball.
                            int dw = effectDataA[4] & 0xFF;
                            int dh = (effectDataA[4] & 0xFF) + (effectDataA[2] & 0xFF);
                            int xo = effectDataA[5] & 0xFF;
                            int yo = (effectDataA[3] & 0xFF) + (effectDataA[5] & 0xFF);
                            for (int i = 6; i < effectDataA.length; i += 6) {
                                dw = Math.max(dw, effectDataA[i + 4] & 0xFF);
                                dh = Math.min(dh, (effectDataA[i + 4] & 0xFF)
                                        + (effectDataA[i + 2] & 0xFF));
                                xo = Math.max(xo, effectDataA[i + 5] & 0xFF);
                                yo = Math.min(yo, (effectDataA[i + 5] & 0xFF)
                                        + (effectDataA[i + 3] & 0xFF));
                            }
                            long x1 = effectA[0]
                                    - effectA[3] * (dh + dw) * worldScale / trackWidth / 2 - ballX;
                            long y2 = effectA[1]
                                    - (yo + xo) * worldScale / trackWidth / 2 - ballY;
                            int rx = edgeMargin + (dh - dw) * worldScale / trackWidth / 2;
                            int ry = (yo - xo) * worldScale / trackWidth / 2 + edgeMargin;
                            // the ball hit the animal
                            if (x1 * x1 * ry * ry + y2 * y2 * rx * rx < ry * ((long) rx * rx * ry)) {
                                if (animIds.length > 2) {
                                    effectDataB = loadResource(animIds[2]);
                                    effectB = new int[5];
                                    effectB[4] = effectA[3];
                                    effectB[2] = 1;
                                    effectB[3] = animFrames[2] - 1;
                                    effectB[0] = effectA[0] * trackWidth / worldScale - effectA[3]
                                            * ((effectDataA[4] & 0xFF) - (effectDataB[4] & 0xFF));
                                    effectB[1] = trackBottom - effectA[1] * trackWidth / worldScale
                                            + (effectDataA[5] & 0xFF) - (effectDataB[5] & 0xFF);
                                }
                                playSound(levelData[0] <= 1 ? 10 : 9);
                                ++extraCount;
                                // The fleeing frame keeps the walking frame's relative position,
                                // e.g. with 130, 135 and 140 frame 132 becomes 135 + 2·5/5 = 137.
                                effectA[2] = animFrames[1] + (effectA[2] - animFrames[0])
                                        * (animFrames[2] - animFrames[1]) / (animFrames[1] - animFrames[0]);
                                effectDataA = loadResource(animIds[1]);
                            }
                        }
                        int screenX = effectA[0] * trackWidth / worldScale;
                        int i;
                        // The animal is removed once no frame record still reaches the visible
                        // track in its direction of travel.
                        for (i = 0; i < effectDataA.length / 6; i++) {
                            int w = effectDataA[i * 6 + 2] & 0xFF;
                            if ((effectDataA[i * 6 + 4] & 0xFF) + w
                                    >= (effectA[3] < 0 ? -screenX : screenX - imageWidth(levelData[0] + 104))) {
                                break;
                            }
                        }
                        if (i >= effectDataA.length / 6) {
                            effectA = null;
                        }
                    }
                }
                updateCamera();
                // Sends every 100 ms, or at once when needsSync is set. Side 0 on the waiting
                // screen sends only on needsSync, i.e. as the answer to side 1's start record.
                if (isOnline()
                        && matchScreen != 5
                        && (frameTime - lastSendTime >= 100L && (playerIndex != 0 || matchScreen != 4)
                        || needsSync)) {
                    lastSendTime = frameTime;
                    needsSync = false;
                    try {
                        ByteArrayOutputStream str = new ByteArrayOutputStream();
                        DataOutputStream data = new DataOutputStream(str);
                        // Start record: -1 and this player's crab look.
                        if (matchScreen == 4) {
                            data.writeLong(-1L);
                            data.writeInt(readSaveInt(1));
                        } else {
                            data.writeLong(frameTime);
                            data.writeLong(timeOffset);
                            int[] scores2 = new int[]{scores[0], scores[1]};
                            // A point this side's own scorer has just won is left out of the score
                            // sent.
                            if (pointDecided() && (momentum < 0 ? 1 : 0) == playerIndex) {
                                --scores2[playerIndex];
                            }
                            data.writeByte(scores2[0]);
                            data.writeByte(scores2[1]);
                            data.writeShort(ballX);
                            data.writeShort(ballY);
                            data.writeShort(ballVx);
                            data.writeShort(ballVy);
                            for (int i = 0; i < 4; i++) {
                                data.writeShort(rivals[playerIndex][i]);
                            }
                        }
                        BTLink.send(str.toByteArray());
                    } catch (Exception e) {
                        runAction(204);
                    }
                }
                // In demo mode, play ends when elapsed play time reaches the JAD time limit in
                // seconds.
                if (matchScreen == 0
                        && isDemo()
                        && GameLoop.readJadProperty("Glu-Demo-Time-Limit") != null
                        && elapsedTime >= Integer.parseInt(GameLoop.readJadProperty("Glu-Demo-Time-Limit")) * 1000) {
                    runAction(202);
                }
            }
        }
    }
}
