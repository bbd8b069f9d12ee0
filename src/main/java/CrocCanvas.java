/*
 * Runs a full-screen MIDP game on a fixed 132 by 176 layout. A background thread started by
 * start() sleeps about 10 ms per tick, lets updateInput act on the key index that keyPressed
 * stored for the current screenState, advances that screen's timers or calls Stage.update, and
 * then forces a synchronous repaint through paint. Nearly all state is static and shared by that
 * thread, the key and visibility callbacks and paint. Text is stored as glyph-index bytes, with
 * 255 as a space and 254 as an escape followed by a code byte; it is drawn with a bitmap font
 * loaded from /f.dat and wrapped and paged by splitLines and computePages. Helper methods rebuild,
 * mirror and paint into indexed PNG byte arrays held as stored zlib blocks, and rewrite their
 * CRC-32 and Adler-32 values. Progress lives in one record of the croc_data RecordStore, which
 * loadAssets reads once a language is picked and saveProgress writes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The instance is both the Canvas, whose callbacks run on the UI thread, and the Runnable for the
 * game loop. Only gameThread is per instance; everything else is static, and repaints go through
 * Stage.canvas.
 */
public final class CrocCanvas extends Canvas implements Runnable {

    private static String buildTag = "build 71";

    /**
     * Created on /intro.mid in loadAssets, and only when midiSupported is set. stopPlayer and
     * playMusic stop it, deallocate it and set it to null.
     */
    private static Player player;
    /**
     * Set once during class initialisation. checkMidiSupport reports whether
     * javax.microedition.media.Manager can be loaded, and every player call in this class is
     * skipped when it cannot.
     */
    private static final boolean midiSupported = checkMidiSupport();
    /**
     * Template pieces of a PNG, filled by readHeader in stream order and reused by readPayload for
     * every image it rebuilds. prefixBytes goes to offset 0, pngHeaderBytes to offset 11 and
     * dataBlock to offset 33. chunkPrefix is the type of the data chunk, and trailerBytes ends the
     * rebuilt array.
     */
    private static final byte[] prefixBytes = new byte[8];
    private static byte[] dataBlock;
    private static final byte[] trailerBytes = new byte[12];
    private static final byte[] pngHeaderBytes = new byte[15];
    private static final byte[] chunkPrefix = new byte[4];
    /**
     * Lookup table for the CRC-32 used by writeCrc. crcTableReady makes the table get built only
     * once, whether the constructor or the first writeCrc call triggers it.
     */
    private static int[] crcTable = new int[256];
    private static boolean crcTableReady = false;
    /**
     * Raw key codes read from /k.dat. A code's position in this array is the key index kept in
     * pressedKey and compared against numbers such as 5 or 14 in updateInput.
     */
    private static int[] keyCodes;

    // Key index meaning "no key"
    private static final int NO_KEY = -66;
    /**
     * Only one key is tracked at a time. Menu handlers clear it once they act on it. The GAME
     * movement and attack keys are left set, so holding one repeats the action on every tick that
     * allows it.
     */
    private static int pressedKey = NO_KEY;

    // Font
    private static int fontHeight;
    /**
     * Half of the second byte of /f.dat, in pixels. Encoded spaces advance the pen by this amount
     * without the extra gap pixel that glyphs get.
     */
    private static int spaceWidth;
    /**
     * These three arrays are indexed by glyph index, which is a character's position in the
     * character string of /f.dat. glyphOffsets is added to the line's y when a glyph is drawn.
     */
    private static Image[] glyphImages;
    private static byte[] glyphWidths;
    private static byte[] glyphOffsets;
    /**
     * Sixteen buckets keyed by the low four bits of a character code. Each bucket is a flat list
     * of (character, glyph index) pairs. For example 'A' is 65 and 65 & 15 is 1, so its pair sits
     * in bucket 1.
     */
    private static int[][] glyphLookup = new int[16][];

    /**
     * drawChars measures the text only when one of these anchor bits is present. LEFT | TOP masks
     * to zero, so text with that anchor is drawn at the given point unchanged.
     */
    private static int alignMask = Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER;

    // Glyph index returned when a character has no glyph
    private static int defaultIndex = -1;

    // Text layout
    private static int wrapWidth;
    /**
     * Layout state shared by layoutText, computePages, fitHeight and drawWrappedText. lineBreaks
     * holds line boundaries, so line i spans lineBreaks[i] to lineBreaks[i + 1]. pageBreaks holds
     * the line index that ends each page, with the total line count last. pageCount is the index
     * of the last page, and contentHeight is the tallest page measured.
     */
    private static int visibleHeight;
    private static int contentHeight;
    private static short[] lineBreaks;
    private static int alignFlag;
    private static int currentPage;
    private static int pageCount;
    private static int[] pageBreaks;

    /**
     * Set by the constructor. Used to read application properties for the credits, to end the
     * application from the quit menu and to open /intro.mid.
     */
    private static CrocA midlet;

    // Soft-key icon shown on the language menu
    private static Image overlayImage;

    // HUD images
    private static Image healthImage;
    /**
     * Read from /g.dat right after healthImage, in the order itemImage, heartImage, specialImage.
     * paint places them in the HUD bars.
     */
    private static Image itemImage;
    private static Image heartImage;
    private static Image specialImage;

    // Menu state
    private static int menuGroup;
    /**
     * menuGroup picks a row of menuItems and menuIndex a position in that row. Every menu key sets
     * shakeTimer to 3; the MENU and LANG_SELECT ticks count it down, and paint adds shadow copies
     * of the selected item as it falls.
     */
    private static int menuIndex;
    private static int shakeTimer;
    /**
     * Each row lists text entry numbers, where entry k spans textOffsets[k] to textOffsets[k + 1].
     * Going by updateInput: row 0 is the main menu, 1 the in-game pause menu, 2 options, 3 the
     * reset confirmation, 4 the quit confirmation and 5 the five languages. Slot [0][0] switches
     * between 0 and 18 with introDone. Slot 1 of rows 1 and 2 switches between 2 and 3 with
     * soundOn.
     */
    private static final byte[][] menuItems = new byte[6][];

    // Language data
    public static byte[] textData;
    /**
     * Replaced by setLanguage from the language's m.dat. Every menu string, title line and story
     * text is read through these offsets.
     */
    public static short[] textOffsets;

    // Help text
    public static byte[] helpText;
    /**
     * Replaced per player by loadStageAssets. BONUS_INTRO reads a stage name from entry
     * currentStage - 1. Help page n spans helpOffsets[9 + n] to helpOffsets[10 + n].
     */
    public static short[] helpOffsets;

    // Glyph index of '0'
    private static int zeroGlyph;
    /**
     * zeroGlyph lets the GAME HUD draw a single-digit count n as glyph zeroGlyph - n. titleWidth
     * is the width of text entry 5 and is used to center the loading line on the INTRO screen.
     */
    private static int titleWidth;

    // Countdown that trims the end of the loading text
    private static int ellipsisCounter = 3;

    // Help page ranges per level
    public static byte[] levelLinks;
    /**
     * levelLinks maps a help event number to its help entries: entry level - 1 gives the first,
     * and entry level, minus one, gives the last. selectedLevel is the event number most recently
     * passed to onAction.
     */
    private static int selectedLevel;

    // Soft-key icons
    private static final Image[] indicatorImages = new Image[4];

    // Music toggle
    private static boolean soundOn = true;

    // Backstory already shown
    private static boolean introDone = false;

    // Player data
    private static byte[] levelScores = new byte[18];
    private static Sprite currentSprite;
    /**
     * playerIndex starts at 2, and onAction flips it with 3 - playerIndex. It picks the h, g and s
     * data files. currentStage is the stage last passed to startStage or chosen in onAction; stage
     * 9 loads extra assets from /b.dat.
     */
    public static int playerIndex;
    public static int currentStage;
    /**
     * Stage chosen by the last bonus event. startStage reloads the player's /g assets when it is
     * 9.
     */
    public static int lastStage;

    /**
     * Offset returned by the first Stage.readAssets on /g.dat. Every later readAssets call passes
     * it, so per-player and stage-9 assets are placed after the shared ones.
     */
    private static int assetOffset;

    // Number of spawn points
    private static int spriteCount;

    // Repaint-only-when-dirty
    private static boolean needsRepaint = true;

    /**
     * The leading int is a byte count, so it is shifted right by 2 to get the number of ints. A
     * count of 40 reads 10 values.
     */
    private static final int[] readIntArray(DataInputStream dataInputStream) throws IOException {
        int count = dataInputStream.readInt() >> 2;
        int[] values = new int[count];
        for (int ii = 0; ii < count; ++ii) {
            values[ii] = dataInputStream.readInt();
        }
        return values;
    }

    // Variable-length byte array
    private static final byte[] readByteArray(DataInputStream dataInputStream) throws IOException {
        // The length prefix is an int. readFully blocks until every byte has arrived and throws
        // EOFException if the stream ends first.
        byte[] resource = new byte[dataInputStream.readInt()];
        dataInputStream.readFully(resource);
        return resource;
    }

    // MIDP image from variable-length byte array
    private static final Image readImage(DataInputStream dataInputStream) throws IOException {
        byte[] resource = readByteArray(dataInputStream);
        return Image.createImage(resource, 0, resource.length);
    }

    /**
     * Must run before readPayload, which relies on all five template fields. The block size is 13
     * plus an unsigned 16-bit count. Masking with 0xFFFF keeps a count such as 0x9000 positive, so
     * the block is 36877 bytes rather than a negative size.
     */
    public static final void readHeader(DataInputStream dataInputStream) throws IOException {
        dataInputStream.readFully(prefixBytes);
        dataInputStream.readFully(pngHeaderBytes);
        dataInputStream.readFully(chunkPrefix);
        dataBlock = new byte[13 + (dataInputStream.readShort() & 0xFFFF)];
        dataInputStream.readFully(dataBlock);
        dataInputStream.readFully(trailerBytes);
    }

    /**
     * Builds a complete PNG from the template plus a compact record. The record holds an unsigned
     * 16-bit data length, the data bytes, then two bytes for the low half of the width and two for
     * the low half of the height. The output is prefixBytes, the 25-byte header chunk, dataBlock,
     * the data chunk and trailerBytes, and both rebuilt chunks get fresh CRCs.
     */
    public static final byte[] readPayload(DataInputStream dataInputStream) throws IOException {
        int dataLen = dataInputStream.readShort() & 0xFFFF;
        int length = dataBlock.length;

        // [prefixBytes][IHDR][dataBlock][chunk length][chunkPrefix][data][CRC][trailerBytes]
        byte[] imageData = new byte[33 + length + dataLen + 12 + 12];

        // The data chunk starts after the 33 fixed bytes and dataBlock. Its 4 length bytes come
        // first, so the type goes at +4 and the data at +8.
        int ci = 33 + length + 4;
        System.arraycopy(chunkPrefix, 0, imageData, ci, 4);
        ci += 4;

        // Read data bytes
        int bytesRead = 0;
        int read;
        // read may return fewer bytes than asked for, so this loops until dataLen bytes are in or
        // the stream reports its end.
        do {
            read = dataInputStream.read(imageData, ci, dataLen - bytesRead);
            bytesRead += read;
            ci += read;
        } while (bytesRead < dataLen && read >= 0);

        System.arraycopy(prefixBytes, 0, imageData, 0, 8);
        // pngHeaderBytes lands at offset 11, the last byte of the header chunk's length field. It
        // runs through the type, width, height, bit depth and colour type up to offset 25, and the
        // header's remaining bytes stay zero.
        System.arraycopy(pngHeaderBytes, 0, imageData, 8 + 3, pngHeaderBytes.length);

        // Offsets 18 and 19 are the low bytes of the width, and 22 and 23 those of the height, so
        // the template supplies the high halves and each record the low ones. For example, record
        // bytes 0, 40, 0, 30 make a 40 by 30 image when the template's high bytes are zero.
        ci = 8 + 10;
        imageData[ci++] = dataInputStream.readByte();
        imageData[ci++] = dataInputStream.readByte();
        ci += 2;
        imageData[ci++] = dataInputStream.readByte();
        imageData[ci++] = dataInputStream.readByte();

        // CRC over IHDR line
        writeCrc(imageData, 8 + 4, 13 + 4);

        ci = 33;
        System.arraycopy(dataBlock, 0, imageData, ci, length);
        // Skipping 2 leaves the high bytes of the data chunk's 4-byte length at zero, and the low
        // two take dataLen, so only lengths up to 65535 fit.
        ci += length + 2;
        imageData[ci++] = (byte) (dataLen >> 8);
        imageData[ci++] = (byte) dataLen;

        // CRC over chunk type + data
        writeCrc(imageData, ci, dataLen + 4);

        // ci still points at the chunk type, so type, data and CRC end at ci + 8 + dataLen. The 12
        // trailer bytes go there.
        System.arraycopy(trailerBytes, 0, imageData, ci + 8 + dataLen, 12);

        return imageData;
    }

