/*
 * SurfaceView that draws the current scene at one of four fixed resolutions and maps input into
 * that resolution. The render width is the table width closest to the view width. The render
 * height keeps the view's aspect ratio, capped by the table height. When the render size differs
 * from the view size, the scene paints into an off-screen bitmap that is then stretched onto the
 * surface. Touches are scaled into render coordinates, keys are forwarded with repeats dropped,
 * and trackball motion becomes numeric-keypad presses, all sent to SceneHolder.scene and skipped
 * while it is null.
 */
package com.norlelix.crabball_2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import app.render.Painter;
import app.render.SceneHolder;

public final class GameView extends SurfaceView implements View.OnKeyListener {

    private MainActivity activity;

    private Bitmap bufferBitmap;

    private Canvas bufferCanvas;

    /**
     * Render sizes as {width, height}, with widths ascending; pickSizeIndex depends on that order
     * to find the closest width.
     */
    private int[][] sizeTable = new int[][]{{320, 240}, {480, 360}, {800, 600}, {854, 640}};

    /**
     * Walks down from the widest entry while the next narrower entry is closer to the view width,
     * and a tie keeps the wider one. A 600-wide view gives index 1 (480), a 640-wide view gives
     * index 2 (800), and a 1280-wide view gives index 3 (854).
     */
    private int pickSizeIndex() {
        int i = 0;
        if (sizeTable != null) {
            int neededWidth = getWidth();
            i = sizeTable.length - 1;

            while (i > 0 && Math.abs(neededWidth - sizeTable[i][0]) > Math
                    .abs(neededWidth - sizeTable[i - 1][0]))
                i--;
        }
        return i;
    }

    public GameView(MainActivity activity, Context context) {
        super(context);

        this.activity = activity;

        setOnKeyListener(this);
    }

    public final int getRenderWidth() {
        if (sizeTable == null) return getWidth();
        return sizeTable[pickSizeIndex()][0];
    }

    /**
     * The table width times the view's height-to-width ratio, capped at the table height. A
     * 1280x720 view picks 854, and 854*720/1280 = 480, so the render size is 854x480. Math.max(1,
     * ...) avoids dividing by zero before layout.
     */
    public final int getRenderHeight() {
        if (sizeTable == null) return getHeight();

        int i = pickSizeIndex();

        return Math.min(sizeTable[i][1], sizeTable[i][0] * getHeight() / Math.max(1, getWidth()));
    }

    /**
     * Locks the whole surface, draws one frame and posts it. Errors while drawing are swallowed,
     * and the canvas is still posted if it was locked.
     */
    public final void redraw() {
        Canvas canvas = null;

        try {
            canvas = getHolder().lockCanvas(null);

            onDraw(canvas);
        } catch (Throwable error) {}

        if (canvas != null) getHolder().unlockCanvasAndPost(canvas);
    }

    private Painter painter;

    @Override
    protected final void onDraw(Canvas canvas) {
        int renderWidth = getRenderWidth();
        int renderHeight = getRenderHeight();

        // The buffer is kept between frames and rebuilt only when the render size changes. When
        // the render size equals the view size, the scene draws straight onto the surface canvas.
        if (renderWidth != getWidth() || renderHeight != getHeight()) {
            if (bufferBitmap == null || bufferBitmap.getWidth() != renderWidth
                    || bufferBitmap.getHeight() != renderHeight) {
                bufferBitmap = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);

                bufferCanvas = new Canvas(bufferBitmap);
            }
        } else
            bufferCanvas = null;

