package com.fenrivo.mmo.client;

/**
 * Mode of the map editor.
 */
public enum EditMode {
    /**
     * valueOf() accepts exactly these case-sensitive names.
     */
    None, Tiles, Units, Walk
}
