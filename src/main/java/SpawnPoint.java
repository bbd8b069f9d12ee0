/**
 * A place where a sprite of one type appears on the current stage, and reappears after its delay
 * once it is gone.
 */
public final class SpawnPoint {

    // Ticks counted while the point has no sprite
    public int timer;
}
