import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage engine: sprite frames, tiles, the map of the current stage with its pickups and event
 * cells, the sprites and their spawn points. One sprite per spawn point; the player's is point 0.
 */
public final class Stage {

    public static CrocCanvas canvas;
    public static SpawnPoint[] spawnPoints;
    public static Sprite[] sprites;
    public static int selectedIndex = -1;

    // Sprite frames and their mirrors, shared ones first, then the player's
    private static final Image[] frames = new Image[32];
    private static final Image[] mirrors = new Image[32];
    private static Image[] tiles;

    // Cell size in pixels
    static int cell;

    // Map of the current stage: a tile index per cell, bit 7 set on cells that block
    private static int width;
    private static int height;
    private static byte[] map;

    // Six bytes a pickup: x (-1 once taken), y, frame, GameData slot, amount, slot marking it taken for good
    private static byte[] pickups;
    // Three bytes an event cell: x, y, code for CrocCanvas.onAction
    private static byte[] events;

    // Ticks a dead player waits before it starts again at its spawn point
    private static final int DEAD_TICKS = 100;

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    /**
     * One block of frames: the PNG template, a count, then each frame. Each is kept at offset..
     * with its mirror. Returns the offset after the block.
     */
    public static int readAssets(DataInputStream in, int offset) throws IOException {
        CrocCanvas.readHeader(in);
        int count = in.readByte();
        for (int i = 0; i < count; i++) {
            byte[] png = CrocCanvas.readPayload(in);
            frames[offset + i] = Image.createImage(png, 0, png.length);
            mirrors[offset + i] = CrocCanvas.decodeImage(png);
        }
        return offset + count;
    }

    /**
     * The player's tiles, cut from one sheet: the cell size, a count, then per tile the sheet
     * column, the rows copied and the column shift. Each tile is a blank PNG in the sheet's
     * palette with the piece pasted in.
     */
    public static void readTiles(DataInputStream in) throws IOException {
        byte[] sheet = readBytes(in);
        byte[] palette = CrocCanvas.extractChunk(sheet, 8);
        cell = in.readByte();
        tiles = new Image[in.readByte()];
        for (int i = 0; i < tiles.length; i++) {
            int column = in.readByte();
            int rows = in.readByte();
            int shift = in.readByte();
            byte[] png = CrocCanvas.encodePng(cell, cell, palette, 0);
            CrocCanvas.copyPixels(sheet, png, column * cell, 0, cell, rows, 0, 0, shift);
            tiles[i] = Image.createImage(png, 0, png.length);
        }
    }

    // The sprite types' stats and first frames, and the help entry ranges of the levels
    public static void readLayout(DataInputStream in) throws IOException {
        Sprite.stats = readBytes(in);
        Sprite.typeFrames = readBytes(in);
        CrocCanvas.levelLinks = readBytes(in);
    }

    // A count, then per point its sprite type and its delay in ticks
    public static void readSpawns(DataInputStream in) throws IOException {
        spawnPoints = new SpawnPoint[in.readByte()];
        for (int i = 0; i < spawnPoints.length; i++) {
            spawnPoints[i] = new SpawnPoint();
            spawnPoints[i].type = in.readByte();
            spawnPoints[i].delay = in.readShort();
        }
    }

    public static void reset(int count) {
        sprites = new Sprite[count];
        for (int i = 0; i < count; i++) {
            sprites[i] = new Sprite();
        }
        selectedIndex = -1;
        GameData.values[0] = 0;
        GameData.values[1] = Sprite.stats[spawnPoints[0].type * 5];
        GameData.values[2] = 0;
    }

    /**
     * The file holds stages 0-9, each as its byte count, then: width, height, the map, the placed
     * spawn points (point, x, y), the pickups and the event cells.
     */
    public static void load(String file, int stage) throws IOException {
        DataInputStream in = new DataInputStream(canvas.getClass().getResourceAsStream(file));
        for (int i = 0; i < stage; i++) {
            readBytes(in);
        }
        in.readInt();
        width = in.readByte();
        height = in.readByte();
        map = new byte[width * height];
        in.readFully(map);
        for (int i = 0; i < spawnPoints.length; i++) {
            spawnPoints[i].placed = false;
        }
        for (int i = in.readByte(); --i >= 0;) {
            SpawnPoint point = spawnPoints[in.readByte()];
            point.x = in.readByte();
            point.y = in.readByte();
            point.placed = true;
            point.timer = point.delay;
        }
        pickups = new byte[in.readByte() * 6];
        in.readFully(pickups);
        // Pickups already taken for good stay away
        for (int i = 0; i < pickups.length; i += 6) {
            if (pickups[i + 5] != 0 && GameData.values[pickups[i + 5] & 0xFF] != 0) {
                pickups[i] = -1;
            }
        }
        events = new byte[in.readByte() * 3];
        in.readFully(events);
        in.close();
    }

    /**
     * Makes sprites[index] the player's sprite and the camera's target; -1 spawns the sprite of
     * that point there now and takes it.
     */
    public static void setFocus(int index, SpawnPoint point) {
        if (index < 0) {
            index = spawnPoints.length;
            while (spawnPoints[--index] != point) {
            }
            spawn(index);
        }
        selectedIndex = index;
    }

