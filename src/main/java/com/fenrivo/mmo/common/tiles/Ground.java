/*
 * Stores one map cell's ground as three bytes (terrain, tile and color index), set by the
 * constructor and read through getters.
 */
package com.fenrivo.mmo.common.tiles;

public class Ground {
    byte terrainId;//terrain=0,costal=1,water=2,deepwater=3
    byte tileId;
    byte colorIdx;

    public Ground() {
    }

    public Ground(byte terrainId, byte tileId, byte colorIdx) {
        this.terrainId = terrainId;
        this.tileId = tileId;
        this.colorIdx = colorIdx;
    }

    public byte getTerrainId() {
        return terrainId;
    }

    public byte getTileId() {
        return tileId;
    }

    /**
     * Widens the byte to int, so stored values above 127 come back negative.
     */
    public int getColorIdx() {
        return colorIdx;
    }
}
