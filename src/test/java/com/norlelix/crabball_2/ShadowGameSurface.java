/*
 * Stands in for the surface behind every SurfaceView so a test can see what the game drew. The
 * game thread calls lockCanvas, gets a TextCanvas over a bitmap the size of the view, draws, and
 * posts. Posting copies the bitmap into screen and keeps the text lines that canvas read from
 * glyph draws. The test thread reads screen, text and where, which are synchronized with posting
 * and so always see one whole frame. While stepping is set, the stepping flag, parks and the go
 * semaphore hold the game thread before each frame until the test releases it.
 */
package com.norlelix.crabball_2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The surface that Android gives a SurfaceView: lockCanvas draws into a bitmap of the view's
 * size, and each posted frame is kept as the screen, with the text that GameUtil.drawString wrote
 * on it, read back from where each glyph was cut out of its font image.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurface extends ShadowSurfaceView {

    /**
     * The real view, read only for its current width and height.
     */
    @RealObject
    private SurfaceView view;

    /**
     * A single holder per view, handed to both the game (getHolder) and the tests
     * (getFakeSurfaceHolder), so both see the same frames.
     */
    private final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public Holder getFakeSurfaceHolder() {
        return holder;
    }

    public final class Holder extends FakeSurfaceHolder {

        /**
         * Kept across frames while the view's size holds, so pixels a frame does not redraw stay
         * from the frame before.
         */
        private Bitmap drawing;

        /**
         * A separate copy, so a frame the game is still drawing is never what readers get.
         */
        private Bitmap screen;

        private java.util.List<TextCanvas.Line> lines = new java.util.ArrayList<>();

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        /** While set, the game thread waits here, before each frame, for a step. */
        volatile boolean stepping;

        /**
         * Each wait begun adds one. Only the game thread writes it, so the plain increment loses
         * no counts.
         */
        volatile int parks;

        /**
         * Starts with no permits, so each release lets exactly one waiting frame through.
         */
        final java.util.concurrent.Semaphore go = new java.util.concurrent.Semaphore(0);

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The wait comes before any drawing, so a held thread has nothing half drawn.
            if (stepping) {
                parks++;
                go.acquireUninterruptibly();
            }
            // New on the first frame and after a resize. A view of width or height 0 makes
            // createBitmap throw.
            if (drawing == null || drawing.getWidth() != view.getWidth() || drawing.getHeight() != view.getHeight()) {
                drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // A fresh canvas per frame starts with no lines and reads the glyph tables again.
            return new TextCanvas(drawing);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            // Immutable copy: later drawing into drawing cannot change it.
            screen = drawing.copy(Bitmap.Config.ARGB_8888, false);
            // Only a canvas from lockCanvas can be posted; any other kind throws
            // ClassCastException here.
            lines = ((TextCanvas) canvas).lines;
        }

        /** The last posted frame, or null before the first. */
        public synchronized Bitmap screen() {
            return screen;
        }

        /** The strings on the last posted frame, one a line, in the order they were drawn. */
        public synchronized String text() {
            // Lines "Nein" then "Ja" give "Nein\nJa\n", which is what the tests match with
            // contains.
            StringBuilder text = new StringBuilder();
            for (TextCanvas.Line line : lines) text.append(line.text).append('\n');
            return text.toString();
        }

        /** The centre of the first string on the last posted frame that reads label, or null. */
        public synchronized int[] where(String label) {
            for (TextCanvas.Line line : lines) {
                // Only the first match counts. The x is midway across the line, and the y is 5
                // below its top, e.g. left 100, right 140, top 60 gives {120, 65}.
                if (line.text.toString().equals(label)) return new int[] {(line.left + line.right) / 2, line.top + 5};
            }
            return null;
        }
    }

    /**
     * drawString clips to a glyph's cell (replaceClip) and then draws the font image so that the
     * glyph's packed position lands in it: the offset between the two names the glyph. Font images
     * are the only pictures 256 pixels wide.
     */
    static final class TextCanvas extends Canvas {

        /**
         * Glyphs that share a clip top and whose cells touch. left and top come from the first
         * glyph, and right from the last.
         */
        static final class Line {
            final StringBuilder text = new StringBuilder();
            int left, top, right;
        }

        final java.util.List<Line> lines = new java.util.ArrayList<>();

        /**
         * Only a REPLACE clip sets these, so a glyph is matched against the cell last replaced.
         */
        private float clipLeft, clipTop, clipRight;

        /** GameUtil's glyph tables, read once a frame. */
        private final int[][] charX = (int[][]) GameDriver.get(GameUtil.class, "charX");

        private final int[][] charY = (int[][]) GameDriver.get(GameUtil.class, "charY");

        private final int[][] advances = (int[][]) GameDriver.get(GameUtil.class, "charAdvances");

        TextCanvas(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public boolean clipRect(float left, float top, float right, float bottom, Region.Op op) {
            if (op == Region.Op.REPLACE) {
                clipLeft = left;
                clipTop = top;
                clipRight = right;
            }
            // The clip still goes to the real canvas, so the pixels are cut exactly as on a
            // device.
            return super.clipRect(left, top, right, bottom, op);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            // Clip (40,10) to 48 with the image drawn at (-88,-22) gives x 128, y 32, advance 8.
            // Casts cut fractions toward zero.
            char c = glyph(bitmap, (int) (clipLeft - left), (int) (clipTop - top), (int) (clipRight - clipLeft));
            // 0 means no match, so a char 0 glyph is never recorded.
            if (c != 0) {
                Line line = lines.isEmpty() ? null : lines.get(lines.size() - 1);
                // Same line if the top matches and the gap from the last right is at most 2. Right
                // 48 then left 50 joins it; left 51 starts a new line.
                if (line == null || clipTop != line.top || Math.abs(clipLeft - line.right) > 2) {
                    lines.add(line = new Line());
                    line.left = (int) clipLeft;
                    line.top = (int) clipTop;
                }
                line.text.append(c);
                line.right = (int) clipRight;
            }
            // Every draw still reaches the bitmap, text or not.
            super.drawBitmap(bitmap, left, top, paint);
        }

        private char glyph(Bitmap bitmap, int x, int y, int advance) {
            // Images not 256 wide skip the search. Fonts are tried in order, so if two fonts share
            // a cell, the lower font's char wins.
            for (int font = 0; font < 4 && bitmap.getWidth() == 256; font++) {
                for (int c = 0; c < 256; c++) {
                    if (charX[font][c] == x && charY[font][c] == y && advances[font][c] == advance) return (char) c;
                }
            }
            return 0;
        }
    }
}
