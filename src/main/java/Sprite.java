/**
 * One actor on the stage: the player or another creature.
 */
public final class Sprite {

    // 5 stats per sprite type
    public static byte[] stats = new byte[0];

    public int index;
    public int facing;
    public int posX;
    public int targetX;
    public int cooldown;
    public int dead;
    public int nextAction = -1;
    public int spawnIndex = -1;

    public boolean act(int dir) {
        return false;
    }

    public void turn() {}

    public void think() {}
}
