/*
 * Acts as the scene the game runs in. init enters the state that GameUtil.nextState names: state 5
 * gets the match object, and every other state gets the one menu screen, both built once and kept.
 * Each draw re-measures the render size, lets that object draw, and then paints the soft-key
 * labels on top. Key and touch callbacks only write GameUtil's shared input fields, so nothing
 * here calls the object for input.
 */
package com.norlelix.crabball_2;

import android.view.KeyEvent;

import app.render.Painter;

/**
 * The host screen: enters the pending state, runs and draws the current screen with its soft-key
 * labels, and turns keys and touches into the input fields that the screens read from GameUtil.
 */
public final class GameHost extends BaseGameLayer {

    /**
     * The object that init chose; draw forwards to it, so init must run before the first draw.
     */
    public static GameUtil current;

    public static boolean active;

    private static CrabBallScreen screen;

    private static CrabBallGame game;

    /**
     * Enters the state in nextState. State 5 is the match; state 13 ends the program the way
     * GameLoop ends it.
     */
    public static void init() {
        measure();
        if (screen == null) {
            screen = new CrabBallScreen();
            game = new CrabBallGame();
        }
        // The pending state is used once: nextState goes back to -1, and tick restarts at 0 for
        // the new state.
        GameUtil.state = GameUtil.nextState;
        GameUtil.nextState = -1;
        GameUtil.tick = 0;
        // Marks every cached image as old, so the previous state's images are the first to be
        // evicted.
        GameUtil.clearCacheKeys();
        // Returns before current changes, so the previous object stays current while the loop
        // quits.
        if (GameUtil.state == 13) {
            GameLoop.force_quit = true;
            return;
        }
        current = GameUtil.state == 5 ? game : screen;
        current.enter();
    }

    /**
     * The render size; softKeyTop ends the content above the soft-key strip.
     */
    private static void measure() {
        GameUtil.screenWidth = MainActivity.gameView.getRenderWidth();
        GameUtil.screenHeight = MainActivity.gameView.getRenderHeight();
        // Touches at or below softKeyTop are tested against the soft-key labels rather than passed
        // on as pointer input.
        GameUtil.softKeyTop = GameUtil.screenHeight - GameUtil.lineHeightOf(1) - 2;
    }

    public void pause() {
        GameLoop.force_pause = true;
        if (GameUtil.state == 5) {
            CrabBallGame.showMatchMenu();
        }
    }

    @Override
    public void draw(Painter painter) {
        measure();
        // The clip is reset every frame, so the current object always starts with the whole
        // screen.
        painter.replaceClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        current.draw(painter);
        painter.setColor(0xFFFFFF);
        // The labels are drawn after the current object so they stay on top. Index 0 goes at the
        // left (x = 2) and index 1 at the right (screenWidth - 2), both on the bottom row, and a
        // null label is skipped.
        for (int i = 0; i < 2; i++) {
            String label = GameUtil.stringAt(GameUtil.softKeys[i]);
            if (label != null) {
                GameUtil.drawString(painter, label, i == 0 ? 2 : GameUtil.screenWidth - 2, GameUtil.screenHeight - 1, i == 0 ? 36 : 40, 1);
            }
        }
    }

    /**
     * The game's code of a touch on a shown soft-key label (KEYCODE_DPAD_CENTER left, -7 right), or 0.
     */
    private static int softKeyAt(int x, int y) {
        for (int i = 0; i < 2; i++) {
            String label = GameUtil.stringAt(GameUtil.softKeys[i]);
            // Each hit zone is the label's width plus 8, measured from its own edge. With a
            // 40-pixel label on a 480-wide screen, the left zone is x < 48 and the right zone is x
            // >= 432. A missing label gets width 0, which no on-screen touch can hit. The left
            // label is tried first.
            int width = label == null ? 0 : GameUtil.measureText(label, 1) + 8;
            if (y >= GameUtil.softKeyTop && (i == 0 ? x < width : x >= GameUtil.screenWidth - width)) {
                return i == 0 ? KeyEvent.KEYCODE_DPAD_CENTER : -7;
            }
        }
        return 0;
    }

    /** Keypad digits become directions and select, as a phone keypad's do. */
    private static int gameKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_2:
                return KeyEvent.KEYCODE_DPAD_UP;
            case KeyEvent.KEYCODE_8:
                return KeyEvent.KEYCODE_DPAD_DOWN;
            case KeyEvent.KEYCODE_4:
                return KeyEvent.KEYCODE_DPAD_LEFT;
            case KeyEvent.KEYCODE_6:
                return KeyEvent.KEYCODE_DPAD_RIGHT;
            case KeyEvent.KEYCODE_5:
                return KeyEvent.KEYCODE_DPAD_CENTER;
            default:
                return keyCode;
        }
    }

    /**
     * A key turns the pointer mode (GameUtil.pointerMode) off: menus keep a focused row and show
     * "Select". A touch turns it back on.
     */
    @Override
    public void onKeyDown(int keyCode) {
        GameUtil.pointerMode = false;
        GameUtil.keyPressed = GameUtil.keyHeld = gameKey(keyCode);
    }

    @Override
    public void onKeyUp(int keyCode) {
        // The codes are compared after mapping, so releasing 2 clears a held DPAD_UP. Releasing
        // some other key leaves keyHeld as it is.
        if (GameUtil.keyHeld == gameKey(keyCode)) {
            GameUtil.keyHeld = 0;
        }
    }

    @Override
    public void onPointerDown(int x, int y) {
        GameUtil.pointerMode = true;
        int key = softKeyAt(x, y);
        // A soft-key touch only becomes a key press. pointerDown stays false, so its later moves
        // and lift are ignored.
        if (key != 0) {
            GameUtil.keyPressed = key;
            return;
        }
        // lastPointerX and lastPointerY keep the point where the press began; moves change only
        // pointerX and pointerY.
        GameUtil.pointerX = GameUtil.lastPointerX = x;
        GameUtil.pointerY = GameUtil.lastPointerY = y;
        GameUtil.pointerPressed = true;
        GameUtil.pointerDown = true;
    }

    @Override
    public void onPointerMove(int x, int y) {
        if (GameUtil.pointerDown) {
            GameUtil.pointerX = x;
            GameUtil.pointerY = y;
        }
    }

    @Override
    public void onPointerUp(int x, int y) {
        if (GameUtil.pointerDown) {
            onPointerMove(x, y);
            GameUtil.pointerDown = false;
            GameUtil.pointerReleased = true;
        }
    }
}