    /**
     * Works on a copy so the caller's bytes stay unmirrored. loadAssets keeps the original as
     * blinkImages[0] and the mirrored result as blinkImages[1].
     */
    public static final Image decodeImage(byte[] imageData) {
        byte[] copy = new byte[imageData.length];
        System.arraycopy(imageData, 0, copy, 0, copy.length);
        flipImageRows(copy);
        return Image.createImage(copy, 0, copy.length);
    }

    // Mirror the pixels horizontally, then rewrite the Adler-32 and the CRC
    private static final void flipImageRows(byte[] imageData) {
        // Expects an image whose zlib stream is one stored block: 2 header bytes and 5
        // stored-block bytes come before the raw rows, and each row is a filter byte followed by w
        // one-byte pixels. That is why the row length is w + 1 and pixels can be swapped in place.
        int ihdr = findChunk(imageData, 1229472850, 8);
        int off = ihdr + 8;
        int w = ((imageData[off] & 0xFF) << 24) + ((imageData[off + 1] & 0xFF) << 16)
                + ((imageData[off + 2] & 0xFF) << 8) + (imageData[off + 3] & 0xFF);
        int h = ((imageData[off + 4] & 0xFF) << 24) + ((imageData[off + 5] & 0xFF) << 16)
                + ((imageData[off + 6] & 0xFF) << 8) + (imageData[off + 7] & 0xFF);
        int idat = findChunk(imageData, 1229209940, 8);
        // pixelStart steps over the chunk length, the chunk type and those 7 zlib bytes, landing
        // on the first row's filter byte.
        int pixelStart = idat + 4;
        pixelStart += 4;
        pixelStart += 1 + 2 + 4;
        int rowLen = w + 1;

        // Swap columns in place
        int a = pixelStart + 1, b = a + w - 1, total = rowLen * h;
        // Each outer pass swaps one column pair down every row, then steps a and b back up by
        // total and one column inward. With w 5 the pairs are columns 0 and 4, then 1 and 3, and
        // column 2 stays put.
        for (int i = w >> 1; --i >= 0;) {
            for (int j = h; --j >= 0; a += rowLen, b += rowLen) {
                byte t = imageData[a];
                imageData[a] = imageData[b];
                imageData[b] = t;
            }
            a -= total;
            b -= total;
            a++;
            b--;
        }

        int idatLen = findChunkLength(imageData, 1229209940, 8);
        // The raw row bytes are the chunk length minus the 2 zlib header bytes, the 5 stored-block
        // bytes and the 4 Adler bytes. A 4 by 3 image has a length of 11 + 3 * (4 + 1) = 26,
        // giving rawLen 15.
        int rawLen = idatLen - 2 - 5 - 4;
        writeAdler(imageData, pixelStart, rawLen);
        pixelStart -= 1 + 2 + 4;
        pixelStart -= 4;
        // Back at the chunk type, the CRC spans the 4 type bytes plus every data byte, 11 + rawLen
        // + 4 in all. It is written just after the new Adler value.
        writeCrc(imageData, pixelStart, 11 + rawLen + 4);
    }

    public static final byte[] extractChunk(byte[] imageData, int startOffset) {
        // Returns a copy of the data of the first chunk of type 1347179589 at or after
        // startOffset. startOffset must be a chunk boundary.
        byte[] result = new byte[findChunkLength(imageData, 1347179589, startOffset)];
        System.arraycopy(imageData, findChunk(imageData, 1347179589, startOffset) + 8, result, 0, result.length);
        return result;
    }

    // Paste src into dst with color-key transparency
    public static final void copyPixels(byte[] src, byte[] dst, int srcX, int srcY, int w, int h, int dstX, int dstY, int columnShift) {
        // Both arrays must use the stored-block layout that flipImageRows expects. srcX, srcY,
        // dstX and dstY are pixel coordinates, and the + 1 on each start skips the row's filter
        // byte. Only dst is changed, and only its checksums are rewritten.
        int srcIhdr = findChunk(src, 1229472850, 8);
        int si = srcIhdr + 8;
        int srcW = ((src[si] & 0xFF) << 24) + ((src[si + 1] & 0xFF) << 16) + ((src[si + 2] & 0xFF) << 8) + (src[si + 3] & 0xFF);
        int dstIhdr = findChunk(dst, 1229472850, 8);
        int di = dstIhdr + 8;
        int dstW = ((dst[di] & 0xFF) << 24) + ((dst[di + 1] & 0xFF) << 16) + ((dst[di + 2] & 0xFF) << 8) + (dst[di + 3] & 0xFF);

        si = findChunk(src, 1229209940, 8) + 8;
        si += 1 + 2 + 4;
        int srcStride = srcW + 1;
        si += srcStride * srcY + srcX + 1;

        int dstIdat = findChunk(dst, 1229209940, 8);
        int dstFullLen = findChunkLength(dst, 1229209940, 8);
        di = dstIdat + 8;
        di += 1 + 2 + 4;
        int dstStride = dstW + 1;
        di += dstStride * dstY + dstX + 1;

        // Column by column, each column walked down its rows
        for (int x = w; --x >= 0;) {
            // Every other column moves down by columnShift rows, and the shifts add up. With
            // columnShift 1 and w 4, the columns land 0, 1, 1 and 2 rows lower.
            if (x % 2 == 0) {
                di += columnShift * (dstW + 1);
            }
            for (int y = h; --y >= 0;) {
                // Palette index 0 acts as the colour key: where the source pixel is 0, the
                // destination pixel is left as it was.
                if (src[si] != 0) {
                    dst[di] = src[si];
                }
                si += srcW + 1;
                di += dstW + 1;
            }
            // Moves back up the h rows just walked and one column right. The columnShift rows
            // added to di before the column are not undone, which is how the shifts accumulate.
            si += 1 - (h * (srcW + 1));
            di += 1 - (h * (dstW + 1));
        }

        // The pasted pixels change the stored data, so the Adler-32 after the raw rows and the CRC
        // over type and data are recomputed. dstFullLen - 11 is the raw row length.
        writeAdler(dst, dstIdat + 8 + 1 + 2 + 4, dstFullLen - 2 - 5 - 4);
        writeCrc(dst, dstIdat + 4, dstFullLen + 4);
    }

    // 8-bit indexed PNG: IHDR, PLTE, optional tRNS, one stored zlib block of zeroed pixels, IEND
    public static final byte[] encodePng(int width, int height, byte[] palette, int transparentIndex) {
        // Adds up the signature and 25-byte header chunk plus the palette chunk's length and type
        // (41 in all), the palette and its CRC, the data chunk's length, type, 7 zlib bytes, rows,
        // Adler and CRC, and the empty end chunk. A 4 by 2 image with a 6-byte palette and no
        // transparency needs 41 + 6 + 4 + 8 + 7 + 10 + 4 + 4 + 8 + 4 = 96 bytes.
        int size = 41 + palette.length + 4 + 8 + 7 + (width + 1) * height + 4 + 4 + 8 + 4;
        if (transparentIndex >= 0) {
            // The optional 13 bytes form a chunk of 4 length bytes, 4 type bytes, 1 data byte and
            // a 4-byte CRC.
            size += 13;
        }
        byte[] png = new byte[size];

        // The fixed 8-byte PNG signature comes first. Then the header chunk follows, with its
        // length 13 in the low byte at offset 11 and its type starting at 12.
        png[0] = -119;
        png[1] = 80;
        png[2] = 78;
        png[3] = 71;
        png[4] = 13;
        png[5] = 10;
        png[6] = 26;
        png[7] = 10;
        png[11] = 13;
        png[12] = 73;
        png[13] = 72;
        png[14] = 68;
        png[15] = 82;
        png[16] = (byte) (width >> 24);
        png[17] = (byte) (width >> 16);
        png[18] = (byte) (width >> 8);
        png[19] = (byte) width;
        png[20] = (byte) (height >> 24);
        png[21] = (byte) (height >> 16);
        png[22] = (byte) (height >> 8);
        png[23] = (byte) height;
        // Bit depth 8 and colour type 3 give one palette index per pixel. Compression, filter and
        // interlace stay zero from the freshly allocated array.
        png[24] = 8;
        png[25] = 3;
        writeCrc(png, 8 + 4, 4 + 13);

        // Only the low two bytes of the palette chunk's length are written. The palette starts at
        // 41, and its CRC covers the chunk from the type at offset 37.
        png[35] = (byte) (palette.length >> 8);
        png[36] = (byte) palette.length;
        png[37] = 80;
        png[38] = 76;
        png[39] = 84;
        png[40] = 69;
        System.arraycopy(palette, 0, png, 41, palette.length);
        writeCrc(png, 37, palette.length + 4);

        int ti = 41 + palette.length + 4;
        if (transparentIndex >= 0) {
            // Sets the low length byte to 1, writes the type and the single data byte, and moves
            // ti past the 13 bytes so the data chunk follows.
            png[ti + 4 - 1] = 1;
            png[ti + 4] = 116;
            png[ti + 5] = 82;
            png[ti + 6] = 78;
            png[ti + 7] = 83;
            png[ti + 8] = (byte) transparentIndex;
            writeCrc(png, ti + 4, 5);
            ti += 13;
        }

        // Rows are width + 1 bytes because each starts with a filter byte. The array is
        // zero-filled, so every row gets filter 0 and every pixel index 0.
        int scanlineSize = (width + 1) * height;
        int idatDataLen = 7 + scanlineSize + 4;
        png[ti] = (byte) (idatDataLen >> 24);
        png[ti + 1] = (byte) (idatDataLen >> 16);
        png[ti + 2] = (byte) (idatDataLen >> 8);
        png[ti + 3] = (byte) idatDataLen;
        png[ti + 4] = 73;
        png[ti + 5] = 68;
        png[ti + 6] = 65;
        png[ti + 7] = 84;
        // Two zlib header bytes come first, then a single stored block. The byte 1 marks it as the
        // final block with no compression, and LEN and its one's complement NLEN follow, both
        // little-endian. A stored block holds at most 65535 bytes, so (width + 1) * height must
        // not exceed that; a 132 by 176 image needs 23408.
        png[ti + 8] = 120;
        png[ti + 9] = -38;
        png[ti + 10] = 1;
        png[ti + 11] = (byte) scanlineSize;
        png[ti + 12] = (byte) (scanlineSize >> 8);
        png[ti + 13] = (byte) (65535 - scanlineSize);
        png[ti + 14] = (byte) ((65535 - scanlineSize) >> 8);

        // Skips the data chunk's 8 header bytes, its idatDataLen data bytes and its 4 CRC bytes to
        // reach the end chunk, whose zero length is already in place.
        int ii = ti + (8 + idatDataLen + 4);
        png[ii + 4] = 73;
        png[ii + 5] = 69;
        png[ii + 6] = 78;
        png[ii + 7] = 68;
        writeCrc(png, ii + 4, 4);

        return png;
    }