        // One Painter is reused and only its canvas is swapped each frame, so its paint settings
        // carry over between frames.
        try {
            if (painter == null)
                painter = new Painter(bufferCanvas != null ? bufferCanvas : canvas);
            else
                painter.canvas = bufferCanvas != null ? bufferCanvas : canvas;

            if (SceneHolder.scene != null) SceneHolder.scene.draw(painter);

            // Stretches the buffer over the whole view with the painter's filtered paint; an
            // 854x480 render on a 1280x720 view is scaled by 1.5 on each axis.
            if (bufferCanvas != null)
                canvas.drawBitmap(bufferBitmap, new Rect(0, 0, renderWidth, renderHeight), new Rect(0, 0, getWidth(),
                        getHeight()), painter.paint);
        } catch (Exception exc) {}
    }

    /**
     * Returns false, so the key event still goes on to normal handling after the scene sees it.
     */
    @Override
    public final boolean onKey(View view, int code, KeyEvent event) {
        if (view == this && SceneHolder.scene != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) SceneHolder.scene.onKeyDown(code);
            } else if (event.getAction() == KeyEvent.ACTION_UP) SceneHolder.scene.onKeyUp(code);
        }

        return false;
    }

    /**
     * Each coordinate is multiplied by the render size and divided by the view size: on a 1280x720
     * view rendering 854x480, a touch at (640,360) reaches the scene as (427,240). Returning true
     * keeps the later move and up events coming.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (SceneHolder.scene != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int x = ((int) event.getX()) * getRenderWidth() / Math.max(1, getWidth());
                    int y = ((int) event.getY()) * getRenderHeight() / Math.max(1, getHeight());

                    SceneHolder.scene.onPointerDown(x, y);

                    break;

                case MotionEvent.ACTION_UP:
                    SceneHolder.scene.onPointerUp(((int) event.getX()) * getRenderWidth() / Math.max(1, getWidth()),
                            ((int) event.getY()) * getRenderHeight() / Math.max(1, getHeight()));

                    break;

                case MotionEvent.ACTION_MOVE:
                    SceneHolder.scene.onPointerMove(((int) event.getX()) * getRenderWidth() / Math.max(1, getWidth()),
                            ((int) event.getY()) * getRenderHeight() / Math.max(1, getHeight()));
                    break;
            }
        }

        return true;
    }

    /**
     * Trackball motion added up since the last emitted direction; each axis is reset when it fires
     * a key, and a step against its sign clears it.
     */
    private float trackX, trackY;

    /**
     * Releasing the trackball sends a press and release of KEYCODE_5. Motion is mapped to keypad
     * keys: 2 and 8 for vertical, 4 and 6 for horizontal, and 1, 3, 7 and 9 for diagonals.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (SceneHolder.scene != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    trackX = trackY = 0f;
                    break;

                case MotionEvent.ACTION_UP:

                    trackX = trackY = 0f;

                    SceneHolder.scene.onKeyDown(KeyEvent.KEYCODE_5);
                    SceneHolder.scene.onKeyUp(KeyEvent.KEYCODE_5);
                    break;

                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX();
                    float dy = event.getY();

                    trackX += dx;
                    trackY += dy;

                    int keyX = 0, keyY = 0;

                    // An axis fires once its total reaches 1 in the direction of motion, and the
                    // other axis is then rounded from its own total. With trackX at 0.6 and a move
                    // of (0.2, 1.0), trackY reaches 1.0, so keyY is 1 and keyX is round(0.8) = 1.
                    // The horizontal check leaves keyX at 1, which gives KEYCODE_9.
                    if (dy > 0) {
                        if (trackY >= 1) {
                            keyY = 1;
                            keyX = Math.round(trackX);
                        }
                        if (trackY < 0) trackY = 0;
                    } else if (dy < 0) {
                        if (trackY <= -1) {
                            keyY = -1;
                            keyX = Math.round(trackX);
                        }
                        if (trackY > 0) trackY = 0;
                    }

                    if (dx > 0) {
                        if (trackX >= 1) {
                            keyX = 1;
                            keyY = Math.round(trackY);
                        }
                        if (trackX < 0) trackX = 0;
                    } else if (dx < 0) {
                        if (trackX <= -1) {
                            keyX = -1;
                            keyY = Math.round(trackY);
                        }
                        if (trackX > 0) trackX = 0;
                    }

                    // Every move first sends a KEYCODE_5 release, whether or not a direction
                    // follows.
                    SceneHolder.scene.onKeyUp(KeyEvent.KEYCODE_5);

                    int key;

                    // Only an axis that produced a key is reset; the other axis keeps its total.
                    if (keyY != 0) trackY = 0;
                    if (keyX != 0) {
                        trackX = 0;

                        if (keyX == +1)
                            if (keyY == +1)
                                key = KeyEvent.KEYCODE_9;
                            else if (keyY == -1) key = KeyEvent.KEYCODE_3;
                            else key = KeyEvent.KEYCODE_6;
                        else if (keyY == +1)
                            key = KeyEvent.KEYCODE_7;
                        else if (keyY == -1)
                            key = KeyEvent.KEYCODE_1;
                        else
                            key = KeyEvent.KEYCODE_4;
                    } else if (keyY == +1)
                        key = KeyEvent.KEYCODE_8;
                    else if (keyY == -1) key = KeyEvent.KEYCODE_2;
                    else
                        // no direction reached yet: no key press
                        break;

                    // A direction is sent as a press and release, as a click is.
                    SceneHolder.scene.onKeyDown(key);
                    SceneHolder.scene.onKeyUp(key);

                    break;

                // A cancelled gesture clears both totals and releases KEYCODE_5.
                case MotionEvent.ACTION_CANCEL:

                    trackX = trackY = 0f;

                    SceneHolder.scene.onKeyUp(KeyEvent.KEYCODE_5);

                    break;
            }
        }

        return true;
    }
}
