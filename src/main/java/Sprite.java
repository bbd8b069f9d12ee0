import java.util.Random;

/**
 * One actor on the stage: the player or another creature. Positions are in pixels; a sprite is
 * between cells while its position and target differ.
 */
public final class Sprite {

    /**
     * Five per sprite type: 0 health, 1 step (cells a move covers), 2 speed (pixels a tick),
     * 3 damage, 4 behaviour (0 the player, 1 stays put, 2 wanders).
     */
    public static byte[] stats;

    /**
     * Per sprite type, its first frame. Facing 0, 1 and 2 show that frame plus the facing; facing
     * 3 shows the mirror of frame 1.
     */
    static byte[] typeFrames;

    // Steps of the four facings: 0 down, 1 right, 2 up, 3 left
    static final int[] DX = {0, 1, 0, -1};
    static final int[] DY = {1, 0, -1, 0};

    // Ticks a turn holds before the next action, so that a direction turns first and then moves
    private static final int TURN_TICKS = 20;
    // Ticks between two attacks of a creature
    private static final int ATTACK_TICKS = 60;

    private static final Random random = new Random();

    public int index;
    public int facing;
    public int posX;
    public int targetX;
    int posY;
    int targetY;
    public int cooldown;
    public int dead;
    public int nextAction = -1;
    public int spawnIndex = -1;
    boolean active;
    int health;
    // Frame shown: an index into Stage's frames, or ~index into its mirrors
    int frame;

    /**
     * Does nextAction towards dir (4 = the way it faces): 2 attacks the sprite in the next cell,
     * 1 starts a move of the type's step to free cells. Returns whether it could.
     */
    public boolean act(int dir) {
        if (dir == 4) {
            dir = facing;
        }
        if (posX != targetX || posY != targetY) {
            return false;
        }
        int cell = Stage.cell;
        int x = posX / cell;
        int y = posY / cell;
        if (nextAction == 2) {
            Sprite target = Stage.spriteAt(x + DX[dir], y + DY[dir]);
            Sprite player = Stage.sprites[Stage.selectedIndex];
            // The player hits the others; the others hit only the player
            if (target == null || (target == player) == (this == player)) {
                return false;
            }
            int damage = stats[index * 5 + 3];
            if (target == player) {
                GameData.values[1] = (byte) Math.max(0, GameData.values[1] - damage);
            } else {
                target.health -= damage;
                if (target.health <= 0) {
                    target.active = false;
                }
            }
            return true;
        }
        if (nextAction == 1) {
            int step = stats[index * 5 + 1];
            for (int i = 1; i <= step; i++) {
                if (!Stage.isFree(x + DX[dir] * i, y + DY[dir] * i)) {
                    return false;
                }
            }
            facing = dir;
            targetX = posX + DX[dir] * step * cell;
            targetY = posY + DY[dir] * step * cell;
            return true;
        }
        return false;
    }

    // Shows the frame of the new facing
    public void turn() {
        int first = typeFrames[index];
        frame = facing == 3 ? ~(first + 1) : first + facing;
        cooldown = TURN_TICKS;
    }

    /**
     * The player reacts to the cell it faces: an event or a pickup there fires. The others turn
     * to an adjacent player and attack it, or, when they wander, turn or step at random.
     */
    public void think() {
        if (posX != targetX || posY != targetY) {
            return;
        }
        int cell = Stage.cell;
        int x = posX / cell;
        int y = posY / cell;
        Sprite player = Stage.sprites[Stage.selectedIndex];
        if (this == player) {
            Stage.visit(x + DX[facing], y + DY[facing]);
            return;
        }
        int dx = player.targetX / cell - x;
        int dy = player.targetY / cell - y;
        if (player.dead == 0 && stats[index * 5 + 3] > 0 && Math.abs(dx) + Math.abs(dy) == 1) {
            int dir = dx > 0 ? 1 : dx < 0 ? 3 : dy > 0 ? 0 : 2;
            if (dir != facing) {
                facing = dir;
                turn();
            } else {
                nextAction = 2;
                act(4);
                cooldown = ATTACK_TICKS;
            }
        } else if (stats[index * 5 + 4] == 2) {
            int dir = random.nextInt(4);
            if (dir != facing) {
                facing = dir;
                turn();
            } else {
                nextAction = 1;
                act(dir);
            }
            cooldown += random.nextInt(30);
        }
    }
}