    // Offset of the first chunk of the given type at or after ptr, or -1
    private static final int findChunk(byte[] imageData, int targetType, int ptr) {
        // ptr must be the offset of a chunk's length field; 8 skips the signature. Each step jumps
        // 8 + length + 4 bytes, so in an encodePng result a search from 8 visits the header chunk
        // at 8 and then the palette chunk at 33.
        int len = 0, type;
        boolean found = false;
        int offset = ptr;
        do {
            len = ((imageData[offset] & 0xFF) << 24) + ((imageData[offset + 1] & 0xFF) << 16)
                    + ((imageData[offset + 2] & 0xFF) << 8) + (imageData[offset + 3] & 0xFF);
            type = ((imageData[offset + 4] & 0xFF) << 24) + ((imageData[offset + 5] & 0xFF) << 16)
                    + ((imageData[offset + 6] & 0xFF) << 8) + (imageData[offset + 7] & 0xFF);
            if (type == targetType) {
                found = true;
            } else {
                offset += 8 + len + 4;
            }
        } while (!found && offset < imageData.length);
        return offset < imageData.length ? offset : -1;
    }

    // Like findChunk, but returns the chunk's data length
    private static final int findChunkLength(byte[] imageData, int targetType, int ptr) {
        // len is the data length alone and does not count the length, type or CRC fields.
        int len = 0, type;
        boolean found = false;
        int offset = ptr;
        do {
            len = ((imageData[offset] & 0xFF) << 24) + ((imageData[offset + 1] & 0xFF) << 16)
                    + ((imageData[offset + 2] & 0xFF) << 8) + (imageData[offset + 3] & 0xFF);
            type = ((imageData[offset + 4] & 0xFF) << 24) + ((imageData[offset + 5] & 0xFF) << 16)
                    + ((imageData[offset + 6] & 0xFF) << 8) + (imageData[offset + 7] & 0xFF);
            if (type == targetType) {
                found = true;
            } else {
                offset += 8 + len + 4;
            }
        } while (!found && offset < imageData.length);
        return offset < imageData.length ? len : -1;
    }

    /**
     * Builds the reflected CRC-32 table with polynomial 0xEDB88320, the one used by PNG. Each of
     * the 256 byte values is shifted right 8 times, and the polynomial is xored in whenever the
     * bit shifted out is 1.
     */
    private static final void initCrcTable() {
        int i = 256;
        while (--i >= 0) {
            long crc = i;
            for (int bit = 0; bit < 8; ++bit) {
                if ((crc & 1L) != 0L) {
                    crc = 0xEDB88320L ^ (crc >> 1 & 0x7FFFFFFFL);
                } else {
                    crc >>= 1;
                }
            }
            crcTable[i] = (int) crc;
        }
        crcTableReady = true;
    }

    /**
     * The CRC of count bytes from offset is stored big-endian in the 4 bytes right after them,
     * which must be the chunk's CRC slot.
     */
    private static final void writeCrc(byte[] imageData, int offset, int count) {
        long c = 0xFFFFFFFFL;
        int cursor;
        if (!crcTableReady) {
            initCrcTable();
        }
        for (int ii = 0; ii < count; ++ii) {
            // Precedence matters here: & binds tighter than ^, and >> tighter than &. So the byte
            // is masked to 0 to 255 before it meets c, and the table entry is widened to an
            // unsigned long before it is xored with c >> 8.
            c = crcTable[(int) ((c ^ imageData[offset + ii] & 0xFF) & 0xFFL)] & 0xFFFFFFFFL ^ c >> 8;
        }
        // The final inversion. The result is then stored big-endian, as PNG requires.
        c ^= 0xFFFFFFFFL;
        cursor = offset + count;
        imageData[cursor] = (byte) (c >> 24 & 0xFFL);
        imageData[cursor + 1] = (byte) (c >> 16 & 0xFFL);
        imageData[cursor + 2] = (byte) (c >> 8 & 0xFFL);
        imageData[cursor + 3] = (byte) (c & 0xFFL);
    }

    // Adler-32 checksum for zlib IDAT
    private static final void writeAdler(byte[] imageData, int offset, int count) {
        // s1 starts at 1 and s2 at 0, and both are kept below 65521 after each byte. The result s2
        // << 16 | s1 is stored big-endian after the counted bytes; two zero bytes give s1 1 and s2
        // 2, so 0x00020001.
        int s1 = 1;
        int s2 = 0;
        for (int i = 0; i < count; ++i) {
            s1 += imageData[offset + i] & 0xFF;
            s1 %= 65521;
            s2 += s1;
            s2 %= 65521;
        }
        int adler = (s2 << 16) + s1;
        int cursor = offset + count;
        imageData[cursor] = (byte) (adler >> 24 & 0xFF);
        imageData[cursor + 1] = (byte) (adler >> 16 & 0xFF);
        imageData[cursor + 2] = (byte) (adler >> 8 & 0xFF);
        imageData[cursor + 3] = (byte) (adler & 0xFF);
    }

