/*
 * Calls the static PNG helpers of the running game's CrocCanvas through reflection and decodes
 * what they produce with the emulator's Image. encodePng lays out an indexed image over the
 * three-colour palette. pixel() finds where a palette index sits in that layout, so a test can
 * write indices straight into the bytes. copyPixels then carries them into a second encoding
 * before it is decoded, and each test compares the decoded ARGB pixels with the palette's red,
 * green and blue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PNG helpers of the running game's CrocCanvas.
 */
public class ImageIT {

    static final byte[] PALETTE = {(byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255};
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

    @BeforeClass
    public static void startGame() throws Exception {
        // Reuses a game that is already running, and starts one on a wiped store only when no game
        // canvas is shown.
        if (Game.canvas() == null) {
            Game.start(true);
        }
    }

    static Object call(String name, Object... args) throws Exception {
        // Takes the first declared method of that name, whatever its parameters, and invokes it on
        // null, so it must be static; reflection unboxes the boxed int arguments.
        for (Method method : Game.type("CrocCanvas").getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static byte[] encode(int width, int height, int transparent) throws Exception {
        // Palette index 0 is red, 1 green and 2 blue; transparent names the see-through index, and
        // -1 keeps every index opaque, as the first test shows.
        return (byte[]) call("encodePng", width, height, PALETTE, transparent);
    }

    // Offset of pixel (x, y) in a PNG as encodePng lays it out, with a tRNS chunk
    static int pixel(int width, int x, int y) {
        // Each row spans width + 1 bytes because a PNG scanline opens with a filter byte: for
        // width 4 and pixel (1, 2), 82 + 2 * 5 + 1 + 1 gives 94.
        return 41 + PALETTE.length + 4 + 13 + 8 + 7 + y * (width + 1) + 1 + x;
    }

    static int[] rgb(Image image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    static Image image(byte[] png) {
        return Image.createImage(png, 0, png.length);
    }

    // encodePng leaves the checksums to the copyPixels that follows it, as the stage's tiles do
    static byte[] blank(int width, int height, int transparent) throws Exception {
        byte[] png = encode(width, height, transparent);
        call("copyPixels", encode(width, height, 0), png, 0, 0, width, height, 0, 0, 0);
        return png;
    }

    @Test
    public void encodePngDecodesWithItsPaletteAndTransparency() throws Exception {
        Image image = image(blank(2, 3, -1));
        assertEquals(2, image.getWidth());
        assertEquals(3, image.getHeight());
        assertArrayEquals(new int[]{RED, RED, RED, RED, RED, RED}, rgb(image));
        int[] clear = rgb(image(blank(2, 1, 0)));
        // With index 0 as the transparent one, the same zero pixels decode with alpha 0.
        assertEquals(0, clear[0] >>> 24);
        assertEquals(0, clear[1] >>> 24);
    }

    @Test
    public void copyPixelsKeepsTheColourKeyAndShiftsColumns() throws Exception {
        // A green 4x4 image to paste into, then a 4x2 piece whose zeros must stay see-through
        byte[] dst = encode(4, 4, 0);
        byte[] green = encode(4, 4, 0);
        byte[] piece = encode(4, 2, 0);
        for (int i = 0; i < 16; i++) {
            green[pixel(4, i % 4, i / 4)] = 1;
        }
        byte[] rows = {2, 0, 2, 2, 0, 2, 0, 2};
        for (int i = 0; i < 8; i++) {
            piece[pixel(4, i % 4, i / 4)] = rows[i];
        }
        call("copyPixels", green, dst, 0, 0, 4, 4, 0, 0, 0);
        // Traced with the last argument 1: column 3 holds 2 in both rows and lands on rows 2 and
        // 3, while column 1 holds 0 then 2, so only its row 2 turns blue.
        call("copyPixels", piece, dst, 0, 0, 4, 2, 0, 0, 1);
        // Columns land 0, 1, 1 and 2 rows lower
        assertArrayEquals(new int[]{
            BLUE, GREEN, GREEN, GREEN,
            GREEN, GREEN, BLUE, GREEN,
            GREEN, BLUE, GREEN, BLUE,
            GREEN, GREEN, GREEN, BLUE}, rgb(image(dst)));
    }

    @Test
    public void decodeImageMirrorsThePixels() throws Exception {
        byte[] png = encode(3, 2, -1);
        byte[] piece = encode(3, 2, 0);
        piece[pixel(3, 1, 0)] = 1;
        piece[pixel(3, 2, 0)] = 2;
        piece[pixel(3, 0, 1)] = 2;
        call("copyPixels", piece, png, 0, 0, 3, 2, 0, 0, 0);
        assertArrayEquals(new int[]{RED, GREEN, BLUE, BLUE, RED, RED}, rgb(image(png)));
        // decodeImage reverses each row, so red, green, blue becomes blue, green, red.
        Image mirror = (Image) call("decodeImage", png);
        assertArrayEquals(new int[]{BLUE, GREEN, RED, RED, RED, BLUE}, rgb(mirror));
        assertArrayEquals("the caller's bytes stay as they were", new int[]{RED, GREEN, BLUE, BLUE, RED, RED}, rgb(image(png)));
    }

    @Test
    public void readHeaderAndReadPayloadRebuildThePng() throws Exception {
        byte[] png = encode(3, 2, 0);
        png[pixel(3, 0, 0)] = 2;
        byte[] built = encode(3, 2, 0);
        call("copyPixels", png, built, 0, 0, 3, 2, 0, 0, 0);
        // Split it as the data files store it: the shared template, then the image's own fields
        int idat = 41 + PALETTE.length + 4 + 13;
        // What lies between the 8 bytes that open the IDAT chunk and its 4-byte CRC, less the 12
        // bytes that close the file.
        int dataLength = built.length - idat - 8 - 4 - 12;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.write(built, 0, 8);
        data.write(built, 11, 15);
        data.write(built, idat + 4, 4);
        data.writeShort(idat - 33 - 13);
        data.write(built, 33, idat - 33);
        data.write(built, built.length - 12, 12);
        data.writeShort(dataLength);
        data.write(built, idat + 8, dataLength);
        // Read as big-endian shorts these make 3 and 2, matching the image's size.
        data.write(new byte[]{0, 3, 0, 2});
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        call("readHeader", in);
        byte[] rebuilt = (byte[]) call("readPayload", in);
        assertArrayEquals(built, rebuilt);
        int[] pixels = rgb(image(rebuilt));
        assertEquals(BLUE, pixels[0]);
        assertEquals(0, pixels[1] >>> 24);
    }
}
