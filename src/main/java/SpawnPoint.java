/**
 * A place where a sprite of one type appears on the current stage, and reappears after its delay
 * once it is gone.
 */
public final class SpawnPoint {

    // Ticks counted while the point has no sprite
    public int timer;

    // Sprite type, and the ticks until it (re)appears
    int type;
    int delay;

    // Cell on the current stage; placed is false when the stage does not use this point
    int x;
    int y;
    boolean placed;
}
