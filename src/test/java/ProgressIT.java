/*
 * Drives a first run from the menu through stage one so that progress is saved in the "croc_data"
 * record store, then starts the game again to check that the progress is restored. After the
 * restart, the test checks the Continue entry, the sound setting, a stage score and two values
 * that were read back from the record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Progress kept: the first run writes the record, and the next start reads the progress back.
 */
public class ProgressIT {

    @Test
    public void progressReturnsOnTheNextStart() throws Exception {
        Game.toMenu(true);
        // Opening with createIfNecessary set to false fails if the store is absent, so this also
        // shows that the first start created the store with one record.
        assertEquals(1, MIDletBridge.getRecordStoreManager().openRecordStore("croc_data", false).getNumRecords());
        MenuIT.select(1);
        MenuIT.select(1);
        MenuIT.select(0);
        MenuIT.select(0);
        // The menu selections above must end on the backstory screen within two seconds, or the
        // wait fails.
        Game.waitForScreen(Game.BACKSTORY, 2000);
        Game.tap(Game.LEFT_SOFT);
        Game.finishStageOne();

        // The second start goes back through the language list to the menu, so the assertions
        // below see the state that was loaded from the stored record.
        Game.start(false);
        Game.waitForScreen(Game.LANG_SELECT, 15000);
        Game.tap(Game.FIRE);
        Game.waitForScreen(Game.MENU, 15000);
        assertEquals("Continue replaces Play", 18, MenuIT.items(0)[0]);
        assertFalse((Boolean) Game.get("CrocCanvas", "soundOn"));
        assertEquals("sound off in both menus", 3, MenuIT.items(1)[1]);
        assertEquals(3, MenuIT.items(2)[1]);
        assertEquals("stage 1's score of player 2", 1, ((byte[]) Game.get("CrocCanvas", "levelScores"))[10]);
        assertEquals("the total", 1, Game.values()[202]);
        assertEquals("no new game", 0, Game.values()[201]);
        Game.tap(Game.FIRE);
        Game.waitForScreen(Game.GAME, 2000);
    }
}