    // Puts the sprite of point i, fresh, on the point's cell
    private static void spawn(int i) {
        SpawnPoint point = spawnPoints[i];
        Sprite sprite = sprites[i];
        sprite.index = point.type;
        sprite.posX = sprite.targetX = point.x * cell;
        sprite.posY = sprite.targetY = point.y * cell;
        sprite.health = Sprite.stats[point.type * 5];
        sprite.facing = 0;
        sprite.turn();
        sprite.cooldown = 0;
        sprite.dead = 0;
        sprite.nextAction = -1;
        sprite.spawnIndex = i;
        sprite.active = true;
        point.timer = 0;
    }

    // The live sprite standing on or moving into the cell, or null
    static Sprite spriteAt(int x, int y) {
        for (int i = 0; i < sprites.length; i++) {
            Sprite s = sprites[i];
            if (s.active && s.dead == 0 && (s.targetX / cell == x && s.targetY / cell == y || s.posX / cell == x && s.posY / cell == y)) {
                return s;
            }
        }
        return null;
    }

    static boolean isFree(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height && map[y * width + x] >= 0 && spriteAt(x, y) == null;
    }

    /**
     * The player reaches or faces a cell: pickups there add to their GameData slot, and an event
     * there goes to CrocCanvas.onAction. Returns whether an event fired.
     */
    static boolean visit(int x, int y) {
        for (int i = 0; i < pickups.length; i += 6) {
            if (pickups[i] == x && pickups[i + 1] == y) {
                int slot = pickups[i + 3] & 0xFF;
                GameData.values[slot] = (byte) Math.min(9, GameData.values[slot] + pickups[i + 4]);
                if (pickups[i + 5] != 0) {
                    GameData.values[pickups[i + 5] & 0xFF] = 1;
                }
                pickups[i] = -1;
            }
        }
        for (int i = 0; i < events.length; i += 3) {
            if (events[i] == x && events[i + 1] == y) {
                CrocCanvas.onAction(events[i + 2] & 0xFF);
                return true;
            }
        }
        return false;
    }

    /**
     * One tick: spawn timers, movement towards the targets, cooldowns, the other sprites' think,
     * what the player reaches, and the player's death at 0 health.
     */
    public static void update() {
        for (int i = 1; i < spawnPoints.length; i++) {
            SpawnPoint point = spawnPoints[i];
            if (point.placed && !sprites[i].active && ++point.timer >= point.delay && isFree(point.x, point.y)) {
                spawn(i);
            }
        }
        for (int i = 0; i < sprites.length; i++) {
            Sprite s = sprites[i];
            if (!s.active) {
                continue;
            }
            if (s.cooldown > 0) {
                --s.cooldown;
            }
            if (s.posX != s.targetX || s.posY != s.targetY) {
                int speed = Sprite.stats[s.index * 5 + 2];
                s.posX += Math.max(-speed, Math.min(speed, s.targetX - s.posX));
                s.posY += Math.max(-speed, Math.min(speed, s.targetY - s.posY));
                // The event may change the screen or the whole stage, so this tick ends there
                if (i == selectedIndex && s.posX == s.targetX && s.posY == s.targetY && visit(s.posX / cell, s.posY / cell)) {
                    return;
                }
            } else if (i != selectedIndex && s.cooldown == 0) {
                s.think();
            }
        }
        Sprite player = sprites[selectedIndex];
        if (player.dead > 0) {
            if (++player.dead > DEAD_TICKS) {
                spawn(selectedIndex);
                GameData.values[1] = Sprite.stats[player.index * 5];
            }
        } else if (GameData.values[1] <= 0) {
            // A heart is used up in place of the life
            if (GameData.values[2] > 0) {
                --GameData.values[2];
                GameData.values[1] = Sprite.stats[player.index * 5];
            } else {
                player.dead = 1;
            }
        }
    }

    // The part of the map around the player, its pickups, then the live sprites, over 132x176
    public static void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        Sprite player = sprites[selectedIndex];
        int left = Math.max(0, Math.min(player.posX + (cell >> 1) - 66, width * cell - 132));
        int top = Math.max(0, Math.min(player.posY + (cell >> 1) - 88, height * cell - 176));
        for (int y = top / cell; y < height && y * cell - top < 176; y++) {
            for (int x = left / cell; x < width && x * cell - left < 132; x++) {
                g.drawImage(tiles[map[y * width + x] & 0x7F], x * cell - left, y * cell - top, Graphics.LEFT | Graphics.TOP);
            }
        }
        for (int i = 0; i < pickups.length; i += 6) {
            if (pickups[i] >= 0) {
                g.drawImage(frames[pickups[i + 2]], pickups[i] * cell - left, pickups[i + 1] * cell - top, Graphics.LEFT | Graphics.TOP);
            }
        }
        for (int i = 0; i < sprites.length; i++) {
            Sprite s = sprites[i];
            if (s.active && s.dead == 0) {
                Image image = s.frame >= 0 ? frames[s.frame] : mirrors[~s.frame];
                g.drawImage(image, s.posX - left, s.posY - top, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
