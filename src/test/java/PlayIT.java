/*
 * Plays the hub described below by key presses sent through Game's go, step, attack and tap
 * helpers, each of which waits until the game has acted. It checks the outcome in fields of Stage,
 * CrocCanvas and GameData. Every test begins with Game.toPlay, so it starts on a wiped store at
 * cell (7, 4) facing down. go first turns when the facing differs, then moves one cell per step.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Play, pause, help, bonus stages, stage and game end and the player switch, on the hub of
 * player 2, which starts at cell (7, 4) facing down: a critter below, the help sign above, door
 * 128 up-left, the hint right of the sign, door 136 right of that, an egg two cells right and a
 * guard beyond it; 137 and 255 two cells below, left and right.
 */
public class PlayIT {

    static int x() throws Exception {
        // posX is in pixels at 12 per cell, so 84 is column 7.
        return Game.of(Game.player(), "posX") / 12;
    }

    static int y() throws Exception {
        return Game.of(Game.player(), "posY") / 12;
    }

    static Object sprite(int index) throws Exception {
        return ((Object[]) Game.get("Stage", "sprites"))[index];
    }

    // Colour of an image that Stage keeps, at its top-left pixel
    static int colour(String images, int index) throws Exception {
        int[] pixel = new int[1];
        ((Image[]) Game.get("Stage", images))[index].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void attackTurnMoveTakeAndGetHurt() throws Exception {
        Game.toPlay();
        Game.attack();
        assertFalse("the critter below is hit", (Boolean) Game.get(sprite(1), "active"));
        assertEquals(2, Game.of(Game.player(), "nextAction"));

        // Facing down, the first RIGHT only turns; the next two presses reach column 8 and then 9,
        // where the egg lies.
        Game.step(Game.RIGHT);
        assertEquals("the first press turns", 1, Game.of(Game.player(), "facing"));
        assertEquals(7, x());
        Game.step(Game.RIGHT);
        assertEquals("the next one moves", 8, x());
        Game.step(Game.RIGHT);
        assertEquals("the egg", 1, Game.values()[0]);

        // The guard beyond the egg hits: values[1] goes to 3, the player dies, and a new life at
        // (7, 4) brings values[1] to 5.
        Game.waitFor("the guard's hit", () -> Game.values()[1] == 3, 3000);
        Game.waitFor("0 health", () -> Game.of(Game.player(), "dead") > 0, 5000);
        Game.waitFor("a new life at the start", () -> Game.of(Game.player(), "dead") == 0, 3000);
        assertEquals(7, x());
        assertEquals(4, y());
        assertEquals(5, Game.values()[1]);
        Game.waitFor("the critter to appear again", () -> (Boolean) Game.get(sprite(1), "active"), 8000);
    }

    @Test
    public void lungeWallsAndAMoveUnderWay() throws Exception {
        Game.toPlay();
        Game.step(Game.LEFT);
        Game.attack();
        assertEquals("nothing to hit: a lunge", 1, Game.of(Game.player(), "nextAction"));
        // Two cells ahead of column 7 is column 5, so 5 * 12 pixels.
        assertEquals("two cells", 5 * 12, Game.of(Game.player(), "targetX"));
        Game.waitFor("the lunge to end", () -> Game.still(Game.player()), 2000);

        Game.step(Game.UP);
        // Now facing up, a further UP would move; the rock makes the held press leave where()
        // unchanged.
        int before = Game.where();
        Game.press(Game.UP);
        Thread.sleep(200);
        Game.release(Game.UP);
        assertEquals("the rock above blocks", before, Game.where());

        Game.step(Game.DOWN);
        Game.press(Game.DOWN);
        // DOWN stays held, so the move from row 4 to row 5 is under way when the attack is tried.
        Game.waitFor("a move down", () -> Game.of(Game.player(), "targetY") == 5 * 12, 2000);
        Game.attack();
        assertEquals("refused while the move is under way", -1, Game.of(Game.player(), "nextAction"));
        assertEquals(5 * 12, Game.of(Game.player(), "targetY"));
        Game.release(Game.DOWN);
    }

    @Test
    public void pauseMenuOffTheHub() throws Exception {
        Game.toPlay();
        // Stage 1 is off the hub, and there left soft opens pause group 1.
        Game.enterStageOne();
        Game.tap(Game.LEFT_SOFT);
        assertEquals(1, Game.canvasInt("menuGroup"));
        assertArrayEquals(new byte[]{8, 2, 11}, MenuIT.items(1));
        MenuIT.select(0);
        assertEquals("resume", Game.GAME, Game.screen());
        Game.tap(Game.LEFT_SOFT);
        // Entry 1 here switches the sound itself, turning the row's entry to 3, and entry 2 leads
        // back to the hub.
        MenuIT.select(1);
        assertEquals(3, MenuIT.items(1)[1]);
        MenuIT.select(2);
        Game.waitFor("the hub", () -> Game.canvasInt("currentStage") == 0 && Game.screen() == Game.GAME, 3000);
    }

    @Test
    public void helpAtOnceAndAHint() throws Exception {
        Game.toPlay();
        // UP turns, then moves one cell onto the help sign, which opens help at once.
        Game.go(Game.UP, 1);
        assertEquals(Game.HELP, Game.screen());
        assertEquals(0, Game.canvasInt("selectedLevel"));
        assertTrue(Game.count(Game.paint(), 0xFFFF00) > 100);
        int pages = 0;
        while (Game.screen() == Game.HELP) {
            // menuIndex is the page on show, so any page past 0 makes the sum positive.
            pages += Game.canvasInt("menuIndex");
            Game.tap(Game.LEFT_SOFT);
        }
        assertTrue("left soft reached the level's second entry", pages > 0);

        // The hint cell right of the sign only sets selectedLevel to 9 and blinks; play goes on.
        Game.go(Game.RIGHT, 1);
        assertEquals("a hint blinks", Game.GAME, Game.screen());
        assertEquals(9, Game.canvasInt("selectedLevel"));
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(Game.HELP, Game.screen());
        assertEquals("the level's first entry", ((byte[]) Game.get("CrocCanvas", "levelLinks"))[8], Game.canvasInt("menuIndex"));
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(Game.GAME, Game.screen());
    }

    @Test
    public void bonusEntranceDeclinedThenTaken() throws Exception {
        Game.toPlay();
        Game.go(Game.LEFT, 1);
        // Door 128 is up-left of the start and shows its intro with currentStage already 1.
        Game.go(Game.UP, 1);
        assertEquals(Game.BONUS_INTRO, Game.screen());
        assertEquals(1, Game.canvasInt("currentStage"));
        assertTrue("its name and best score", Game.count(Game.paint(), 0xFFFF00) > 100);
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(Game.GAME, Game.screen());
        assertEquals(0, Game.canvasInt("currentStage"));
        // Stepping off and back on shows the intro again; this time the 5 key takes it, and stage
        // 1 starts at (1, 1).
        Game.go(Game.DOWN, 1);
        Game.go(Game.UP, 1);
        Game.tap(Game.FIVE);
        Game.waitFor("stage 1", () -> Game.canvasInt("currentStage") == 1 && Game.screen() == Game.GAME, 3000);
        assertEquals(1, x());
        assertEquals(1, y());
    }

    @Test
    public void stageEndsKeepTheBestScore() throws Exception {
        Game.toPlay();
        Game.finishStageOne();
        assertEquals(1, ((byte[]) Game.get("CrocCanvas", "levelScores"))[10]);
        byte[] saved = MIDletBridge.getRecordStoreManager().openRecordStore("croc_data", false).getRecord(1);
        // Byte 4 + 5 + 1 + 17 - 10 = 17 of record 1 holds the same best score.
        assertEquals("saved", 1, saved[4 + 5 + 1 + 17 - 10]);

        // Again without the egg: the best stays
        Game.enterStageOne();
        // The detour down, right and up reaches the closing help without the egg.
        Game.go(Game.DOWN, 1);
        Game.go(Game.RIGHT, 2);
        Game.go(Game.UP, 1);
        assertEquals("the closing help of player 2", 21, Game.canvasInt("selectedLevel"));
        assertEquals(1, ((byte[]) Game.get("CrocCanvas", "levelScores"))[10]);

        Game.leaveStageEnd();

        // Stage 9, with its own frames, ends at once
        Game.go(Game.RIGHT, 1);
        Game.go(Game.UP, 1);
        Game.go(Game.RIGHT, 1);
        Game.tap(Game.LEFT_SOFT);
        Game.waitFor("stage 9", () -> Game.canvasInt("currentStage") == 9 && Game.screen() == Game.GAME, 3000);
        // Stage 9 puts its own image into frames slot 10, and the return to the hub brings back
        // the player's.
        assertEquals(0x9370DB, colour("frames", 10));
        Game.go(Game.RIGHT, 2);
        assertEquals(Game.VICTORY1, Game.screen());
        Game.tap(Game.LEFT_SOFT);
        Game.waitFor("the hub", () -> Game.canvasInt("currentStage") == 0 && Game.screen() == Game.GAME, 3000);
        assertEquals("the player's frames again", 0x2E8B57, colour("frames", 10));
    }

    @Test
    public void gameEnd() throws Exception {
        Game.toPlay();
        Game.go(Game.RIGHT, 1);
        // Cell (8, 6), two below and one right of the start, is 255, which ends the game.
        Game.go(Game.DOWN, 2);
        assertEquals(Game.VICTORY2, Game.screen());
        Game.tap(Game.LEFT_SOFT);
        assertEquals(Game.MENU, Game.screen());
        assertEquals(0, Game.canvasInt("menuGroup"));
    }

    @Test
    public void switchPlayer() throws Exception {
        Game.toPlay();
        // RIGHT twice turns and takes the egg at (9, 4), LEFT three times turns and walks to (6,
        // 4), and DOWN twice reaches 137 at (6, 6), which switches to player 1.
        Game.go(Game.RIGHT, 2);
        Game.go(Game.LEFT, 3);
        Game.go(Game.DOWN, 2);
        Game.waitFor("player 1's hub", () -> Game.canvasInt("playerIndex") == 1 && Game.screen() == Game.GAME, 3000);
        assertEquals("the hub's best score of player 2", 1, ((byte[]) Game.get("CrocCanvas", "levelScores"))[9]);
        assertEquals(1, Game.values()[19]);
        assertEquals("player 1's tiles", 0x6B8E23, colour("tiles", 0));
        assertEquals("player 1's help: 9 names, 2 + 8 + 1 + 8 + 1 + 1 entries", 9 + 21 + 1, ((short[]) Game.get("CrocCanvas", "helpOffsets")).length);
    }
}
