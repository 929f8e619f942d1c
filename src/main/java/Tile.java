/*
 * Holds the tile definitions and per-type data tables, and answers map queries for the cell at (x,
 * y) in world.dataTable. Each lookup first picks layer 1 when that cell's overlay tile has flag 1,
 * and layer 0 otherwise. It then maps the tile id to a Tile, and from its type to a row of
 * tileData. readTile and readTileData fill the two tables from a stream and must run before any
 * lookup. Out-of-range or missing entries are turned into fixed fallback values rather than
 * errors.
 */
import java.io.DataInputStream;

public final class Tile {

    public static BattleScreen world;
    public byte[] props;
    public byte id;
    public byte type;
    public byte layer;
    public byte flag;
    public static int count;
    /**
     * Indexed by the tile id read as unsigned, 0 to 254; id -1 would index 255, one past the end,
     * which is why getTile treats it as no tile.
     */
    public static Tile[] tiles = new Tile[255];
    /**
     * One byte row per tile type: column 0 is read by getTileRange, 1 by getTileCost, 2 by
     * getTileLevel, and 3 onwards by getTileAttribute and getLevelValue.
     */
    public static byte[][] tileData = new byte[40][];
    public static byte currentLevel;

    public static final Tile getTile(byte id) {
        if (id == -1) {
            return null;
        }
        return tiles[id & 0xFF];
    }

    /**
     * Any failure, including an out-of-range cell, an empty tile or a tile stored without props,
     * yields 0.
     */
    public static final byte getTileValue(int x, int y, byte prop) {
        try {
            int layer = getLayer(x, y);
            Tile tile = getTile(world.dataTable[layer][y][x]);
            return tile.props[prop];
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Layer 1 is used only when the map has more than one layer and the overlay tile there has
     * flag 1.
     */
    public static final byte getLayer(int x, int y) {
        Tile tile = null;
        if (world.layerCount > 1) {
            tile = getTile(world.dataTable[1][y][x]);
        }

        if (tile != null && tile.flag == 1) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Record layout: id, type, flag, layer, then a byte that says whether two prop bytes follow.
     * The tile is stored under its id, replacing any earlier one, and null is returned if reading
     * fails.
     */
    public static final Tile readTile(DataInputStream dis) {
        try {
            Tile tile = new Tile();
            tile.id = dis.readByte();
            tile.type = dis.readByte();
            tile.flag = dis.readByte();
            tile.layer = dis.readByte();
            if (dis.readByte() != 0) {
                tile.props = new byte[2];
                dis.read(tile.props);
            }
            tiles[tile.id & 0xFF] = tile;
            return tile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Record layout: table index, a length byte, then that many data bytes; read errors are
     * ignored.
     */
    public static final void readTileData(DataInputStream dis) {
        try {
            byte index = dis.readByte();
            tileData[index] = new byte[dis.readByte()];
            dis.read(tileData[index]);
        } catch (Exception e) {
        }
    }

    /**
     * A cell with no usable tile reports 1; unlike getLevelValue, a missing tileData row is not
     * caught here.
     */
    public static final int getTileAttribute(byte index, int x, int y) {
        byte tileType = getTileType(x, y);

        if (tileType < 0) {
            return 1;
        }
        return tileData[tileType][3 + index];

    }

    /**
     * Reads the row for currentLevel - 1; any failure, such as currentLevel 0, falls back to 1.
     */
    public static final byte getLevelValue(byte prop) {
        try {
            return tileData[currentLevel - 1][3 + prop];
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Returns -1 when the cell is off the map or holds no tile, which the getters below turn into
     * their defaults.
     */
    public static final byte getTileType(int x, int y) {
        Tile tile;

        try {
            int layer = getLayer(x, y);
            tile = getTile(world.dataTable[layer][y][x]);
            return tile.type;
        } catch (Exception e) {
            return -1;
        }
    }

    public static final int getTileCost(int x, int y) {
        byte tileType = getTileType(x, y);

        if (tileType < 0) {
            return 0;
        }
        return tileData[tileType][1];

    }

    public static final int getTileRange(int x, int y) {
        byte tileType = getTileType(x, y);

        if (tileType < 0) {
            return 0;
        }
        return tileData[tileType][0];

    }

    public static final int getTileLevel(int x, int y) {
        byte tileType = getTileType(x, y);

        if (tileType < 0) {
            return 0;
        }
        return tileData[tileType][2];

    }
}
