/**
 * Shared game state bytes. The canvas and the stage engine read and write fixed slots: 0 items
 * taken on this stage, 1 health, 2 heart, 13/14 specials of player 1/2, 15-17 flags, 18 stage,
 * 19 player, 200-202 save data and 203-220 one saved byte per stage and player.
 */
public final class GameData {

    public static byte[] values = new byte[221];
}
