package com.norlelix.crabball_2;

import android.view.KeyEvent;

import app.render.Painter;

/**
 * The host screen: enters the pending state, runs and draws the current screen with its soft-key
 * labels, and turns keys and touches into the input fields that the screens read from GameUtil.
 */
public final class GameHost extends BaseGameLayer {

    public static GameUtil current;

    public static boolean active;

    private static CrabBallScreen screen;

    private static CrabBallGame game;

    /**
     * Enters the state in localeIndex. State 5 is the match; state 13 ends the program the way
     * GameLoop ends it.
     */
    public static void init() {
        measure();
        if (screen == null) {
            screen = new CrabBallScreen();
            game = new CrabBallGame();
        }
        GameUtil.frameCounter = GameUtil.localeIndex;
        GameUtil.localeIndex = -1;
        GameUtil.tick = 0;
        GameUtil.clearCacheKeys();
        if (GameUtil.frameCounter == 13) {
            GameLoop.force_quit = true;
            return;
        }
        current = GameUtil.frameCounter == 5 ? game : screen;
        current.update();
    }

    /**
     * The render size; soundMode ends the content above the soft-key strip.
     */
    private static void measure() {
        GameUtil.screenWidth = MainActivity.gameView.getRenderWidth();
        GameUtil.bottomMargin = MainActivity.gameView.getRenderHeight();
        GameUtil.soundMode = GameUtil.bottomMargin - GameUtil.lineHeightOf(1) - 2;
    }

    public void pause() {
        GameLoop.force_pause = true;
        if (GameUtil.frameCounter == 5) {
            CrabBallGame.showStartMenu();
        }
    }

    @Override
    public void draw(Painter painter) {
        measure();
        painter.replaceClip(0, 0, GameUtil.screenWidth, GameUtil.bottomMargin);
        current.draw(painter);
        painter.setColor(0xFFFFFF);
        for (int i = 0; i < 2; i++) {
            String label = GameUtil.stringAt(GameUtil.cursorPos[i]);
            if (label != null) {
                GameUtil.drawString(painter, label, i == 0 ? 2 : GameUtil.screenWidth - 2, GameUtil.bottomMargin - 1, i == 0 ? 36 : 40, 1);
            }
        }
    }

    /**
     * The game's code of a touch on a shown soft-key label (23 left, -7 right), or 0.
     */
    private static int softKeyAt(int x, int y) {
        for (int i = 0; i < 2; i++) {
            String label = GameUtil.stringAt(GameUtil.cursorPos[i]);
            int width = label == null ? 0 : GameUtil.measureText(label, 1) + 8;
            if (y >= GameUtil.soundMode && (i == 0 ? x < width : x >= GameUtil.screenWidth - width)) {
                return i == 0 ? 23 : -7;
            }
        }
        return 0;
    }

    /** Keypad digits become directions and select, as a phone keypad's do. */
    private static int gameKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_2:
                return 19;
            case KeyEvent.KEYCODE_8:
                return 20;
            case KeyEvent.KEYCODE_4:
                return 21;
            case KeyEvent.KEYCODE_6:
                return 22;
            case KeyEvent.KEYCODE_5:
                return 23;
            default:
                return keyCode;
        }
    }

    /**
     * A key turns the pointer mode (GameUtil.enabled) off: menus keep a focused row and show
     * "Select". A touch turns it back on.
     */
    @Override
    public void onKeyDown(int keyCode) {
        GameUtil.enabled = false;
        GameUtil.pauseCount = GameUtil.volumeLevel = gameKey(keyCode);
    }

    @Override
    public void onKeyUp(int keyCode) {
        if (GameUtil.volumeLevel == gameKey(keyCode)) {
            GameUtil.volumeLevel = 0;
        }
    }

    @Override
    public void onPointerDown(int x, int y) {
        GameUtil.enabled = true;
        int key = softKeyAt(x, y);
        if (key != 0) {
            GameUtil.pauseCount = key;
            return;
        }
        GameUtil.selectedItem = GameUtil.retryCount = x;
        GameUtil.levelIndex = GameUtil.playerLives = y;
        GameUtil.gameOver = true;
        GameUtil.isRunning = true;
    }

    @Override
    public void onPointerMove(int x, int y) {
        if (GameUtil.isRunning) {
            GameUtil.selectedItem = x;
            GameUtil.levelIndex = y;
        }
    }

    @Override
    public void onPointerUp(int x, int y) {
        if (GameUtil.isRunning) {
            onPointerMove(x, y);
            GameUtil.isRunning = false;
            GameUtil.showHelp = true;
        }
    }
}
