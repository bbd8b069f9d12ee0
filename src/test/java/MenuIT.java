/*
 * Drives the game's menus with key taps and checks each result by reading CrocCanvas's static
 * fields or by painting the screen. Every test starts from a wiped store through Game.toMenu or
 * Game.toPlay, so none relies on another's progress. menuGroup chooses which row of menuItems is
 * on show, and menuIndex is its highlighted entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu, the backstory, the options, the credits, quitting and an interruption.
 */
public class MenuIT {

    static byte[] items(int group) throws Exception {
        // Returns the live row, so later calls see changes the game makes, such as its first entry
        // going from 0 to 18.
        return ((byte[][]) Game.get("CrocCanvas", "menuItems"))[group];
    }

    static void select(int index) throws Exception {
        // DOWN wraps from the last entry to the first, so any index in the group is reached; an
        // index outside the group never matches and the loop does not end.
        while (Game.canvasInt("menuIndex") != index) {
            Game.tap(Game.DOWN);
        }
        Game.tap(Game.FIRE);
    }

    @Test
    public void mainMenuOverTheHub() throws Exception {
        Game.toMenu(true);
        assertEquals(0, Game.canvasInt("menuGroup"));
        assertArrayEquals(new byte[]{0, 1, 22, 7}, items(0));
        int[] shown = Game.paint();
        assertTrue("the hub is drawn behind", Game.count(shown, 0x4C9A2A) > 1000);
        assertTrue("the title, items and counters", Game.count(shown, 0xFFFF00) > 300);
        // UP from the first entry wraps to the last of the four.
        Game.tap(Game.UP);
        assertEquals(3, Game.canvasInt("menuIndex"));
        Game.tap(Game.DOWN);
        assertEquals(0, Game.canvasInt("menuIndex"));
    }

    @Test
    public void firstPlayShowsTheBackstoryThenPlay() throws Exception {
        Game.toMenu(true);
        Game.tap(Game.FIRE);
        Game.waitForScreen(Game.BACKSTORY, 2000);
        assertTrue("the panels", Game.count(Game.paint(), 0x07557D) > 3000);
        // A title longer than a line (here entry 9) wraps across the top panel, not off its left edge
        short[] offsets = (short[]) Game.get("CrocCanvas", "textOffsets");
        short start = offsets[21], end = offsets[22];
        // Pointing entries 21 and 22 at 9 and 10 paints entry 9 in the title's place for one
        // paint; both are put back right after.
        offsets[21] = offsets[9];
        offsets[22] = offsets[10];
        int[] shown = Game.paint();
        offsets[22] = end;
        offsets[21] = start;
        int right = 0;
        // Rows 8 to 39 of the 132-pixel-wide frame, where i % 132 is a yellow pixel's column.
        for (int i = 8 * 132; i < 40 * 132; i++) {
            if ((shown[i] & 0xFFFFFF) == 0xFFFF00) {
                right = Math.max(right, i % 132);
            }
        }
        assertTrue("the wrapped title reaches x " + right, right > 90);
        assertEquals("Play becomes Continue", 18, items(0)[0]);
        // Left soft skips the backstory, then opens the menu from play, where FIRE on the first
        // entry returns to play.
        Game.tap(Game.LEFT_SOFT);
        Game.waitForScreen(Game.GAME, 2000);
        Game.tap(Game.LEFT_SOFT);
        Game.waitForScreen(Game.MENU, 2000);
        Game.tap(Game.FIRE);
        Game.waitForScreen(Game.GAME, 2000);
    }

    @Test
    public void optionsToggleSoundAndAskBeforeReset() throws Exception {
        Game.toPlay();
        Game.tap(Game.LEFT_SOFT);
        select(1);
        assertArrayEquals(new byte[]{4, 2, 6}, items(2));
        select(1);
        assertFalse((Boolean) Game.get("CrocCanvas", "soundOn"));
        // Index 1 of both rows is the sound entry, and switching sound off makes the two add up to
        // 6; FIRE, still on index 1, switches both back to 2.
        assertEquals("both menus say sound off", 3, items(1)[1] + items(2)[1] - 3);
        assertNull("the music stops", Game.get("CrocCanvas", "player"));
        Game.tap(Game.FIRE);
        assertEquals(2, items(1)[1]);
        assertEquals(2, items(2)[1]);

        select(2);
        assertEquals(3, Game.canvasInt("menuGroup"));
        assertEquals("No is preselected", 1, Game.canvasInt("menuIndex"));
        Game.tap(Game.FIRE);
        assertEquals(2, Game.canvasInt("menuGroup"));
        assertTrue("No keeps the progress", (Boolean) Game.get("CrocCanvas", "introDone"));
        select(2);
        // UP moves from No at index 1 to Yes at index 0.
        Game.tap(Game.UP);
        Game.tap(Game.FIRE);
        Game.waitFor("the reset", () -> Game.canvasInt("menuGroup") == 0 && Game.screen() == Game.MENU, 3000);
        assertFalse("Yes resets it", (Boolean) Game.get("CrocCanvas", "introDone"));
        assertEquals(0, items(0)[0]);
    }

    @Test
    public void creditsShowTheDescriptor() throws Exception {
        Game.toMenu(true);
        select(2);
        Game.waitForScreen(Game.CREDITS, 2000);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals("Marsh Trail", midlet.getAppProperty("MIDlet-Name"));
        assertEquals("1.0.0", midlet.getAppProperty("MIDlet-Version"));
        // The small bold font's glyphs are smoothed, so yellowish pixels count as text
        int text = 0;
        for (int pixel : Game.paint()) {
            // Red above 128 with blue below 128 also takes in the smoothed edges of the yellow
            // glyphs.
            if ((pixel >> 16 & 255) > 128 && (pixel & 255) < 128) {
                text++;
            }
        }
        assertTrue("the developer lines: " + text, text > 300);
        Game.tap(Game.LEFT_SOFT);
        Game.waitForScreen(Game.MENU, 2000);
    }

    @Test
    public void quitAsksAndYesEndsTheMidlet() throws Exception {
        Game.toMenu(true);
        select(3);
        assertEquals(4, Game.canvasInt("menuGroup"));
        assertEquals("No is preselected", 1, Game.canvasInt("menuIndex"));
        Game.tap(Game.FIRE);
        assertEquals(0, Game.canvasInt("menuGroup"));
        assertEquals(3, Game.canvasInt("menuIndex"));
        // FIRE on the Quit entry, still at index 3, asks again, and UP picks Yes.
        Game.tap(Game.FIRE);
        Game.tap(Game.UP);
        Game.tap(Game.FIRE);
        Game.waitFor("the MIDlet to end", () -> Game.canvas() == null, 3000);
    }

    @Test
    public void hideNotifyInPlayPauses() throws Exception {
        Game.toPlay();
        Object canvas = Game.canvas();
        // Calls hideNotify as the platform would when the canvas leaves the screen.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertEquals(Game.MENU, Game.screen());
        assertEquals("the pause menu", 1, Game.canvasInt("menuGroup"));
        assertTrue("the stage is redrawn on return", (Boolean) Game.get("CrocCanvas", "needsRepaint"));
        assertNull("the music stops", Game.get("CrocCanvas", "player"));
        Game.tap(Game.FIRE);
        Game.waitForScreen(Game.GAME, 2000);
    }
}
