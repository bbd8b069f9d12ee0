import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Build step: writes every resource file the game reads, from the readable sources in src/data,
 * into the build output. Run as: java Generator.java <src/data> <target/classes>.
 *
 * Art and sound are placeholders: each image is one flat colour, the glyphs come from an AWT font
 * and the tune is a few plain notes.
 */
public class Generator {

    static final String[] LANGUAGES = {"en", "fr", "it", "de", "es"};
    static final String FONT_NAME = "DejaVu Sans Condensed";
    static final int CELL = 12;

    // Sprite types: health, step, speed, damage, behaviour (0 the player, 1 stays put, 2 wanders)
    static final int[][] TYPES = {{5, 1, 1, 1, 0}, {1, 1, 1, 0, 1}, {2, 1, 1, 1, 2}, {3, 1, 1, 2, 1}};
    // Shared frames: egg, leaf, heart, gold egg, then the three facings of the beetle and the guard
    static final int[] SHARED_FRAMES = {0xFFF8DC, 0x32CD32, 0xDC143C, 0xFFD700,
        0x8B4513, 0x8B4513, 0x8B4513, 0x708090, 0x708090, 0x708090};
    // First frame of each type: the player and its critter follow the shared frames
    static final int[] TYPE_FRAMES = {10, 13, 4, 7};
    // Spawn points: sprite type and delay in ticks
    static final int[][] POINTS = {{0, 0}, {1, 500}, {1, 500}, {2, 400}, {2, 400}, {2, 400}, {3, 600}, {3, 600}};
    // The player's and the critter's colours of player 1, player 2 and stage 9 (/b.dat)
    static final int[][] PLAYER_COLOURS = {{0xFF8C00, 0xADD8E6}, {0x2E8B57, 0xF0E68C}, {0x9370DB, 0xFFFFFF}};
    // Tiles of player 1 and 2: grass, path, water, rock, sign, door, nest, reeds
    static final int[][] TILE_COLOURS = {
        {0x6B8E23, 0xDEB887, 0x4682B4, 0x808080, 0xA0522D, 0x9932CC, 0xFFD700, 0x2F4F4F},
        {0x4C9A2A, 0xC2B280, 0x1E90FF, 0x696969, 0x8B4513, 0x800080, 0xDAA520, 0x556B2F}};
    // Map characters of the tiles 0-3 and 7; 7 (reeds) is drawn staggered, half height
    static final String TILE_CHARS = ".,~#   %";
    static final String PICKUP_CHARS = "*+&$";

    static File src;
    static File out;

    // Characters in glyph-index order: digits 9..0 first, so glyph('0') - d is the digit d
    static String glyphChars;

    public static void main(String[] args) throws Exception {
        src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();

        writeKeys();
        writeFont();
        write("m.dat", textFile(load("m.properties"), 6));
        for (String language : LANGUAGES) {
            new File(out, language).mkdirs();
            write(language + "/m.dat", textFile(load(language + "/m.properties"), 23));
        }
        int[] levelLinks = new int[46];
        for (String language : LANGUAGES) {
            write(language + "/h1.dat", helpFile(language, 1, levelLinks));
            write(language + "/h2.dat", helpFile(language, 2, levelLinks));
        }
        writeShared(levelLinks);
        for (int player = 1; player <= 2; player++) {
            writePlayer(player);
            write("s" + player + ".dat", stageFile(player));
        }
        ByteArrayOutputStream bonus = new ByteArrayOutputStream();
        frameBlock(new DataOutputStream(bonus), frameColours(PLAYER_COLOURS[2]));
        write("b.dat", bonus.toByteArray());
        write("t.png", flatPng(100, 40, 0x2E8B57));
        write("s.png", flatPng(120, 80, 0x556B2F));
        write("l.png", flatPng(6, 6, 0xFFD700));
        writeTune();
    }