    /**
     * Class.forName throws when the class is absent, so the result is false on platforms without
     * the media API.
     */
    private static final boolean checkMidiSupport() {
        try {
            Class.forName("javax.microedition.media.Manager");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static final void unusedHook(int a, int b) {}

    // Stop the currently playing MIDI (if any)
    private static final void stopPlayer() {
        // Errors from stop or deallocate are ignored, so callers such as hideNotify carry on
        // regardless.
        if (midiSupported) {
            try {
                if (player != null) {
                    player.stop();
                    player.deallocate();
                    player = null;
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Scans from the end, so if a code appears twice the higher index is returned. Unmapped codes
     * give NO_KEY.
     */
    private static final int findKeyIndex(int keyCode) {
        int ii = keyCodes.length;
        while (--ii >= 0) {
            if (keyCode == keyCodes[ii]) {
                return ii;
            }
        }
        return NO_KEY;
    }

    /**
     * Codes missing from /k.dat are ignored. A mapped key replaces whatever key was held, so only
     * the latest press is seen.
     */
    public final void keyPressed(int keyCode) {
        int idx = findKeyIndex(keyCode);
        if (idx != NO_KEY) {
            clearKey();
            pressedKey = idx;
        }
    }

    /**
     * Releasing any mapped key clears the held key, even while another key is still down. Press A,
     * press B, release A, and nothing is held.
     */
    public final void keyReleased(int keyCode) {
        if (findKeyIndex(keyCode) == NO_KEY) {
            return;
        }
        pressedKey = NO_KEY;
    }

    private static final void clearKey() {
        pressedKey = NO_KEY;
    }

    /**
     * Reads /f.dat in this order: one skipped byte, the space byte, the line height, a UTF string
     * of the characters in glyph order, one width per glyph, one vertical offset per glyph, then
     * one length-prefixed PNG per glyph. Any failure is swallowed and leaves whatever fields were
     * already set.
     */
    private static final void loadGlyphs(String fileName) {
        try {
            DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream(fileName));
            dataInputStream.read();
            byte spaceDef = dataInputStream.readByte();
            fontHeight = dataInputStream.readByte();
            // This is an arithmetic shift of a signed byte, so a stored 8 gives a 4-pixel space.
            spaceWidth = spaceDef >> 1;
            char[] charcodes = dataInputStream.readUTF().toCharArray();
            int nbChars = charcodes.length;

            int idx;

            // Two-pass counting sort into 16 buckets
            int[] count = new int[16];
            for (idx = 0; idx < nbChars; idx++) {
                count[charcodes[idx] & 15]++;
            }

            // Allocate bucket slots
            idx = 16;
            while (--idx >= 0) {
                glyphLookup[idx] = new int[count[idx] << 1];
            }

            // Second pass: fill buckets
            int[] offsets = new int[16];
            for (idx = 0; idx < nbChars; idx++) {
                char charcode = charcodes[idx];
                int bucket = charcode & 15;
                int[] entries = glyphLookup[bucket];
                int offset = offsets[bucket];
                entries[offset] = charcode;
                entries[offset + 1] = idx;
                offsets[bucket] += 2;
            }

            glyphWidths = new byte[nbChars];
            dataInputStream.readFully(glyphWidths);
            glyphOffsets = new byte[nbChars];
            dataInputStream.readFully(glyphOffsets);

            glyphImages = new Image[nbChars];
            for (idx = 0; idx < nbChars; idx++) {
                byte[] imageData = readByteArray(dataInputStream);
                glyphImages[idx] = Image.createImage(imageData, 0, imageData.length);

            }
            dataInputStream.close();
            dataInputStream = null;
        } catch (Exception e) {}
    }

    // Returns the start offsets of the lines that fit in maxWidth pixels
    private static final short[] splitLines(byte[] textData, int start, int end, int maxWidth) {
        // lines grows by 5 when full, and each entry is a boundary, so line i spans lines[i] to
        // lines[i + 1]. Despite the names, lineWidth is the width since the last space and
        // wordWidth the width of the whole line. On overflow the line ends after the last space,
        // and the unfinished word's width carries over to the next line.
        short[] lines = new short[10];
        int lineCount = 0;
        int lineMax = 10;
        int pos = start;
        int breakPos = 0;
        int lineStart = start;
        int lineWidth = 0;
        int wordWidth = 0;
        boolean forceBreak = false;
        boolean pastEnd = false;
        boolean done = false;
        while (!done) {
            int charCode;
            // Reaching end forces a final break at end. Its boundary, end + 1, is trimmed back to
            // end by the decrement after the loop.
            if (pos == end) {
                forceBreak = true;
                breakPos = pos;
                done = true;
                if (lineStart > pos) {
                    continue;
                }
            } else {
                charCode = textData[pos] & 255;
                // An escape byte always forces a line break.
                if (charCode == 254) {
                    char escapeCode = (char) textData[++pos];
                    if (escapeCode == 'n') {
                        forceBreak = true;
                        breakPos = pos;
                        lineStart = pos + 1;
                        lineWidth = 0;
                    } else {
                        forceBreak = true;
                        pastEnd = true;
                        breakPos = pos;
                        lineStart = pos - 1;
                        lineWidth = 0;
                    }
                } else if (charCode == 255) {
                    // A space adds its width to the line and becomes the candidate break point,
                    // and the width since the last space restarts.
                    wordWidth += spaceWidth;
                    breakPos = pos;
                    lineWidth = 0;
                } else {
                    // Map the glyph index back to its character
                    char glyphChar = ' ';
                    int bucket = 16;
                    while (--bucket >= 0) {
                        int[] entries = glyphLookup[bucket];
                        for (int i = entries.length - 2; i >= 0; i -= 2) {
                            if (charCode == entries[i + 1]) {
                                glyphChar = (char) entries[i];
                                break;
                            }
                        }
                    }
                    // charWidth looks the glyph up again from the character. Each glyph counts its
                    // width plus one gap pixel, and a break is forced once the line exceeds
                    // maxWidth.
                    int glyphW = charWidth(glyphChar) + 1;
                    lineWidth += glyphW;
                    wordWidth += glyphW;
                    if (wordWidth > maxWidth) {
                        forceBreak = true;
                    }
                }
            }
            if (forceBreak) {
                if (lineCount >= lineMax) {
                    lineMax += 5;
                    short[] tmp = new short[lineMax];
                    int i = lines.length;
                    while (--i >= 0) {
                        tmp[i] = lines[i];
                    }
                    lines = tmp;
                }
                // If no space has been seen since the line began, the break falls at the current
                // position and splits the word.
                boolean emptyLine = breakPos <= lineStart;
                if (emptyLine) {
                    breakPos = pos;
                }
                // The first break also records where the first line began, so the array starts
                // with start.
                if (lineCount == 0) {
                    lines[lineCount++] = (short) lineStart;
                }
                lines[lineCount] = (short) (breakPos + 1);
                if (!emptyLine && !pastEnd) {
                    lineStart = breakPos + 1;
                    wordWidth = lineWidth;
                } else {
                    lineStart = breakPos;
                    wordWidth = 0;
                }
                forceBreak = false;
                pastEnd = false;
                ++lineCount;
            }
            ++pos;
        }

        short[] result = new short[lineCount];
        int copyIdx = lineCount;
        while (--copyIdx >= 0) {
            result[copyIdx] = lines[copyIdx];
        }

        result[lineCount - 1]--;
        return result;
    }

    // Skip chars for which no glyph exists
    private static final char[] decodeText(byte[] textData, int offset, int endOffset) {
        StringBuffer decoded = new StringBuffer("");
        // Turns glyph-index bytes back into characters by searching every bucket for a pair with
        // that index. 255 becomes a space, and a byte with no pair adds nothing, so the result can
        // be shorter than the range.
        for (int ii = offset; ii < endOffset; ++ii) {
            int charcode = textData[ii] & 255;
            if (charcode == 255) {
                decoded.append(" ");
                continue;
            }
            int idx = 16;
            while (--idx >= 0) {
                int[] indexes = glyphLookup[idx];
                for (int j = indexes.length - 2; j >= 0; j -= 2) {
                    if (charcode == indexes[j + 1]) {
                        decoded.append((char) indexes[j]);
                        break;
                    }
                }
            }
        }
        return decoded.toString().toCharArray();
    }

    // Pixel width of encoded text
    private static final int measureText(byte[] textData, int offset, int endOffset) {
        // Each glyph counts its width plus a gap pixel, a space counts spaceWidth, and an escape
        // and its code byte count nothing; one trailing gap is removed at the end. Glyphs 4 and 5
        // wide around a space of 3 give 5 + 3 + 6 - 1 = 13, and an empty range gives -1.
        int res = 0;
        for (int ii = offset; ii < endOffset; ++ii) {
            int cursor = textData[ii] & 255;
            if (cursor == 255) {
                res += spaceWidth;
                continue;
            }
            if (cursor == 254) {
                ++ii;
                continue;
            }
            res += glyphWidths[cursor] + 1;
        }
        return res - 1;
    }

    /**
     * Measures count characters from offset. A pixel of spacing follows every non-space character
     * except the last, so "ab" measures width(a) + 1 + width(b).
     */
    private static final int measureChars(char[] chars, int offset, int count) {
        int res = 0;
        int ii = count;
        while (--ii >= 0) {
            char character = chars[offset];
            res += charWidth(character);
            if (character != ' ' && ii != 0) {
                ++res;
            }
            ++offset;
        }
        return res;
    }

    private static final int charWidth(char character) {
        // A space uses spaceWidth, and a character without a glyph measures 0.
        if (character == ' ') {
            return spaceWidth;
        }
        int idx = findGlyph(character);
        if (idx == defaultIndex) {
            return 0;
        }
        return glyphWidths[idx];
    }

    private static final int findGlyph(int charcode) {
        // Only the bucket for the low four bits is searched; '0' is 48, so it is in bucket 0. The
        // pair's second int is the glyph index, and defaultIndex is returned when no pair matches.
        int index = defaultIndex;
        int[] indexes = glyphLookup[charcode & 15];
        for (int l = indexes.length - 2; l >= 0; l -= 2) {
            if (indexes[l] == charcode) {
                index = indexes[l + 1];
                break;
            }
        }
        return index;
    }

    // Encoded spaces, escapes, wrap-hints
    private static final void drawText(Graphics g, byte[] textData, int start, int end, int startX, int startY, int color) {
        // Glyphs are drawn with their top-left at the pen and moved vertically by glyphOffsets.
        // The pen advances by width plus a gap pixel for glyphs and by spaceWidth for spaces, and
        // escapes draw nothing.
        int offset = startX;
        for (int ii = start; ii < end; ++ii) {
            int cursor = textData[ii] & 255;
            if (cursor == 255) {
                offset += spaceWidth;
                continue;
            }
            if (cursor == 254) {
                ++ii;
                continue;
            }
            g.drawImage(glyphImages[cursor], offset, startY + glyphOffsets[cursor], Graphics.LEFT | Graphics.TOP);
            offset += glyphWidths[cursor] + 1;
        }
    }

    private static final void drawGlyph(Graphics g, int index, int startX, int startY, int color) {
        // 255 is the encoded space and draws nothing. Any other value is used as a glyph index.
        if (index != 255) {
            g.drawImage(glyphImages[index], startX, startY + glyphOffsets[index], Graphics.LEFT | Graphics.TOP);
        }
    }

    // Draws characters, aligned by the anchor bits
    private static final void drawChars(Graphics g, char[] chars, int startX, int startY, int align, int color) {
        // The measured width drives the anchors: RIGHT moves left by the whole width and HCENTER
        // by half, while BOTTOM moves up by fontHeight and VCENTER by half. A HUD string measured
        // at 20 pixels and centered at 37 starts at 27.
        if ((align & alignMask) > 0) {
            int textWidth = measureChars(chars, 0, chars.length);
            if ((align & Graphics.RIGHT) > 0) {
                startX -= textWidth;
            } else if ((align & Graphics.HCENTER) > 0) {
                startX -= textWidth >> 1;
            }
            if ((align & Graphics.BOTTOM) > 0) {
                startY -= fontHeight;
            } else if ((align & Graphics.VCENTER) > 0) {
                startY -= fontHeight >> 1;
            }
        }
        int offset = startX;
        for (char character : chars) {
            if (character == ' ') {
                offset += spaceWidth;
                continue;
            }
            // Characters without a glyph are skipped without advancing the pen.
            int idx = findGlyph(character);
            if (idx == defaultIndex) {
                continue;
            }
            int glyphW = glyphWidths[idx];
            g.drawImage(glyphImages[idx], offset, startY + glyphOffsets[idx], Graphics.LEFT | Graphics.TOP);
            offset += glyphW + 1;
        }
    }

    // Full layout cycle
    private static final void layoutText(byte[] textData, int start, int end, int width, int height) {
        // Starts on the first page with left alignment; a 'c' escape met while drawing switches to
        // centering until the next layout. Callers must lay text out before drawing it, and each
        // new layout replaces the previous one.
        currentPage = 0;
        alignFlag = Graphics.LEFT | Graphics.TOP;
        wrapWidth = width;
        visibleHeight = height;
        lineBreaks = splitLines(textData, start, end, wrapWidth);
        computePages(textData);
    }

    // Returns height
    private static final int fitHeight() {
        // Shrinks the page height to the tallest page just measured. This lets panels be sized to
        // their text and lets SPLASH center its text vertically.
        visibleHeight = contentHeight;
        return visibleHeight;
    }

    // Draws the lines of the page currentPage
    private static final void drawWrappedText(Graphics g, byte[] textData, int startX, int startY) {
        // Walks every line from the start, counting pages through pageBreaks, and draws only the
        // lines of currentPage, one fontHeight apart. Lines on earlier pages still apply their 'c'
        // escape. The final pageBreaks entry is the line count, which is what ends the walk on the
        // last page.
        int pageNum = 0;
        int lineIndex = 0;
        while (true) {
            if (lineIndex == pageBreaks[pageNum]) {
                ++pageNum;
                if (pageNum > currentPage) {
                    return;
                }
            }

            short lineStart = lineBreaks[lineIndex];
            short lineEnd = lineBreaks[lineIndex + 1];
            // Escape lines draw nothing; an 'n' escape only adds one line of vertical space, and only
            // on the page shown.
            if ((textData[lineStart] & 255) == 254) {
                char escapeCode = (char) textData[lineStart + 1];
                if (escapeCode == 'n' && pageNum == currentPage) {
                    startY += fontHeight;
                } else if (escapeCode == 'c') {
                    alignFlag = Graphics.HCENTER;
                }
            } else if (pageNum == currentPage) {
                if (alignFlag == Graphics.HCENTER) {
                    int textWidth = measureText(textData, lineStart, lineEnd);
                    // Centering uses half of wrapWidth minus half the line width, plus 2. A
                    // 40-pixel line in a 108-pixel box starts 54 - 20 + 2 = 36 pixels right of
                    // startX.
                    int offsetX = startX + (wrapWidth >> 1) - (textWidth >> 1);
                    drawText(g, textData, lineStart, lineEnd, offsetX + 2, startY, 16776960);
                } else {
                    drawText(g, textData, lineStart, lineEnd, startX, startY, 16776960);
                }
                startY += fontHeight;
            }
            ++lineIndex;
        }
    }

    // Splits the lines into pages that fit visibleHeight
    private static final void computePages(byte[] textData) {
        // pageBreaks has 25 slots, so a text may have at most 24 page breaks. A plain line that
        // would overflow starts a new page, which begins with that line's height. 'n' lines add
        // height but never start a page, and other escape lines add nothing.
        int length = lineBreaks.length - 1;
        pageBreaks = new int[25];
        int pageIndex = 0;
        boolean pageFull = false;
        contentHeight = 0;
        int pageHeight = 0;

        for (int ii = 0; ii < length; ++ii) {
            int lineStart = lineBreaks[ii];
            int lineEnd = lineBreaks[ii + 1];
            char escapeCode = 0;
            if (lineEnd - lineStart > 0 && (textData[lineStart] & 255) == 254) {
                escapeCode = (char) textData[lineStart + 1];
            }
            int lineH = 0;
            if (escapeCode == 0) {
                lineH = fontHeight;
                if (lineH + pageHeight > visibleHeight) {
                    pageFull = true;
                }
                pageHeight += lineH;
            } else if (escapeCode == 'n') {
                pageHeight += fontHeight;
            }
            // contentHeight keeps the largest page height seen when a page closes or at the last
            // line.
            if ((pageFull || ii == length - 1) && pageHeight > contentHeight) {
                contentHeight = pageHeight;
            }
            if (pageFull) {
                pageBreaks[pageIndex++] = ii;
                pageHeight = lineH;
                pageFull = false;
            }
        }

        pageCount = pageIndex;
        pageBreaks[pageIndex++] = length;
    }

    private Thread gameThread;

    // Screen states
    private static int screenState;
    private static int previousScreen;
    private static final int SPLASH = 1;
    private static final int INTRO = 2;
    private static final int MENU = 3;
    private static final int GAME = 4;
    private static final int CREDITS = 5;
    private static final int GAMEOVER = 6;
    private static final int MESSAGE = 7;
    private static final int HELP = 8;
    private static final int VICTORY1 = 9;
    private static final int VICTORY2 = 10;
    private static final int BACKSTORY = 11;
    private static final int BONUS_INTRO = 12;
    private static final int LANG_SELECT = 13;
    private static final int SPLASH2 = 14;

    /**
     * Set by both paths of loadAssets. Until then saveProgress writes nothing, so the save record
     * is never written before it has been read.
     */
    private static boolean saveLoaded;

    /**
     * A shared counter whose meaning depends on the screen. It is the splash countdown from 300,
     * the GAME help-hint timer that onAction sets to 51 and -1 turns off, and the 0 to 7 wobble
     * phase of the victory and bonus screens.
     */
    private static int animTick;

    /**
     * Order matters: key codes, the CRC table and the font must be ready before setLanguage, which
     * measures the title with glyphWidths. Text entry 5 is then laid out at full screen size and
     * fitted so SPLASH can center it. An exception anywhere is swallowed; if it comes before
     * screenState is set, the state stays 0, which run and paint ignore.
     */
    public CrocCanvas(CrocA midlet) {
        gameThread = null;
        playerIndex = 2;
        currentStage = 1;
        GameData.values[201] = 1;
        setFullScreenMode(true);
        Stage.canvas = this;
        initCrcTable();
        try {
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/k.dat"));
            keyCodes = readIntArray(dataInputStream);
            dataInputStream.close();
            dataInputStream = null;
            System.gc();

            // Soft-key icon for the language menu
            overlayImage = Image.createImage("/l.png");

            loadGlyphs("/f.dat");
            zeroGlyph = findGlyph('0');
            setLanguage("");

            // Menu item table
            menuItems[0] = new byte[]{0, 1, 22, 7};
            menuItems[1] = new byte[]{8, 2, 11};
            menuItems[2] = new byte[]{4, 2, 6};
            menuItems[3] = new byte[]{13, 14};
            menuItems[4] = new byte[]{13, 14};
            menuItems[5] = new byte[]{0, 1, 2, 3, 4};

            layoutText(textData, textOffsets[5], textOffsets[6], 132, 176);
            fitHeight();

            animTick = 300;
            CrocCanvas.midlet = midlet;
            try {
                // s.png is optional. When it loads, SPLASH2 shows it first and swaps in t.png
                // later; when it cannot be loaded, SPLASH starts straight away with t.png.
                titleImage = Image.createImage("/s.png");
                screenState = SPLASH2;
            } catch (Exception e) {
                titleImage = Image.createImage("/t.png");
                screenState = SPLASH;
            }
        } catch (Exception e) {}
    }

    private static String resourcePath;

    // Title rendering
    private static Image titleImage;

    /**
     * An empty language reads m.dat from the root; any other code reads it from a folder of that
     * name. resourcePath keeps the prefix for loadStageAssets. The file holds a byte count, the
     * text bytes, an entry count and one short offset per entry. titleWidth is measured again
     * because entry 5 changes with the language, and failures are swallowed.
     */
    private static final void setLanguage(String language) {
        resourcePath = language.length() > 0 ? "/" + language : language;
        try {
            DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream(resourcePath + "/m.dat"));
            textData = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(textData);
            textOffsets = new short[dataInputStream.readInt()];
            for (int idx = 0; idx < textOffsets.length; ++idx) {
                textOffsets[idx] = dataInputStream.readShort();
            }

            titleWidth = measureText(textData, textOffsets[5], textOffsets[6]);
            dataInputStream.close();
            dataInputStream = null;
            System.gc();
        } catch (Exception e) {}
    }

    /**
     * Record layout: int playerIndex; GameData.values 13, 14, 15, 16 and 200 as bytes; soundOn;
     * the 18 levelScores from index 17 down to 0; then GameData.values 220 down to 203. loadAssets
     * reads the same fields with the same descending loops, so both sides must change together.
     * The first save adds record 1 and later saves overwrite it. Any failure closes the store and
     * returns false.
     */
    public static final boolean saveProgress() {
        if (!saveLoaded) {
            return false;
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("croc_data", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(playerIndex);
            dataOutputStream.writeByte(GameData.values[13]);
            dataOutputStream.writeByte(GameData.values[14]);
            dataOutputStream.writeByte(GameData.values[15]);
            dataOutputStream.writeByte(GameData.values[16]);
            dataOutputStream.writeByte(GameData.values[200]);
            dataOutputStream.writeBoolean(soundOn);
            int index = levelScores.length;

            while (--index >= 0) {
                dataOutputStream.writeByte(levelScores[index]);
            }

            index = 18;

            while (--index >= 0) {
                dataOutputStream.writeByte(GameData.values[203 + index]);
            }

            byte[] data = byteArrayOutputStream.toByteArray();

            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }

            dataOutputStream.close();
            byteArrayOutputStream.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e1) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e2) {}
            }
            return false;
        }
    }

    /**
     * Loads what depends on playerIndex: help text from the language folder, and stage assets from
     * /g<playerIndex>.dat placed at assetOffset. loadAssets must therefore have run its first
     * Stage.readAssets. helpText is dropped and collected first so the old text can be freed
     * before the new one is allocated. Errors are swallowed.
     */
    private static final void loadStageAssets() {
        try {
            helpText = null;
            System.gc();
            DataInputStream dataInputStream = new DataInputStream(new Object().getClass()
                    .getResourceAsStream(resourcePath + "/h" + playerIndex + ".dat"));
            helpText = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(helpText);
            helpOffsets = new short[dataInputStream.readInt()];
            for (int idx = 0; idx < helpOffsets.length; ++idx) {
                helpOffsets[idx] = dataInputStream.readShort();
            }
            dataInputStream.close();
            dataInputStream = null;
            System.gc();

            dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream("/g" + playerIndex + ".dat"));
            Stage.readAssets(dataInputStream, assetOffset);
            Stage.readTiles(dataInputStream);
            dataInputStream.close();
            dataInputStream = null;
            System.gc();

            GameData.values[19] = (byte) playerIndex;

        } catch (Exception e) {}
    }

