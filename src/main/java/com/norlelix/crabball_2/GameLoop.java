/*
 * Drives the game on its own thread. The constructor loads assets and sets up the shared GameHost,
 * and the first onResume installs it in SceneHolder and starts run. onDestroy sets force_quit, so
 * the loop ends, saves and finishes the activity. Each frame updates the current scene, clears
 * one-frame input, applies a pending state change, prunes sounds and redraws, all through static
 * fields shared with GameUtil, GameHost and MainActivity.
 */
package com.norlelix.crabball_2;

import app.assets.GameLifecycle;
import app.render.SceneHolder;

public final class GameLoop extends GameLifecycle implements Runnable {
    private static GameLoop instance;
    public static int target_FPS;
    public static GameHost host;
    /**
     * Volatile because onDestroy sets it on a different thread from the loop that reads it.
     */
    public static volatile boolean force_quit;
    public static boolean force_pause;
    private static boolean started;

    public GameLoop() {
        instance = this;
        force_quit = false;
        force_pause = false;
        started = false;
        host = new GameHost();
        GameUtil.nextState = 44;
        GameUtil.loadAssets();
        GameHost.init();
    }

    @Override // app.assets.GameLifecycle
    public final void onResume() {
        // started keeps a repeated onResume from launching a second loop thread.
        if (!started) {
            started = true;
            SceneHolder.clear();
            SceneHolder.setScene(host);
            SceneHolder.clear();
            GameHost.active = true;
            SceneHolder.setScene(host);
            new Thread(this).start();
        }
        if (GameHost.active) {
            force_pause = false;
        }
    }

    @Override // app.assets.GameLifecycle
    public final void onPause() {
        if (GameHost.active) {
            host.pause();
        }
    }

    @Override // app.assets.GameLifecycle
    public final void onDestroy() {
        if (CrabBallScreen.hasBluetooth()) {
            BTLink.close();
        }
        force_quit = true;
    }

    @Override // java.lang.Runnable
    public final void run() {
        target_FPS = 120;
        long frame_start = System.currentTimeMillis();
        while (!force_quit) {
            try {
                GameUtil.tick++;
                GameUtil.clock++;
                // State 5 is updated even while paused or inactive; the redraw below has no such
                // exception.
                if ((!force_pause && GameHost.active) || GameUtil.state == 5) {
                    GameHost.current.update();
                }
                // Press and release flags last one frame, so they are cleared only after the
                // update that may read them.
                GameUtil.keyPressed = 0;
                GameUtil.pointerPressed = false;
                GameUtil.pointerReleased = false;
                GameUtil.lastPointerY = GameUtil.pointerY;
                GameUtil.lastPointerX = GameUtil.pointerX;
                if (GameUtil.nextState >= 0) {
                    GameHost.init();
                }
                GameUtil.pruneSounds();
                if (!force_pause && GameHost.active) {
                    MainActivity.gameView.redraw();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Waits until 1000 / target_FPS ms have passed since the frame started: 8 ms at 120
            // after integer division. The > 0 check avoids dividing by zero.
            if (!force_quit && target_FPS > 0) {
                // busy-wait for the rest of the frame; stops if the clock goes backwards
                while (frame_start <= System.currentTimeMillis() && frame_start + (1000 / target_FPS) > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
            frame_start = System.currentTimeMillis();
            Thread.yield();
            try {
                Thread.sleep(10L);
            } catch (Exception e2) {
            }
        }
        GameUtil.persistSave();
        MainActivity.instance.finish();
    }
}
