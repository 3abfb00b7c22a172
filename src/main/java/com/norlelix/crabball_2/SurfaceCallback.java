/*
 * Starts the game once the drawing surface first reports its size: the first surfaceChanged
 * creates the GameLoop, which loads assets, and calls onResume to start its thread.
 */
package com.norlelix.crabball_2;

import android.view.SurfaceHolder;

import app.assets.GameException;

final class SurfaceCallback implements SurfaceHolder.Callback {
    private MainActivity activity;

    SurfaceCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Later size changes find the engine already set and do nothing; surface creation and
        // destruction are ignored.
        if (MainActivity.engine == null) {
            MainActivity.engine = new GameLoop();
            try {
                MainActivity.engine.onResume();
            } catch (GameException e) {
                e.printStackTrace();
            }
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceCreated(SurfaceHolder holder) {
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceDestroyed(SurfaceHolder holder) {
    }
}
