import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The stage engine: frames, tiles, map, sprites and their spawn points.
 */
public final class Stage {

    public static CrocCanvas canvas;
    public static SpawnPoint[] spawnPoints = new SpawnPoint[0];
    public static Sprite[] sprites = new Sprite[0];
    public static int selectedIndex = -1;

    public static int readAssets(DataInputStream in, int offset) throws IOException {
        return offset;
    }

    public static void readTiles(DataInputStream in) throws IOException {}

    public static void readLayout(DataInputStream in) throws IOException {}

    public static void readSpawns(DataInputStream in) throws IOException {}

    public static void reset(int count) {}

    public static void load(String file, int stage) throws IOException {}

    public static void setFocus(int index, SpawnPoint point) {}

    public static void update() {}

    public static void draw(Graphics g) {}
}
