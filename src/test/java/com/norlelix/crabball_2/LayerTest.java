/*
 * Checks pieces of the layer one at a time from the test thread. It covers how text is measured
 * and wrapped, how raw image resources become PNG bytes and sprites, how the image cache evicts,
 * fixed-point sine, angle and roots, how GameView sizes itself and maps input, and the record
 * store, asset lookup and painter. Private statics are reached through GameDriver's get, set and
 * call. Tests that depend on GameUtil state set it themselves first, such as textColor,
 * imageCache, tick or imageBase, since those statics carry over between tests.
 */
package com.norlelix.crabball_2;

import static com.norlelix.crabball_2.GameDriver.call;
import static com.norlelix.crabball_2.GameDriver.get;
import static com.norlelix.crabball_2.GameDriver.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.assets.GameLifecycle;
import app.render.Painter;
import app.render.SceneHolder;
import app.render.Sprite;
import app.storage.NotFoundException;
import app.storage.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.zip.CRC32;

/** The rules of the phone-game layer and of GameUtil's helpers, on the game's own assets; no game thread runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerTest {

    @Before
    public void start() {
        // Each test gets a new activity, which sets MainActivity.gameView and
        // MainActivity.instance, and a new GameLoop.
        Robolectric.buildActivity(MainActivity.class).setup();
        new GameLoop();
    }

    private static int advance(int font, char c) {
        // One advance per character for each font, indexed by the char itself.
        return ((int[][]) get(GameUtil.class, "charAdvances"))[font][c];
    }

    @Test
    public void textIsMeasuredWithLetterSpacingAndWrappedAtSpacesBreakCharsOrTheWidth() {
        // In font 0 two letters add one 2-pixel gap, while font 1 adds none. Font 6 measures like
        // font 0, and the snowman adds only the gap.
        assertEquals(advance(0, 'A') + advance(0, 'B') + 2, GameUtil.measureText("AB", 0));
        assertEquals(advance(1, 'A') + advance(1, 'B'), GameUtil.measureText("AB", 1));
        assertEquals(GameUtil.measureText("AB", 0), GameUtil.measureText("AB", 6));
        assertEquals(advance(0, 'A') + 2, GameUtil.measureText("A\u2603", 0));
        assertEquals(0, GameUtil.measureText("", 0));

        // the space after a word counts
        int width = GameUtil.measureText("one two ", 0);
        // At exactly that width "one two" still fits on the first line and "three" moves on. The
        // space at the break appears on neither line.
        assertArrayEquals(new String[] {"one two", "three"}, CrabBallScreen.wrapText("one two three", width, 0));
        // \n forces a break even with room to spare, and a trailing \r is dropped.
        assertArrayEquals(new String[] {"one", "two three"}, CrabBallScreen.wrapText("one\ntwo three\r", 500, 0));
        width = GameUtil.measureText("crab-ba", 0);
        // A hyphen is a break point that stays at the end of its line.
        assertArrayEquals(new String[] {"crab-", "ball"}, CrabBallScreen.wrapText("crab-ball", width, 0));
        width = GameUtil.measureText("crabba", 0);
        // With no break point the word is cut by width alone. The test only asks that the pieces
        // rejoin to the whole and that each fits.
        String[] lines = CrabBallScreen.wrapText("crabballcrab", width, 0);
        assertEquals("crabballcrab", String.join("", lines));
        for (String line : lines) assertTrue(GameUtil.measureText(line, 0) <= width);
        // Empty text gives null, not an empty array.
        assertNull(CrabBallScreen.wrapText("", 100, 0));
    }

    /** The chunks of a PNG file, each checked against its CRC: type, then data. */
    private static java.util.Map<String, byte[]> chunks(byte[] png) throws Exception {
        // Each chunk is a length, a four-byte type, the data, and then a CRC-32 over type and
        // data, as the PNG standard lays out. A mismatch fails with the chunk's type as its
        // message.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png));
        byte[] signature = new byte[8];
        in.readFully(signature);
        assertArrayEquals(new byte[] {-119, 'P', 'N', 'G', 13, 10, 26, 10}, signature);
        java.util.Map<String, byte[]> chunks = new java.util.LinkedHashMap<>();
        while (in.available() > 0) {
            byte[] data = new byte[in.readInt()];
            byte[] type = new byte[4];
            in.readFully(type);
            in.readFully(data);
            CRC32 crc = new CRC32();
            crc.update(type);
            crc.update(data);
            assertEquals(new String(type), (int) crc.getValue(), in.readInt());
            chunks.put(new String(type), data);
        }
        return chunks;
    }

    @Test
    public void rawImagesBecomePngsWithTheirPaletteAndTransparency() throws Exception {
        set(GameUtil.class, "textColor", 0x123456);
        // As the assertions read the raw resource: bytes 1 to 2 are the width, bytes 3 to 4 the
        // height (both big-endian), byte 5 the colour count, and from byte 6 each colour takes
        // four bytes, the first being its alpha.
        byte[] raw = GameUtil.loadResource(60);
        java.util.Map<String, byte[]> chunks = chunks((byte[]) call(GameUtil.class, "loadImageBytes", 60));
        assertArrayEquals(new String[] {"IHDR", "PLTE", "tRNS", "IDAT", "IEND"}, chunks.keySet().toArray());
        DataInputStream header = new DataInputStream(new ByteArrayInputStream(chunks.get("IHDR")));
        assertEquals((raw[1] & 0xFF) << 8 | raw[2] & 0xFF, header.readInt());
        assertEquals((raw[3] & 0xFF) << 8 | raw[4] & 0xFF, header.readInt());
        // Bit depth 8 and colour type 3, which is a palette image in PNG terms.
        assertEquals(8, header.readByte());
        assertEquals(3, header.readByte());
        int colors = raw[5] & 0xFF;
        assertEquals(colors * 3, chunks.get("PLTE").length);
        for (int i = 0; i < colors; i++) {
            assertEquals(raw[6 + i * 4], chunks.get("tRNS")[i]);
            int rgb = (chunks.get("PLTE")[i * 3] & 0xFF) << 16 | (chunks.get("PLTE")[i * 3 + 1] & 0xFF) << 8 | chunks.get("PLTE")[i * 3 + 2] & 0xFF;
            // Each colour with non-zero alpha comes out as textColor and each fully transparent
            // one as black, so these images follow the current text colour.
            assertEquals(raw[6 + i * 4] == 0 ? 0 : 0x123456, rgb);
        }

        // the crab's parts take their palette from the crab's colour
        GameUtil.imageBase = 3;
        // With imageBase 3 the test expects image 189 to take its colours from resource 30, whose
        // entries are four bytes each; the PLTE keeps three bytes of each entry.
        byte[] palette = GameUtil.loadResource(27 + 3);
        chunks = chunks((byte[]) call(GameUtil.class, "loadImageBytes", 189));
        // IHDR byte 3 is the width's low byte, which must equal spriteTable[2].
        assertEquals(CrabBallGame.spriteTable[2], chunks.get("IHDR")[3]);
        assertEquals(palette.length / 4 * 3, chunks.get("PLTE").length);
        assertEquals(palette[4 + 1], chunks.get("PLTE")[3]);
        Bitmap part = GameUtil.getImage(189).bitmap;
        assertEquals(0, part.getPixel(0, 0) >>> 24);
        int centre = part.getPixel(part.getWidth() / 2, part.getHeight() / 2);
        // The sprite's corner is transparent and its centre opaque, in the palette's second colour
        // from bytes 5 to 7.
        assertEquals(0xFF000000 | (palette[5] & 0xFF) << 16 | (palette[6] & 0xFF) << 8 | palette[7] & 0xFF, centre);
    }

    @Test
    public void imageCacheKeepsVariantsAndEvictsTheLeastRecentlyUsedWhenFull() {
        set(GameUtil.class, "imageCache", null);
        set(GameUtil.class, "textColor", 0xFFFFFF);
        // Images are keyed by resource and text colour, so the same id drawn in red is a new
        // Sprite, which is then found again.
        Sprite white = GameUtil.getImage(59);
        set(GameUtil.class, "textColor", 0xFF0000);
        Sprite red = GameUtil.getImage(59);
        assertNotSame(white, red);
        assertSame(red, GameUtil.getImage(59));
        // The loop puts image 74 + i into slot i for i from 2 to 149, after white and red in slots
        // 0 and 1, and the asserts below treat the cache as full.
        for (int i = 2; i < 150; i++) {
            GameUtil.tick = i;
            GameUtil.getImage(74 + i);
        }
        // a new state marks every image old; one used since stays
        GameUtil.tick = 1000;
        // After clearCacheKeys only image 84 is used again. The next two new images therefore take
        // slots 0 and 1 in turn, while red stays until the second one and 84 keeps slot 10.
        GameUtil.clearCacheKeys();
        GameUtil.getImage(74 + 10);
        int[] keys = (int[]) get(GameUtil.class, "cacheKeys");
        Sprite[] images = (Sprite[]) get(GameUtil.class, "imageCache");
        GameUtil.getImage(264);
        assertEquals(264, keys[0]);
        assertSame(red, images[1]);
        GameUtil.getImage(265);
        assertEquals(265, keys[1]);
        assertEquals(74 + 10, keys[10]);
    }

    @Test
    public void fixedPointSineAngleAndSquareRoots() {
        // sinFixed(402 + 1608) equals sinFixed(402), so a turn is 1608 units. 402 is then a
        // quarter turn, where the sine reaches 256.
        assertEquals(0, GameUtil.sinFixed(0));
        assertEquals(256, GameUtil.sinFixed(402));
        assertEquals(-256, GameUtil.sinFixed(1206));
        assertEquals(-256, GameUtil.sinFixed(-402));
        assertEquals(256, GameUtil.sinFixed(402 + 1608));
        // An eighth of a turn, 201, gives 256 × sin 45° ≈ 181, within 1.
        assertEquals(181, GameUtil.sinFixed(201), 1);
        assertEquals(256, GameUtil.cosFixed(0));
        assertEquals(-256, GameUtil.cosFixed(804), 1);

        // angleOf takes x then y, in the same units, so (-1, 0) is half a turn at 804. (0, 0)
        // gives 0.
        assertEquals(0, GameUtil.angleOf(1, 0));
        assertEquals(402, GameUtil.angleOf(0, 1), 1);
        assertEquals(804, GameUtil.angleOf(-1, 0));
        assertEquals(-402, GameUtil.angleOf(0, -1), 1);
        assertEquals(1005, GameUtil.angleOf(-1, -1), 2);
        assertEquals(201, GameUtil.angleOf(100, 100), 2);
        assertEquals(0, GameUtil.angleOf(0, 0));

        // square roots round to the nearest whole number
        assertEquals(0, GameUtil.intSqrt(-5));
        for (int n = 0; n < 200000; n += 7) {
            assertEquals(n + "", Math.round(Math.sqrt(n)), GameUtil.intSqrt(n));
            assertEquals(n + "", Math.round(Math.sqrt(n)), GameUtil.longSqrt(n));
        }
        assertEquals(Math.round(Math.sqrt(22400000)), GameUtil.longSqrt(22400000L));
        // longSqrt also covers values past the int range: 2^50 gives 2^25.
        assertEquals(Math.round(Math.sqrt(1L << 50)), GameUtil.longSqrt(1L << 50));
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void gameViewPicksItsRenderSizeScalesTouchesAndTurnsTheTrackballIntoKeys() {
        GameView view = MainActivity.gameView;
        // A 1280 by 720 view renders at 854 by 480, and a 600 by 400 view at 480 by 320, the same
        // ratio.
        view.layout(0, 0, 1280, 720);
        assertEquals(854, view.getRenderWidth());
        assertEquals(480, view.getRenderHeight());
        view.layout(0, 0, 600, 400);
        assertEquals(480, view.getRenderWidth());
        assertEquals(320, view.getRenderHeight());

        // The view sends input to SceneHolder.scene, so the host must be the scene for GameUtil's
        // fields to change.
        SceneHolder.setScene(GameLoop.host);
        // At 600 view pixels to 480 render pixels the scale is 0.8, so (300, 150) lands at (240,
        // 120).
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 300, 150));
        assertEquals(240, GameUtil.pointerX);
        assertEquals(120, GameUtil.pointerY);
        assertTrue(GameUtil.pointerPressed && GameUtil.pointerDown);
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 150, 300));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 150, 300));
        // The move and lift at (150, 300) scale to (120, 240), and the lift ends the press.
        assertEquals(120, GameUtil.pointerX);
        assertEquals(240, GameUtil.pointerY);
        assertTrue(GameUtil.pointerReleased && !GameUtil.pointerDown);

        // One trackball unit along an axis gives a single key press, and keyHeld stays 0 so no key
        // is left held.
        int[][] moves = {{1, 0, 22}, {0, -1, 19}, {-1, 0, 21}, {0, 1, 20}};
        for (int[] move : moves) {
            GameUtil.keyPressed = 0;
            view.onTrackballEvent(event(MotionEvent.ACTION_MOVE, move[0], move[1]));
            assertEquals(move[2], GameUtil.keyPressed);
            assertEquals(0, GameUtil.keyHeld);
        }
        GameUtil.keyPressed = 0;
        // A half-unit move gives no key, and pressing and releasing the ball gives 23, again
        // without a held key.
        view.onTrackballEvent(event(MotionEvent.ACTION_DOWN, 0, 0));
        view.onTrackballEvent(event(MotionEvent.ACTION_MOVE, 0.5f, 0));
        assertEquals(0, GameUtil.keyPressed);
        view.onTrackballEvent(event(MotionEvent.ACTION_UP, 0, 0));
        assertEquals(23, GameUtil.keyPressed);
        assertEquals(0, GameUtil.keyHeld);
    }

    @Test
    public void recordStoreCountsFromOneAndOpensAMissingFileOnlyToCreateIt() throws Exception {
        try {
            // Opening a store that does not exist without create throws rather than making an
            // empty store.
            RecordStore.open("Scores", false);
            fail();
        } catch (NotFoundException expected) {
        }
        RecordStore store = RecordStore.open("Scores", true);
        assertEquals(0, store.size());
        assertEquals(1, store.nextIndex());
        // append returns the new record's id, counting from 1, and keeps only the first 2 of the 3
        // bytes.
        assertEquals(1, store.append(new byte[] {1, 2, 3}, 2));
        assertEquals(2, store.append(new byte[] {9}, 1));
        assertArrayEquals(new byte[] {1, 2}, store.getRecord(1));
        store.setRecord(2, new byte[] {7, 8, 9}, 3);
        // save writes the store out, so a second open without create finds it, with record 2
        // replaced.
        store.save();
        RecordStore again = RecordStore.open("Scores", false);
        assertEquals(2, again.size());
        assertArrayEquals(new byte[] {7, 8, 9}, again.getRecord(2));
        try {
            // Id 0 is below the range and throws.
            again.getRecord(0);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void assetsFallBackToSmallerFoldersAndJadLinesGiveTheirValue() throws Exception {
        // At this size, the test expects "/0" to be served from the 320 folder, with its first 40
        // bytes equal to that asset's.
        MainActivity.gameView.layout(0, 0, 1280, 720);
        byte[] strings = new byte[40];
        new DataInputStream(GameLifecycle.openScaledAsset("/0")).readFully(strings);
        byte[] small = new byte[40];
        new DataInputStream(MainActivity.instance.getAssets().open("320/0")).readFully(small);
        assertArrayEquals(small, strings);
        // An asset found in no folder gives null rather than an exception.
        assertNull(GameLifecycle.openScaledAsset("/999"));

        // A key present in the descriptor gives its value, and a key it lacks gives null.
        assertEquals("1.02", GameLifecycle.readJadProperty("MIDlet-Version"));
        assertNull(GameLifecycle.readJadProperty("Glu-Locale"));
    }

    @Test
    public void painterAnchorsSpritesAndTurnsThemWithoutLosingItsClip() {
        Bitmap target = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Painter painter = new Painter(new Canvas(target));
        Bitmap source = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        // A 20 by 10 blue sprite with a red left column, so the red pixels show where each draw
        // put the sprite's left edge.
        source.eraseColor(0xFF0000FF);
        for (int y = 0; y < 10; y++) source.setPixel(0, y, 0xFFFF0000);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        Sprite sprite = Sprite.decode(png.toByteArray(), png.size());

        // As the checked pixels show, anchor 8 | 32 puts the sprite's bottom-right corner at (50,
        // 50). The sprite then covers x 30 to 49 and y 40 to 49, with red at x = 30 and (50, 50)
        // left empty.
        painter.drawImageAligned(sprite, 50, 50, 8 | 32);
        assertEquals(0xFFFF0000, target.getPixel(30, 40));
        assertEquals(0, target.getPixel(50, 50));
        // Anchor 1 | 2 centres the sprite on (50, 80), so its red column starts at (40, 75).
        painter.drawImageAligned(sprite, 50, 80, 1 | 2);
        assertEquals(0xFFFF0000, target.getPixel(40, 75));

        target.eraseColor(0);
        painter.replaceClip(0, 0, 60, 60);
        // Transform 2 mirrors the sprite: drawn at (0, 0), the red column ends up at x = 19.
        painter.drawImageTransformed(sprite, 20, 10, 2, 0, 0, 20);
        assertEquals(0xFFFF0000, target.getPixel(19, 5));
        // Transform 5 turns the sprite into a 10-wide, 20-tall image at x = 30, with the red
        // column as its top row. The sprite's own bitmap keeps its height of 10.
        painter.drawImageTransformed(sprite, 20, 10, 5, 30, 0, 20);
        assertEquals(10, sprite.bitmap.getHeight());
        assertEquals(0xFFFF0000, target.getPixel(35, 0));
        assertEquals(0xFF0000FF, target.getPixel(35, 19));
        // With transform 0 only a 10 by 10 part is drawn at (0, 40), so x = 9 is painted and x =
        // 10 is not. The clip set before stays 60 by 60 after all three draws.
        painter.drawImageTransformed(sprite, 10, 10, 0, 0, 40, 20);
        assertEquals(0xFF0000FF, target.getPixel(9, 45));
        assertEquals(0, target.getPixel(10, 45));
        assertEquals(60, painter.getClipWidth());
        assertEquals(60, painter.getClipHeight());
    }
}