    /**
     * Runs on the game thread once a language is picked. It restores the save or creates one,
     * loads the shared assets from /g.dat and then the player's assets. It calls repaintNow
     * between steps so the INTRO loading line keeps moving. It ends on the main menu after
     * playMusic(6), unless creating the save failed, which leaves MESSAGE.
     */
    private static final void loadAssets() {
        try {
            RecordStore recordStore = null;
            try {
                repaintNow();
                recordStore = RecordStore.openRecordStore("croc_data", false);
                // The stream wraps the array before getRecord fills it. ByteArrayInputStream reads
                // the very array it was given, so it returns the filled bytes.
                byte[] data = new byte[recordStore.getRecordSize(1)];
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                recordStore.getRecord(1, data, 0);

                playerIndex = dataInputStream.readInt();
                GameData.values[13] = dataInputStream.readByte();
                GameData.values[14] = dataInputStream.readByte();
                GameData.values[15] = dataInputStream.readByte();
                GameData.values[16] = dataInputStream.readByte();
                GameData.values[200] = dataInputStream.readByte();

                // Flag 17 is set when either value 15 or value 16 is nonzero.
                if (GameData.values[15] != 0 || GameData.values[16] != 0) {
                    GameData.values[17] = 1;
                }

                soundOn = dataInputStream.readBoolean();

                int idx = levelScores.length;
                while (--idx >= 0) {
                    levelScores[idx] = dataInputStream.readByte();
                    // The running total in value 202 is rebuilt from the scores as they are read.
                    GameData.values[202] += levelScores[idx];
                }

                idx = 18;

                while (--idx >= 0) {
                    GameData.values[203 + idx] = dataInputStream.readByte();
                }

                introDone = true;
                // A restored save counts as having seen the backstory, so the first main-menu
                // entry switches to text 18.
                menuItems[0][0] = 18;
                GameData.values[201] = 0;
                dataInputStream.close();
                byteArrayInputStream.close();
                saveLoaded = true;
            } catch (Exception e1) {
                playerIndex = 2;
                currentStage = 1;
                GameData.values[202] = 0;
                GameData.values[13] = 0;
                GameData.values[14] = 0;
                GameData.values[201] = 1;
                saveLoaded = true;

                if (!saveProgress()) {
                    screenState = MESSAGE;
                }
            }

            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e2) {}
            }

            // With sound off, the sound entry in the pause and options menus shows text 3 instead
            // of 2.
            if (!soundOn) {
                menuItems[2][1] = 3;
                menuItems[1][1] = 3;
            }

