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
        }
        for (Properties properties : all) {
            for (Object value : properties.values()) {
                for (char c : ((String) value).toCharArray()) {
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

    // Glyph indices; 255 is a space, 254 'n' a new line
    static byte[] encode(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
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
