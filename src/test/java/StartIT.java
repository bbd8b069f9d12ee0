/*
 * Checks the start sequence: first the splash image, then the notice text, then the language list,
 * by reading the game's screen state and counting colours in the painted frame. The second test
 * moves the language cursor and checks that it wraps, then checks that choosing an entry switches
 * the resource path and the decoded text. The text helper calls the game's decodeText method by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The start and the choice of a language, from the JAD as a user starts the game.
 */
public class StartIT {

    // An entry of the current language's text, decoded through the game's own glyph table
    static String text(int entry) throws Exception {
        short[] offsets = (short[]) Game.get("CrocCanvas", "textOffsets");
        // Entry n is passed as the pair offsets[n] and offsets[n + 1], so the offsets table holds
        // one more value than there are entries.
        Method decode = Game.type("CrocCanvas").getDeclaredMethod("decodeText", byte[].class, int.class, int.class);
        // setAccessible lets the invoke succeed whatever access modifier decodeText has.
        decode.setAccessible(true);
        // The null receiver requires decodeText to be static.
        return new String((char[]) decode.invoke(null, Game.get("CrocCanvas", "textData"), offsets[entry], offsets[entry + 1]));
    }

    @Test
    public void splashThenNoticeThenLanguageList() throws Exception {
        Game.start(true);
        assertEquals(Game.SPLASH2, Game.screen());
        Object splash = Game.get("CrocCanvas", "titleImage");
        assertEquals(120, splash.getClass().getMethod("getWidth").invoke(splash));
        int[] shown = Game.paint();
        // An exact count of 120 × 80 pixels in this colour shows the whole image is drawn and
        // nothing else uses that colour.
        assertTrue("the splash image is drawn", Game.count(shown, 0x556B2F) == 120 * 80);

        Game.waitForScreen(Game.SPLASH, 10000);
        // Removing the newlines makes the comparison ignore line breaks, which the decoded entry
        // does not contain.
        assertEquals("Marsh Trail\n(c) Example Games Co.\nAll rights reserved.".replace("\n", ""), text(5));
        shown = Game.paint();
        assertTrue("the notice is drawn in yellow", Game.count(shown, 0xFFFF00) > 100);
        int top = 176;
        int bottom = 0;
        // The frame is row-major and 132 pixels wide, so i / 132 is the row; for example, pixel
        // 1320 is on row 10. Top starts at 176 and bottom at 0, so any yellow pixel narrows the
        // range.
        for (int i = 0; i < shown.length; i++) {
            if ((shown[i] & 0xFFFFFF) == 0xFFFF00) {
                top = Math.min(top, i / 132);
                bottom = Math.max(bottom, i / 132);
            }
        }
        // A span of more than two font heights needs at least three text rows.
        assertTrue("all three lines", bottom - top > 2 * Game.canvasInt("fontHeight"));
        // Every pixel that is not yellow must be black.
        assertEquals("on black", 132 * 176 - Game.count(shown, 0xFFFF00), Game.count(shown, 0));

        Game.waitForScreen(Game.LANG_SELECT, 10000);
        String[] names = {"English", "Français", "Italiano", "Deutsch", "Español"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(i));
        }
        assertTrue(Game.count(Game.paint(), 0xFFFF00) > 200);
    }

    @Test
    public void languageListWrapsAndLoadsTheChoice() throws Exception {
        Game.start(true);
        Game.waitForScreen(Game.LANG_SELECT, 15000);
        Game.tap(Game.UP);
        // Five languages give indexes 0 to 4.
        assertEquals("up from the first wraps to the last", 4, Game.canvasInt("menuIndex"));
        Game.tap(Game.DOWN);
        assertEquals("down from the last wraps to the first", 0, Game.canvasInt("menuIndex"));
        Game.tap(Game.DOWN);
        Game.tap(Game.DOWN);
        Game.tap(Game.DOWN);
        // Three moves down from 0 land on index 3, which is Deutsch in the list above.
        assertEquals(3, Game.canvasInt("menuIndex"));

        Game.tap(Game.FIRE);
        Game.waitFor("German", () -> "/de".equals(Game.get("CrocCanvas", "resourcePath")), 5000);
        assertEquals("Laden...", text(5));
        assertEquals("Spielen", text(0));
        // The next test's start ends this game: let the load finish first
        Game.waitForScreen(Game.MENU, 15000);
    }
}