            System.gc();
            repaintNow();
            DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream("/g.dat"));

            if (midiSupported) {
                player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/intro.mid"), "audio/midi");
            }

            healthImage = readImage(dataInputStream);
            itemImage = readImage(dataInputStream);
            heartImage = readImage(dataInputStream);
            specialImage = readImage(dataInputStream);
            Image indicatorSheet = readImage(dataInputStream);

            // Cut the soft-key icons out of one sheet
            int i = 0;
            // The sheet holds two 14-pixel icons stacked at y 0 and 14, and two 6-pixel icons side
            // by side at y 28. Drawing the sheet at a negative offset onto a small mutable image
            // copies just one cell.
            while (i <= 1) {
                indicatorImages[i] = Image.createImage(14, 14);
                indicatorImages[i].getGraphics().drawImage(indicatorSheet, 0, -14 * i, Graphics.LEFT | Graphics.TOP);
                ++i;
            }

            repaintNow();
            i = 2;
            while (i <= 3) {
                indicatorImages[i] = Image.createImage(6, 6);
                indicatorImages[i].getGraphics().drawImage(indicatorSheet, -(i - 2) * 6, -28, Graphics.LEFT | Graphics.TOP);
                ++i;
            }

            byte[] imageData = readByteArray(dataInputStream);
            // blinkImages[0] is the loaded image and blinkImages[1] its mirrored copy. The GAME
            // help hint alternates between them.
            blinkImages[0] = Image.createImage(imageData, 0, imageData.length);
            blinkImages[1] = decodeImage(imageData);
            imageData = null;
            System.gc();

            repaintNow();

            // The returned offset tells later readAssets calls where the player and stage-9 assets
            // begin.
            assetOffset = Stage.readAssets(dataInputStream, 0);
            repaintNow();
            Stage.readLayout(dataInputStream);
            repaintNow();
            Stage.readSpawns(dataInputStream);
            spriteCount = Stage.spawnPoints.length;
            dataInputStream.close();
            dataInputStream = null;
            System.gc();

            repaintNow();
            loadStageAssets();
            repaintNow();
            // startStage leaves screenState at GAME, so the previous value is put back and the
            // check below decides between MESSAGE and MENU.
            previousScreen = screenState;
            startStage(0);
            screenState = previousScreen;
        } catch (Exception e) {}

        if (screenState != MESSAGE) {
            menuGroup = 0;
            screenState = MENU;
            playMusic(6);
        }
    }

    public void start() {
        // The null check stops a second thread from starting. Clearing stopped lets a thread run
        // again after stop().
        if (gameThread == null) {
            gameThread = new Thread(this);
            stopped = false;
            gameThread.start();
        }
    }

    public void run() {
        // Each tick sleeps 10 ms, handles input, then updates the current screen. Cases that break
        // repaint at once through repaintNow. Cases that continue skip the repaint, which is how
        // the static screens draw only when needsRepaint is set. Any exception ends just that
        // tick.
        while (!stopped) try {
            Thread.sleep(10L);
            updateInput();

            switch (screenState) {
                case SPLASH:
                    // About 300 ticks after start, the language menu (row 5) opens.
                    if (animTick >= 0) {
                        --animTick;
                    } else {
                        menuGroup = 5;
                        menuIndex = 0;

                        screenState = LANG_SELECT;
                    }
                    continue;

                case INTRO:
                case HELP:
                    break;

                case MENU:
                    // A key press sets shakeTimer to 3, and this tick then sets needsRepaint so
                    // paint redraws the Stage background once. Stage.update is skipped while group
                    // 1 is shown.
                    if (shakeTimer > 0) {
                        if (shakeTimer == 3) {
                            needsRepaint = true;
                        }
                        --shakeTimer;
                    }
                    if (menuGroup != 1) {
                        Stage.update();
                    }
                    break;

                case GAME:
                    // animTick counts down from 51 after onAction arms a help hint, and
                    // playMusic(9) is called as it passes 50 and 10. paint blinks the hint icon
                    // meanwhile.
                    if (animTick > 0) {
                        --animTick;
                        if (animTick == 10 || animTick == 50) {
                            playMusic(9);
                        }
                    }
                    Stage.update();
                    break;

                case CREDITS:
                case GAMEOVER:
                case MESSAGE:
                    if (needsRepaint) {
                        needsRepaint = false;
                        break;
                    }
                    continue;

                case VICTORY1:
                case VICTORY2:
                case BONUS_INTRO:
                    // Cycles the wobble phase through 0 to 7 for the bouncing text.
                    ++animTick;
                    if (animTick >= 8) {
                        animTick = 0;
                    }
                    break;

                case BACKSTORY:
                    if (needsRepaint) {
                        needsRepaint = false;
                        break;
                    }
                    continue;

                case LANG_SELECT:
                    if (shakeTimer > 0) {
                        --shakeTimer;
                    }
                    break;

                case SPLASH2:
                    // When the optional splash runs out, the title image is swapped for /t.png and
                    // the normal SPLASH countdown restarts at 300.
                    if (animTick >= 0) {
                        --animTick;
                    } else {
                        titleImage = null;
                        System.gc();
                        titleImage = Image.createImage("/t.png");
                        animTick = 300;
                        screenState = SPLASH;
                    }
                    break;

                default:
                    continue;
            }

            repaintNow();

        } catch (Exception e) {}
    }

    // Per-screen consume-and-dispatch logic
    private static final void updateInput() {
        // In menus, key indexes 10 and 2 move up, 11 and 8 move down, and 18, 5 and 14 select;
        // each of these clears the key and sets shakeTimer to 3. Up and down wrap: with 4 items,
        // up from 0 gives (0 + 4 - 1) % 4 = 3.
        switch (screenState) {
            case MENU:
            case LANG_SELECT:
                if (pressedKey != 10 && pressedKey != 2) {
                    if (pressedKey != 11 && pressedKey != 8) {
                        if (pressedKey == 18 || pressedKey == 5 || pressedKey == 14) {
                            clearKey();
                            shakeTimer = 3;

                            switch (menuGroup) {
                                case 0:
                                    switch (menuIndex) {
                                        case 0:
                                            // First play shows the backstory
                                            if (!introDone) {
                                                // On the first play, the story is marked as seen,
                                                // the menu entry is renamed to text 18 and BACKSTORY
                                                // is shown; key 14 then starts the game from there.
                                                // The MIDI intro stops in either case.
                                                introDone = true;
                                                menuItems[0][0] = 18;
                                                screenState = BACKSTORY;
                                                needsRepaint = true;
                                            } else {
                                                screenState = GAME;
                                            }
                                            stopPlayer();
                                            break;
                                        case 1:
                                            // Opens the options row on its first entry.
                                            menuIndex = 0;
                                            menuGroup = 2;
                                            break;
                                        case 2:
                                            screenState = CREDITS;
                                            needsRepaint = true;
                                            break;
                                        case 3:
                                            menuGroup = 4;
                                            // Quitting asks in row 4, opening on its second entry,
                                            // which returns to the main menu.
                                            menuIndex = 1;
                                            break;
                                    }
                                    break;

                                case 1:
                                    switch (menuIndex) {
                                        case 0:
                                            screenState = GAME;
                                            break;
                                        case 1:
                                            // Toggling sound in the pause menu stops the MIDI when
                                            // turning it off. Text entries 2 and 3 show the on and
                                            // off states.
                                            soundOn = !soundOn;
                                            if (soundOn) {
                                                menuItems[2][1] = 2;
                                                menuItems[1][1] = 2;
                                            } else {
                                                menuItems[2][1] = 3;
                                                menuItems[1][1] = 3;
                                                stopPlayer();
                                            }
                                            break;
                                        case 2:
                                            // Leaves the pause menu for stage 0, reloading it
                                            // through startStage.
                                            startStage(0);
                                            break;
                                    }
                                    break;

                                case 2:
                                    switch (menuIndex) {
                                        case 0:
                                            menuGroup = 0;
                                            menuIndex = 1;
                                            break;
                                        case 1:
                                            soundOn = !soundOn;
                                            if (soundOn) {
                                                menuItems[2][1] = 2;
                                                menuItems[1][1] = 2;
                                                if (!midiSupported) {
                                                    playMusic(6);
                                                }
                                            } else {
                                                menuItems[2][1] = 3;
                                                menuItems[1][1] = 3;
                                                stopPlayer();
                                            }
                                            break;
                                        case 2:
                                            // Reset asks for confirmation in row 3, opening on its
                                            // second entry, which cancels.
                                            menuGroup = 3;
                                            menuIndex = 1;
                                            break;
                                    }
                                    break;

                                case 3:
                                    switch (menuIndex) {
                                        case 0: {
                                            // Reset all progress
                                            playerIndex = 2;
                                            currentStage = 1;
                                            GameData.values[202] = 0;
                                            GameData.values[13] = 0;
                                            GameData.values[14] = 0;
                                            GameData.values[15] = 0;
                                            GameData.values[16] = 0;
                                            GameData.values[17] = 0;
                                            GameData.values[201] = 1;
                                            int idx = levelScores.length;
                                            while (--idx >= 0) {
                                                levelScores[idx] = 0;
                                            }
                                            idx = 18;
                                            while (--idx >= 0) {
                                                GameData.values[203 + idx] = 0;
                                            }
                                            introDone = false;
                                            menuItems[0][0] = 0;
                                            loadStageAssets();
                                            startStage(0);
                                            screenState = MENU;
                                            menuGroup = 0;
                                            menuIndex = 0;
                                            break;
                                        }
                                        case 1:
                                            screenState = MENU;
                                            menuGroup = 2;
                                            menuIndex = 2;
                                            break;
                                    }
                                    break;

                                case 4:
                                    // Quit confirmation
                                    switch (menuIndex) {
                                        case 0:
                                            // Calling destroyApp(true) on the midlet ends the
                                            // application.
                                            midlet.destroyApp(true);
                                            break;
                                        case 1:
                                            menuGroup = 0;
                                            menuIndex = 3;
                                            break;
                                    }
                                    break;

                                case 5:
                                    // Language select — 5 locales
                                    switch (menuIndex) {
                                        case 0:
                                            setLanguage("en");
                                            break;
                                        case 1:
                                            setLanguage("fr");
                                            break;
                                        case 2:
                                            setLanguage("it");
                                            break;
                                        case 3:
                                            setLanguage("de");
                                            break;
                                        case 4:
                                            setLanguage("es");
                                            break;
                                    }
                                    // The loading screen is painted first. loadAssets then runs to
                                    // completion inside this call on the game thread and leaves
                                    // the state at MENU or MESSAGE.
                                    screenState = INTRO;
                                    overlayImage = null;
                                    menuIndex = 0;
                                    repaintNow();
                                    loadAssets();
                                    break;
                            }
                        }
                    } else {
                        clearKey();
                        shakeTimer = 3;
                        // Down with wrap
                        menuIndex = (menuIndex + 1) % menuItems[menuGroup].length;
                        break;
                    }
                } else {
                    clearKey();
                    shakeTimer = 3;
                    // Up with wrap
                    menuIndex = (menuIndex + menuItems[menuGroup].length - 1) % menuItems[menuGroup].length;
                }
                break;

            case GAME:
                // Game input acts only while Stage has a selected sprite. Keys 0 and 18 call think
                // on every tick they are held.
                if (Stage.selectedIndex >= 0) {
                    currentSprite = Stage.sprites[Stage.selectedIndex];

                    if (pressedKey == 0 || pressedKey == 18) {
                        currentSprite.think();
                    }

                    if (currentSprite.dead == 0) {
                        // Actions wait until the sprite has finished moving (posX equals targetX)
                        // and its cooldown is zero. A direction key first turns the sprite if it
                        // faces elsewhere and moves it on a later tick. The four key groups map to
                        // facings 2, 1, 0 and 3.
                        if (currentSprite.cooldown == 0 && currentSprite.posX == currentSprite.targetX) {
                            if (pressedKey == 5) {
                                // Center btn: attack + sound
                                currentSprite.nextAction = 2;
                                currentSprite.cooldown = 15;
                                if (!currentSprite.act(4)) {
                                    currentSprite.nextAction = 1;
                                    Sprite.stats[currentSprite.index * 5 + 1] <<= 1;
                                    if (!currentSprite.act(4)) {
                                        currentSprite.nextAction = -1;
                                    }
                                    Sprite.stats[currentSprite.index * 5 + 1] >>= 1;
                                }
                                playMusic(7);
                            } else if (pressedKey == 2 || pressedKey == 3 || pressedKey == 10) {
                                // Turn first, move when already facing that way
                                if (currentSprite.facing != 2) {
                                    currentSprite.facing = 2;
                                    currentSprite.turn();
                                } else {
                                    currentSprite.nextAction = 1;
                                    currentSprite.act(2);
                                }
                            } else if (pressedKey == 6 || pressedKey == 9 || pressedKey == 13) {
                                if (currentSprite.facing != 1) {
                                    currentSprite.facing = 1;
                                    currentSprite.turn();
                                } else {
                                    currentSprite.nextAction = 1;
                                    currentSprite.act(1);
                                }
                            } else if (pressedKey == 8 || pressedKey == 7 || pressedKey == 11) {
                                if (currentSprite.facing != 0) {
                                    currentSprite.facing = 0;
                                    currentSprite.turn();
                                } else {
                                    currentSprite.nextAction = 1;
                                    currentSprite.act(0);
                                }
                            } else if (pressedKey == 4 || pressedKey == 1 || pressedKey == 12) {
                                if (currentSprite.facing != 3) {
                                    currentSprite.facing = 3;
                                    currentSprite.turn();
                                } else {
                                    currentSprite.nextAction = 1;
                                    currentSprite.act(3);
                                }
                            }
                        }

                        // Key 14 opens a menu: the main menu on stage 0, the pause menu on any
                        // other stage.
                        if (pressedKey == 14) {
                            clearKey();
                            if (currentStage == 0) {
                                menuGroup = 0;
                                menuIndex = 0;
                            } else {
                                menuGroup = 1;
                                menuIndex = 0;
                            }
                            screenState = MENU;
                            break;
                        }

                        // Key 15 opens the armed help hint while animTick is still 0 or more,
                        // starting at the first help entry of selectedLevel. Setting animTick to
                        // -1 ends the hint.
                        if (pressedKey == 15) {
                            clearKey();
                            if (animTick >= 0) {
                                menuIndex = levelLinks[selectedLevel - 1];

                                layoutText(helpText, helpOffsets[9 + menuIndex], helpOffsets[9 + menuIndex + 1], 108, 26);
                                previousScreen = screenState;
                                screenState = HELP;
                                animTick = -1;
                            }
                        }
                    }
                }
                break;

            case CREDITS:
                if (pressedKey == 14) {
                    clearKey();
                    menuGroup = 0;
                    screenState = MENU;
                }
                break;

            case HELP:
                // Key 14 turns the page; after the last page it moves to the level's next help
                // entry, and after the last entry it returns to previousScreen. Key 15 returns at
                // once. With levelLinks[selectedLevel - 1] at 3 and levelLinks[selectedLevel] at
                // 5, entries 3 and 4 are shown.
                if (pressedKey == 14) {
                    clearKey();
                    if (currentPage < pageCount) {
                        ++currentPage;
                    } else if (menuIndex < levelLinks[selectedLevel] - 1) {
                        ++menuIndex;
                        layoutText(helpText, helpOffsets[9 + menuIndex], helpOffsets[9 + menuIndex + 1], 108, 26);
                    } else {
                        screenState = previousScreen;
                    }
                } else if (pressedKey == 15) {
                    clearKey();
                    screenState = previousScreen;
                }
                break;

            case VICTORY1:
                if (pressedKey == 14) {
                    clearKey();
                    // Leaving the victory screen saves progress and restarts stage 0.
                    saveProgress();
                    startStage(0);
                }
                break;

            case VICTORY2:
                if (pressedKey == 14) {
                    clearKey();
                    startStage(0);
                    menuGroup = 0;
                    menuIndex = 0;
                    screenState = MENU;
                }
                break;

            case BACKSTORY:
                if (pressedKey == 14) {
                    clearKey();
                    screenState = GAME;
                }
                break;

            case BONUS_INTRO:
                // Keys 14 and 5 enter the bonus stage through startStage. Key 15 declines: it sets
                // currentStage to 0 and returns to the game without reloading.
                if (pressedKey != 14 && pressedKey != 5) {
                    if (pressedKey == 15) {
                        currentStage = 0;
                        clearKey();
                        screenState = GAME;
                        animTick = -1;
                    }
                } else {
                    clearKey();
                    screenState = INTRO;
                    animTick = -1;
                    startStage(currentStage);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Static, so stop() on any instance ends the loop after its current tick. gameThread is
     * cleared so start() can create a new thread.
     */
    private static boolean stopped;

    public void stop() {
        if (gameThread != null) {
            stopped = true;
            gameThread = null;
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so loading code can show progress between steps.
     */
    private static final void repaintNow() {
        Stage.canvas.repaint();
        Stage.canvas.serviceRepaints();
    }

    public void paint(Graphics g) {
        // All coordinates assume a 132 by 176 screen. - and + bind tighter than >>, so an
        // expression such as 132 - w >> 1 means (132 - w) >> 1.
        switch (screenState) {
            case SPLASH:
                g.setColor(-16777216);
                g.fillRect(0, 0, 132, 176);
                // Centers the text laid out by the constructor; with visibleHeight 40 it starts at
                // (176 - 40) >> 1 = 68.
                drawWrappedText(g, textData, 0, 176 - visibleHeight >> 1);
                break;

            case INTRO: {
                if (titleImage != null) {
                    g.setColor(-16747207);
                    g.fillRect(0, 0, 132, 176);
                    g.drawImage(titleImage, 132 - titleImage.getWidth() >> 1, 12, Graphics.LEFT | Graphics.TOP);

                    short startIndex = textOffsets[5];
                    short endIndex = textOffsets[6];

                    // Each paint steps the counter through 2, 1, 0, 3 and repeats, and that many
                    // bytes are cut from the end of entry 5. The last characters therefore appear
                    // one by one as loading repaints.
                    if (ellipsisCounter == 0) {
                        ellipsisCounter = 3;
                    } else if (ellipsisCounter > 0) {
                        --ellipsisCounter;
                    }

                    endIndex = (short) (endIndex - ellipsisCounter);
                    drawText(g, textData, startIndex, endIndex, 132 - titleWidth >> 1, 88, 16776960);
                }
                break;
            }

            case MENU: {
                if (needsRepaint) {
                    Stage.draw(g);
                }

                short strStart = textOffsets[20];
                short strEnd = textOffsets[21];
                g.drawImage(titleImage, 132 - titleImage.getWidth() >> 1, 12, Graphics.LEFT | Graphics.TOP);

                int textWidth = measureText(textData, strStart, strEnd);
                int x = 132 - textWidth >> 1;
                drawText(g, textData, strStart, strEnd, x, 12 + titleImage.getHeight(), 16776960);

                int itemCount = menuItems[menuGroup].length;
                // Items sit fontHeight + 2 apart and end 8 pixels above the bottom. With
                // fontHeight 10 and 4 items, the first is at 176 - 48 - 8 = 120 and the rest at
                // 132, 144 and 156.
                int menuY = 176 - (fontHeight + 2) * itemCount - 8;
                int ii = itemCount;
                while (--ii >= 0) {
                    byte menuIdx = menuItems[menuGroup][ii];
                    strStart = textOffsets[menuIdx];
                    strEnd = textOffsets[menuIdx + 1];
                    x = 132 - measureText(textData, strStart, strEnd) + 1 >> 1;
                    drawText(g, textData, strStart, strEnd, x, menuY + ii * (fontHeight + 2), 16776960);
                }

                // Shadow copies of the selected item while shakeTimer runs down
                byte selectedItem = menuItems[menuGroup][menuIndex];
                strStart = textOffsets[selectedItem];
                strEnd = textOffsets[selectedItem + 1];
                int selY = menuY + menuIndex * (fontHeight + 2);
                int selX = 132 - measureText(textData, strStart, strEnd) + 1 >> 1;
                // Draws up to two extra copies up and left of the selected item: none while
                // shakeTimer is 3 or 2, one at -1 when it is 1, and two at -1 and -2 when it is 0.
                for (int ii2 = 3; --ii2 > shakeTimer;) {
                    drawText(g, textData, strStart, strEnd, selX - 3 + ii2, selY - 3 + ii2, 16776960);
                }

                // HUD counters
                g.drawImage(itemImage, 66, 0, Graphics.LEFT | Graphics.TOP);
                // The & 0xff keeps a byte-sized total above 127 positive, so the count can read up
                // to 162, which is 18 slots times 9.
                String hudText = (GameData.values[202] & 0xff) + "/162";
                drawChars(g, hudText.toCharArray(), 103, 0, Graphics.HCENTER | Graphics.TOP, 16776960);
                g.drawImage(specialImage, 8, 0, Graphics.LEFT | Graphics.TOP);
                // Values 13 and 14 are each capped at 8 before they are added, so the count reads
                // at most 16/16.
                hudText = (Math.min(GameData.values[13], 8) + Math.min(GameData.values[14], 8)) + "/16";
                drawChars(g, hudText.toCharArray(), 37, 0, Graphics.HCENTER | Graphics.TOP, 16776960);
                drawSoftKeys(g, 3, -1);
                break;
            }

            case GAME:
                Stage.draw(g);

                g.drawImage(healthImage, 16, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(itemImage, 49, 0, Graphics.LEFT | Graphics.TOP);
                // Digit n is glyph zeroGlyph - n, so these counts are drawn as single digits.
                drawGlyph(g, zeroGlyph - GameData.values[1], 33, 0, 16776960);
                drawGlyph(g, zeroGlyph - GameData.values[0], 66, 0, 16776960);
                if (GameData.values[2] > 0) {
                    g.drawImage(heartImage, 99, 0, Graphics.LEFT | Graphics.TOP);
                }

                // While the hint timer runs, the icon stays on the first image between 11 and 39.
                // Otherwise it alternates with the mirrored image every tick.
                if (animTick >= 0) {
                    if (animTick < 40 && animTick > 10) {
                        g.drawImage(blinkImages[0], 120, 160, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawImage(blinkImages[animTick & 1], 120, 160, Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;

            case CREDITS: {
                Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                g.setFont(font);
                // The credits use a system font, with lines one pixel closer together than its
                // height.
                int charSize = font.getHeight() - 1;

                g.setColor(-16747207);
                g.fillRect(0, 0, 132, 176);
                g.setColor(16776960);
                g.drawString("DEVELOPER", 66, charSize, Graphics.HCENTER | Graphics.TOP);
                g.drawString("Example Games", 66, charSize * 2, Graphics.HCENTER | Graphics.TOP);
                g.drawString("Co.", 66, charSize * 3, Graphics.HCENTER | Graphics.TOP);
                g.drawString("APPLICATION", 66, charSize * 5, Graphics.HCENTER | Graphics.TOP);
                g.drawString(midlet.getAppProperty("MIDlet-Name"), 66, charSize * 6, Graphics.HCENTER | Graphics.TOP);
                g.drawString("VERSION", 66, charSize * 8, Graphics.HCENTER | Graphics.TOP);
                g.drawString(midlet.getAppProperty("MIDlet-Version"), 66, charSize * 9, Graphics.HCENTER | Graphics.TOP);
                drawSoftKeys(g, 3, -1);
                break;
            }

            case MESSAGE:
                drawWrappedText(g, textData, 16, 22);
                break;

            case HELP: {
                if (needsRepaint) {
                    Stage.draw(g);
                    needsRepaint = false;
                }
                g.setColor(-13434829);
                g.fillRect(0, 0, 132, 26);
                g.fillRect(0, 142, 132, 34);

                // Levels up to 8 and levels 25 to 33 put icon 1 in the top bar and icon 0 in the
                // bottom bar; all other levels swap them.
                int firstLevel = selectedLevel > 8 ? (selectedLevel >= 25 && selectedLevel <= 33 ? 1 : 0) : 1;
                int secondLevel = firstLevel ^ 1;
                g.drawImage(indicatorImages[firstLevel], 5, 5, Graphics.LEFT | Graphics.TOP);
                g.drawImage(indicatorImages[secondLevel], 113, 149, Graphics.LEFT | Graphics.TOP);

                // For levels 22, 23, 24, 44 and 45, a small pixel shape is drawn over the top-left
                // icon.
                if (selectedLevel == 22 || selectedLevel == 23 || selectedLevel == 44 || selectedLevel == 45 || selectedLevel == 24) {
                    g.setColor(-256);
                    g.fillRect(7, 7, 11, 1);
                    g.fillRect(7, 6, 2, 1);
                    g.fillRect(7, 5, 1, 1);
                    g.fillRect(11, 6, 3, 1);
                    g.fillRect(12, 5, 1, 1);
                    g.fillRect(16, 6, 2, 1);
                    g.fillRect(17, 5, 1, 1);
                }

                byte startOffset = selectedLevel == 0 ? 0 : levelLinks[selectedLevel - 1];
                // Entries alternate between the bars by their position within the level's run of
                // entries. The first, third and so on go in the top bar at x 24, and the others in
                // the bottom bar.
                int pageParity = menuIndex - startOffset & 1;

                if (pageParity == 0) {
                    drawWrappedText(g, helpText, 24, 1);
                } else {
                    drawWrappedText(g, helpText, 0, 143);
                }

                drawSoftKeys(g, 3, 2);
                break;
            }

            case VICTORY1:
            case VICTORY2: {
                Stage.draw(g);
                short strStart;
                short strEnd;

                switch (screenState) {
                    case VICTORY1:
                        strStart = textOffsets[17];
                        strEnd = textOffsets[18];
                        // Stages up to 8 also show the stored score out of 9 for that stage.
                        if (currentStage <= 8) {
                            g.drawImage(itemImage, 33, 168, Graphics.HCENTER | Graphics.TOP);
                            String popup = levelScores[currentStage + 9 * (playerIndex - 1)] + " / 9";
                            int textY = 168 + (8 - fontHeight >> 1);
                            drawChars(g, popup.toCharArray(), 66, textY, Graphics.HCENTER | Graphics.TOP, 16776960);
                        }
                        break;

                    default:
                        strStart = textOffsets[19];
                        strEnd = textOffsets[20];
                        break;
                }

                int textWidth = measureText(textData, strStart, strEnd);
                int x = 132 - textWidth >> 1;
                // The base line is 88 + 2 - |4 - animTick|, which runs from 86 to 90 over the 0 to
                // 7 phase. After each non-space character it mirrors around 88, so at phase 4 the
                // letters alternate between 90 and 86.
                int yBase = 88 + (2 - Math.abs(4 - animTick));
                for (int ii = strStart; ii < strEnd; ++ii) {
                    int cursor = textData[ii] & 255;
                    drawText(g, textData, ii, ii + 1, x, yBase, 16776960);
                    if (cursor == 255) {
                        x += spaceWidth;
                        continue;
                    }
                    x += glyphWidths[textData[ii] & 255] + 1;
                    yBase = 176 - yBase;
                }
                drawSoftKeys(g, 3, -1);
                break;
            }

            case BACKSTORY: {
                Stage.draw(g);
                // Lays out the story text again on every paint at width 131 and sizes the box to
                // it. The two panels below then replace that layout with texts 9 and 10, and
                // vertical 1-pixel lines run down from each panel's bottom.
                layoutText(textData, textOffsets[21], textOffsets[22], 131, 176);
                int backstoryVisibleH = fitHeight();
                g.setColor(-16296579);
                g.fillRoundRect(0, 0, 131, backstoryVisibleH + 16, 8, 8);
                g.setColor(-1);
                g.drawRoundRect(0, 0, 131, backstoryVisibleH + 16, 8, 8);
                // The text is centered by its one-line width, limited to wrapWidth, so text that
                // wraps starts at x 0.
                drawWrappedText(g, textData, 132 - Math.min(measureText(textData, textOffsets[21], textOffsets[22]), wrapWidth) >> 1, 8);
                int y = drawMenuPanelAt(g, 9, 0, 58);
                g.fillRect(8, 58 + y + 16, 1, 117 - y - 16);
                y = drawMenuPanelAt(g, 10, 15, 117);
                g.fillRect(124, 117 + y + 16, 1, 88 - y - 16);
                drawSoftKeys(g, 3, -1);
                break;
            }

            case BONUS_INTRO: {
                Stage.draw(g);
                // The stage name comes from helpOffsets entries currentStage - 1 to currentStage.
                // It is drawn one word per line, each word centered, with the letters bobbing.
                short nameStart = helpOffsets[currentStage - 1];
                short nameEnd = helpOffsets[currentStage];
                g.drawImage(itemImage, 33, 176 - itemImage.getHeight(), Graphics.HCENTER | Graphics.TOP);
                if (currentStage <= 8) {
                    String score = levelScores[currentStage + 9 * (playerIndex - 1)] + " / 9";
                    int textY = 168 + (8 - fontHeight >> 1);
                    drawChars(g, score.toCharArray(), 66, textY, Graphics.HCENTER | Graphics.TOP, 16776960);
                }
                // When every byte has a glyph, decodeText gives one character per byte, so the
                // index of the first space is also the byte length of the first word. With no
                // space, the whole name is one word.
                String firstWord = new String(decodeText(helpText, nameStart, nameEnd));
                int wordEnd = firstWord.indexOf(" ");
                if (wordEnd < 0) {
                    wordEnd = nameEnd - nameStart;
                }
                // yOffset runs from -4 to 4 with the wobble phase.
                int yOffset = (2 - Math.abs(4 - animTick)) << 1;
                int lineHeight = fontHeight + 4;
                int x = 132 - measureText(helpText, nameStart, nameStart + wordEnd) >> 1;
                int wrapCount = 0;
                for (int ii = nameStart; ii < nameEnd; ++ii) {
                    if ((helpText[ii] & 255) == 255) {
                        ++wrapCount;
                    }
                }
                // There is one line advance per encoded space, so a two-word name with lineHeight
                // 14 starts at (176 - 14) >> 1 = 81, which centers the block.
                int lineY = 176 - lineHeight * wrapCount >> 1;
                lineY += yOffset >> 1;
                for (int ii = nameStart; ii < nameEnd; ++ii) {
                    int cursor = helpText[ii] & 255;
                    drawText(g, helpText, ii, ii + 1, x, lineY, 16776960);
                    if (cursor == 255) {
                        wordEnd = new String(decodeText(helpText, ii + 1, nameEnd)).indexOf(" ");
                        if (wordEnd < 0) {
                            wordEnd = nameEnd - ii - 1;
                        }
                        x = 132 - measureText(helpText, ii + 1, ii + 1 + wordEnd) >> 1;
                        lineY += lineHeight;
                    } else {
                        x += glyphWidths[helpText[ii] & 255] + 1;
                    }
                    // After each byte the line moves by yOffset, up after even positions and down
                    // after odd ones, so neighbouring letters bob in opposite directions.
                    if ((ii - nameStart & 1) == 0) {
                        lineY -= yOffset;
                        continue;
                    }
                    lineY += yOffset;
                }
                drawSoftKeys(g, 3, 2);
                break;
            }

            case LANG_SELECT: {
                g.setColor(-16747207);
                g.fillRect(0, 0, 132, 176);
                g.drawImage(titleImage, 132 - titleImage.getWidth() >> 1, 12, Graphics.LEFT | Graphics.TOP);

                int langCount = menuItems[menuGroup].length;
                // Rows sit one and a half font heights apart. With fontHeight 10 and five
                // languages, the first row is at 176 - 75 + 5 - 8 = 98 and each later one 15
                // pixels lower.
                int menuY = 176 - (3 * fontHeight * langCount >> 1) + (fontHeight >> 1) - 8;
                int ii = langCount;
                while (--ii >= 0) {
                    byte menuIdx = menuItems[menuGroup][ii];
                    short strStart = textOffsets[menuIdx];
                    short strEnd = textOffsets[menuIdx + 1];
                    int x = 132 - measureText(textData, strStart, strEnd) + 1 >> 1;
                    drawText(g, textData, strStart, strEnd, x, menuY + (ii * fontHeight * 3 >> 1), 16776960);
                }

                byte selectedItem = menuItems[menuGroup][menuIndex];
                short selStart = textOffsets[selectedItem];
                short selEnd = textOffsets[selectedItem + 1];
                int selY = menuY + (menuIndex * fontHeight * 3 >> 1);
                int selX = 132 - measureText(textData, selStart, selEnd) + 1 >> 1;
                for (int ii2 = 3; --ii2 > shakeTimer;) {
                    drawText(g, textData, selStart, selEnd, selX - 3 + ii2, selY - 3 + ii2, 16776960);
                }
                // The language soft-key icon shows until a language is chosen, at which point
                // overlayImage is dropped.
                if (overlayImage != null) {
                    g.setColor(-16777216);
                    g.fillRect(0, 168, 8, 8);
                    g.setColor(-6697729);
                    g.fillRect(1, 169, 6, 6);
                    g.drawImage(overlayImage, 1, 169, Graphics.LEFT | Graphics.TOP);
                }
                break;
            }

            case SPLASH2:
                g.setColor(-16777216);
                g.fillRect(0, 0, 132, 176);
                g.drawImage(titleImage, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
                break;

            default:
                break;
        }
    }

    // Rounded panel with the wrapped text entry idx; returns its text height
    private static final int drawMenuPanelAt(Graphics g, int idx, int x, int y) {
        // Uses a text width of 100 inside a 116-pixel box with 8 pixels of padding. It replaces
        // the shared layout state, so the next drawWrappedText call draws this panel's text.
        layoutText(textData, textOffsets[idx], textOffsets[idx + 1], 100, 176);
        int panelHeight = fitHeight();
        g.setColor(-16296579);
        g.fillRoundRect(x, y, 116, panelHeight + 16, 8, 8);
        g.setColor(-1);
        g.drawRoundRect(x, y, 116, panelHeight + 16, 8, 8);
        drawWrappedText(g, textData, x + 8, y + 8);
        return panelHeight;
    }

    private static final void drawSoftKeys(Graphics g, int left, int right) {
        // A negative index leaves that side empty. Each icon sits in an 8 by 8 box in a bottom
        // corner, the left one at x 0 and the right one at x 124.
        if (left >= 0) {
            g.setColor(-16777216);
            g.fillRect(0, 168, 8, 8);
            g.setColor(-6697729);
            g.fillRect(1, 169, 6, 6);
            g.drawImage(indicatorImages[left], 1, 169, Graphics.LEFT | Graphics.TOP);
        }
        if (right >= 0) {
            g.setColor(-16777216);
            g.fillRect(124, 168, 8, 8);
            g.setColor(-6697729);
            g.fillRect(125, 169, 6, 6);
            g.drawImage(indicatorImages[right], 125, 169, Graphics.LEFT | Graphics.TOP);
        }
    }

    // Event codes from the stage: 255 and 254 end it, 128 and up start a stage, others show help pages
    public static final void onAction(int level) {
        // 255 shows the final victory screen. 254 shows VICTORY1 on stage 9. On any other stage it
        // saves the best score and opens the closing help entries, event 43 for player 1 and 21
        // otherwise, returning to VICTORY1 afterwards.
        if (level == 255) {
            screenState = VICTORY2;
        } else if (level == 254) {
            if (currentStage == 9) {
                screenState = VICTORY1;
            } else {
                if (playerIndex == 1) {
                    selectedLevel = 43;
                    menuIndex = levelLinks[42];
                } else {
                    selectedLevel = 21;
                    menuIndex = levelLinks[20];
                }
                layoutText(helpText, helpOffsets[9 + menuIndex], helpOffsets[9 + menuIndex + 1], 108, 26);
                screenState = HELP;
                previousScreen = VICTORY1;
                animTick = -1;
                saveBestScore();
            }
        } else if (level > 8 && (level < 25 || level > 33) && level != 44 && level != 45 && level != 24) {
            if (level < 128) {
                selectedLevel = level;
                animTick = 51;
            } else if (level == 137) {
                // Switch to the other player
                saveBestScore();
                screenState = INTRO;
                repaintNow();
                // Switching player saves the current best, paints the loading screen, and loads
                // the other player's help and assets before restarting at stage 0.
                playerIndex = 3 - playerIndex;
                loadStageAssets();
                startStage(0);
            } else {
                saveBestScore();
                currentStage = level - 128 + 1;
                lastStage = currentStage;
                animTick = 0;
                screenState = BONUS_INTRO;
            }
        } else {
            selectedLevel = level;
            menuIndex = selectedLevel != 25 && selectedLevel != 0 ? levelLinks[selectedLevel - 1] : 0;
            layoutText(helpText, helpOffsets[9 + menuIndex], helpOffsets[9 + menuIndex + 1], 108, 26);
            previousScreen = screenState;
            screenState = HELP;
            animTick = -1;
        }
    }


    /**
     * Keeps the higher of value 0 and the stored best for this stage and player, then recomputes
     * total 202 from all 18 slots. Nothing is written to storage here.
     */
    private static final void saveBestScore() {
        if (GameData.values[0] > levelScores[currentStage + 9 * (playerIndex - 1)]) {
            levelScores[currentStage + 9 * (playerIndex - 1)] = GameData.values[0];
            GameData.values[202] = 0;

            int idx = levelScores.length;
            while (--idx >= 0) {
                GameData.values[202] += levelScores[idx];
            }
        }
    }

    /**
     * Shows INTRO while loading. Swaps in the /b.dat assets when entering stage 9 and restores the
     * player's /g assets when lastStage is 9. Passes /s<playerIndex>.dat and the stage to
     * Stage.load, focuses the first spawn point, and zeroes the timer of every spawn point a
     * sprite belongs to. One Stage.update then makes the first GAME frame current.
     */
    private static final void startStage(int stageIndex) {
        screenState = INTRO;
        currentStage = stageIndex;
        animTick = -1;
        Stage.reset(spriteCount);

        try {
            if (currentStage == 9) {
                DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream("/b.dat"));
                Stage.readAssets(dataInputStream, assetOffset);
                dataInputStream.close();
                dataInputStream = null;
                System.gc();
            } else if (lastStage == 9) {
                DataInputStream dataInputStream = new DataInputStream(new Object().getClass()
                        .getResourceAsStream("/g" + playerIndex + ".dat"));
                Stage.readAssets(dataInputStream, assetOffset);
                dataInputStream.close();
                dataInputStream = null;
                System.gc();
            }

            Stage.load("/s" + playerIndex + ".dat", currentStage);

        } catch (Exception e) {}
        Stage.setFocus(-1, Stage.spawnPoints[0]);
        int i = Stage.sprites.length;
        while (--i >= 0) {
            currentSprite = Stage.sprites[i];
            if (currentSprite.spawnIndex >= 0) {
                Stage.spawnPoints[currentSprite.spawnIndex].timer = 0;
            }
        }

        screenState = GAME;
        GameData.values[18] = (byte) currentStage;
        Stage.update();
    }

    /**
     * Called when the canvas leaves the screen. The held key and the music are dropped, a running
     * game moves to the pause menu, and the next paint redraws the background.
     */
    public final void hideNotify() {
        clearKey();
        stopPlayer();
        if (screenState == GAME) {
            menuGroup = 1;
            menuIndex = 0;
            screenState = MENU;
        }
        needsRepaint = true;
    }

    /**
     * Nothing plays with sound off. Sound 6 starts the MIDI player made in loadAssets, and any
     * other id stops and releases that player first. Exceptions are ignored.
     */
    public static final void playMusic(int sound) {
        if (soundOn) {
            if (midiSupported) {
                try {
                    if (sound == 6) {
                        player.start();
                    } else {
                        if (player != null) {
                            player.stop();
                            player.deallocate();
                            player = null;
                        }
                        unusedHook(sound, 1);
                    }
                } catch (Exception e) {}
            } else {
                unusedHook(sound, 1);

            }
        }
    }

    /**
     * Index 0 is the image read from /g.dat, and index 1 is its mirror made by decodeImage.
     */
    private static final Image[] blinkImages = new Image[2];

}
