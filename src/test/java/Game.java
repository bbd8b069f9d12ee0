import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import static org.junit.Assert.assertEquals;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the built game from its JAD in MicroEmulator, headless, and reaches the
 * running game's classes through the MIDlet's class loader.
 */
final class Game {

    // Codes the emulator's default device sends
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIVE = 53;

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
                    // The tests' own reads leave the store open; a closed store can be deleted
                    MIDletBridge.getRecordStoreManager().openRecordStore("croc_data", false).closeRecordStore();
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

    // The game's canvas, or null while no game runs (or one is just ending)
    static Object canvas() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        try {
            return isGame(midlet) ? Display.getDisplay(midlet).getCurrent() : null;
        } catch (NullPointerException ending) {
            return null;
        }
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

    // Does nothing once the game has ended
    static void release(int code) throws Exception {
        Object canvas = canvas();
        if (canvas != null) {
            canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
        }
    }

    // Presses a key until the game has taken it, then lets it go when the tick is done
    static void tap(int code) throws Exception {
        press(code);
        waitFor("the key to be taken", () -> canvas() == null || canvasInt("pressedKey") == -66, 2000);
        release(code);
        Thread.sleep(30);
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

    // From a fresh start through the backstory into play on the hub
    static void toPlay() throws Exception {
        toMenu(true);
        tap(FIRE);
        waitForScreen(BACKSTORY, 2000);
        tap(LEFT_SOFT);
        waitForScreen(GAME, 2000);
    }

    static Object player() throws Exception {
        return ((Object[]) get("Stage", "sprites"))[((Number) get("Stage", "selectedIndex")).intValue()];
    }

    static int of(Object sprite, String field) throws Exception {
        return ((Number) get(sprite, field)).intValue();
    }

    // The player's cell, facing and target cell, as one number
    static int where() throws Exception {
        Object p = player();
        return of(p, "facing") * 100000000 + of(p, "posX") / 12 * 1000000 + of(p, "posY") / 12 * 10000
                + of(p, "targetX") / 12 * 100 + of(p, "targetY") / 12;
    }

    static boolean still(Object p) throws Exception {
        return of(p, "posX") == of(p, "targetX") && of(p, "posY") == of(p, "targetY");
    }

    // One press of a direction in play: a turn, or a move of one cell, waited for until done
    static void step(int code) throws Exception {
        Object p = player();
        waitFor("the player to be ready", () -> of(p, "cooldown") == 0 && still(p), 3000);
        int before = where();
        hold(code, () -> where() != before);
        waitFor("the move to end", () -> still(p), 3000);
        // The tick that ends the move goes on to what the player reached; let it finish
        Thread.sleep(30);
    }

    // The 5 key in play: an attack, or a lunge, starts its cooldown
    static void attack() throws Exception {
        waitFor("the player to be ready", () -> of(player(), "cooldown") == 0, 3000);
        hold(FIVE, () -> of(player(), "cooldown") > 0);
        // The cooldown starts before the tick settles the action; let it finish
        Thread.sleep(30);
    }

    // Faces the way of the key, then moves the given number of cells
    static void go(int code, int cells) throws Exception {
        int facing = code == DOWN ? 0 : code == RIGHT ? 1 : code == UP ? 2 : 3;
        if (of(player(), "facing") != facing) {
            step(code);
        }
        for (int i = 0; i < cells; i++) {
            step(code);
        }
    }

    // From the hub's start through door 128 into stage 1
    static void enterStageOne() throws Exception {
        go(LEFT, 1);
        go(UP, 1);
        waitForScreen(BONUS_INTRO, 2000);
        tap(LEFT_SOFT);
        waitFor("stage 1", () -> screen() == GAME && canvasInt("currentStage") == 1, 3000);
    }

    // Stage 1 from the hub's start: the egg, the nest, the closing help, then back
    static void finishStageOne() throws Exception {
        enterStageOne();
        go(RIGHT, 2);
        leaveStageEnd();
    }

    // Through the closing help and the stage-end screen back to the hub
    static void leaveStageEnd() throws Exception {
        waitForScreen(HELP, 2000);
        while (screen() == HELP) {
            tap(LEFT_SOFT);
        }
        assertEquals(VICTORY1, screen());
        tap(LEFT_SOFT);
        waitFor("the hub", () -> screen() == GAME && canvasInt("currentStage") == 0, 3000);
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
