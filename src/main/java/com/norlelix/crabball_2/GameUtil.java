/*
 * Loads the save record and bitmap font metrics at startup, resolves the localized string table,
 * and caches decoded images in a 150-slot table that evicts the least recently used entry.
 * Palette-based resources are rewritten as PNG bytes that Sprite.decode can read. Text drawing
 * clips the font images using the metrics built in loadAssets, so loadAssets must run before
 * drawString or measureText. The class also holds fixed-point trigonometry at 1608 units per turn,
 * integer square roots, a prioritized queue of sound slots, and int accessors over a 58-byte save
 * buffer. Nearly all state is static; tick and clock are only read here, to stamp image use and
 * sound requests.
 */
package com.norlelix.crabball_2;

import android.content.res.Configuration;

import app.render.Painter;
import app.render.Sprite;
import app.render.TextMetrics;
import app.storage.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public class GameUtil {
    /**
     * Mirror of the last record in the store, always 58 bytes once loadAssets has run; readSaveInt
     * and writeSaveInt treat it as big-endian ints at byte offsets, and a value of 1 in byte 0
     * makes playSound return at once.
     */
    public static byte[] saveData;
    /**
     * Read, never advanced, here: it stamps cacheLastUsed so eviction can find the oldest image,
     * and it is copied into dirtyTick when the soft keys change.
     */
    public static int tick;
    /**
     * Variant key for sprite ids 189 to 263, and the base of the palette resource id imageBase +
     * 27 used to build those sprites.
     */
    public static int imageBase;
    /**
     * Time stamp stored in each sound slot; playSound ignores a second request for the same id at
     * the same clock value and expires slots 60 units old.
     */
    public static int clock;
    public static boolean pointerMode = true;

    /**
     * Width used for the clips in drawScrollBar and drawFrame; drawString stops placing glyphs
     * once x reaches it.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 0;
    public static int nextState;
    public static int state;
    private static String prefix = "";
    private static TextMetrics platform;
    private static int platformDepth;
    private static Random random;
    /**
     * Two entries, changed through setSoftKeys so that any change also records dirtyTick.
     */
    public static int[] softKeys;
    /**
     * imageCache, cacheKeys, cacheLastUsed and cacheVariants are parallel 150-entry arrays indexed
     * by slot: the decoded sprite, its resource id, the tick it was last used and its variant key.
     */
    private static Sprite[] imageCache;
    private static int[] cacheKeys;
    private static int[] cacheLastUsed;
    private static int[] cacheVariants;
    private static int cacheCount;
    /**
     * The font arrays each have 4 entries, one per font; the inner arrays are indexed by character
     * code 0 to 255, and charX and charY give the glyph's top-left corner inside font image 59 +
     * font.
     */
    private static int[] firstChar;
    private static int[] lastChar;
    private static int[][] charAdvances;
    private static int[][] charX;
    private static int[][] charY;
    private static int[] lineHeight;
    private static int[] baseline;
    /**
     * Extra pixels placed after each drawn glyph, per font.
     */
    private static int[] letterSpacing = new int[] { 2, 0, 2, 2 };
    /**
     * Position i holds a character code drawn with glyph slot 128 + i.
     */
    private static int[] charCodeMap;
    /**
     * Copied from the painter by drawString; it is also the cache variant of font images 59 to 62,
     * so a new colour decodes a separately recoloured copy.
     */
    private static int textColor;
    private static GameHost host;
    /**
     * Each element is an Object[] of sound id, clock at request, and the SoundPlayer, which stays
     * null until pruneSounds creates it.
     */
    private static Vector soundSlots;
    /**
     * Sine values for 0 to 402 (a quarter turn), filled lazily; an entry of zero or less is
     * treated as not yet computed.
     */
    private static short[] sinTable;
    private static int frameX;
    private static int frameWidth;
    public static int frameY;
    public static int frameHeight;
    private static String[] strings;
    private static int dirtyTick;
    public static int softKeyTop;
    public static int keyHeld;
    public static int keyPressed;
    public static int lastPointerX;
    public static boolean paused;
    public static boolean soundOn;
    public static boolean musicOn;
    public static int screenState;
    public static int pointerY;
    public static int pointerX;
    public static int lastPointerY;
    public static int bonus;
    public static int timer;
    public static boolean pointerPressed;
    public static boolean pointerDown;
    public static boolean pointerReleased;
    private static byte[] pngHeader;
    private static byte[] chunkTypeIHDR;
    private static byte[] chunkTypePLTE;
    private static byte[] chunkTypeIDAT;
    private static byte[] chunkTypeIEND;
    private static byte[] chunkTypeTRNS;
    /**
     * Running CRC register: starts at -1, is advanced by the updateCrc methods and is reset to -1
     * by takeCrc.
     */
    private static int crc;
    private static int[] crcTable;
    /**
     * Indexed by sound id; once 10 slots are queued, a new sound is added only if its priority is
     * at least the lowest priority queued.
     */
    private static byte[] slotPriority;
    private static boolean initialized;
    private static int fillColor;
    public static int backgroundColor;
    public static int[] crabChoiceCounts;

    /**
     * Opens the store without creating it, so a missing store throws and the exception leaves
     * saveData all zero.
     */
    public static void loadAssets() {
        GameUtil.host = GameLoop.host;
        GameUtil.saveData = new byte[58];
        try {
            final RecordStore instance = RecordStore.open("CrabVolley", false);
            final byte[] record = instance.getRecord(instance.nextIndex() - 1);
            // A record shorter than 58 bytes fills only its own length and leaves the rest zero; a
            // longer one is truncated.
            System.arraycopy(record, 0, GameUtil.saveData, 0, Math.min(GameUtil.saveData.length, record.length));
            instance.save();
        }
        catch (Exception ex) {}
        GameUtil.charAdvances = new int[4][];
        GameUtil.charX = new int[4][];
        GameUtil.charY = new int[4][];
        GameUtil.firstChar = new int[4];
        GameUtil.lastChar = new int[4];
        GameUtil.lineHeight = new int[4];
        for (int i = 0; i < 4; ++i) {
            // Metrics resource 55 + i holds first char, last char and line height in bytes 0 to 2,
            // then one advance byte per character from first char on; a missing or empty resource
            // leaves that font's arrays null.
            final byte[] metrics = loadResource(i + 55);
            if (metrics != null && metrics.length > 0) {
                GameUtil.charAdvances[i] = new int[256];
                GameUtil.charX[i] = new int[256];
                GameUtil.charY[i] = new int[256];
                GameUtil.firstChar[i] = (metrics[0] & 0xFF);
                GameUtil.lastChar[i] = (metrics[1] & 0xFF);
                GameUtil.lineHeight[i] = (metrics[2] & 0xFF);
                // Glyphs wrap at the width of font image 59 + i. Example: width 100 and every
                // advance 8 put twelve glyphs at x 0 to 88; the thirteenth would end at 104, so it
                // starts the next row at y + lineHeight.
                final int width = getImage(i + 59).bitmap.getWidth();
                int x = 0;
                int y = 0;
                // Glyphs are packed row by row into the font image.
                for (int j = GameUtil.firstChar[i]; j <= GameUtil.lastChar[i]; ++j) {
                    GameUtil.charAdvances[i][j] = metrics[j + 3 - GameUtil.firstChar[i]];
                    if (GameUtil.charAdvances[i][j] + x > width) {
                        y += GameUtil.lineHeight[i];
                        x = 0;
                    }
                    GameUtil.charX[i][j] = x;
                    GameUtil.charY[i][j] = y;
                    x += GameUtil.charAdvances[i][j];
                }
            }
        }
        // A negative index makes loadStrings choose the table from the locale property.
        loadStrings(-1);
        GameUtil.soundSlots = new Vector();
    }

    /**
     * The locale index is the number of spaces before the first match in the list. Example: "de"
     * is found at position 6 with spaces at 2 and 5, giving 2; "ptbr" is found at 18 after six
     * spaces, giving 6. indexOf also accepts any substring of the list, and an unmatched or absent
     * property falls back to 0.
     */
    public static void loadStrings(int index) {
        if (index < 0) {
            final String appProperty = GameLoop.readJadProperty("Glu-Locale");
            if (appProperty != null) {
                final int position = "en fr de it es pt ptbr".indexOf(appProperty);
                if (position >= 0) {
                    index = 0;
                    for (int i = position; i > 0; --i) {
                        if ("en fr de it es pt ptbr".charAt(i) == ' ') {
                            ++index;
                        }
                    }
                    // Any recognised locale sets nextState to 3.
                    GameUtil.nextState = 3;
                }
                else {
                    index = 0;
                }
            }
            else {
                index = 0;
            }
        }
        try {
            // The table resource, named by the decimal index, is a short count followed by that
            // many modified-UTF strings; the array is assigned before reading, so a failure
            // partway leaves the later entries null.
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(readResource(Integer.toString(index))));
            GameUtil.strings = new String[in.readShort()];
            for (int j = 0; j < GameUtil.strings.length; ++j) {
                GameUtil.strings[j] = in.readUTF();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Returns null instead of throwing for a negative or too-large index, or before any table has
     * loaded.
     */
    public static String stringAt(final int index) {
        return (index < 0 || GameUtil.strings == null || index >= GameUtil.strings.length) ? null : GameUtil.strings[index];
    }

    /**
     * A non-positive bound is returned unchanged, so randomBelow(0) is 0 and randomBelow(-3) is
     * -3.
     */
    public static int randomBelow(final int bound) {
        return (bound > 0) ? (Math.abs(GameUtil.random.nextInt()) % bound) : bound;
    }

    public static void setSoftKeys(final int x, final int y) {
        if (x != GameUtil.softKeys[0] || y != GameUtil.softKeys[1]) {
            GameUtil.dirtyTick = GameUtil.tick;
            GameUtil.softKeys[0] = x;
            GameUtil.softKeys[1] = y;
        }
    }

    public static int imageHeight(final int id) {
        return getImage(id).bitmap.getHeight();
    }

    public static int imageWidth(final int id) {
        return getImage(id).bitmap.getWidth();
    }

    public static byte[] loadResource(final int id) {
        return readResource(Integer.toString(id));
    }

    /**
     * Reads big-endian signed 16-bit values; an odd trailing byte is ignored because the array
     * length is data.length / 2.
     */
    public static int[] readShorts(final int id) {
        final byte[] data = readResource(Integer.toString(id));
        final int[] values = new int[data.length / 2];
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int i = 0;
        try {
            for (; i < values.length; ++i) {
                values[i] = in.readShort();
            }
        }
        catch (Exception ex) {}
        return values;
    }

    // Images that depend on the current text colour or sprite set are cached per variant.
    private static int imageVariant(final int id) {
        // Ids outside both ranges get -1, which lets any cached copy match. Example: font image 60
        // drawn in red gets variant 0xFF0000, and a cached copy in another colour does not match.
        return (id >= 59 && id < 63) ? GameUtil.textColor : ((id >= 189 && id <= 263) ? GameUtil.imageBase : -1);
    }

    /**
     * Frees nothing; it marks every slot as older than any tick, so all of them become the first
     * candidates for eviction.
     */
    public static void clearCacheKeys() {
        if (GameUtil.cacheLastUsed != null) {
            for (int i = 0; i < GameUtil.cacheLastUsed.length; ++i) {
                GameUtil.cacheLastUsed[i] = -1;
            }
        }
    }

    public static Sprite getImage(final int id) {
        if (GameUtil.imageCache == null) {
            GameUtil.imageCache = new Sprite[150];
            GameUtil.cacheKeys = new int[150];
            GameUtil.cacheLastUsed = new int[150];
            GameUtil.cacheVariants = new int[150];
            GameUtil.cacheCount = 0;
        }
        final int variant = imageVariant(id);
        int slot = -1;
        for (int i = 0; i < GameUtil.imageCache.length; ++i) {
            // A variant-dependent id cached under another variant does not match, so a new copy is
            // decoded into a free slot while the old one stays until evicted.
            if (GameUtil.cacheKeys[i] == id && GameUtil.imageCache[i] != null && (variant < 0 || variant == GameUtil.cacheVariants[i])) {
                GameUtil.cacheLastUsed[i] = GameUtil.tick;
                return GameUtil.imageCache[i];
            }
            if (slot < 0 && GameUtil.imageCache[i] == null) {
                slot = i;
            }
        }
        byte[] data = null;
        // A decode is tried in the first free slot found during the lookup; any failure is caught
        // and left to the eviction loop.
        if (slot >= 0) {
            try {
                data = loadImageBytes(id);
                GameUtil.imageCache[slot] = Sprite.decode(data, data.length);
            }
            catch (Throwable t) {}
        }
        // Evict the least recently used images until the new one can be decoded.
        int victim = 0;
        while (victim >= 0) {
            if (slot >= 0 && GameUtil.imageCache[slot] != null) {
                break;
            }
            victim = -1;
            for (int j = 0; j < GameUtil.imageCache.length; ++j) {
                if (j != slot && GameUtil.imageCache[j] != null && (victim < 0 || GameUtil.cacheLastUsed[victim] > GameUtil.cacheLastUsed[j])) {
                    victim = j;
                }
            }
            if (victim >= 0) {
                GameUtil.imageCache[victim] = null;
                if (slot < 0) {
                    slot = victim;
                }
            }
            if (GameUtil.imageCache[slot] != null) {
                continue;
            }
            if (data == null) {
                try {
                    data = loadImageBytes(id);
                }
                catch (Throwable t2) {
                    continue;
                }
            }
            try {
                GameUtil.imageCache[slot] = Sprite.decode(data, data.length);
            }
            catch (Throwable t3) {}
        }
        // The slot is stamped even if every decode failed, in which case null is returned.
        GameUtil.cacheVariants[slot] = variant;
        GameUtil.cacheKeys[slot] = id;
        GameUtil.cacheLastUsed[slot] = GameUtil.tick;
        return GameUtil.imageCache[slot];
    }

    /**
     * Non-variant ids are read unchanged; font and sprite ids are rebuilt so the decoded image
     * reflects textColor or imageBase. A null result makes the decode call in getImage throw,
     * which is caught there.
     */
    private static byte[] loadImageBytes(final int id) {
        byte[] data = null;
        if (imageVariant(id) == -1) {
            data = readResource(Integer.toString(id));
        }
        else {
            try {
                if (id >= 59 && id < 63) {
                    // Font images: recolour every visible palette entry to the text colour.
                    data = readResource(Integer.toString(id));
                    // The palette count is byte 5 and each 4-byte entry from offset 6 is alpha,
                    // red, green, blue; entries with nonzero alpha and a nonzero red or blue byte
                    // take the text colour, while other entries keep their colours.
                    final int paletteSize = data[5] & 0xFF;
                    final int red = GameUtil.textColor >> 16 & 0xFF;
                    final int green = GameUtil.textColor >> 8 & 0xFF;
                    final int blue = GameUtil.textColor & 0xFF;
                    for (int i = 0; i < paletteSize; ++i) {
                        if (data[i * 4 + 6] != 0) {
                            final int first = data[i * 4 + 6 + 1] & 0xFF;
                            final int third = data[i * 4 + 6 + 3] & 0xFF;
                            if (first > 0 || third > 0) {
                                data[i * 4 + 6 + 1] = (byte)red;
                                data[i * 4 + 6 + 2] = (byte)green;
                                data[i * 4 + 6 + 3] = (byte)blue;
                            }
                        }
                    }
                }
                else if (id >= 189 && id <= 263) {
                    // The sprite palette resource holds 4 bytes per colour in the same alpha, red,
                    // green, blue order.
                    final byte[] palette = readResource(Integer.toString(GameUtil.imageBase + 27));
                    final int colors = palette.length / 4;
                    int width;
                    int height;
                    if (id == 263) {
                        boolean large = false;
                        // Id 263 is sized by its data length: more than 200 bytes means 27 by 23
                        // pixels, otherwise 15 by 11.
                        if (readResource(Integer.toString(id)).length > 200) {
                            large = true;
                        }
                        width = (large ? 27 : 15);
                        height = (large ? 23 : 11);
                    }
                    else {
                        // spriteTable holds six bytes per sprite counted from id 189, with width
                        // and height at offsets 2 and 3.
                        width = (CrabBallGame.spriteTable[(id - 189) * 6 + 2] & 0xFF);
                        height = (CrabBallGame.spriteTable[(id - 189) * 6 + 3] & 0xFF);
                    }
                    // The whole sprite resource becomes the pixel data, with every palette colour
                    // in one range starting at 0.
                    data = buildPng(width, height, 8, readResource(Integer.toString(id)), 0, palette, 0, new int[] { 0, colors });
                }
                else {
                    data = readResource(Integer.toString(id));
                }
                // Data that already starts with pngHeader is kept as it is; buildPng output always
                // does, so only raw font resources go on to be converted.
                int matched = 0;
                while (matched < data.length && matched < GameUtil.pngHeader.length && data[matched] == GameUtil.pngHeader[matched]) {
                    ++matched;
                }
                if (matched < GameUtil.pngHeader.length) {
                    // Raw format: bit depth, 16-bit width and height, palette size, palette, pixel data.
                    final int bitDepth = data[0];
                    final int width = (data[1] & 0xFF) << 8 | (data[2] & 0xFF);
                    final int height = (data[3] & 0xFF) << 8 | (data[4] & 0xFF);
                    int colors;
                    if (data[5] == 0) {
                        colors = 256;
                    }
                    else {
                        colors = (data[5] & 0xFF);
                    }
                    data = buildPng(width, height, bitDepth, data, 6 + colors * 4, data, 6, new int[] { 0, colors });
                }
            }
            catch (Exception ex) {
                data = null;
            }
        }
        if (data == null || data.length == 0) {
            return null;
        }
        return data;
    }

    // Wraps palette image data into a PNG with IHDR, PLTE, tRNS, IDAT and IEND chunks.
    private static byte[] buildPng(final int width, final int height, final int bitDepth, final byte[] imageData, final int imageOffset, final byte[] palette, final int paletteOffset, final int[] ranges) throws IOException {
        int colorCount = 0;
        final int imageLength = imageData.length - imageOffset;
        for (int i = 0; i != ranges.length; i += 2) {
            colorCount += ranges[i + 1];
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // Clears the CRC register before the first chunk type is hashed.
        takeCrc();
        dataOutputStream.write(GameUtil.pngHeader);
        dataOutputStream.writeInt(13);
        dataOutputStream.write(GameUtil.chunkTypeIHDR);
        updateCrc(GameUtil.chunkTypeIHDR);
        dataOutputStream.writeInt(width);
        updateCrcInt(width);
        dataOutputStream.writeInt(height);
        updateCrcInt(height);
        dataOutputStream.writeByte(bitDepth);
        updateCrcByte(bitDepth);
        // Colour type 3 marks the image as indexed; the three zero bytes are compression, filter
        // and interlace methods.
        dataOutputStream.writeByte(3);
        updateCrcByte(3);
        dataOutputStream.writeByte(0);
        updateCrcByte(0);
        dataOutputStream.writeByte(0);
        updateCrcByte(0);
        dataOutputStream.writeByte(0);
        updateCrcByte(0);
        dataOutputStream.writeInt(takeCrc());
        dataOutputStream.writeInt(colorCount * 3);
        dataOutputStream.write(GameUtil.chunkTypePLTE);
        updateCrc(GameUtil.chunkTypePLTE);
        for (int j = 0; j != ranges.length; j += 2) {
            for (int k = ranges[j]; k != ranges[j] + ranges[j + 1]; ++k) {
                final byte red = (byte)(palette[k * 4 + paletteOffset + 1] & 0xFF);
                final byte green = (byte)(palette[k * 4 + paletteOffset + 2] & 0xFF);
                final byte blue = (byte)(palette[k * 4 + paletteOffset + 3] & 0xFF);
                dataOutputStream.writeByte(red);
                updateCrcByte(red);
                dataOutputStream.writeByte(green);
                updateCrcByte(green);
                dataOutputStream.writeByte(blue);
                updateCrcByte(blue);
            }
        }
        dataOutputStream.writeInt(takeCrc());
        dataOutputStream.writeInt(colorCount);
        dataOutputStream.write(GameUtil.chunkTypeTRNS);
        updateCrc(GameUtil.chunkTypeTRNS);
        for (int l = 0; l != ranges.length; l += 2) {
            for (int k = ranges[l]; k != ranges[l] + ranges[l + 1]; ++k) {
                final byte alpha = (byte)(palette[k * 4 + paletteOffset] & 0xFF);
                dataOutputStream.writeByte(alpha);
                updateCrcByte(alpha);
            }
        }
        dataOutputStream.writeInt(takeCrc());
        dataOutputStream.writeInt(imageLength);
        dataOutputStream.write(GameUtil.chunkTypeIDAT);
        updateCrc(GameUtil.chunkTypeIDAT);
        dataOutputStream.write(imageData, imageOffset, imageLength);
        updateCrcRange(imageData, imageOffset, imageLength);
        dataOutputStream.writeInt(takeCrc());
        dataOutputStream.writeInt(0);
        dataOutputStream.write(GameUtil.chunkTypeIEND);
        updateCrc(GameUtil.chunkTypeIEND);
        dataOutputStream.writeInt(takeCrc());
        dataOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Finalises the CRC by inverting every bit and resets the register, so each chunk's CRC has to
     * be taken before the next chunk type is hashed.
     */
    private static int takeCrc() {
        final int value = GameUtil.crc ^ 0xFFFFFFFF;
        GameUtil.crc = -1;
        return value;
    }

    private static void updateCrc(final byte[] array) {
        updateCrcRange(array, 0, array.length);
    }

    private static void updateCrcRange(final byte[] array, final int offset, final int length) {
        for (int i = 0; i < length; ++i) {
            updateCrcByte(array[i + offset]);
        }
    }

    /**
     * Feeds the bytes high to low, the same order DataOutputStream.writeInt writes them.
     */
    private static void updateCrcInt(final int value) {
        updateCrcByte((byte)(value >> 24));
        updateCrcByte((byte)(value >> 16));
        updateCrcByte((byte)(value >> 8));
        updateCrcByte((byte)value);
    }

    /**
     * Table-driven reflected CRC step: the mask makes the right shift fill with zeros, and only
     * the low 8 bits of crc ^ value index the table, so negative byte values work.
     */
    private static void updateCrcByte(final int value) {
        GameUtil.crc = ((GameUtil.crc >> 8 & 0xFFFFFF) ^ GameUtil.crcTable[(GameUtil.crc ^ value) & 0xFF]);
    }

    /**
     * Prefixes a slash when missing and reads through GameLoop.openScaledAsset in 1024-byte
     * chunks; any failure, including a missing asset, returns null.
     */
    private static byte[] readResource(final String s) {
        String string;
        if (s.charAt(0) != '/') {
            string = "/" + s;
        }
        else {
            string = s;
        }
        byte[] byteArray = null;
        try (final InputStream resourceStream = GameLoop.openScaledAsset(string)) {
            final byte[] buffer = new byte[1024];
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int read = 1;
            while (read > 0) {
                read = resourceStream.read(buffer);
                if (read > 0) {
                    byteArrayOutputStream.write(buffer, 0, read);
                }
            }
            byteArray = byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {}
        return byteArray;
    }

    /**
     * A null array is treated as empty, so the result always has the new string last.
     */
    public static String[] appendString(final String[] array, final String s) {
        String[] result;
        if (array == null) {
            result = new String[1];
        }
        else {
            result = new String[array.length + 1];
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = s;
        return result;
    }

    /**
     * The first array may be null; the second is copied to the end of the result.
     */
    public static String[] concatStrings(final String[] array, final String[] array2) {
        final String[] result = new String[(array == null) ? array2.length : (array.length + array2.length)];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        System.arraycopy(array2, 0, result, result.length - array2.length, array2.length);
        return result;
    }

    /**
     * Writes the value big-endian over 4 bytes. Example: 300 at offset 4 sets bytes 4 to 7 to 0,
     * 0, 1, 44; an offset past the buffer is silently ignored.
     */
    public static void writeSaveInt(final int value, final int offset) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            new DataOutputStream(byteArrayOutputStream).writeInt(value);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            System.arraycopy(byteArray, 0, GameUtil.saveData, offset, Math.min(byteArray.length, 4));
        }
        catch (Exception ex) {}
    }

    /**
     * Creates the store if needed, overwrites its last record when one exists and appends
     * otherwise, so repeated saves keep a single record.
     */
    public static void persistSave() {
        try {
            final RecordStore store = RecordStore.open("CrabVolley", true);
            if (store.size() > 0) {
                store.setRecord(store.nextIndex() - 1, GameUtil.saveData, GameUtil.saveData.length);
            }
            else {
                store.append(GameUtil.saveData, GameUtil.saveData.length);
            }
            store.save();
        }
        catch (Exception ex) {}
    }

    public static void drawIcon(final Painter painter, final int id, final int x, final int y, final int anchor) {
        painter.drawImageAligned(getImage(id), x, y, anchor);
    }

    /**
     * Draws a white 6-pixel track left of x and a thumb sized by visible over total. Example:
     * height 102 gives a span of 100; with total 50, position 10 and visible 5 the thumb runs from
     * top + 20 to top + 30. The clip keeps the thumb inside the track, and the caller's clip is
     * restored afterwards.
     */
    public static void drawScrollBar(final Painter painter, final int x, final int y, final int height, final int position, final int visible, final int total) {
        final int clipLeft = painter.getClipLeft();
        final int clipTop = painter.getClipTop();
        final int clipWidth = painter.getClipWidth();
        final int clipHeight = painter.getClipHeight();
        painter.setColor(16777215);
        painter.fillRect(x - 6, y, 6, height);
        final int top = y + 1;
        final int span = height - 2;
        painter.replaceClip(0, top, GameUtil.screenWidth, span);
        final int thumbStart = position * span / total + top;
        final int thumbEnd = top + span * (position + visible) / total;
        painter.setColor(GameUtil.backgroundColor);
        painter.fillRect(x - 6 + 1, thumbStart, 4, thumbEnd - thumbStart);
        painter.replaceClip(clipLeft, clipTop, clipWidth, clipHeight);
    }

    // Draws a bordered box using the tiles of image 73, one clipped cell at a time.
    public static void drawFrame(final Painter painter, final int x, final int y, final int width, final int height) {
        GameUtil.frameX = x;
        GameUtil.frameY = y;
        GameUtil.frameWidth = width;
        GameUtil.frameHeight = height;
        painter.setColor(GameUtil.backgroundColor);
        final int tile = imageHeight(73) / 3;
        painter.fillRect(x, y, width, height);
        final int innerX = x + (tile - 6);
        final int innerY = y + (tile - 6);
        final int innerWidth = width - (tile - 6) * 2;
        final int innerHeight = height - (tile - 6) * 2;
        // Edge cells repeat along the inner size, and Math.min trims the last cell so it does not
        // run past the corner.
        for (int tileX = innerX; tileX < innerX + innerWidth; tileX += tile) {
            painter.replaceClip(tileX, innerY - tile, Math.min(tile, innerX + innerWidth - tileX), tile);
            drawIcon(painter, 73, tileX - tile, innerY - tile, 20);
            painter.replaceClip(tileX, innerY + innerHeight, Math.min(tile, innerX + innerWidth - tileX), tile);
            drawIcon(painter, 73, tileX - tile, innerY + innerHeight + tile, 36);
        }
        for (int tileY = innerY; tileY < innerY + innerHeight; tileY += tile) {
            painter.replaceClip(innerX - tile, tileY, tile, Math.min(tile, innerY + innerHeight - tileY));
            drawIcon(painter, 73, innerX - tile, tileY - tile, 20);
            painter.replaceClip(innerX + innerWidth, tileY, tile, Math.min(tile, innerY + innerHeight - tileY));
            drawIcon(painter, 73, innerX + innerWidth + tile, tileY - tile, 24);
        }
        painter.replaceClip(innerX - tile, innerY - tile, tile, tile);
        drawIcon(painter, 73, innerX - tile, innerY - tile, 20);
        painter.replaceClip(innerX - tile, innerY + innerHeight, tile, tile);
        drawIcon(painter, 73, innerX - tile, innerY + innerHeight + tile, 36);
        painter.replaceClip(innerX + innerWidth, innerY - tile, tile, tile);
        drawIcon(painter, 73, innerX + innerWidth + tile, innerY - tile, 24);
        painter.replaceClip(innerX + innerWidth, innerY + innerHeight, tile, tile);
        drawIcon(painter, 73, innerX + innerWidth + tile, innerY + innerHeight + tile, 40);
        // The caller's clip is not restored; it is left at the full width down to screenHeight.
        painter.replaceClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }

    public static int lineHeightOf(final int font) {
        return GameUtil.lineHeight[font];
    }

    /**
     * Sums glyph advances, counting unmapped characters as 0, then adds letterSpacing once per gap
     * between characters. Example: font 0 with "AB" at advances 7 and 8 gives 15 + 2 = 17.
     */
    public static int measureText(final String s, int font) {
        if (font >= 4) {
            font = 0;
        }
        int width = 0;
        for (int i = 0; i < s.length(); ++i) {
            int advance = s.charAt(i);
            if (font >= 4) {
                font = 0;
            }
            final int glyph = mapChar(advance, font);
            if (glyph < 0) {
                advance = 0;
            }
            else {
                advance = GameUtil.charAdvances[font][glyph];
            }
            width += advance;
        }
        return width + GameUtil.letterSpacing[font] * Math.max(0, s.length() - 1);
    }

    /**
     * Reads a big-endian int; if fewer than 4 bytes remain from offset, the read fails and 0 is
     * returned.
     */
    public static int readSaveInt(final int offset) {
        int value = 0;
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameUtil.saveData, offset, 4));
            value = in.readInt();
        }
        catch (Exception ex) {}
        return value;
    }

    // Starts players for queued sounds and drops the ones that cannot be played.
    public static void pruneSounds() {
        // Creating a player also starts playback; a failed slot is removed and n is stepped back
        // so the element that shifts into its index is not skipped.
        int n = 0;
        while (n < GameUtil.soundSlots.size()) {
            final Object[] slot = (Object[])GameUtil.soundSlots.elementAt(n);
            if (slot[2] == null) {
                final SoundPlayer player = createPlayer((int)slot[0]);
                if (player == null) {
                    GameUtil.soundSlots.removeElementAt(n--);
                }
                else {
                    slot[2] = player;
                }
            }
            ++n;
        }
    }

    // Binary search for the angle (1608 units per turn) matching the direction (x, y).
    public static int angleOf(int x, int y) {
        int error = 1;
        int angle = 0;
        int sign;
        if (y < 0) {
            sign = -1;
            y = -y;
        }
        else {
            sign = 1;
        }
        int base;
        if (x < 0) {
            base = 804;
            sign *= -1;
            x = -x;
        }
        else {
            base = 0;
        }
        int major;
        if (y > x) {
            base += sign * 804 / 2;
            major = y;
            y = x;
            sign *= -1;
        }
        else {
            major = x;
        }
        if (major != 0) {
            for (int step = 128; step != 0 && error != 0; step >>= 1) {
                error = sinFixed(angle) * major - cosFixed(angle) * y;
                if (error > 0) {
                    angle -= step;
                }
                if (error < 0) {
                    angle += step;
                }
            }
            angle = angle * sign + base;
        }
        return angle;
    }

    // Sine in 8.8 fixed point with 1608 units per turn, computed by series and cached per quarter turn.
    public static int sinFixed(int angle) {
        // Angle units are 1/256 radian, since 1608 is about 2π × 256, so results are 8.8 fixed
        // point with 256 meaning 1.0.
        int divisor = 1;
        int sign;
        if (angle < 0) {
            angle = -angle;
            sign = -1;
        }
        else {
            sign = 1;
        }
        // Folds into 0 to 402: above 804 the sign flips and the angle becomes 1608 - angle, and
        // above 402 it becomes 804 - angle. Example: 1206 gives -1 × sin(402), which is -256.
        int reduced = angle % 1608;
        if (reduced > 804) {
            sign *= -1;
            reduced = 1608 - reduced;
        }
        if (reduced > 402) {
            reduced = 804 - reduced;
        }
        if (GameUtil.sinTable == null) {
            GameUtil.sinTable = new short[403];
        }
        int result;
        if (reduced != 0 && GameUtil.sinTable[reduced] <= 0) {
            int sum;
            int argument;
            // Past an eighth of a turn the cosine series of 402 - reduced is used, starting at 256
            // with divisor 0; otherwise the sine series starts at the angle itself. Each term is
            // the previous one times -argument squared over divisor × (divisor - 1), rescaled by
            // two 8-bit shifts, until a term rounds to 0.
            if (reduced > 201) {
                sum = 256;
                divisor = 0;
                argument = 402 - reduced;
            }
            else {
                sum = reduced;
                argument = reduced;
            }
            int term = sum;
            while (term != 0) {
                divisor += 2;
                term = (-term * argument >> 8) * argument / divisor / (divisor - 1) >> 8;
                sum += term;
            }
            GameUtil.sinTable[reduced] = (short)sum;
            result = sign * sum;
        }
        else {
            result = GameUtil.sinTable[reduced] * sign;
        }
        return result;
    }

    /**
     * Shifts by a quarter turn, so cosFixed(0) returns sinFixed(402), which is 256.
     */
    public static int cosFixed(final int angle) {
        return sinFixed(402 - angle);
    }

    /**
     * Doubles the estimate while quadrupling its square until the square reaches n, then applies
     * Newton steps until the integer step is 0. Example: n = 12 starts at root 4, step (3 - 4) / 2
     * truncates to 0, and 12 == 3 × 4 returns 3. For n = 0 the same check returns 0.
     */
    public static long longSqrt(final long n) {
        long square = 1L;
        long root = 1L;
        while (square < n && square > 0L) {
            square <<= 2;
            root <<= 1;
        }
        long step = 1L;
        while (step != 0L) {
            step = (n / root - root) / 2L;
            root += step;
        }
        return n == (root - 1L) * root ? root - 1L : root;
    }

    /**
     * Same method in int arithmetic; non-positive input returns 0, and the square > 0 test stops
     * the doubling if the square overflows.
     */
    public static int intSqrt(final int n) {
        int result = 0;
        if (n > 0) {
            int square = 1;
            int root = 1;
            while (square < n && square > 0) {
                square <<= 2;
                root <<= 1;
            }
            int step = 1;
            while (step != 0) {
                step = (n / root - root) / 2;
                root += step;
            }
            if (n == (root - 1) * root) {
                --root;
            }
            result = root;
        }
        return result;
    }

    // Configuration.keyboard 1 means no keys, Configuration.navigation 1 means no navigation.
    public static int inputMode() {
        boolean hasNavigation = true;
        boolean hasKeyboard;
        if (MainActivity.instance.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS) {
            hasKeyboard = true;
        }
        else {
            hasKeyboard = false;
        }
        if (MainActivity.instance.getResources().getConfiguration().navigation == Configuration.NAVIGATION_NONAV) {
            hasNavigation = false;
        }
        // Returns 80 with both keyboard and navigation, 82 with only a keyboard, 81 with only
        // navigation, and 79 with neither.
        return hasKeyboard && hasNavigation ? 80 : hasKeyboard ? 82 : hasNavigation ? 81 : 79;
    }

    public static boolean isDemo() {
        // True only when the demo URL property exists and the demo-enabled property equals "true"
        // exactly.
        return GameLoop.readJadProperty("Glu-Demo-URL") != null && GameLoop.readJadProperty("Glu-Demo-Enabled") != null && GameLoop.readJadProperty("Glu-Demo-Enabled").compareTo("true") == 0;
    }

    public static int demoGameLimit() {
        int limit = 6;
        if (isDemo() && GameLoop.readJadProperty("Glu-Demo-Game-Limit") != null) {
            // The configured limit is reduced by one, so a property of "5" gives 4; without the
            // demo setting the limit is 6.
            limit = Integer.parseInt(GameLoop.readJadProperty("Glu-Demo-Game-Limit")) - 1;
        }
        return limit;
    }

    /**
     * Only queues a slot; playback begins when pruneSounds creates the player.
     */
    public static void playSound(final int id) {
        if (GameUtil.saveData[0] == 1) {
            return;
        }
        boolean add = true;
        for (int i = 0; i < GameUtil.soundSlots.size(); ++i) {
            final int slotId = (int)((Object[])GameUtil.soundSlots.elementAt(i))[0];
            final int slotTime = (int)((Object[])GameUtil.soundSlots.elementAt(i))[1];
            // A second request for the same id at the same clock value is dropped, but the scan
            // continues so expired slots are still removed.
            if (id == slotId && slotTime == GameUtil.clock) {
                add = false;
            }
            // Slots older than 60 ticks are released once their player has stopped.
            final boolean expired = !(slotTime + 60 >= GameUtil.clock && slotTime <= GameUtil.clock || isActive((SoundPlayer)((Object[])GameUtil.soundSlots.elementAt(i))[2]));
            // Id 6 is not queued again while an earlier id 6 slot is still active.
            if (id == slotId && id == 6 && isActive((SoundPlayer)((Object[])GameUtil.soundSlots.elementAt(i))[2])) {
                add = false;
            }
            if (expired) {
                releasePlayer((SoundPlayer)((Object[])GameUtil.soundSlots.elementAt(i))[2]);
                GameUtil.soundSlots.removeElementAt(i--);
            }
        }
        // With 10 slots queued, the lowest-priority slot is found. Example: if the lowest is id 4
        // at priority 1, a new id 2 at priority 5 evicts it, while a new id 1 at priority 0 is
        // dropped.
        if (add && GameUtil.soundSlots.size() >= 10) {
            byte lowest = 100;
            int lowestIndex = -1;
            for (int j = 0; j < GameUtil.soundSlots.size(); ++j) {
                final int slotId = (int)((Object[])GameUtil.soundSlots.elementAt(j))[0];
                if (lowest > GameUtil.slotPriority[slotId]) {
                    lowest = GameUtil.slotPriority[slotId];
                    lowestIndex = j;
                }
            }
            if (lowest > GameUtil.slotPriority[id]) {
                add = false;
            }
            else {
                releasePlayer((SoundPlayer)((Object[])GameUtil.soundSlots.elementAt(lowestIndex))[2]);
                GameUtil.soundSlots.removeElementAt(lowestIndex);
            }
        }
        if (add) {
            GameUtil.soundSlots.addElement(new Object[] { id, GameUtil.clock, null });
        }
    }

    /**
     * Releases every player before emptying the queue; any exception is swallowed.
     */
    public static void stopAllSounds() {
        try {
            for (int i = 0; i < GameUtil.soundSlots.size(); ++i) {
                releasePlayer((SoundPlayer)((Object[])GameUtil.soundSlots.elementAt(i))[2]);
            }
            GameUtil.soundSlots.removeAllElements();
        }
        catch (Exception ex) {}
    }

    /**
     * Stop and release are guarded separately so release still runs if stop throws.
     */
    private static void releasePlayer(final SoundPlayer soundPlayer) {
        if (soundPlayer == null) {
            return;
        }
        try {
            soundPlayer.player.stop();
        }
        catch (Throwable t) {}
        try {
            soundPlayer.player.release();
        }
        catch (Throwable t2) {}
    }

    /**
     * Sound id n plays resource n + 360: id 1 as MIDI and every other id as WAV. Ids 6 and 7 loop.
     * A failed prepare is ignored before start, and the player is returned even if start throws.
     */
    private static SoundPlayer createPlayer(int id) {
        SoundPlayer player = null;
        final byte[] data = loadResource(id + 360);
        if (data != null) {
            int format;
            if (id == 1) {
                format = 1;
            }
            else {
                format = 3;
            }
            SoundPlayer fromBytes = null;
            try {
                if (data == null || data.length == 0) {
                    fromBytes = null;
                }
                else {
                    String s;
                    switch (format) {
                        case 3: {
                            s = "audio/x-wav";
                            break;
                        }
                        default: {
                            s = "audio/midi";
                            break;
                        }
                    }
                    fromBytes = SoundPlayer.fromBytes(data, s);
                }
            }
            catch (Throwable t) {
                fromBytes = null;
            }
            if (fromBytes != null) {
                player = fromBytes;
                try {
                    if (id == 6 || id == 7) {
                        fromBytes.setLooping(true);
                    }
                    try {
                        fromBytes.player.prepare();
                    }
                    catch (Exception ex) {}
                    fromBytes.player.start();
                }
                catch (Throwable t2) {}
            }
        }
        return player;
    }

    // A slot without a player yet counts as active.
    private static boolean isActive(final SoundPlayer soundPlayer) {
        return soundPlayer == null ? true : soundPlayer.isPlaying();
    }

    public void enter() {
    }

    public void draw(final Painter painter) {
    }

    public void update() {
    }

    public static void drawString(final Painter painter, final String s, int x, int y, final int anchor, int font) {
        if (font >= 4) {
            font = 0;
        }
        // The colour is captured before getImage so the font image's cache variant matches the
        // current colour.
        GameUtil.textColor = painter.paint.getColor() & 0xFFFFFF;
        // Bit 0x1 centres on x and 0x8 right-aligns. Bit 0x2 centres on y, 0x20 aligns to the
        // bottom, and 0x40 lifts by baseline, which has entries for fonts 0 and 1 only.
        if ((anchor & 0x1) != 0x0) {
            x -= measureText(s, font) / 2;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= measureText(s, font);
        }
        if ((anchor & 0x2) != 0x0) {
            y -= GameUtil.lineHeight[font] / 2;
        }
        else if ((anchor & 0x20) != 0x0) {
            y -= GameUtil.lineHeight[font];
        }
        else if ((anchor & 0x40) != 0x0) {
            y -= GameUtil.baseline[font];
        }
        final int clipLeft = painter.getClipLeft();
        final int clipTop = painter.getClipTop();
        final int clipWidth = painter.getClipWidth();
        final int clipHeight = painter.getClipHeight();
        final Sprite image = getImage(font + 59);
        int i = 0;
        while (i < s.length()) {
            if (x >= GameUtil.screenWidth) {
                break;
            }
            final int glyph = mapChar(s.charAt(i), font);
            if (glyph >= 0) {
                final int advance = GameUtil.charAdvances[font][glyph];
                if (advance != 0) {
                    // The clip is the glyph's cell intersected with the caller's clip; the whole
                    // font image is then shifted by charX and charY so only this glyph shows.
                    // Example: a glyph at (24, 11) in the sheet draws the image at (x - 24, y -
                    // 11).
                    painter.replaceClip(x, y, advance, GameUtil.lineHeight[font]);
                    painter.clipRect(clipLeft, clipTop, clipWidth, clipHeight);
                    painter.drawImageAligned(image, x - GameUtil.charX[font][glyph], y - GameUtil.charY[font][glyph], 20);
                    x += GameUtil.letterSpacing[font] + advance;
                }
            }
            ++i;
        }
        painter.replaceClip(clipLeft, clipTop, clipWidth, clipHeight);
    }

    // Maps Cyrillic and selected Latin Extended characters onto the font's glyph slots.
    private static int mapChar(int c, int font) {
        int i = 0;
        if (font >= 4) {
            font = 0;
        }
        // Codes inside the font's range return unchanged. Cyrillic codes 1040 to 1103 map to 192
        // to 255, and codes in charCodeMap map to 128 + index, for example 1041 to 193 and 321 to
        // 136. Anything else gives -1 and is skipped when drawn.
        if (c >= 255 || c > GameUtil.lastChar[font]) {
            if (c >= 1040 && c <= 1103) {
                c = c - 1040 + 192;
            }
            else {
                while (i < GameUtil.charCodeMap.length && c != GameUtil.charCodeMap[i]) {
                    ++i;
                }
                if (i < GameUtil.charCodeMap.length) {
                    c = i + 128;
                }
                else {
                    c = -1;
                }
            }
        }
        return c;
    }

    static {
        platform = TextMetrics.instance();
        platformDepth = GameUtil.platform.getTextSize();
        GameUtil.random = new Random();
        GameUtil.softKeys = new int[2];
        // Baseline offsets exist for fonts 0 and 1 only.
        GameUtil.baseline = new int[] { 19, 28 };
        GameUtil.charCodeMap = new int[] { 260, 261, 280, 281, 211, 243, 262, 263, 321, 322, 323, 324, 346, 347, 377, 378, 379, 380 };
        GameUtil.pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
        GameUtil.chunkTypeIHDR = new byte[] { 73, 72, 68, 82 };
        GameUtil.chunkTypePLTE = new byte[] { 80, 76, 84, 69 };
        GameUtil.chunkTypeIDAT = new byte[] { 73, 68, 65, 84 };
        GameUtil.chunkTypeIEND = new byte[] { 73, 69, 78, 68 };
        GameUtil.chunkTypeTRNS = new byte[] { 116, 82, 78, 83 };
        GameUtil.crc = -1;
        GameUtil.crcTable = new int[256];
        // Reflected CRC-32 polynomial built from the exponents of its terms.
        final byte[] exponents = { 0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26 };
        int polynomial = 0;
        for (int i = 0; i < 14; ++i) {
            // Each exponent e sets bit 31 - e, which gives the polynomial in reflected bit order.
            polynomial = 1 << 31 - exponents[i] | polynomial;
        }
        // Each table entry is its byte value shifted right eight times, with the polynomial XORed
        // in whenever the bit shifted out is 1; the mask makes each shift fill with zeros.
        for (int j = 0; j < 256; ++j) {
            int value = j;
            for (int bit = 0; bit < 8; ++bit) {
                int shifted = value >> 1 & 0x7FFFFFFF;
                if ((value & 1) != 0) {
                    shifted ^= polynomial;
                }
                value = shifted;
            }
            GameUtil.crcTable[j] = value;
        }
        // One priority per sound id, 15 ids in all; higher values survive longer when the queue is
        // full.
        GameUtil.slotPriority = new byte[] { 9, 0, 5, 8, 1, 1, 1, 7, 6, 9, 6, 6, 6, 6, 6 };
        GameUtil.initialized = false;
        GameUtil.fillColor = 16717440;
        // Fill for drawFrame's background and for the scroll bar thumb.
        GameUtil.backgroundColor = 147901;
        GameUtil.crabChoiceCounts = new int[] { 28, 3, 4, 7 };
    }
}
