/*
 * Tests reading and writing the tiled-background byte format that tileset builds: a stored pixel
 * size, the width and height in big tiles, then for each big tile a ground byte, a tile count and
 * five bytes per tile. The read test checks that the sizes come from the reader's arguments and
 * not from the stored 999. The write test checks that writing the read map gives the same bytes,
 * with the stored size replaced by TILE_SIZE * BIG_TILE_SIZE.
 */
package com.fenrivo.mmo.common.tiles;

import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TiledBackgroundTest {

    /** A map of 2x1 big tiles: (0,0) has ground 7 and one tile, (1,0) has ground 3 and none. */
    private static byte[] tileset(int storedPixelSize) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The leading int is the stored pixel size: the read test passes 999, and the write test
        // passes the value the writer puts there.
        out.writeInt(storedPixelSize);
        // Map width and height in big tiles, 2 by 1.
        out.writeInt(2);
        out.writeInt(1);
        // Big tile (0,0): ground byte 7, then a count of one tile.
        out.writeByte(7);
        out.writeInt(1);
        // x, y, terrain, subtype, transformation (-1 = shadow)
        out.write(new byte[]{-3, 15, 4, 2, -1});
        // Big tile (1,0): ground 3 and a count of zero, which must read back as an empty tile
        // list.
        out.writeByte(3);
        out.writeInt(0);
        return bytes.toByteArray();
    }

    private static TiledBackground read(byte[] data) throws IOException {
        // Tile sizes come from GS, so the pixel size stored in the data has no effect on the map
        // that is read.
        return TiledBackground.readTiledBackground(new ByteArrayInputStream(data), GS.TILE_SIZE, GS.BIG_TILE_SIZE);
    }

    @Test
    void readsBigTilesAndSizesFromArguments() throws IOException {
        TiledBackground map = read(tileset(999));

        assertEquals(new V2d(2, 1), map.getMapTilesSize());
        // Two big tiles give 1024 pixels and one gives 512, so a big tile spans 512 pixels.
        assertEquals(new V2d(1024, 512), map.getMapPixelSize());
        BigTile first = map.getBigTile(0, 0);
        assertEquals(7, first.getGroundType());
        Tile tile = first.getTiles().get(0);
        assertEquals(new V2d(-3, 15), tile.getPosition());
        assertEquals(4, tile.getTerrain());
        assertEquals(2, tile.getSubtype());
        // Bytes are signed, so the written -1 reads back as -1 and not as 255.
        assertEquals(-1, tile.getTransformation());
        BigTile second = map.getBigTile(1, 0);
        assertEquals(3, second.getGroundType());
        assertTrue(second.getTiles().isEmpty());
        // The position is the big tile's pixel corner: column 1 times 512 gives x 512.
        assertEquals(new V2d(512, 0), second.getPosition());
        // Column 2 is outside the 2-wide map and gives null, not an exception.
        assertNull(map.getBigTile(2, 0));
    }

    @Test
    void writtenMapHasTheReadFormat(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("3.4.tileset");
        TiledBackground.writeTiledBackground(file.toString(), read(tileset(999)));
        // The expected bytes have the stored size set to TILE_SIZE * BIG_TILE_SIZE, so the 999
        // from the input must not survive the round trip.
        assertArrayEquals(tileset(GS.TILE_SIZE * GS.BIG_TILE_SIZE), Files.readAllBytes(file));
    }
}
