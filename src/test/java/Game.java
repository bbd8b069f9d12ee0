import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the built game from its JAD in MicroEmulator, headless, and reaches the
 * running game's classes through the MIDlet's class loader.
 */
final class Game {

    // Codes the emulator's default device sends
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    // CrocCanvas screen states
    static final int SPLASH = 1, INTRO = 2, MENU = 3, GAME = 4, CREDITS = 5, HELP = 8, VICTORY1 = 9,
            VICTORY2 = 10, BACKSTORY = 11, BONUS_INTRO = 12, LANG_SELECT = 13, SPLASH2 = 14;

    static final String JAD = new File(System.getProperty("croc.jad", "target/croc.jad")).getAbsolutePath();

    private static boolean emulatorStarted;

    /**
     * Starts the game from the JAD: the first time through the emulator's headless main, after
     * that by choosing it again in the emulator's launcher, which keeps the record stores. A fresh
     * store removes the saved progress first.
     */
    static synchronized void start(boolean freshStore) throws Exception {
        if (!emulatorStarted) {
            emulatorStarted = true;
            Headless.main(new String[]{"--rms", "memory", JAD});
        } else {
            MIDlet old = MIDletBridge.getCurrentMIDlet();
            if (isGame(old)) {
                MIDletBridge.getMIDletAccess(old).destroyApp(true);
            }
            waitFor("the launcher", () -> !isGame(MIDletBridge.getCurrentMIDlet()), 5000);
            if (freshStore) {
                try {
                    MIDletBridge.getRecordStoreManager().deleteRecordStore("croc_data");
                } catch (Exception noStore) {
                }
            }
            DisplayAccess launcher = MIDletBridge.getMIDletAccess().getDisplayAccess();
            launcher.keyPressed(FIRE);
            launcher.keyReleased(FIRE);
        }
        waitFor("the game to start", () -> isGame(MIDletBridge.getCurrentMIDlet()) && canvas() != null, 10000);
    }

    static boolean isGame(MIDlet midlet) {
        return midlet != null && midlet.getClass().getName().equals("CrocA");
    }

    static Object canvas() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return isGame(midlet) ? Display.getDisplay(midlet).getCurrent() : null;
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    static Object get(Object target, String name) throws Exception {
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof String ? null : target);
    }

    // A static int (or byte) of CrocCanvas
    static int canvasInt(String name) throws Exception {
        return ((Number) get("CrocCanvas", name)).intValue();
    }

    static int screen() throws Exception {
        return canvasInt("screenState");
    }

    static byte[] values() throws Exception {
        return (byte[]) get("GameData", "values");
    }

    static void press(int code) throws Exception {
        canvas().getClass().getMethod("keyPressed", int.class).invoke(canvas(), code);
    }

    static void release(int code) throws Exception {
        canvas().getClass().getMethod("keyReleased", int.class).invoke(canvas(), code);
    }

    // Presses a key until the game has taken it, then lets it go
    static void tap(int code) throws Exception {
        press(code);
        waitFor("the key to be taken", () -> canvasInt("pressedKey") == -66, 2000);
        release(code);
    }

    // Holds a key until the condition holds, then lets it go
    static void hold(int code, Check condition) throws Exception {
        press(code);
        try {
            waitFor("the held key's effect", condition, 3000);
        } finally {
            release(code);
        }
    }

    static void waitForScreen(int state, long millis) throws Exception {
        waitFor("screen " + state, () -> screen() == state, millis);
    }

    static void waitFor(String what, Check condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(2);
        }
    }

    // From a fresh start to the main menu in English
    static void toMenu(boolean freshStore) throws Exception {
        start(freshStore);
        waitForScreen(LANG_SELECT, 15000);
        tap(FIRE);
        waitForScreen(MENU, 15000);
    }

    // Paints the current screen into a 132x176 image and returns its pixels
    static int[] paint() throws Exception {
        Image image = Image.createImage(132, 176);
        Method paint = canvas().getClass().getMethod("paint", Graphics.class);
        paint.invoke(canvas(), image.getGraphics());
        int[] pixels = new int[132 * 176];
        image.getRGB(pixels, 0, 132, 0, 0, 132, 176);
        return pixels;
    }

    static int count(int[] pixels, int rgb) {
        int n = 0;
        for (int pixel : pixels) {
            if ((pixel & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    interface Check {
        boolean holds() throws Exception;
    }
}