    // Key codes the emulator sends, in the game's key index order (engine.md)
    static void writeKeys() throws IOException {
        int[] codes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -6, -7, 42, 35, -5};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(codes.length * 4);
        for (int code : codes) {
            data.writeInt(code);
        }
        write("k.dat", bytes.toByteArray());
    }

    static Properties load(String name) throws IOException {
        Properties properties = new Properties();
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(new File(src, name)), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    // Every character that any text uses gets a glyph
    static void collectChars(TreeSet<Character> chars) throws IOException {
        List<Properties> all = new ArrayList<>();
        all.add(load("m.properties"));
        for (String language : LANGUAGES) {
            all.add(load(language + "/m.properties"));
            all.add(load(language + "/h1.properties"));
            all.add(load(language + "/h2.properties"));
        }
        for (Properties properties : all) {
            for (Object value : properties.values()) {
                for (char c : ((String) value).replace("{c}", "").toCharArray()) {
                    chars.add(c);
                }
            }
        }
    }

    /**
     * loadGlyphs' layout: a skipped byte, the space width << 1, the font height, the characters
     * as UTF, widths, y offsets, then one PNG per glyph.
     */
    static void writeFont() throws IOException {
        TreeSet<Character> chars = new TreeSet<>();
        collectChars(chars);
        chars.add('/');
        StringBuilder order = new StringBuilder("9876543210");
        for (char c : chars) {
            if (c != ' ' && c != '\n' && order.indexOf(String.valueOf(c)) < 0) {
                order.append(c);
            }
        }
        glyphChars = order.toString();
        if (glyphChars.length() > 253) {
            throw new IllegalStateException("too many glyphs: " + glyphChars.length());
        }

        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scratch.createGraphics();
        Font font = new Font(FONT_NAME, Font.PLAIN, 10);
        FontMetrics metrics = g.getFontMetrics(font);
        int height = metrics.getAscent() + metrics.getDescent();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(0);
        data.writeByte(metrics.charWidth(' ') << 1);
        data.writeByte(height);
        data.writeUTF(glyphChars);
        int count = glyphChars.length();
        byte[] widths = new byte[count];
        byte[] offsets = new byte[count];
        byte[][] images = new byte[count][];
        for (int i = 0; i < count; i++) {
            char c = glyphChars.charAt(i);
            int width = Math.max(1, metrics.charWidth(c));
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D glyph = image.createGraphics();
            glyph.setFont(font);
            glyph.setColor(Color.WHITE);
            glyph.drawString(String.valueOf(c), 0, metrics.getAscent());
            // Keep only the rows with ink; the y offset places them on the line
            int top = 0;
            int bottom = height;
            while (top < height - 1 && emptyRow(image, top)) {
                top++;
            }
            while (bottom > top + 1 && emptyRow(image, bottom - 1)) {
                bottom--;
            }
            byte[] pixels = new byte[width * (bottom - top)];
            for (int y = top; y < bottom; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[(y - top) * width + x] = (byte) ((image.getRGB(x, y) >>> 24) > 127 ? 1 : 0);
                }
            }
            widths[i] = (byte) (width - 1);
            offsets[i] = (byte) top;
            images[i] = png(width, bottom - top, new int[]{0, 0xFFFF00}, pixels, true);
        }
        data.write(widths);
        data.write(offsets);
        for (byte[] image : images) {
            data.writeInt(image.length);
            data.write(image);
        }
        write("f.dat", bytes.toByteArray());
    }

    static boolean emptyRow(BufferedImage image, int y) {
        for (int x = 0; x < image.getWidth(); x++) {
            if ((image.getRGB(x, y) >>> 24) > 127) {
                return false;
            }
        }
        return true;
    }

    // Glyph indices; 255 is a space, 254 'n' a new line, 254 'c' (written {c}) centres the lines
    static byte[] encode(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (text.startsWith("{c}")) {
            bytes.write(254);
            bytes.write('c');
            text = text.substring(3);
        }
        for (char c : text.toCharArray()) {
            if (c == ' ') {
                bytes.write(255);
            } else if (c == '\n') {
                bytes.write(254);
                bytes.write('n');
            } else {
                int index = glyphChars.indexOf(c);
                if (index < 0) {
                    throw new IllegalStateException("no glyph for " + c);
                }
                bytes.write(index);
            }
        }
        return bytes.toByteArray();
    }

    // setLanguage's layout: int byte count, the bytes, int offset count, the offsets as shorts
    static byte[] textFile(Properties properties, int entries) throws IOException {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < entries; i++) {
            texts.add(properties.getProperty(String.valueOf(i), ""));
        }
        return textFile(texts);
    }

    static byte[] textFile(List<String> texts) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        short[] offsets = new short[texts.size() + 1];
        for (int i = 0; i < texts.size(); i++) {
            text.write(encode(texts.get(i)));
            offsets[i + 1] = (short) text.size();
        }
        data.writeInt(text.size());
        data.write(text.toByteArray());
        data.writeInt(offsets.length);
        for (short offset : offsets) {
            data.writeShort(offset);
        }
        return bytes.toByteArray();
    }

    /**
     * The nine stage names, then the help entries of the player's levels (player 2 levels 0-24,
     * player 1 levels 25-45). levelLinks[L] gets the end of level L, counted after the names.
     */
    static byte[] helpFile(String language, int player, int[] levelLinks) throws IOException {
        Properties properties = load(language + "/h" + player + ".properties");
        List<String> texts = new ArrayList<>();
        for (int stage = 1; stage <= 9; stage++) {
            texts.add(properties.getProperty("stage" + stage));
        }
        int first = player == 2 ? 0 : 25;
        for (int level = first; level < first + (player == 2 ? 25 : 21); level++) {
            String entries = properties.getProperty(String.valueOf(level));
            if (entries != null) {
                for (String entry : entries.split("\\|")) {
                    texts.add(entry);
                }
            }
            int end = texts.size() - 9;
            if (!language.equals(LANGUAGES[0]) && levelLinks[level] != end) {
                throw new IllegalStateException(language + " h" + player + ": level " + level + " has other entries than " + LANGUAGES[0]);
            }
            levelLinks[level] = end;
        }
        return textFile(texts);
    }

    static void writeBytes(DataOutputStream data, byte[] bytes) throws IOException {
        data.writeInt(bytes.length);
        data.write(bytes);
    }

    // /g.dat: the HUD images, the soft-key sheet, the hint image, the shared frames, the layout, the spawn points
    static void writeShared(int[] levelLinks) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (int colour : new int[]{0xDC143C, 0xFFF8DC, 0xFF69B4, 0xFFD700}) {
            writeBytes(data, flatPng(8, 8, colour));
        }
        // Soft-key sheet: two 14x14 icons stacked, then two 6x6 icons side by side at y 28
        byte[] sheet = new byte[14 * 34];
        for (int i = 0; i < sheet.length; i++) {
            int x = i % 14;
            int y = i / 14;
            sheet[i] = (byte) (y < 14 ? 1 : y < 28 ? 2 : x < 6 ? 3 : x < 12 ? 4 : 0);
        }
        writeBytes(data, png(14, 34, new int[]{0, 0x2E8B57, 0x8B4513, 0xDC143C, 0x32CD32}, sheet, true));
        writeBytes(data, png(CELL, CELL, new int[]{0, 0xFFFF00}, filled(CELL * CELL, 1), true));
        frameBlock(data, SHARED_FRAMES);

        byte[] stats = new byte[TYPES.length * 5];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = (byte) TYPES[i / 5][i % 5];
        }
        writeBytes(data, stats);
        byte[] typeFrames = new byte[TYPE_FRAMES.length];
        for (int i = 0; i < typeFrames.length; i++) {
            typeFrames[i] = (byte) TYPE_FRAMES[i];
        }
        writeBytes(data, typeFrames);
        byte[] links = new byte[levelLinks.length];
        for (int i = 0; i < links.length; i++) {
            links[i] = (byte) levelLinks[i];
        }
        writeBytes(data, links);

        data.writeByte(POINTS.length);
        for (int[] point : POINTS) {
            data.writeByte(point[0]);
            data.writeShort(point[1]);
        }
        write("g.dat", bytes.toByteArray());
    }

    // The three facings of the player and of its critter
    static int[] frameColours(int[] colours) {
        return new int[]{colours[0], colours[0], colours[0], colours[1], colours[1], colours[1]};
    }

    // /gN.dat: the player's frames, then its tiles cut from one sheet
    static void writePlayer(int player) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        frameBlock(data, frameColours(PLAYER_COLOURS[player - 1]));
        int[] colours = TILE_COLOURS[player - 1];
        int[] palette = clearFirst(colours);
        int width = CELL * colours.length;
        byte[] sheet = new byte[width * CELL];
        for (int i = 0; i < sheet.length; i++) {
            sheet[i] = (byte) (i % width / CELL + 1);
        }
        writeBytes(data, png(width, CELL, palette, sheet, true));
        data.writeByte(CELL);
        data.writeByte(colours.length);
        for (int tile = 0; tile < colours.length; tile++) {
            data.writeByte(tile);
            data.writeByte(tile == 7 ? CELL / 2 : CELL);
            data.writeByte(tile == 7 ? 1 : 0);
        }
        write("g" + player + ".dat", bytes.toByteArray());
    }

    /**
     * A block of frames as Stage.readAssets reads it: the PNG template of the first frame (its
     * signature, IHDR fields, the IDAT type, the PLTE and tRNS chunks, IEND), a count, then per
     * frame its IDAT data and the low bytes of its width and height.
     */
    static void frameBlock(DataOutputStream data, int[] colours) throws IOException {
        int[] palette = clearFirst(colours);
        int idat = 33 + 12 + palette.length * 3 + 13;
        for (int i = 0; i < colours.length; i++) {
            byte[] png = png(CELL, CELL, palette, filled(CELL * CELL, i + 1), true);
            if (i == 0) {
                data.write(png, 0, 8);
                data.write(png, 11, 15);
                data.write(png, idat + 4, 4);
                data.writeShort(idat - 33 - 13);
                data.write(png, 33, idat - 33);
                data.write(png, png.length - 12, 12);
                data.writeByte(colours.length);
            }
            int length = ((png[idat] & 0xFF) << 24) | ((png[idat + 1] & 0xFF) << 16) | ((png[idat + 2] & 0xFF) << 8) | (png[idat + 3] & 0xFF);
            data.writeShort(length);
            data.write(png, idat + 8, length);
            data.write(png, 18, 2);
            data.write(png, 22, 2);
        }
    }

    /**
     * /sN.dat from src/data/sN.txt: per stage its byte count, then width, height, the map (tile
     * index, bit 7 on blocking cells), the spawn points, the pickups and the event cells.
     */
    static byte[] stageFile(int player) throws IOException {
        List<String> lines = java.nio.file.Files.readAllLines(new File(src, "s" + player + ".txt").toPath(), StandardCharsets.UTF_8);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream fileData = new DataOutputStream(file);
        int at = 0;
        for (int stage = 0; stage <= 9; stage++) {
            while (!lines.get(at).equals("stage " + stage)) {
                at++;
            }
            Properties codes = new Properties();
            for (String pair : lines.get(at + 1).split(" ")) {
                codes.setProperty(pair.substring(0, 1), pair.substring(2));
            }
            List<String> rows = new ArrayList<>();
            for (at += 2; at < lines.size() && !lines.get(at).startsWith("stage"); at++) {
                rows.add(lines.get(at));
            }
            int width = rows.get(0).length();
            ByteArrayOutputStream map = new ByteArrayOutputStream();
            ByteArrayOutputStream points = new ByteArrayOutputStream();
            ByteArrayOutputStream pickups = new ByteArrayOutputStream();
            ByteArrayOutputStream events = new ByteArrayOutputStream();
            for (int y = 0; y < rows.size(); y++) {
                for (int x = 0; x < width; x++) {
                    char c = rows.get(y).charAt(x);
                    int tile = TILE_CHARS.indexOf(c);
                    int pickup = PICKUP_CHARS.indexOf(c);
                    if (Character.isDigit(c)) {
                        points.write(new byte[]{(byte) (c - '0'), (byte) x, (byte) y}, 0, 3);
                    } else if (pickup >= 0) {
                        // slot, amount, and for the gold egg the per-stage slot that marks it taken
                        int[] take = {0, 1, 1, 2, 2, 1, 12 + player, 1};
                        int once = pickup == 3 ? 203 + stage + 9 * (player - 1) : 0;
                        pickups.write(new byte[]{(byte) x, (byte) y, (byte) pickup, (byte) take[pickup * 2], (byte) take[pickup * 2 + 1], (byte) once}, 0, 6);
                    } else if (Character.isLetter(c)) {
                        int code = Integer.parseInt(codes.getProperty(String.valueOf(c)));
                        events.write(new byte[]{(byte) x, (byte) y, (byte) code}, 0, 3);
                        tile = code >= 254 ? 6 : code >= 128 ? 5 : 4;
                    }
                    map.write(tile < 0 ? 0 : tile == 2 || tile == 3 || tile == 7 ? tile | 0x80 : tile);
                }
            }
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            block.write(width);
            block.write(rows.size());
            block.write(map.toByteArray());
            block.write(points.size() / 3);
            block.write(points.toByteArray());
            block.write(pickups.size() / 6);
            block.write(pickups.toByteArray());
            block.write(events.size() / 3);
            block.write(events.toByteArray());
            fileData.writeInt(block.size());
            fileData.write(block.toByteArray());
        }
        return file.toByteArray();
    }

    // A palette whose index 0, the transparent one, comes before the colours
    static int[] clearFirst(int[] colours) {
        int[] palette = new int[colours.length + 1];
        System.arraycopy(colours, 0, palette, 1, colours.length);
        return palette;
    }

    static byte[] flatPng(int width, int height, int colour) {
        return png(width, height, new int[]{0, colour}, filled(width * height, 1), false);
    }

    static byte[] filled(int size, int index) {
        byte[] pixels = new byte[size];
        java.util.Arrays.fill(pixels, (byte) index);
        return pixels;
    }

    /**
     * 8-bit indexed PNG with one stored zlib block, the layout CrocCanvas.encodePng writes and
     * decodeImage mirrors. With transparent set, palette index 0 is fully transparent.
     */
    static byte[] png(int width, int height, int[] palette, byte[] pixels, boolean transparent) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 0, 8);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(new byte[]{8, 3, 0, 0, 0}, 0, 5);
        chunk(bytes, "IHDR", header.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
        }
        chunk(bytes, "PLTE", plte);
        if (transparent) {
            chunk(bytes, "tRNS", new byte[]{0});
        }
        int rawLength = (width + 1) * height;
        byte[] raw = new byte[rawLength];
        for (int y = 0; y < height; y++) {
            System.arraycopy(pixels, y * width, raw, y * (width + 1) + 1, width);
        }
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        zlib.write(new byte[]{120, -38, 1, (byte) rawLength, (byte) (rawLength >> 8),
                (byte) ~rawLength, (byte) (~rawLength >> 8)}, 0, 7);
        zlib.write(raw, 0, raw.length);
        Adler32 adler = new Adler32();
        adler.update(raw);
        writeInt(zlib, (int) adler.getValue());
        chunk(bytes, "IDAT", zlib.toByteArray());
        chunk(bytes, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(ByteArrayOutputStream bytes, String type, byte[] data) {
        writeInt(bytes, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        bytes.write(typeBytes, 0, 4);
        bytes.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(bytes, (int) crc.getValue());
    }

    static void writeInt(ByteArrayOutputStream bytes, int value) {
        bytes.write(value >>> 24);
        bytes.write(value >>> 16);
        bytes.write(value >>> 8);
        bytes.write(value);
    }

    // A short tune on one channel for the menu music
    static void writeTune() throws Exception {
        Sequence sequence = new Sequence(Sequence.PPQ, 96);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 12, 0), 0));
        int[] notes = {60, 64, 67, 72, 67, 64, 60, 55};
        for (int i = 0; i < notes.length; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 96));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 96 + 90));
        }
        MidiSystem.write(sequence, 0, new File(out, "intro.mid"));
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream file = new FileOutputStream(new File(out, name))) {
            file.write(data);
        }
    }
}
